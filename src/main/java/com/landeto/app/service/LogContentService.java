/*
 * Writes entries into the app's own call log provider and reads or clears them. One insert path
 * moves the newest matching system call log entry into the app log under a reformatted number and
 * contact name; the other builds a record from given call details. Calls to the echo_call_num
 * resource number are never logged. Contact names come from the contacts service, falling back to
 * the number itself.
 */
package com.landeto.app.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.landeto.app.data.beans.CallRecord;
import com.landeto.app.data.beans.ContactData;
import com.landeto.app.providers.CallLog;
import com.landeto.app.service.interfaces.ILogContentService;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.StringUtils;
import com.landeto.app.utils.country.CurrentLocation;

import resource.whitelabel.vender.AppVenderResource;

public class LogContentService implements ILogContentService {

	@Override
	public void insertCallLog(Context context, String template,
			String vendor_name, String number) {
		if (!template
				.equalsIgnoreCase(context.getString(AppVenderResource.string.echo_call_num))) {
			// Takes the time, direction and duration of the newest system entry for number and
			// deletes it; when none is found nothing is inserted.
			CallRecord callRecord = checkAndRemoveAccessNumber(context, number);
			String mCountryCode = CurrentLocation.getInstance(context)
					.getSelectedCountry().getCountryCC();
			String recepientNumber = StringUtils.getPhoneNumberInZaldatiaFormat(template, mCountryCode);
			if (!TextUtils.isEmpty(recepientNumber)) {
				// A non-empty formatted number gets a "00" prefix, so "441234" becomes "00441234";
				// otherwise the raw template is kept.
				recepientNumber = "00" + recepientNumber; 
			} else {
				recepientNumber = template;
			}
			if (callRecord != null) {
				ContactData contactData = ServiceFactory.getInstance()
						.getContactsContentService()
						.getContactData(context, recepientNumber);
				if (TextUtils.isEmpty(contactData.getContactName())) {
					contactData.setContactName(recepientNumber);
				}
				callRecord.setName(contactData.getContactName());
				callRecord.setNumber(recepientNumber);
				callRecord.setCallStateInfo(vendor_name);
				callRecord.setSeen(true);
				ContentValues values = callRecord.getDbContentValues();
				context.getContentResolver().insert(CallLog.PhoenixCallLog.CONTENT_URI,
						values);

				PreferenceManager.getDefaultSharedPreferences(context);
			}
		}
	}

	@Override
	public void insertCallLog(Context context, String template, String number,
			String vendor_name, int callType, long callDate, long duration,
			boolean isSeen) {
		if (!number
				.equalsIgnoreCase(context.getString(AppVenderResource.string.echo_call_num))) {
			// The E.164 form of template is the stored number and the contact lookup key, while
			// number takes that value too when empty and serves as the fallback name.
			String currentNumber = CallUtil.convertToE164(context,
					template);
			if (number.length() == 0) {
				number = currentNumber;
			}
			ContactData contactData = ServiceFactory.getInstance()
					.getContactsContentService()
					.getContactData(context, currentNumber);
			if (TextUtils.isEmpty(contactData.getContactName())) {
				contactData.setContactName(number);
			}
			CallRecord callRecord = new CallRecord(
					contactData.getContactName(), currentNumber, number,
					callDate, duration, callType, vendor_name,
					contactData.getId(), isSeen);
			
			// Insert failures are printed and dropped, so the caller gets no signal that the entry
			// was not stored.
			try{
			context.getContentResolver().insert(CallLog.PhoenixCallLog.CONTENT_URI,
					callRecord.getDbContentValues());
			PreferenceManager.getDefaultSharedPreferences(context);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private static CallRecord checkAndRemoveAccessNumber(Context context,
			String number) {
		CallRecord callRecord = null;
		Cursor cursor = null;
		try {
			// Matches every system call log number starting with the given one, newest first, so
			// only the latest such call is copied and removed.
			cursor = context.getContentResolver().query(
					android.provider.CallLog.Calls.CONTENT_URI,
					null,
					android.provider.CallLog.Calls.NUMBER + " like?",
					new String[] { number + "%" },
					android.provider.CallLog.Calls.DATE + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				callRecord = new CallRecord();
				String rawId = cursor.getString(cursor
						.getColumnIndex(android.provider.CallLog.Calls._ID));

				callRecord
						.setCallTime(cursor.getLong(cursor
								.getColumnIndex(android.provider.CallLog.Calls.DATE)));
				callRecord.setDirection(cursor.getInt(cursor
						.getColumnIndex(android.provider.CallLog.Calls.TYPE)));
        callRecord.setDuration(cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION)));
				
				Uri remove = Uri.parse("content://call_log/calls");
				// Deletes exactly the copied row, by its id, from the system call log.
				context.getContentResolver().delete(remove,"_id=?", new String[] { rawId });
			}
		} catch(Exception e){
			e.printStackTrace();
			callRecord = null;
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return callRecord;
	}

	@Override
	public int getMissedCallCount(Context context) {
		int missedCallCount = 0;
		// Counts unseen rows with direction 3 through a count() projection; returns 0 when the
		// query gives no cursor.
		Cursor cursor = context.getContentResolver().query(CallLog.PhoenixCallLog.CONTENT_URI,
						new String[] { "count(direction) as count" },
						"direction=3 AND seen=0", null, null);
		if (cursor != null && cursor.moveToFirst()) {
			missedCallCount = cursor.getInt(0);
		}

		if (cursor != null) {
			cursor.close();
		}

		return missedCallCount;
	}

	@Override
	public void deleteCallHistory(Context context) {
		// A null selection deletes every row.
		context.getContentResolver().delete(CallLog.PhoenixCallLog.CONTENT_URI, null, null);
	}

	@Override
	public void deleteCallHistory(Context context, String number) {
		// Only rows whose number matches exactly are deleted.
		context.getContentResolver().delete(CallLog.PhoenixCallLog.CONTENT_URI,
				"number = ?",
				new String[] { number });
	}

}
