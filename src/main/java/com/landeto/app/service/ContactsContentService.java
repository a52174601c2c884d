/*
 * Looks up device contacts by phone number through the PhoneLookup filter URI and writes edited
 * values into the app's own contacts provider. Both lookups first drop a single leading '0' from a
 * number not in international format, so a local "0123456" is searched as "123456"; they then read
 * the first matching row and close the cursor.
 */
package com.landeto.app.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.landeto.app.data.beans.ContactData;
import com.landeto.app.providers.AppContacts;
import com.landeto.app.service.interfaces.IContactsContentService;
import com.landeto.app.utils.ZaldatiaUtil;

public class ContactsContentService implements IContactsContentService {
	
	@Override
	public ContactData getContactData(Context context, String number) {
		// A null or empty number skips the trim, and only one leading zero is removed per call.
		if (!ZaldatiaUtil.isNumberInInternationFormat(number)
				&& !TextUtils.isEmpty(number) && number.charAt(0) == '0') {
			number = number.substring(1, number.length());
		}

		ContentResolver localContentResolver = context.getContentResolver();
		Uri localUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = localContentResolver.query(localUri, new String[] {
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

		ContactData contactData = new ContactData();

		// -1 stays as the id when no contact matches or the query gives no cursor; the name is
		// then left unset.
		contactData.setId(-1);

		if (cursor != null && cursor.moveToFirst()) {
			// Phone._ID and PhoneLookup._ID both resolve to the "_id" column, so this reads the id
			// asked for in the projection.
			contactData.setId(cursor.getLong(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
			contactData.setContactName(cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
		}

		if (cursor != null) {
			cursor.close();
		}

		return contactData;
	}

	@Override
	public String getContactName(Context context, String number) {
		if (!ZaldatiaUtil.isNumberInInternationFormat(number)
				&& !TextUtils.isEmpty(number) && number.charAt(0) == '0') {
			number = number.substring(1, number.length());
		}
		
		ContentResolver localContentResolver = context.getContentResolver();
		Uri localUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = null;
		// An IllegalArgumentException from the query is only printed; the cursor stays null and
		// the method returns an empty string.
		try{
			cursor = localContentResolver
			.query(localUri,
						new String[] {ContactsContract.PhoneLookup._ID,ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}		
		
		String name = "";
		if (cursor != null && cursor.moveToFirst()) {
			name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}

		if (cursor != null) {
			cursor.close();
		}
		return name;
	}
	
	@Override
	public void updateContactNamesforFavourites(Context context,
			ContentValues cv, int id) {
		// Updates every row of the app's contacts table whose name_contact_id equals id; the
		// updated row count is discarded.
		context.getContentResolver().update(
				AppContacts.PhoenixContacts.CONTENT_URI,
				cv,
				"name_contact_id=?",
				new String[] { String.valueOf(id) });
	}
}
