package com.zaldatia.listener;

import com.zaldatia.sip.VSipCall;

/**
 * The callback used to notify the call state event.
 */
public interface VSipCallStateListener {

    /**
     * This is the callback to receive the call state change event.
     */
    void onCallState(VSipCall vSipCall);

}
