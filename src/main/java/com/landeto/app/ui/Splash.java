/*
 * Shows the splash layout and, about one second later, opens the main screen or the number-entry
 * screen depending on the stored login flag. During startup it makes sure an account of the
 * configured type exists and starts the contacts observer service for logged-in users. It also
 * drives a contacts pipeline through flags in ZaldatiaPreference (copy_started, copy_time, copied,
 * syncing, synced). Each launch reads those flags to decide whether to copy the device's phone
 * numbers into the local contact tables on a background thread, or to post the copied data to the
 * server with ContactSyncTask. When logging is on, it also exports the database file on a
 * background thread.
 */
package com.landeto.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.log.Logger;
import com.landeto.app.service.ContactsObserverService;
import com.landeto.app.syncadapter.ContactsManager;
import com.landeto.app.task.ContactSyncTask;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.ContactsLoggingUtils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import java.util.HashMap;

import resource.whitelabel.vender.AppVenderResource;

public class Splash extends Activity {

	public static final String THIS_FILE = "Splash";
	/**
	 * Used as both the duration and the tick interval, so the timer just fires onFinish about one
	 * second after start.
	 */
	private final int TIME_TO_WAIT = 1000;
	//length of each count down interval
	private static final long countDownInterval = 1000;
	// This the key is used to store the stage user on the sign up process
	public static final String PREF_SIGNUP_PROCESS_STAGE = "pref_signup_process_stage";
	private Class<?> cls;
	public static final int REGCODE_STAGE = 0,
			TNC_STAGE = 1,
			EPR_STAGE = 2, // ENTER_PHONE_REGISTER_STAGE
			DASHBOARD_STAGE = 3;
	private static final int DEFAULT_STAGE = -1;
	//sync batch size
	public static int TRANSACTION_THRESHOLD = 100;
	/**
	 * Milliseconds (60 seconds) after which a copy marked started but never marked copied is
	 * treated as abandoned and started again on the next launch.
	 */
	public static long COPY_THRESHOLD = 60000;
	public static boolean firstRun = true;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.splash);

		if (Logger.showLogs) {
			Thread dbExportThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Background priority keeps the export from competing with the UI thread while
					// the splash is showing.
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					DBWrapper.getInstance().exportDatabse("mobiworldapp.db");
				}
			});
			dbExportThread.start();
		}

		StartActivityTimer startActivityTimer = new StartActivityTimer(
				TIME_TO_WAIT, TIME_TO_WAIT);
		startActivityTimer.start();

		/** Disable EPR message box flag */
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Splash.this);
	    // commit() writes synchronously, so the flag is false before any later screen reads it.
	    settings.edit().putBoolean("key_show_once_skip_epr", false).commit();

	    // Add "zaldatia" account
		addSyncAccount();
		startContactSyncModule();
		registerForContactsChange();
	}
	
	class StartActivityTimer extends CountDownTimer {
		StartActivityTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {	
			
		}

		@Override
		public void onFinish() {
			// A missing flag defaults to false, which routes to EnterNumberScreen.
			boolean isLoggedIn = ZaldatiaPreference.getAppPrefs().getBoolean("isLoggedIn", false);
			if (isLoggedIn) {
				startActivity(new Intent(getApplicationContext(),
						ZaldatiaMain.class));
			} else {
				startActivity(new Intent(getApplicationContext(),
						EnterNumberScreen.class));
			}
			// Finishing removes the splash from the back stack, so Back from the next screen does
			// not return here.
			finish();
		}


	}

	/**
	 * If no account of the configured type exists, addAccount is called with this activity so the
	 * authenticator can show its UI. use_wifi is set to true for a new account and for a
	 * logged-out user; an existing account with a logged-in user leaves it unchanged.
	 */
	private void addSyncAccount() {
		AccountManager am = AccountManager.get(this);
		String accountType = getResources().getString(AppVenderResource.string.zaldatia_account_type);
		Account[] accounts = am.getAccountsByType(accountType);
		if (accounts.length < 1) {
			am.addAccount(accountType, null, null, null, this, null, null);
			ZaldatiaPreference.putBoolean("use_wifi", true);
		} else if(!ZaldatiaPreference.isLoggedIn(getApplicationContext())) {
			ZaldatiaPreference.putBoolean("use_wifi", true);
		}
	}

	private void registerForContactsChange() {
		if (ZaldatiaPreference.isLoggedIn(getApplicationContext())) {
			startService(new Intent(getApplicationContext(), ContactsObserverService.class));
		} 
	}

	/**
	 * Chooses one step per launch. If copied is set, it posts only when not yet synced, not
	 * already syncing, and logged in. Otherwise it copies, unless a copy started within
	 * COPY_THRESHOLD. For example, a copy started 30000 ms ago is left alone, while one started
	 * 90000 ms ago is restarted.
	 */
	private void startContactSyncModule() {

		DBWrapper db = DBWrapper.getInstance();

		// Contact sync to server logic
		boolean isCopied = ZaldatiaPreference.getBoolean(
				"zaldatia_contacts_copied", false);

		if (isCopied) {

			boolean isSynced = ZaldatiaPreference.getBoolean(
					"zaldatia_contacts_synced", false);

			if (!isSynced) {
				
				boolean isSyncInProgress = ZaldatiaPreference.getBoolean(
						"zaldatia_contacts_syncing", false);
				
				if(!isSyncInProgress) {
					boolean isLoggedIn = ZaldatiaPreference.getBoolean(
							"isLoggedIn", false);
					if(isLoggedIn) {
						postOnServer();
					}
				}

			}
		} else {	

			boolean isContactsCopyStarted = ZaldatiaPreference.getBoolean(
					"zaldatia_contacts_copy_started", false);
			
			if(isContactsCopyStarted) {
				
				// If the time is missing it defaults to 0, so elapsed is the whole epoch time and
				// the copy restarts.
				long contactsCopyStartedTime = ZaldatiaPreference.getLong("zaldatia_contacts_copy_time", 0);
				
				long elapsedTime = System.currentTimeMillis() - contactsCopyStartedTime;
				
				// A copy that has not finished within the threshold is restarted
				if(elapsedTime > COPY_THRESHOLD) {
					copyContactsAsync();
				}
				
			} else {
			
			copyContactsAsync();
			
			}
		}		

	}
	
	/**
	 * The started flag and timestamp are written before the thread runs, so a launch within
	 * COPY_THRESHOLD sees a copy in progress and does not start a second one.
	 */
	private void copyContactsAsync() {
		
		ZaldatiaPreference.putBoolean("zaldatia_contacts_copy_started", true);
		ZaldatiaPreference.putLong("zaldatia_contacts_copy_time", System.currentTimeMillis());
		
		
        Thread t = new Thread() {

			@Override
			public void run() {

				Logger.i("Contacts Copy Started");
				long startTime = System.currentTimeMillis();
				DBWrapper dbWrapper = DBWrapper.getInstance(Splash.this);
				// Ends any transaction left open on the shared wrapper before this copy opens its
				// own.
				if (dbWrapper.isInTransaction()) {
					dbWrapper.endTransaction();
				}

				dbWrapper.clearAllDB();

				int total_names_copied = 0;
				int total_num_copied = 0;
				// MIN_VALUE acts as a sentinel that matches no contact id, so the first row always
				// inserts a name.
				int last_contact_id_inserted = Integer.MIN_VALUE;

				String projection[] = { ContactsContract.CommonDataKinds.Phone._ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.Data.MIMETYPE };

				// Only phone-number rows are selected. Sorting by contact_id keeps each contact's
				// rows adjacent, which the one-name-per-contact check below depends on.
				String selection = ContactsContract.Data.MIMETYPE + " =?";
				String selectionArgs[] = { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
				Cursor cursor = null;

				try {

					cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
							projection, selection, selectionArgs,
							"contact_id");

				} catch (Exception e) {
					// If the query throws, cursor stays null and the else branch clears
					// copy_started, so the next launch copies again at once.
					e.printStackTrace();
				}
				if (cursor != null && cursor.moveToFirst()) {
					dbWrapper.beginTransaction();
					boolean copied = false;
					try {

						int number_count = 0;
						// Replaced on each copy and keyed by a running row index from 0, not by
						// contact id.
						ContactsManager.hmNumbers = new HashMap<Integer, String>();
						do {

							String name;
							String number = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							number = ZaldatiaUtil.excludeDashesFromNumber(number);
							int contact_id = cursor
									.getInt(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
							int contact_raw_id = cursor
									.getInt(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
							int contact_data_id = cursor
									.getInt(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
							int phone_type = cursor.getInt(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

							// Writes one name row per run of equal contact ids. A contact with
							// three numbers yields one contact_names row and three contact_numbers
							// rows.
							if (last_contact_id_inserted != contact_id) {
								last_contact_id_inserted = contact_id;
								name = cursor
										.getString(cursor
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
								ContentValues val = new ContentValues();
								val.put("name_contact_id", contact_id);
								val.put("name", name);
								val.put("zaldatia", 0);
								val.put("is_favourite", 0);
								dbWrapper.insertInDB("contact_names", val);
								total_names_copied++;
							}

							ContactsManager.hmNumbers.put(number_count, number);
							number_count++;
							ContentValues val = new ContentValues();
							val.put("data_contact_id", contact_id);
							val.put("data", number);
							String e164Number = CallUtil.convertToE164(getApplicationContext(),
									number);
							// Stores the E.164 form without its leading plus, so data_e164 holds
							// only the digits after it.
							if (e164Number.startsWith("+")) {
								e164Number = e164Number.substring(1);
							}
							val.put("data_e164", e164Number);
							val.put("data2", phone_type);
							val.put("data3", "");
							val.put("data4", "");
							val.put("data5", "");
							val.put("data6", "");
							val.put("data7", "");
							val.put("data8", "");
							val.put("data9", "");
							val.put("data10", "");
							val.put("data11", 0);
							val.put("data12", "");
							val.put("data13", "");
							val.put("data14", "");
							val.put("data15", "");
							val.put("data_id", contact_data_id);
							val.put("state", 0);

							dbWrapper.insertInDB("contact_numbers", val);

							total_num_copied++;
							// Batching example: 60 contacts with two numbers each reach 100
							// numbers after 50 names. The transaction is then closed, a new one
							// begins, and both counters restart at 0.
							if (total_names_copied >= TRANSACTION_THRESHOLD
									|| total_num_copied >= TRANSACTION_THRESHOLD) {
								Logger.i("commiting the batch");
								dbWrapper.setTransaction();
								dbWrapper.endTransaction();
								dbWrapper.beginTransaction();
								total_names_copied = 0;
								total_num_copied = 0;
							}

						} while (cursor.moveToNext());

						cursor.close();

						// Handles the last partial batch, which has not reached the threshold.
						if (dbWrapper.isInTransaction()) {
							dbWrapper.setTransaction();
						}
						// Set only when the whole loop ends without an exception. Any failure
						// leaves it false, and copy_started is then cleared so the next launch
						// retries immediately.
						copied = true;

					} catch (Exception e) {
						e.printStackTrace();

					} finally {
						// Runs on both success and failure, so no transaction stays open after the
						// copy.
						dbWrapper.endTransaction();
						cursor.close();
					}
					if (copied) {
						ZaldatiaPreference.putBoolean("zaldatia_contacts_copied", true);

						Logger.i("Contacts Copied successfully");
						onContactsCopiedSuccessfully();
					} else {
						ZaldatiaPreference.putBoolean("zaldatia_contacts_copy_started", false);
					}
				} else {
					Logger.i("cursor either empty or couldn't query.");
					if (cursor != null) {
						cursor.close();
					}
					
					ZaldatiaPreference.putBoolean("zaldatia_contacts_copy_started", false);
				}

				long totalTime = System.currentTimeMillis() - startTime;
				Logger.i("Contacts Copy Ended");
				Logger.i("Total Time::" + totalTime);

				// Counts are taken after the copy whether or not it succeeded.
				int total_numbers = dbWrapper.getRowsCount("contact_numbers");
				Logger.i("Numbers added: " + total_numbers);
				int total_name = dbWrapper.getRowsCount("contact_names");
				Logger.i("Names added: " + total_name);
			}

		};
		t.start();

	}
	
    private void showContactsLogs() {
		DBWrapper db = DBWrapper.getInstance(getApplicationContext());
		Cursor cursor = db.query("contact_names", null, null, null,
				null);
		if (cursor != null && cursor.moveToFirst()) {

			do {

				String num = cursor
						.getString(cursor
								.getColumnIndex("name"));

				Logger.i(num);

			} while (cursor.moveToNext());

			cursor.close();
		}
	}
	
	/**
	 * The sync starts here only for logged-in users. Otherwise copied is already true, so a later
	 * launch with the user logged in reaches postOnServer through startContactSyncModule.
	 */
	private void onContactsCopiedSuccessfully() {
		
		ContactsLoggingUtils.dumpTable("contact_names", "contact_names", "After first copy", false);
		ContactsLoggingUtils.dumpTable("contact_numbers", "contact_numbers", "After first copy", false);
		
		boolean isLoggedIn = ZaldatiaPreference.getBoolean(
				"isLoggedIn", false);
		if(isLoggedIn) {
			sendBroadcast();
			postOnServer();
		}
		
	}
	
	private void sendBroadcast() {
		sendBroadcast(new Intent("com.landeto.app.action.COPY_COMPLETE"));
	}
	
	private void postOnServer() {
		// The syncing flag is set before the task runs, so later launches skip posting. This class
		// never clears it.
		ZaldatiaPreference.putBoolean("zaldatia_contacts_syncing", true);	
		ContactSyncTask task = new ContactSyncTask(null, getApplicationContext());
		task.execute();		
	}


}
