/*
 * Detects the end of a call: an OFFHOOK state sets called, and the next IDLE clears it and asks
 * the ICallStateListener to unregister this listener. An IDLE without an earlier OFFHOOK, such as
 * the current state reported right after registration, does nothing.
 */
package com.landeto.app.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.landeto.app.log.Logger;

public class CallStateListener extends PhoneStateListener {

	boolean called = false;
	private ICallStateListener callStateListener;
	
	public CallStateListener(ICallStateListener callStateListener) {
		
		this.callStateListener = callStateListener;
		Logger.i("CallStateListener -----constructor");
	}
	

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {

		super.onCallStateChanged(state, incomingNumber);

		if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
			
			called = true;

		}

		Logger.i("CallStateListener -> (onCallStateChanged)-------- state >>>>"
				+ state);

		if (called && state == TelephonyManager.CALL_STATE_IDLE) {

			Logger.i("onCallStateChanged-------->>>>");
			called = false;
			
			callStateListener.unRegisterCallListener(this);
			

		}
	}
}
