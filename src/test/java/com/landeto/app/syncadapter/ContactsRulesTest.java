package com.landeto.app.syncadapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.landeto.app.PhoneContactsProvider;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.utils.CallUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules contact sync rests on: the E.164 form numbers are stored and sent in, and the delta of
 * added and deleted numbers ContactsManager keeps between the phone's contacts and the app's
 * database. A plain Application keeps Zaldatia's start-up out of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	@Before
	public void setUp() {
		Zaldatia.context = app;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("countryCode", "+44").commit();
		DBWrapper.getInstance(app).clearAllDB();
	}

	@Test
	public void numbersAreNormalisedToE164WithTheUsersCountryCode() {
		assertEquals("+447911428002", CallUtil.convertToE164(app, "07911428002"));
		assertEquals("+447911428002", CallUtil.convertToE164(app, "00447911428002"));
		assertEquals("+4930555000", CallUtil.convertToE164(app, "+4930555000"));
		assertEquals("*100#", CallUtil.convertToE164(app, "*100#"));
	}

	@Test
	public void addedAndDeletedNumbersAreSentAndSettledByTheServersAnswer() throws Exception {
		PhoneContactsProvider.install();
		com.landeto.app.Phone.addContact("Ann Kept", "+44 7911 428201");
		long bob = com.landeto.app.Phone.addContact("Bob Edited", "07911 428202");
		long cid = com.landeto.app.Phone.addContact("Cid Deleted", "07911-428203");
		ContactsManager.updateLocalDBNumbersFromNative(app);
		ContactsManager.updateLocalDBNamesFromNative(app);
		assertEquals("#%2B447911428201~#+447911428202~#+447911428203", ContactsManager.getNumbersFromLocalDB(app, 2));
		ContactsManager.updateLocalDB(app, answer("+447911428201"), "val-contact-update");
		assertEquals("", ContactsManager.getNumbersFromLocalDB(app, 2));

		// One edit, one deletion and one new contact on the phone.
		ContentValues edited = new ContentValues();
		edited.put(Phone.NUMBER, "07911 428205");
		resolver.update(Data.CONTENT_URI, edited, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { "" + bob, Phone.CONTENT_ITEM_TYPE });
		resolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[] { "" + cid });
		com.landeto.app.Phone.addContact("Dee New", "07911 428204");
		ContactsManager.updateLocalDBNumbersFromNative(app);
		ContactsManager.updateLocalDBNamesFromNative(app);
		assertEquals("#+447911428205~#+447911428204", ContactsManager.getNumbersFromLocalDB(app, 2));
		assertEquals("#+447911428202~#+447911428203", ContactsManager.getNumbersFromLocalDB(app, 3));

		// The next answer that names an app user settles the delta: deleted numbers are gone.
		ContactsManager.updateLocalDB(app, answer("+447911428201"), "val-contact-update");
		assertEquals("", ContactsManager.getNumbersFromLocalDB(app, 3));
		assertEquals(Arrays.asList("+447911428201 1", "07911428205 0", "07911428204 0"), numbers());
		assertEquals("Ann Kept", name(ContactsManager.getContactsId(true)));
	}

	private static String answer(String user) {
		return "{\"ResponseCode\":\"200\",\"Response\":{\"users\":[\"" + user + "\"]}}";
	}

	private List<String> numbers() {
		List<String> out = new ArrayList<String>();
		Cursor c = DBWrapper.getInstance().query("contact_numbers", null, "state=?", new String[] { "1" }, "_id");
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			out.add(c.getString(c.getColumnIndex("data")) + " " + c.getString(c.getColumnIndex("data11")));
		}
		c.close();
		return out;
	}

	private static String name(String contactId) {
		Cursor c = DBWrapper.getInstance().query("contact_names", null, "name_contact_id=?", new String[] { contactId }, null);
		c.moveToFirst();
		String name = c.getString(c.getColumnIndex("name"));
		c.close();
		return name;
	}

}
