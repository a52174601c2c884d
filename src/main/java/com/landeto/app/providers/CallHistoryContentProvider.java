/*
 * Serves the DBUtility.TABLE_NAME_CALL_HISTORY table at its content URI, using
 * ZaldatiaContentProvider's query, insert, update and delete.
 */
package com.landeto.app.providers;

import com.landeto.app.data.db.DBUtility;

public class CallHistoryContentProvider extends ZaldatiaContentProvider {

	public CallHistoryContentProvider() {
		super(DBUtility.TABLE_NAME_CALL_HISTORY, CallLog.PhoenixCallLog.CONTENT_URI);
	}
}
