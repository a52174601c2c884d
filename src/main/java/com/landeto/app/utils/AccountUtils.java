package com.landeto.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the device owner's own contact (the "Me" profile) says about the user.
 */
public class AccountUtils {

	public static class UserProfile {

		private final List<String> phoneNumbers = new ArrayList<String>();

		/**
		 * The profile's phone numbers, the primary one first; empty when it has none.
		 */
		public List<String> possiblePhoneNumbers() {
			return phoneNumbers;
		}
	}

	public static UserProfile getUserProfile(Context context) {
		UserProfile profile = new UserProfile();
		Uri dataUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
				ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		Cursor cursor = context.getContentResolver().query(dataUri,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.Contacts.Data.MIMETYPE + " = ?",
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
				ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				profile.phoneNumbers.add(cursor.getString(0));
			}
			cursor.close();
		}
		return profile;
	}
}
