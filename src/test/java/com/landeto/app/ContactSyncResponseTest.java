/*
 * Checks that ContactSyncTask, run with a session id of "expired" and one stored number, ends with
 * the contacts-synced flag false. Each test starts from an emptied database. sync() reports a
 * connected Wi-Fi network, runs the task and returns once its listener has been called.
 */
package com.landeto.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.task.ContactSyncTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * ContactSyncTask against the backend: an answer for an expired session is a failed sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncResponseTest {

	private static final String FRIEND = "+447700951002";

	@Before
	public void noContactsYet() {
		// Clears contact rows that other tests in the same process may have stored.
		DBWrapper.getInstance().clearAllDB();
	}

	@Test
	public void anExpiredSessionFailsTheSync() throws Exception {
		ZaldatiaPreference.putString("session_id", "expired");
		addNumber(1, FRIEND);

		sync();

		// The default is true, so a missing key fails; only an explicit false passes.
		assertFalse(ZaldatiaPreference.getBoolean("zaldatia_contacts_synced", true));
	}

	private void sync() throws Exception {
		ConnectivityManager cm = SystemServicesUtil.getInstance().getConnectivityManager();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final AtomicReference<String> result = new AtomicReference<String>();
		new ContactSyncTask(new ITaskListener<String>() {
			@Override
			public void onTaskResult(String response, Exception ex) {
				// A null response is stored as "", so the wait below also ends when the task fails
				// without a body.
				result.set(response == null ? "" : response);
			}

			@Override
			public void onPreExecute() {
			}
		}, Zaldatia.context).execute();
		Phone.waitFor(() -> result.get() != null);
	}

	private void addNumber(long contactId, String number) {
		ContentValues val = new ContentValues();
		// The contact id doubles as data_id, and the raw and E.164 columns get the same number.
		val.put("data_contact_id", contactId);
		val.put("data", number);
		val.put("data_e164", number);
		val.put("data_id", contactId);
		val.put("state", 0);
		DBWrapper.getInstance().insertInDB("contact_numbers", val);
	}

}
