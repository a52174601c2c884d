/*
 * Exposes to SIP code the Context-style accessors it needs, such as the content resolver, system
 * services, strings and broadcasts. It also carries SIP callbacks for received and sent messages,
 * status codes and registration state, plus audio level and sound switching. SipRunnable wraps
 * work so that failures are logged rather than propagated.
 */
package com.landeto.app.service.interfaces;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.landeto.app.Zaldatia;
import com.landeto.app.log.Logger;
import com.landeto.app.service.SipNotifications;
import com.landeto.app.service.SipService;

public interface ISipService{
	
	public ContentResolver getContentResolver();
	public Context getApplicationContext();
	public String getPackageName();
	public Zaldatia getZaldatia();
	public SipNotifications getNotificationManager();
	public String getString(int resId);
	public Object getSystemService (String name);
	public void confAdjustRxLevel (float value);
	public void confAdjustTxLevel (float value);
	public void onSipMessageReceived(int msg_id, String adr, String body, String mime, final String server) ;
	public void sendBroadcast(Intent intent);
	public void sendBroadcast(Intent intent, Object value);
	public int getGSMCallState();
	public void setNoSnd();
	public void setSnd();
	public void updateRegistrationsState();
	public void onSipMessageSent();
	public void onStatusCodeReceived(int code, int call_id, boolean to_send);
	public static abstract class SipRunnable implements Runnable {
		/**
		 * Do not override run from SipRunnable directly. Instead, implement
		 * doRun; any exception it throws is logged.
		 */
		public void run() {
			// Catching Exception covers both the checked SameThreadException from doRun and any
			// runtime exception, so neither escapes to the thread running the task. Errors are not
			// caught and still propagate.
			try {
				doRun();
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}
		}
		
		protected abstract void doRun() throws SipService.SameThreadException;
	}
	
	
}
