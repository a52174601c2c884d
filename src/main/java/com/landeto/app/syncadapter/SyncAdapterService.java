package com.landeto.app.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands SyncAdapter to the sync manager, which runs it for the AppContactData authority.
 */
public class SyncAdapterService extends Service {
	private SyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		syncAdapter = new SyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
