/*
 * A bound service through which the system reaches the app's authenticator. Each time the service
 * is created it builds a new Authenticator.
 */
package com.landeto.app.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the app's account authenticator to AccountManager.
 */
public class AuthenticatorService extends Service {
	private Authenticator authenticator;

	@Override
	public void onCreate() {
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The authenticator field is set, because onCreate runs before onBind.
		return authenticator.getIBinder();
	}
}
