/*
 * Declares read, insert, update and delete operations on two message stores, a per-thread message
 * history and a message info table. Rows are selected by phone number, thread id, Zaldatia hash or
 * IM message id. Read methods return Android Cursors over the matching rows. Unread counts are
 * reported separately for regular and IM traffic.
 */
package com.landeto.app.service.interfaces;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public interface IMessageContentService {

	Cursor getMessageHistory(Context context, String fullNumber);

	int getUnreadMessageCount(Context appContext);

	void deleteMessageHistory(Context context);

	Cursor getMessageInfo(Context context, String fullNumber);

	void insertMessageHistory(Context context, int threadId,
			String fullNumber, String fullName, int messageType,
			boolean seenMessage, String date, long readStatus,
			String messageStatus, int deliverStatus, String zaldatiaFlag,
			String revHash, int subId);

	/**
	 * Updates the history row whose Zaldatia hash matches zaldatiaHashValue.
	 */
	void updateMessageHistory(Context context, ContentValues values,
			String zaldatiaHashValue);

	void deleteAndUpdateMessageThread(Context context, int threadId);

	Uri insertMessageInfo(Context context, String fullNumber,
			String fikenameorLat, String fullName, int messageStatus,
			boolean zaldatiaFlag, long date, int messageType, long threadId,
			long deliverystatus, boolean revFlag);

	/**
	 * Overloads pick the info rows to update either by thread id or by IM message id.
	 */
	void updateMessageInfo(Context context, ContentValues values, int threadId);

	int getUnreadIMMessageCount(Context exndContext);

	void updateMessageInfo(Context context, ContentValues values,
			String imMessageId);

	int getMessageIdByNumber(Context context, String fullnumber);

	void normalizeFileMessage(Context context);

	void deleteMessage(Context context, String imNumber);

	/**
	 * Like the hash-keyed overload, but the history rows are chosen by thread id.
	 */
	void updateMessageHistory(Context context, ContentValues values,
			int threadId);

	void deleteMessageThread(Context context, int threadid);

	/**
	 * Narrows the history to one thread as well as one number.
	 */
	Cursor getMessageHistory(Context context, String fullNumber, int threadId);

}
