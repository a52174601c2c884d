package com.landeto.app.service.interfaces;

import android.content.Context;

/**
 * Reads and writes the app's call log, per number or as a whole.
 */
public interface ILogContentService {

	void deleteCallHistory(Context context);

	void deleteCallHistory(Context context, String fullNumber);

	void insertCallLog(Context context, String fullNumber, String duration,
			String callType);

	/**
	 * Stores a full log entry; zaldatiaFlag and zaldatiaNumber mark calls routed through Zaldatia.
	 */
	void insertCallLog(Context context, String fullNumber, String fullName,
			String callDate, int duration, long callType,long zaldatiaNumber,boolean zaldatiaFlag);

	int getMissedCallCount(Context context);

}
