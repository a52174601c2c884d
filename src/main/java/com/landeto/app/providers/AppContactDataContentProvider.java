/*
 * Serves the DBUtility.TABLE_NAME_CONTACT_DATA table at its content URI, using
 * ZaldatiaContentProvider's query, insert, update and delete.
 */
package com.landeto.app.providers;

import com.landeto.app.data.db.DBUtility;

public class AppContactDataContentProvider extends ZaldatiaContentProvider {

	public AppContactDataContentProvider() {
		super(DBUtility.TABLE_NAME_CONTACT_DATA, AppContactData.PhoenixContactData.CONTENT_URI);
	}
}
