package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.task.ContactSyncTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.template.VMUtilsImp;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The contact-sync answer (VMUtilsImp) as ContactSyncTask acts on it, against the backend: the
 * numbers it names become app users; an error code or an error text is a failed sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncResponseTest {

	private static final String FRIEND = "+447700951002";
	private static final String STRANGER = "+447700951099";

	@Before
	public void noContactsYet() {
		DBWrapper.getInstance().clearAllDB();
	}

	@Test
	public void syncMarksTheNumbersTheServerNames() throws Exception {
		Phone.backendSignUp("44", "7700951002");
		ZaldatiaPreference.putString("fullPhoneNo", "+447700951001");
		ZaldatiaPreference.putString("session_id", Phone.backendSignUp("44", "7700951001").getString("sessionId"));
		addNumber(1, FRIEND);
		addNumber(2, STRANGER);

		sync();

		assertTrue(ZaldatiaPreference.getBoolean("zaldatia_contacts_synced", false));
		assertEquals(1, appUser(FRIEND));
		assertEquals(0, appUser(STRANGER));
	}

	@Test
	public void anExpiredSessionFailsTheSync() throws Exception {
		ZaldatiaPreference.putString("session_id", "expired");
		addNumber(1, FRIEND);

		String answer = sync();

		assertTrue(answer.contains("ResponseCode"));
		assertFalse(ZaldatiaPreference.getBoolean("zaldatia_contacts_synced", true));
		assertEquals(0, appUser(FRIEND));
	}

	@Test
	public void anErrorCodeOrAnErrorTextIsAFailure() {
		String[] answers = {"{\"ResponseCode\":\"401\",\"Response\":{\"users\":[\"" + FRIEND + "\"]}}",
				"{\"ResponseCode\":\"200\",\"Response\":{\"error\":\"Try later\",\"users\":[\"" + FRIEND + "\"]}}"};
		for (String answer : answers) {
			assertFalse(answer, VMUtilsImp.isSuccessResponse(answer));
			assertTrue(answer, VMUtilsImp.parseResponseForUsers(answer).isEmpty());
		}
	}

	private String sync() throws Exception {
		ConnectivityManager cm = SystemServicesUtil.getInstance().getConnectivityManager();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final AtomicReference<String> result = new AtomicReference<String>();
		new ContactSyncTask(new ITaskListener<String>() {
			@Override
			public void onTaskResult(String response, Exception ex) {
				result.set(response == null ? "" : response);
			}

			@Override
			public void onPreExecute() {
			}
		}, Zaldatia.context).execute();
		long end = System.currentTimeMillis() + 15000;
		while (result.get() == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertNotNull("the sync did not finish", result.get());
		return result.get();
	}

	private void addNumber(long contactId, String number) {
		ContentValues val = new ContentValues();
		val.put("data_contact_id", contactId);
		val.put("data", number);
		val.put("data_e164", number);
		val.put("data_id", contactId);
		val.put("state", 0);
		DBWrapper.getInstance().insertInDB("contact_numbers", val);
	}

	private int appUser(String number) {
		Cursor cursor = DBWrapper.getInstance().query("contact_numbers", new String[] {"data11"}, "data=?", new String[] {number}, null);
		cursor.moveToFirst();
		int flag = cursor.getInt(0);
		cursor.close();
		return flag;
	}

}
