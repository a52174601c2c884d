/*
 * Runs queued contact jobs, chosen by action string, on the IntentService worker thread. Each
 * intent builds a fresh ongoing notification with a custom progress layout under id 103. The
 * insert, post and delta steps rewrite its text and progress bar and re-notify it. The insert job
 * adds contacts to the first account of the app's type, requests a sync and marks contacts as
 * configured. The post job sends phone numbers to the server. The delta job syncs the changes and
 * then posts them with append set. Every run ends by turning the notification into a dismissible
 * "completed" entry.
 */
package com.landeto.app.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.landeto.app.R;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.syncadapter.ContactsManager;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * This Intent Service goes through device contacts and posts them to the
 * server for presence check
 */
public class ZaldatiaContactService extends IntentService {
	/**
	 * Rebuilt for every intent; the helper methods change its contentView and post it again under
	 * id 103.
	 */
	Notification syncStatusNotification;
	NotificationManager notificationManager;

	public static final String ACTION_POST_CONTACTS = "postContacts";

	public static final String ACTION_INSERT_ZALDATIA_CONTACTS = "inserZaldatiaContacts";

	public static final String ACTION_SYNC_CONTACTS_DELTA = "syncContactsDelta";

	/**
	 * Static, and true only while onHandleIntent is running.
	 */
	public static boolean isBusy = false;

	public ZaldatiaContactService() {
		super("Contacts Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		isBusy = true;
		notificationManager = SystemServicesUtil.getInstance()
				.getNotificationManager();
		syncStatusNotification = new Notification(
				R.drawable.contacts_sync_notification, this.getResources()
						.getString(R.string.start_contacts_sync), System
						.currentTimeMillis());
		syncStatusNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		// The current time, cast to int, is used as the request code, and FLAG_CANCEL_CURRENT
		// replaces any matching earlier intent.
		final PendingIntent syncStatusIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), new Intent(this,
						ZaldatiaMain.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
		syncStatusNotification.contentIntent = syncStatusIntent;

		syncStatusNotification.contentView = new RemoteViews(this
				.getApplicationContext().getPackageName(),
				R.layout.sync_progress);

		// Actions are compared ignoring case. An unknown action does no work, but the completed
		// notification is still posted.
		if (intent.getAction().equalsIgnoreCase(ACTION_INSERT_ZALDATIA_CONTACTS)) {
			insertContacts(null);

		} else if (intent.getAction().equalsIgnoreCase(ACTION_POST_CONTACTS)) {
			String userContacts = ContactsManager
					.getPhoneNumbersForPresence(this);
			postContacts(userContacts, false);

		} else if (intent.getAction().equalsIgnoreCase(
				ACTION_SYNC_CONTACTS_DELTA)) {
			syncContactsDelta();
		}

		isBusy = false;
		// Assigning the flags drops FLAG_ONGOING_EVENT, so the user can swipe the finished
		// notification away or clear it by tapping.
		syncStatusNotification.flags = Notification.FLAG_AUTO_CANCEL;
		syncStatusNotification
				.setLatestEventInfo(
						this,
						this.getResources().getString(
								R.string.contacts_sync_cmpltd),
						this.getResources().getString(
								R.string.contacts_sync_cmpltd),
						syncStatusIntent);
		// Reuses id 103, so the completed state replaces the progress notification.
		notificationManager.notify(103,
				syncStatusNotification);
	}

	/**
	 * Inserts the contacts into the app's account
	 */
	private void insertContacts(Map<String, String> pListOfZaldatiaContacts) {
		AccountManager accountManager = AccountManager.get(this);

		Account[] accounts = accountManager
				.getAccountsByType(getResources().getString(
						R.string.zaldatia_account_type));
		// The status text is set before the account check, so it still shows when no account
		// exists and nothing is inserted.
		syncStatusNotification.contentView.setTextViewText(
				R.id.sync_status_text,
				getString(
						R.string.lbl_configuring_contacts,
						getString(R.string.app_name)));
		notificationManager.notify(103,
				syncStatusNotification);

		if (accounts.length > 0) {

			ContactsManager.InsertionProgressListener progressListener = new ContactsManager.InsertionProgressListener() {

				@Override
				public void onProgress(int total, int progress) {
					// The bar is determinate, with total as its maximum and progress as its
					// position.
					syncStatusNotification.contentView.setProgressBar(
							R.id.sync_status_progress, total, progress, false);
					notificationManager
							.notify(103,
									syncStatusNotification);
				}

			};

			Logger.d("start: inserting zaldatia contacts");

			long start = System.currentTimeMillis();

			// Only the first account returned for the type is used.
			ContactsManager.syncContacts(this, accounts[0], progressListener,
					pListOfZaldatiaContacts);

			// request adapter force sync to show the new contacts
			ContentResolver.requestSync(accounts[0],
					"com.android.contacts", new Bundle());

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			ContactsRateProcessor.getInstance().updateRate();
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("contacts_configured", true);
			// commit writes synchronously on the worker thread before the completion broadcast.
			editor.commit();

			// notify UI that sync is done
			sendBroadcast(new Intent("android.intent.action.SYNC_COMPLETION"));

			Logger.d("End: inserting zaldatia raw contacts");
			long time = System.currentTimeMillis();
			// Integer division gives whole seconds, so 2500 ms logs as 2.
			Logger.d("time to insert contacts: " + (time - start) / 1000);

		}

	}

	private void syncContactsDelta() {

		AccountManager accountManager = AccountManager.get(this);

		Account[] accounts = accountManager
				.getAccountsByType(getResources().getString(
						R.string.zaldatia_account_type));
		syncStatusNotification.contentView.setTextViewText(
				R.id.sync_status_text,
				getString(
						R.string.lbl_configuring_contacts,
						getString(R.string.app_name)));
		notificationManager.notify(103,
				syncStatusNotification);

		if (accounts.length > 0) {

			ContactsManager.InsertionProgressListener progressListener = new ContactsManager.InsertionProgressListener() {

				@Override
				public void onProgress(int total, int progress) {
					syncStatusNotification.contentView.setProgressBar(
							R.id.sync_status_progress, total, progress, false);
					notificationManager
							.notify(103,
									syncStatusNotification);
				}

			};
			// The contact string returned by the delta sync is posted with append set to true.
			String contacts = ContactsManager.syncDelta(this, accounts[0],
					progressListener);
			postContacts(contacts, true);
			// notify UI that sync is done
			sendBroadcast(new Intent("android.intent.action.SYNC_COMPLETION"));

		}

	}

	/**
	 * Post all contacts to server for presence check
	 */
	private void postContacts(String userContacts, boolean append) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Missing credentials are sent as empty strings.
		String username = settings.getString("PhoneNo", "");
		String password = settings.getString("password", "");

		syncStatusNotification.contentView.setTextViewText(
				R.id.sync_status_text,
				getString(R.string.lbl_syncing_contacts,
						getString(R.string.app_name)));

		notificationManager.notify(103,
				syncStatusNotification);
		// An indeterminate bar is shown while the request runs, so the value 25 only matters once
		// the bar is determinate.
		syncStatusNotification.contentView.setProgressBar(
				R.id.sync_status_progress, 100, 25, true);

		notificationManager.notify(103,
				syncStatusNotification);
		String postUrl = this
				.getString(R.string.contact_post_url, getString(R.string.domain));
		PhoenixHttpApi mHttpApi = new PhoenixHttpApi();

		List<NameValuePair> contentNaveValuePairs = new ArrayList<NameValuePair>();
		contentNaveValuePairs.add(new BasicNameValuePair("username", username));
		contentNaveValuePairs.add(new BasicNameValuePair("password", password));
		contentNaveValuePairs.add(new BasicNameValuePair("usercontacts",
				userContacts));
		contentNaveValuePairs.add(new BasicNameValuePair("type", "set"));
		contentNaveValuePairs.add(new BasicNameValuePair("respondback", "1"));

		String sessionId = settings.getString(
				"session_id", "");
		contentNaveValuePairs.add(new BasicNameValuePair("sessionId", sessionId));

		// The append parameter is added only for delta posts.
		if (append) {
			contentNaveValuePairs.add(new BasicNameValuePair("append", "true"));
		}

		String userAgent = ZaldatiaUtil.getUserAgent(this);
		contentNaveValuePairs.add(new BasicNameValuePair("useragent", userAgent));

		HttpPost contentPost;
		// All three exception types are only logged, and the progress still moves to its final
		// state afterward.
		try {
			contentPost = mHttpApi.createHttpPost(postUrl,
					contentNaveValuePairs);
			mHttpApi.doHttpRequest(contentPost);
		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
		} catch (IOException e) {
			Logger.e(e.getMessage(), e);
		}

		syncStatusNotification.contentView.setProgressBar(
				R.id.sync_status_progress, 100, 100, true);
		notificationManager.notify(103,
				syncStatusNotification);

		stopForeground(true);

	}

}
