/*
 * Serves the DBUtility.TABLE_NAME_CONTACT_NAMES table at its content URI, using
 * ZaldatiaContentProvider's query, insert, update and delete.
 */
package com.landeto.app.providers;

import com.landeto.app.data.db.DBUtility;

public class AppContactsContentProvider extends ZaldatiaContentProvider {

	public AppContactsContentProvider() {
		super(DBUtility.TABLE_NAME_CONTACT_NAMES, AppContacts.PhoenixContacts.CONTENT_URI);
	}
}
