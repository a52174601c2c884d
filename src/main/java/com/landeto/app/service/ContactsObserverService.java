/*
 * Keeps one contacts-change observer registered while the contacts-synced preference is true; the
 * service is started rather than bound, and asks to be restarted after being killed.
 */
package com.landeto.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.landeto.app.log.Logger;
import com.landeto.app.observer.ContactsObserver;
import com.landeto.app.utils.ZaldatiaPreference;

public class ContactsObserverService extends Service {

	ContactsObserver observer = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.i("ContactsObserverService::onStartCommand");
		if (ZaldatiaPreference.getBoolean("zaldatia_contacts_synced",
				false)) {
			observer = ContactsObserver.getInstance(getApplicationContext());
			
			// Unregistering first keeps repeated start commands from registering the same observer
			// twice; any exception from it is ignored.
			try {
				getContentResolver().unregisterContentObserver(observer);
			} catch (Exception e) {
				// Ignore
			}

			Logger.i("registering observer for contacts change");
			getContentResolver().registerContentObserver(
					ContactsContract.Contacts.CONTENT_URI, false, observer);
		}
		return Service.START_STICKY;
	}

}
