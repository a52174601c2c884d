package com.zaldatia.listener;

import com.zaldatia.sip.VSipCall;

/**
 * Callbacks from the SIP layer to the application about call setup, registration, messages and
 * status codes.
 */
public interface ISipStateListener {

	/**
	 * Called when an outgoing call was started.
	 */
	void onMakeCallSuccess();
	
	/**
	 * Called when an outgoing call could not be started.
	 */
	void onMakeCallFail();
	
    /**
     * Notifies the application about the incoming call.
     * @param call
     */
    void onIncomingCall(VSipCall call);

    /**
     * Notifies the application about Register event (REGISTERING).
     */
    void onRegistering();

    /**
     * Notifies the application about Unregister event.
     */
    void onUnregistered();

    /**
     * Notifies the application that SIP Account is fully registered.
     */
    void onRegistrationDone();

    /**
     * Notifies the application that SIP Account registration failed.
     */
    void onRegistrationFailed();

    /**
     * Notifies the application that a call associated with this session has ended.
     */
    void onCallEnd();

    /**
     * Notifies the application about a received SIP message.
     * @param messageType
     * @param contentType
     * @param body
     */
    void onSipMessageReceived(int messageType, String msg, String user, String contentType, String body);

    /**
     * Notifies the application that a SIP message was sent.
     */
    void onSipMessageSent();
    
    /**
     * A status code was received.
     * @param statusCode
     */
    void onStatusCodeReceived(int statusCode, int callId, boolean fromMobileNetwork);
}
