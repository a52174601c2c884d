/*
 * Runs as the contact sync adapter. When the framework triggers a sync, it reads added and deleted
 * numbers from the local contact database. If either list is non-empty, it starts
 * ContactsWorkerService to upload them.
 */
package com.landeto.app.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.landeto.app.log.Logger;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private final Context mContext;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		Logger.i("Sync Adapter created");
	}

	/*
	 * Collects locally added and deleted contact numbers and hands them to
	 * ContactsWorkerService when there is anything to send.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		Logger.i("Sync Adapter triggers");
		Intent intent;
		Bundle bundle = new Bundle();

		// 2 selects added contacts, 3 selects deleted contacts
		String numberstoAdd = ContactsManager.getNumbersFromLocalDB(mContext,
				2);
		String numberstoDelete = ContactsManager.getNumbersFromLocalDB(
				mContext, 3);
		Logger.i("Added Numbers are: " + numberstoAdd);
		Logger.i("Deleted Numbers are: " + numberstoDelete);
		// Both strings go into the extras even when one is empty, so the worker may send an empty
		// add or delete list. Nothing is started when both lists are empty.
		if (numberstoAdd.length() > 0 || numberstoDelete.length() > 0) {
			bundle.putString(ContactsWorkerService.KEY_CONTACT_NUMBERS_TO_ADD,
					numberstoAdd);
			bundle.putString(
					ContactsWorkerService.KEY_CONTACT_NUMBERS_TO_DELETE,
					numberstoDelete);

			intent = new Intent(mContext, ContactsWorkerService.class);
			intent.putExtras(bundle);

			// startService returns at once, so the upload runs in the worker service and
			// syncResult is never written.
			mContext.startService(intent);
		}
	}
}
