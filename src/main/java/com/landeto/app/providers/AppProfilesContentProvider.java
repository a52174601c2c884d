/*
 * Serves the DBUtility.TABLE_NAME_CONTACT_PROFILES table at its content URI, using
 * ZaldatiaContentProvider's query, insert, update and delete.
 */
package com.landeto.app.providers;

import com.landeto.app.data.db.DBUtility;

public class AppProfilesContentProvider extends ZaldatiaContentProvider {

	public AppProfilesContentProvider() {
		super(DBUtility.TABLE_NAME_CONTACT_PROFILES, AppProfiles.PhoenixProfiles.CONTENT_URI);
	}
}
