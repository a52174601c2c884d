/*
 * Builds the list of chat messages shown for one conversation by merging rows from the message
 * tables with messages still held in memory, then hands the whole list to the owning screen.
 * executeQuery looks up the conversation's message_info row, then either loads the latest chunk
 * synchronously or starts an asynchronous query for today's messages through the QueryHandler.
 * Results reach cursorOnQueryComplete, which parses rows with getCursor(Cursor), appends pending
 * messages with getCursor(ArrayList) and calls cursorOnQueryCompletee on the screen. Every path
 * appends to the one shared dbMessages list, so createNewCursor resets it before a fresh load and
 * stopQuery releases it.
 */
package com.landeto.app.im.muc;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.im.muc.ChatORMManager.RemadeMessage;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.providers.MessageInfo;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.ui.ChatWindow;
import com.landeto.app.ui.ImprovedChatWindow;
import com.landeto.app.ui.ServiceUpdateScreen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChatCursorJoinerProvider implements ChatORMChangeListener,
		OnQueryComplete {
	/**
	 * Default page size for the older-messages query.
	 */
	public static final int standardChunkSize = 20;
	/**
	 * Static and mutable, so a change applies to every instance; it is bound as the LIMIT of the
	 * older-messages query.
	 */
	public static int chunkSize = standardChunkSize;
	/**
	 * Column set used for the MatrixCursor built here and for the empty placeholder cursor in
	 * executeQuery.
	 */
	public static final String[] common_projection = new String[] { "mi._id as "
			+ BaseColumns._ID,
			BaseColumns._ID,
			"message_text",
			"message_text_type",
			"direction",
			"date_updated",
			"delivery_seen",
			"type",
			"packet_id",
			"groupmsg_from",
			"file_state",
			"dialed_number",
			"contact_number",
			"message_heading",
			"message_link", "is_groupmsg" };

	/**
	 * Recreated by createNewCursor and closed by stopQuery.
	 */
	MatrixCursor cursor = null;
	/**
	 * _id of the conversation's message_info row, or -1 when none was found or the lookup failed;
	 * only a value other than -1 triggers a database load.
	 */
	int messageId = -1;
	/**
	 * Pending in-memory messages set by executeQuery; cursorOnQueryComplete appends them after the
	 * database rows and then clears the field so they are merged once.
	 */
	ArrayList<RemadeMessage> messages = null;
	/**
	 * stopQuery reads the same flag to decide whether to unregister from ChatORMManager.
	 */
	boolean needChatORMListener = false;
	/**
	 * Shared result list: every getCursor call appends to it and this same instance is handed to
	 * the screen, so repeated loads accumulate until createNewCursor replaces it.
	 */
	ArrayList<RemadeMessage> dbMessages = null;
	Activity activity;
	private QueryHandler queryHandler;

	/**
	 * When requested, registration with the ChatORMManager singleton happens here, so such an
	 * instance must later reach stopQuery to be removed.
	 */
	public ChatCursorJoinerProvider(Activity ctx, boolean needChatORMListener) {
		this.activity = ctx;
		cursor = new MatrixCursor(common_projection);
		dbMessages = new ArrayList<RemadeMessage>();
		this.needChatORMListener = needChatORMListener;
		if (needChatORMListener)
			ChatORMManager.getInstance().addListener(this);
		queryHandler = new QueryHandler(activity, this, false);
	}

	/**
	 * Removes the first element equal to msg; does nothing when the list is null or empty.
	 */
	public void removeEntry(RemadeMessage msg) {
		if (dbMessages != null && dbMessages.size() > 0)
			dbMessages.remove(msg);
	}

	/**
	 * Closes the old cursor and swaps dbMessages for a new empty list, so rows from an earlier
	 * load are not handed to the screen again.
	 */
	public void createNewCursor() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		cursor = new MatrixCursor(common_projection);

		if (dbMessages != null && dbMessages.size() > 0) {
			dbMessages.clear();
			dbMessages = null;
		}

		dbMessages = new ArrayList<RemadeMessage>();
	}

	/**
	 * msgs become the pending messages; when no message_info row exists or the lookup throws, they
	 * are converted at once and delivered without any database query.
	 */
	public void executeQuery(final String jid, ArrayList<RemadeMessage> msgs,
			final boolean showOlderMessage) {
		this.messages = msgs;
		Cursor messageInfo = null;
		try {
			messageInfo = ServiceFactory
					.getInstance()
					.getMessageContentService()
					.getMessageInfo(
							Zaldatia.getMainApplciationContext(),
							jid);
			// A row means stored history exists; its _id keys the message_history queries below.
			if ((messageInfo != null) && messageInfo.moveToFirst()) {
				messageId = messageInfo.getInt(messageInfo
						.getColumnIndex(BaseColumns._ID));
			} else {
				if (msgs != null) {
					getCursor(msgs);
					// The first matching screen type receives the list; an activity of none of
					// these types gets no callback.
					if (activity instanceof ChatWindow)
						((ImprovedChatWindow) activity)
								.cursorOnQueryCompletee(dbMessages);
					else if (activity instanceof MUCSettingScreen)
						((MUCSettingScreen) activity)
								.cursorOnQueryCompletee(dbMessages);
					else if (activity instanceof ServiceUpdateScreen)
						((ServiceUpdateScreen) activity)
								.cursorOnQueryCompletee(dbMessages);
					else if (activity instanceof ImprovedChatWindow)
						((ImprovedChatWindow) activity)
								.cursorOnQueryCompletee(dbMessages);
					// Only the parameter is cleared; the messages field keeps the list.
					msgs = null;
				} else {
					if (messageInfo != null)
						messageInfo.close();
					// The empty cursor takes the place of the closed one, so the finally block
					// still has something to close.
					messageInfo = new MatrixCursor(common_projection);
					if (activity instanceof ChatWindow)
						((ImprovedChatWindow) activity)
								.cursorOnQueryCompletee(dbMessages);
					else if (activity instanceof MUCSettingScreen)
						((MUCSettingScreen) activity)
								.cursorOnQueryCompletee(dbMessages);
					else if (activity instanceof ServiceUpdateScreen)
						((ServiceUpdateScreen) activity)
								.cursorOnQueryCompletee(dbMessages);
					else if (activity instanceof ImprovedChatWindow)
						((ImprovedChatWindow) activity)
								.cursorOnQueryCompletee(dbMessages);
				}
				// -1 skips the database load that follows the try block.
				messageId = -1;
			}
		} catch (Exception e) {
			// Any failure in the lookup falls back to delivering the in-memory messages, the same
			// as when no row exists.
			e.printStackTrace();
			if (msgs != null) {
				getCursor(msgs);
				if (activity instanceof ChatWindow)
					((ImprovedChatWindow) activity).cursorOnQueryCompletee(dbMessages);
				else if (activity instanceof MUCSettingScreen)
					((MUCSettingScreen) activity)
							.cursorOnQueryCompletee(dbMessages);
				else if (activity instanceof ServiceUpdateScreen)
					((ServiceUpdateScreen) activity)
							.cursorOnQueryCompletee(dbMessages);
				else if (activity instanceof ImprovedChatWindow)
					((ImprovedChatWindow) activity)
							.cursorOnQueryCompletee(dbMessages);
			} else {
				messageInfo = new MatrixCursor(common_projection);
				if (activity instanceof ChatWindow)
					((ImprovedChatWindow) activity).cursorOnQueryCompletee(dbMessages);
				else if (activity instanceof MUCSettingScreen)
					((MUCSettingScreen) activity)
							.cursorOnQueryCompletee(dbMessages);
				else if (activity instanceof ServiceUpdateScreen)
					((ServiceUpdateScreen) activity)
							.cursorOnQueryCompletee(dbMessages);
				else if (activity instanceof ImprovedChatWindow)
					((ImprovedChatWindow) activity)
							.cursorOnQueryCompletee(dbMessages);
			}
			messageId = -1;
		} finally {
			// Closes the lookup cursor on every path, including after an exception.
			if (messageInfo != null) {
				messageInfo.close();
			}
		}
		if (messageId != -1) {
			// Midnight at the start of the current day in the default time zone; a call at 15:42
			// yields 00:00:00.000 today, so only messages created since then are requested.
			Calendar calender = Calendar.getInstance();
			calender.setTime(new Date());
			calender.set(Calendar.HOUR_OF_DAY, 0);
			calender.set(Calendar.MINUTE, 0);
			calender.set(Calendar.SECOND, 0);
			calender.set(Calendar.MILLISECOND, 0);
			Date dateToday = calender.getTime();
			if (showOlderMessage) {
				// The inner query takes the newest chunkSize rows by date_created DESC and the
				// outer query re-sorts them oldest first; with 50 stored messages and chunkSize
				// 20, the 31st to 50th come back in ascending order.
				String query = "SELECT * FROM ( SELECT * FROM message_history AS mh , message_info AS mi WHERE ( mh.message_id='"
						+ messageId
						+ "' AND mi._id = mh.message_id )  ORDER BY date_created DESC LIMIT  ?  )  ORDER BY date_created asc";
				Cursor olderCursor = DBWrapper.getInstance().rawQuery(query,
						new String[] { String.valueOf(chunkSize) });
				try {
					// Runs synchronously on the calling thread through the same completion method
					// the asynchronous query uses; the cursor is closed even if processing throws.
					cursorOnQueryComplete(olderCursor);
				} finally {
					if (olderCursor != null)
						olderCursor.close();
				}
			} else {
				// Today's messages only, oldest first; the result is handled by the QueryHandler,
				// which was given this object as its completion listener.
				startAsyncQuery("message_id=? AND date_created>=? AND mi._id = message_id",
						new String[] { String.valueOf(messageId),
								String.valueOf(dateToday.getTime()) },
						"date_created asc");
			}
		}
	}

	private void startAsyncQuery(final String mSelection,
			final String[] mSelectionArgs, final String msortBy) {
		// Token 3 with a null cookie; the null projection requests all columns, so
		// getCursor(Cursor) can read date_created.
		queryHandler.startQuery(3, null,
				MessageInfo.PhoenixMessageInfo.CONTENT_URI,
				null, mSelection, mSelectionArgs, msortBy);
	}

	/**
	 * Appends copies of the in-memory messages to dbMessages, skipping entries flagged
	 * isAlreadyDumped and entries with null or empty text. The copies pass false for the seventh
	 * argument and for the final flag, where database rows pass true as the final flag.
	 */
	public void getCursor(ArrayList<RemadeMessage> messages) {
		for (int i = 0; i < messages.size(); i++) {
			RemadeMessage missCalllog = messages.get(i);
			if (missCalllog.isAlreadyDumped) {
				continue;
			}
			if (missCalllog.getMsg() == null || missCalllog.getMsg().length() == 0) {
				continue;
			}
			RemadeMessage msg = new RemadeMessage(missCalllog.getId(),
					missCalllog.getMsg(),
					missCalllog.getMessageHeading(), missCalllog.getLink(),
					missCalllog.getToNumber(),
					missCalllog.getDialedNumber(),
					false, missCalllog.isReceived(),
					missCalllog.getPacketId(),
					missCalllog.getCreatedTime(),
					missCalllog.getUpdatedTime(),
					missCalllog.getDeliveryStatus(),
					missCalllog.getChatType(), missCalllog.isGroupMsg,
					missCalllog.getGroupMsgFrom(), missCalllog.fileState, false);
			dbMessages.add(msg);
		}
	}

	/**
	 * Parses every row into a RemadeMessage appended to dbMessages and returns that shared list
	 * rather than a new one; a null or empty cursor returns the list unchanged. Integer.parseInt
	 * throws if _id is not numeric.
	 */
	public ArrayList<RemadeMessage> getCursor(Cursor cursor) {
		if ((cursor != null) && cursor.moveToFirst()) {
			do {
				String chatText = cursor.getString(cursor
						.getColumnIndex("message_text"));
				int chatTextType = cursor.getInt(cursor
						.getColumnIndex("message_text_type"));
				cursor.getString(cursor
						.getColumnIndex(BaseColumns._ID));
				String fieldId = cursor.getString(cursor
						.getColumnIndex(BaseColumns._ID));
				int direction = cursor.getInt(cursor
						.getColumnIndex("direction"));
				long createdDateInMillis = cursor.getLong(cursor
						.getColumnIndex("date_created"));
				long updatedDateInMillis = cursor.getLong(cursor
						.getColumnIndex("date_updated"));
				int status = cursor.getInt(cursor
						.getColumnIndex("delivery_seen"));
				cursor.getInt(cursor
						.getColumnIndex("type"));
				String packetId = cursor.getString(cursor
						.getColumnIndex("packet_id"));
				String groupMsgFrom = cursor.getString(cursor
						.getColumnIndex("groupmsg_from"));
				int fileState = cursor.getInt(cursor
						.getColumnIndex("file_state"));
				String toNumber = cursor.getString(cursor
						.getColumnIndex("contact_number"));
				String dialedNumber = cursor.getString(cursor
						.getColumnIndex("dialed_number"));
				String messageHeading = cursor.getString(cursor
						.getColumnIndex("message_heading"));
				String messageLink = cursor.getString(cursor
						.getColumnIndex("message_link"));
				int isGroupmsg = cursor.getInt(cursor
						.getColumnIndex("is_groupmsg"));
				// message_text_type is used twice: nonzero gives the boolean flag and its decimal
				// text becomes the chat type, e.g. 2 gives true and "2"; direction 1 fills the
				// slot the in-memory copy fills from isReceived().
				RemadeMessage msg = new RemadeMessage(
						Integer.parseInt(fieldId), chatText,
						messageHeading, messageLink, toNumber, dialedNumber,
						chatTextType != 0, direction == 1,
						packetId, createdDateInMillis,
						updatedDateInMillis, status, chatTextType + "",
						isGroupmsg == 1, groupMsgFrom, fileState, true);
				dbMessages.add(msg);
			} while (cursor.moveToNext());
		}
		return dbMessages;
	}

	/**
	 * The QueryHandler is dismissed and dropped only when the activity is finishing, and
	 * dbMessages is nulled only if it held entries; createNewCursor rebuilds both the cursor and
	 * the list.
	 */
	public void stopQuery() {
		if (activity.isFinishing() && queryHandler != null) {
			queryHandler.dismissProgressDialog();
			queryHandler = null;
		}
		if (cursor != null)
			cursor.close();
		cursor = null;

		if (dbMessages != null && dbMessages.size() > 0) {
			dbMessages.clear();
			dbMessages = null;
		}

		if (needChatORMListener)
			ChatORMManager.getInstance().removeListener(this);
	}

	/**
	 * General changes are ignored; only new messages are handled.
	 */
	@Override
	public void onORMChanged() {
	}

	/**
	 * Only chat windows react: when room ends with the window's current room, the message is
	 * appended and the whole list is delivered again. Other screens ignore the event.
	 */
	@Override
	public void onORMChangedForNewMessage(String room, RemadeMessage remadeMsg) {
		if (activity instanceof ChatWindow) {
			final String oldroom = ((ImprovedChatWindow) activity).getRoom();
			if (room.endsWith(oldroom)) {
				dbMessages.add(remadeMsg);
				((ImprovedChatWindow) activity).cursorOnQueryCompletee(dbMessages);
			}

		} else if (activity instanceof ImprovedChatWindow) {
			final String oldroom = ((ImprovedChatWindow) activity).getRoom();
			if (room.endsWith(oldroom)) {
				dbMessages.add(remadeMsg);
				((ImprovedChatWindow) activity).cursorOnQueryCompletee(dbMessages);
			}
		}
	}

	@Override
	public void cursorOnQueryComplete(Cursor cursor) {
		// A cursor with rows is parsed before pending messages are added, so stored history comes
		// first; with no rows, only the pending messages, if any, are delivered. Every branch
		// clears messages so a later result does not merge them twice.
		if ((cursor != null) && cursor.moveToFirst()) {
			// Pending in-memory messages are appended after the rows loaded from the database
			if (messages != null) {
				getCursor(cursor);
				getCursor(messages);
				if (activity instanceof ChatWindow)
					((ImprovedChatWindow) activity).cursorOnQueryCompletee(dbMessages);
				else if (activity instanceof MUCSettingScreen)
					((MUCSettingScreen) activity)
							.cursorOnQueryCompletee(dbMessages);
				else if (activity instanceof ServiceUpdateScreen)
					((ServiceUpdateScreen) activity)
							.cursorOnQueryCompletee(dbMessages);
				else if (activity instanceof ImprovedChatWindow)
					((ImprovedChatWindow) activity)
							.cursorOnQueryCompletee(dbMessages);
				messages = null;
			} else {
				// getCursor(cursor) runs only in the matching branch, so the rows are appended
				// once and the filled list is delivered.
				if (activity instanceof ChatWindow)
					((ImprovedChatWindow) activity)
							.cursorOnQueryCompletee(getCursor(cursor));
				else if (activity instanceof MUCSettingScreen)
					((MUCSettingScreen) activity)
							.cursorOnQueryCompletee(getCursor(cursor));
				else if (activity instanceof ServiceUpdateScreen)
					((ServiceUpdateScreen) activity)
							.cursorOnQueryCompletee(getCursor(cursor));
				else if (activity instanceof ImprovedChatWindow)
					((ImprovedChatWindow) activity)
							.cursorOnQueryCompletee(getCursor(cursor));
				messages = null;
			}
		} else {
			if (messages != null)
				getCursor(messages);
			if (activity instanceof ChatWindow)
				((ImprovedChatWindow) activity).cursorOnQueryCompletee(dbMessages);
			else if (activity instanceof MUCSettingScreen)
				((MUCSettingScreen) activity).cursorOnQueryCompletee(dbMessages);
			else if (activity instanceof ServiceUpdateScreen)
				((ServiceUpdateScreen) activity)
						.cursorOnQueryCompletee(dbMessages);
			else if (activity instanceof ImprovedChatWindow)
				((ImprovedChatWindow) activity)
						.cursorOnQueryCompletee(dbMessages);
			messages = null;
		}
	}

	/**
	 * Update completions carry nothing for this class.
	 */
	@Override
	public void onUpdateQueryComplete() {
	}

}
