/*
 * Contract that CallState implements: start monitoring a number, then remove the call-state
 * listener and the call-log observer.
 */
package com.landeto.app.listeners;

import android.database.ContentObserver;
import android.telephony.PhoneStateListener;

public interface ICallStateListener {
	
	public void registerCallListener(String contactNumber);
	public void unRegisterCallListener(PhoneStateListener callStatelistener);
	public void unregisterLogContentObserver(ContentObserver logContentObserver);
}
