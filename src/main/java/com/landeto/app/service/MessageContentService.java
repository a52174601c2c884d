/*
 * Reads and writes the message store through the Android content resolver, using two provider
 * URIs: one for conversation threads (MessageInfo) and one for the messages in them
 * (MessageHistory). A history row points at its thread through message_id, which holds the thread
 * row's _id, so thread queries pair mi._id with message_id and deletes that touch both tables
 * remove history rows first. Update and delete results are not returned to callers. Query methods
 * hand back open cursors that the caller must close; the unread counters and the id lookup close
 * their own.
 */
package com.landeto.app.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.landeto.app.data.beans.MessageInformation;
import com.landeto.app.data.beans.MessageRecord;
import com.landeto.app.providers.MessageHistory;
import com.landeto.app.providers.MessageInfo;
import com.landeto.app.service.interfaces.IContactsContentService;
import com.landeto.app.service.interfaces.IMessageContentService;

public class MessageContentService implements IMessageContentService{
	private IContactsContentService contactsContentService;
	
	public MessageContentService(IContactsContentService aContactsContentService){
		contactsContentService = aContactsContentService;
	}
	
	/**
	 * Removes a whole thread: first every history row whose message_id is msgId, then the thread
	 * row with that _id. deletedrow is reassigned, so the printed count is the thread delete's
	 * only.
	 */
	public void deleteMessageThread(Context context, int msgId){
		int deletedrow =  context.getContentResolver().delete(MessageHistory.PhoenixMessageHistory.CONTENT_URI,  "message_id = ?" , new String[]{ String.valueOf(msgId)} );	
		deletedrow =  context.getContentResolver().delete(MessageInfo.PhoenixMessageInfo.CONTENT_URI, "_id = ?" , new String[]{ String.valueOf(msgId)} );		
		System.out.println("deletedrow "+ deletedrow);
	}
	
	/**
	 * Empties a thread but keeps its row: history rows go and last_update is set to 0. Selections
	 * that need last_update=date_created, such as getMessageInfoold and both unread counters, then
	 * skip this thread unless its date_created is also 0.
	 */
	public void deleteAndUpdateMessageThread(Context context, int msgId){
		ContentValues values = new ContentValues();
		values.put("last_update", 0L);
		int deletedrow =  context.getContentResolver().delete(MessageHistory.PhoenixMessageHistory.CONTENT_URI,  "message_id = ?" , new String[]{ String.valueOf(msgId)} );	
		 int isupdated = context.getContentResolver().update(MessageInfo.PhoenixMessageInfo.CONTENT_URI, values, "_id=?",new String[] { String.valueOf(msgId) });		 
		 System.out.println("isupdated in db?"+ isupdated);
		System.out.println("deletedrow "+ deletedrow);
	}
	
	
	public void insertMessageHistory(Context context, int messageId, String from_name, String text, int direction,
			boolean makeSeen, String fileLink, long timeStamp, String packetId, int deliverySeen, String message_text_type, String groupMsgFrom, int fileState) {
		
		// unknown text types are stored as 0
		int intMessagTextType = 0;
		// Case is ignored, so "Image" and "IMAGE" both give 5; mink maps to 2 and sticker to 3.
		// message_text_type must not be null, since equalsIgnoreCase is called on it.
		if(message_text_type.equalsIgnoreCase("plain")){
			intMessagTextType = 1;
		}
		else if(message_text_type.equalsIgnoreCase("sticker")){
			intMessagTextType = 3;
		}
		else if(message_text_type.equalsIgnoreCase("mink")){
			intMessagTextType = 2;
		}
		else if(message_text_type.equalsIgnoreCase("gift")){
			intMessagTextType = 4;
		}
		else if(message_text_type.equalsIgnoreCase("image")){
			intMessagTextType = 5;
		}
		else if(message_text_type.equalsIgnoreCase("video")){
			intMessagTextType = 6;
		}
		// Only android.database.SQLException, a runtime exception, is caught and printed, so a
		// failed insert is silent to the caller; other exceptions still propagate.
		try{
		MessageRecord messageRecord = new MessageRecord(messageId, from_name,
				text, direction, makeSeen, fileLink, timeStamp, packetId,
				deliverySeen, intMessagTextType, groupMsgFrom, fileState);
		context.getContentResolver().insert(MessageHistory.PhoenixMessageHistory.CONTENT_URI,
				messageRecord.getDbContentValues());
		}
		catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the URI the provider gives for the new thread; saveMessage parses its last segment
	 * as the thread id that history rows then use as message_id.
	 */
	public Uri insertMessageInfo(Context context, String name,
			String number, String originalNumber, int unreadCount, boolean seen,
			long lastUpdated, int infoType, long contactId, long dateCreated, boolean groupMessage){
		
		MessageInformation  messageInformation = new MessageInformation(
                 name, number, originalNumber, unreadCount, seen, lastUpdated, infoType, contactId, dateCreated, groupMessage);
		return context.getContentResolver().insert(MessageInfo.PhoenixMessageInfo.CONTENT_URI, messageInformation.getDbContentValues());
	}
	
	/**
	 * The projections alias mi._id to _id, so cursors expose a column named _id that
	 * getMessageIdByNumber and saveMessage read by that name.
	 */
	public static final String[] unread_count_common_projection = { "mi._id as _id", "unread_count"};
	
	public static final String[] common_projection = { "mi._id as _id",
			"contact_number", "contact_name",
			"unread_count", "seen",
			"last_update", 
			"type_messageinfo", "is_groupmsg"};

	/**
	 * Same lookup as getMessageInfo, limited to threads whose last_update still equals
	 * date_created.
	 */
	public Cursor getMessageInfoold(Context context, String number){
		return context.getContentResolver().query(
				MessageInfo.PhoenixMessageInfo.CONTENT_URI, common_projection,
				"last_update=date_created AND contact_number=?",
				new String[] { number }, null);
	}
	
	public Cursor getMessageInfo(Context context, String number){
		return context.getContentResolver().query(MessageInfo.PhoenixMessageInfo.CONTENT_URI,
				common_projection,
				"contact_number=?",
				new String[] { number }, null);
	}
	
	public static final String[] _projection = { "mi._id as _id",
			"contact_number", "message_id", "message_text_type",
			"direction", "packet_id", "delivery_seen"
			};


	/**
	 * Keeps rows for the number with direction=1, delivery_seen bound as the string "1", and
	 * type=0.
	 */
	public Cursor getMessageHistory(Context context, String number){
		return context.getContentResolver().query(MessageInfo.PhoenixMessageInfo.CONTENT_URI,
				_projection,
				"mi._id=message_id AND contact_number=? AND direction=1 AND delivery_seen=? AND type=0",
				new String[] { number, "1" }, null);
	}
	
	public static final String[] _projection2 = { "mi._id as _id",
			"contact_number", "message_id", "message_text",
			"last_update", "seen", "message_text_type",
		    "direction", "packet_id", "delivery_seen",
		    "date_created", "groupmsg_from",
		    "file_state"};
	
	/**
	 * Fetches the history rows of one thread, filtered by message_id, with the fuller _projection2
	 * columns.
	 */
	public Cursor getMessageHistory(Context context, String number, int message_id){
		return context.getContentResolver().query(MessageInfo.PhoenixMessageInfo.CONTENT_URI,
				_projection2,
				"mi._id=message_id AND message_id=?",
				new String[] { String.valueOf(message_id)}, null);
	}
	
	/**
	 * Changes the thread whose _id is messageId; the overload below matches contact_number, so
	 * every thread for that number changes.
	 */
	public void updateMessageInfo(Context context,
			ContentValues contentValues, int messageId){
		int isupdated = context.getContentResolver().update(MessageInfo.PhoenixMessageInfo.CONTENT_URI,
				contentValues,
				"_id=?",
				new String[] { String.valueOf(messageId) });
		System.out.println("isupdated in db?"+ isupdated);
	}
	
	public void updateMessageInfo(Context context,
			ContentValues contentValues, String phoneNumber){
		int isupdated = context.getContentResolver().update(MessageInfo.PhoenixMessageInfo.CONTENT_URI,
				contentValues,
				"contact_number=?",
				new String[] { String.valueOf(phoneNumber)});
		System.out.println("isupdated in db?"+ isupdated);
	}
	
	public void updateMessageHistory(Context context,
			ContentValues contentValues, String pacId){
		context.getContentResolver().update(MessageHistory.PhoenixMessageHistory.CONTENT_URI,
				contentValues,
				"packet_id=?", new String[] { pacId });
	}
	
	/**
	 * messageId goes straight into the selection text, and only rows whose delivery_seen is 1
	 * change.
	 */
	public void updateMessageHistory(Context context,
			ContentValues contentValues, int messageId){
		 context.getContentResolver().update(MessageHistory.PhoenixMessageHistory.CONTENT_URI,
				contentValues, "message_id="+messageId+" AND delivery_seen=1", null);		 
	}
	
	/**
	 * Sums unread_count over type_messageinfo 1 threads with unread messages; a null or empty
	 * cursor gives 0. Example: matching rows with counts 2 and 3 return 5.
	 */
	public int getUnreadMessageCount(Context context){
		
		Cursor c = context.getContentResolver().query(MessageInfo.PhoenixMessageInfo.CONTENT_URI, unread_count_common_projection
				,  "last_update=date_created AND type_messageinfo=1 AND mi._id=message_id AND unread_count>0"
						, null, null);
		int retvalue = 0;
		if (c != null && c.moveToFirst())
		{
			do
			{
				retvalue+=c.getInt(c.getColumnIndex("unread_count"));
				
			}while(c.moveToNext());
		}
		if(c != null){
			c.close();
		}
		return retvalue;
	}
	
	/**
	 * Same sum for threads of type_messageinfo 0 or 2, a set of types apart from the other
	 * counter's.
	 */
	public int getUnreadIMMessageCount(Context context){
		Cursor c = context.getContentResolver().query(MessageInfo.PhoenixMessageInfo.CONTENT_URI, unread_count_common_projection
				,  "last_update=date_created AND (type_messageinfo=2 OR type_messageinfo=0) AND mi._id=message_id AND unread_count>0"
						, null, null);
		
		int retvalue = 0;
		if (c != null && c.moveToFirst())
		{
			do
			{
				retvalue+=c.getInt(c.getColumnIndex("unread_count"));
				
			}while(c.moveToNext());
		}
		if(c != null){
			c.close();
		}
		return retvalue;
		
	}	
	
	
	

	/**
	 * Wipes both tables with no selection, history first.
	 */
	public void deleteMessageHistory(Context context){
		context.getContentResolver().delete(MessageHistory.PhoenixMessageHistory.CONTENT_URI,  null, null);
		context.getContentResolver().delete(MessageInfo.PhoenixMessageInfo.CONTENT_URI,  null, null);
	}
	
	public void deleteMessage(Context context, String  padId){
		int efectedRow = context.getContentResolver().delete(MessageHistory.PhoenixMessageHistory.CONTENT_URI,  "_id = ?" , new String[]{padId} );
		System.out.println("delete in db?"+ efectedRow);
	}
	/**
	 * Returns the _id of the first thread row for the number, or -1 when none exists or the query
	 * throws; finally closes the cursor on the early return too.
	 */
	public int getMessageIdByNumber(Context context, String number) {
		Cursor cursor = null;
		int id = -1;
		try {
			cursor = getMessageInfo(context, number);
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getInt(cursor
						 .getColumnIndex("_id"));
				return id;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		    finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}
	
	public void normalizeFileMessage(Context context){
		// mark pending file messages (packet ids starting with "jsi_") with delivery state 3
		ContentValues values = new ContentValues();
		values.put("delivery_seen",3);
		// Rows already at 3 match again, so repeated calls leave the same state. In LIKE the
		// underscore matches any one character, so the pattern takes any packet_id of jsi followed
		// by one or more characters.
		context.getContentResolver().update(MessageHistory.PhoenixMessageHistory.CONTENT_URI, values, 
				"packet_id like 'jsi_%'  AND (delivery_seen = 0 OR delivery_seen = 3 ) ", null);
		
	}
	
}
