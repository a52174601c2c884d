/*
 * Looks up contact names and details by full phone number, and updates favourite-list entries from
 * supplied values.
 */
package com.landeto.app.service.interfaces;

import android.content.ContentValues;
import android.content.Context;

import com.landeto.app.data.beans.ContactData;

public interface IContactsContentService {

	String getContactName(Context context, String fullNumber);

	ContactData getContactData(Context context, String fullNumber);

	void updateContactNamesforFavourites(Context context, ContentValues values,
			int listNumber);
}
