/*
 * Monitors a phone call for one number. registerCallListener registers a LogContentObserver on the
 * call log and starts a CallStateListener on telephony call-state events. When that listener sees
 * the call end, it calls unRegisterCallListener, which stops telephony listening and sets the
 * application's write-log flag. unregisterLogContentObserver removes the observer, turns
 * capture-call on and turns write-log off.
 */
package com.landeto.app.listeners;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;

import com.landeto.app.Zaldatia;
import com.landeto.app.observer.LogContentObserver;
import com.landeto.app.utils.SystemServicesUtil;

public class CallState implements ICallStateListener {

	private Context context;
	private LogContentObserver logContentObserver;
	private CallStateListener callStateListener;
	
	

	
	/**
	 * Given to each LogContentObserver; handleMessage ignores every message.
	 */
	private Handler logHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};
	
	public CallState(Context context) {
		
		this.context = context;
		// Created once per CallState and reused by every registerCallListener call.
		callStateListener = new CallStateListener(this);
	
	}
	
	@Override
	public void registerCallListener(String phoneNumber) {

	
		// Passing true also matches changes to URIs below the call-log URI.
		context.getContentResolver()
				.registerContentObserver(
						CallLog.Calls.CONTENT_URI,
						true,
						logContentObserver = new LogContentObserver(context,
								this, logHanlder,phoneNumber));
		SystemServicesUtil.getInstance().getTelephonyManager().listen(callStateListener,
				PhoneStateListener.LISTEN_CALL_STATE );
	}

	@Override
	public void unRegisterCallListener(PhoneStateListener callStateListener) {

		((Zaldatia)context.getApplicationContext()).setWriteLog(true);
		// Stops the listener passed in, which CallStateListener sets to itself, rather than the
		// field.
		SystemServicesUtil.getInstance().getTelephonyManager().listen(callStateListener, PhoneStateListener.LISTEN_NONE);

	}
	
	@Override
	public void unregisterLogContentObserver(ContentObserver logContentObserver) {

		context.getContentResolver().unregisterContentObserver(logContentObserver);
		((Zaldatia)context.getApplicationContext()).setCaptureCall(true);
		((Zaldatia)context.getApplicationContext()).setWriteLog(false);
	}
	
}
