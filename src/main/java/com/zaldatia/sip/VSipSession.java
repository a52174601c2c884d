package com.zaldatia.sip;

/**
 * Holds the session states that the SIP layer reports.
 */
public class VSipSession {

    /**
     * This enum contains all possible states of a SIP Session
     */
    public enum STATE {
    	
        /**
         * The profile is on progress of registration
         */
        REGISTERING,
        /**
         * The profile has been registered
         */
        REGISTERED,

        /**
         * The call is in progress
         */
        IN_CALL
    }

    public interface Listener {

    }
}
