/*
 * Posts pending contact additions and deletions to the server, on the IntentService worker thread,
 * one intent at a time. onHandleIntent copies the number lists from the extras into fields.
 * sendToServer then builds a form POST with the phone number, the lists and the stored session id.
 * A successful response is applied to the local contact database through ContactsManager, and a
 * completion action is broadcast with a boolean result.
 */
package com.landeto.app.syncadapter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.landeto.app.R;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.template.VMUtilsImp;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends added and deleted contact numbers to the server in the background.
 */
public class ContactsWorkerService extends IntentService {

	public static final String KEY_CONTACT_WORK = "key-contact-work";
	public static final String VAL_CONTACT_UPDATE = "val-contact-update";
	public static final String VAL_CONTACT_DELETE = "val-contact-delete";

	/**
	 * Extras keys that SyncAdapter fills with the numbers to add and delete.
	 */
	public static final String KEY_CONTACT_NUMBERS_TO_ADD = "key-contact-numbers-to-add";
	public static final String KEY_CONTACT_NUMBERS_TO_DELETE = "key-contact-numbers-to-delete";

	/**
	 * Per-request state written by onHandleIntent and read by sendToServer; each intent overwrites
	 * the previous values.
	 */
	private String operation = "";
	private String numberstoAdd = "";
	private String numberstoDelete = "";

	public ContactsWorkerService() {
		super("ContactsWorkerService");
	}

	public ContactsWorkerService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle;
		bundle = intent.getExtras();

		// The operation is fixed to update for every intent, so additions and deletions travel in
		// one request.
		operation = VAL_CONTACT_UPDATE;
		numberstoAdd = bundle.getString(KEY_CONTACT_NUMBERS_TO_ADD);
		numberstoDelete = bundle.getString(KEY_CONTACT_NUMBERS_TO_DELETE);
		Logger.i("ContactsWorkerService got work:" + operation);
		sendToServer();
	}

	/**
	 * Posts the pending contact changes and, on success, updates the local
	 * database before broadcasting the result.
	 */
	private void sendToServer() {
		Logger.i("ContactsWorkerService sending to server");

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// A leading plus is dropped, so +441234 becomes 441234; if the preference is absent, the
		// username is empty.
		String userID = preferences.getString("fullPhoneNo",
				"");
		if (userID.startsWith("+"))
			userID = userID.substring(1);
		// The post URL is a format resource filled in with the domain resource.
		String url = getApplicationContext().getString(
				R.string.contact_post_url,
				getApplicationContext().getString(R.string.domain));

		PhoenixHttpApi httpApi = new PhoenixHttpApi();

		List<NameValuePair> nameAndValuePairs = new ArrayList<NameValuePair>();
		nameAndValuePairs.add(new BasicNameValuePair("username", userID));
		nameAndValuePairs.add(new BasicNameValuePair("userContacts",
				numberstoAdd));
		nameAndValuePairs.add(new BasicNameValuePair("contactsToDelete",
				numberstoDelete));
		nameAndValuePairs.add(new BasicNameValuePair("type", "update"));
		Logger.i("Sending to server for updation");
		nameAndValuePairs.add(new BasicNameValuePair("respondBack", "1"));
		nameAndValuePairs.add(new BasicNameValuePair("version", ""));
		nameAndValuePairs.add(new BasicNameValuePair("sessionid", ZaldatiaPreference.getAppPrefs().getString("session_id","")));
		try {
			String response = httpApi.doHttpRequest(httpApi.createHttpPost(url, nameAndValuePairs));
			Logger.i("Contact sync response: " + response);
			// Local records change only when the response reads as a success, so a failed sync
			// leaves the local database untouched.
			boolean success = VMUtilsImp.isSuccessResponse(response);
			if (success) {
				ContactsManager.updateLocalDB(this.getApplicationContext(),
						response, operation);
			}

			// Broadcast goes out on both success and failure; a thrown request reports failure.
			sendBroadcast(success);
		} catch (Exception ex) {
			ex.printStackTrace();
			sendBroadcast(false);
		}

	}

	/**
	 * Private overload that wraps the result as key_contact_sync_result in the SYNC_COMPLETION
	 * intent.
	 */
	private void sendBroadcast(boolean success) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("key_contact_sync_result", success);
		Intent intent = new Intent(
				"android.intent.action.SYNC_COMPLETION");
		intent.putExtras(bundle);
		sendBroadcast(intent);
		Logger.i("Sending broadcast");
	}
}
