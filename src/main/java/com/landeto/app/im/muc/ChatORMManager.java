package com.landeto.app.im.muc;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.landeto.app.data.beans.MessageInformation;
import com.landeto.app.data.beans.MessageRecord;
import com.landeto.app.data.db.DBUtility;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.providers.MessageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the conversations in memory, one ChatORM per jid and type (0 chat, 1 SMS), tells the
 * registered listeners about new messages and changes, and writes what is not stored yet into
 * message_info and message_history, from where ChatMatrixCursorProvider loads it after a restart.
 */
public class ChatORMManager {

	private static volatile ChatORMManager chatORMManager = null;

	/**
	 * Keyed by type, "|" and jid, for example "0|+15550100".
	 */
	private final HashMap<String, ChatORM> chatORMs = new HashMap<String, ChatORM>();

	/**
	 * Copy-on-write, so a listener may remove itself while being notified from another thread.
	 */
	private final CopyOnWriteArrayList<ChatORMChangeListener> listeners = new CopyOnWriteArrayList<ChatORMChangeListener>();

	private boolean cachedRoomsLoaded = false;

	private ChatORMManager() {
		// The chat list rows are built from the new-message events, so the row cache always
		// listens.
		listeners.add(ChatMatrixCursorProvider.getInstance());
	}

	public static ChatORMManager getInstance() {
		if (chatORMManager == null) {
			synchronized (ChatORMManager.class) {
				if (chatORMManager == null) {
					chatORMManager = new ChatORMManager();
				}
			}
		}
		return chatORMManager;
	}

	private static String getKey(String jid, int type) {
		return type + "|" + jid;
	}

	private static int getType(RemadeMessage msg) {
		return msg.isSMSType() ? 1 : 0;
	}

	public void addListener(ChatORMChangeListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(ChatORMChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells every listener that the model changed, so screens reload what they show.
	 */
	public void updateUIListeners() {
		for (ChatORMChangeListener listener : listeners) {
			listener.onORMChanged();
		}
	}

	public synchronized ChatORM getChatORM(String jid, int type) {
		return chatORMs.get(getKey(jid, type));
	}

	/**
	 * Adds the message to its conversation and keeps the conversation's unread count.
	 */
	public void addMessage(String jid, RemadeMessage msg) {
		ChatORM orm = getChatORM(jid, getType(msg));
		addMessage(jid, msg, orm != null ? orm.getUnreadCount() : 0, true);
	}

	/**
	 * Creates the conversation on its first message and sets its unread count. The new-message
	 * event always goes out; updateUI false leaves the general refresh to the caller, as a bulk
	 * load does.
	 */
	public void addMessage(String jid, RemadeMessage msg, int unreadCount, boolean updateUI) {
		synchronized (this) {
			String key = getKey(jid, getType(msg));
			ChatORM orm = chatORMs.get(key);
			if (orm == null) {
				ArrayList<RemadeMessage> messages = new ArrayList<RemadeMessage>();
				messages.add(msg);
				chatORMs.put(key, new ChatORM(messages, unreadCount, jid));
			} else {
				orm.getMessages().add(msg);
				orm.setUnreadCount(unreadCount);
			}
		}
		for (ChatORMChangeListener listener : listeners) {
			listener.onORMChangedForNewMessage(jid, msg);
		}
		if (updateUI) {
			updateUIListeners();
		}
	}

	public synchronized RemadeMessage getLastMessageForKey(String jid, int type) {
		ChatORM orm = chatORMs.get(getKey(jid, type));
		if (orm == null || orm.getMessages().isEmpty()) {
			return null;
		}
		return orm.getMessages().get(orm.getMessages().size() - 1);
	}

	/**
	 * Sets the count on the chat and the SMS conversation of this jid, whichever exist.
	 */
	public void setUnreadCountForJid(String jid, int count) {
		synchronized (this) {
			for (int type = 0; type < 2; type++) {
				ChatORM orm = chatORMs.get(getKey(jid, type));
				if (orm != null) {
					orm.setUnreadCount(count);
				}
			}
		}
		updateUIListeners();
	}

	public synchronized int getTotalUnreadCountInORM() {
		int count = 0;
		for (ChatORM orm : chatORMs.values()) {
			count += orm.getUnreadCount();
		}
		return count;
	}

	public void updateMessage(String jid, String packetId, int deliveryStatus, int fileState,
			long time, int type) {
		updateMessage(null, jid, packetId, deliveryStatus, fileState, time, type);
	}

	/**
	 * Applies a delivery, seen or file report to the message with this packet id, in memory, in
	 * the provider's loaded list and in the stored row.
	 */
	public void updateMessage(ChatCursorJoinerProvider provider, String jid, String packetId,
			int deliveryStatus, int fileState, long time, int type) {
		// Messages without a packet id (SMS, local notices) all share "", so none is matched.
		if (TextUtils.isEmpty(packetId)) {
			return;
		}
		synchronized (this) {
			ChatORM orm = chatORMs.get(getKey(jid, type));
			if (orm != null) {
				updateMessages(orm.getMessages(), packetId, deliveryStatus, fileState, time);
			}
		}
		if (provider != null && provider.dbMessages != null) {
			updateMessages(provider.dbMessages, packetId, deliveryStatus, fileState, time);
		}
		ContentValues values = new ContentValues();
		values.put("delivery_seen", deliveryStatus);
		values.put("file_state", fileState);
		values.put("date_updated", time);
		DBWrapper.getInstance().updateInDB(DBUtility.TABLE_NAME_MESSAGE_HISTORY, values,
				"packet_id=?", new String[] { packetId });
		updateUIListeners();
	}

	private static void updateMessages(ArrayList<RemadeMessage> messages, String packetId,
			int deliveryStatus, int fileState, long time) {
		for (RemadeMessage msg : messages) {
			if (packetId.equals(msg.getPacketId())) {
				msg.setDeliveryStatus(deliveryStatus);
				msg.fileState = fileState;
				msg.setUpdatedTime(time);
			}
		}
	}

	/**
	 * Removes one message from its conversation, from the provider's loaded list and from the
	 * database: a row loaded from there by its id, a message kept in memory by its packet id and
	 * time, in case it was saved meanwhile. infoType is not used.
	 */
	public void removeSingleMessage(int type, String jid, int infoType, String id,
			RemadeMessage msg, ChatCursorJoinerProvider provider) {
		synchronized (this) {
			ChatORM orm = chatORMs.get(getKey(jid, type));
			if (orm != null) {
				Iterator<RemadeMessage> iterator = orm.getMessages().iterator();
				while (iterator.hasNext()) {
					RemadeMessage stored = iterator.next();
					if (stored == msg || isSameMessage(stored, msg)) {
						iterator.remove();
						break;
					}
				}
			}
		}
		if (provider != null) {
			provider.removeEntry(msg);
		}
		if (msg.isAlreadyDumped) {
			DBWrapper.getInstance().deleteRows(DBUtility.TABLE_NAME_MESSAGE_HISTORY, "_id=?",
					new String[] { id });
		} else {
			DBWrapper.getInstance().deleteRows(DBUtility.TABLE_NAME_MESSAGE_HISTORY,
					"packet_id=? AND date_created=?",
					new String[] { emptyIfNull(msg.getPacketId()), String.valueOf(msg.getCreatedTime()) });
		}
		updateUIListeners();
	}

	/**
	 * The chat screen holds copies of the stored messages, so they are matched by content.
	 */
	private static boolean isSameMessage(RemadeMessage a, RemadeMessage b) {
		return a.getCreatedTime() == b.getCreatedTime()
				&& TextUtils.equals(a.getPacketId(), b.getPacketId())
				&& TextUtils.equals(a.getMsg(), b.getMsg());
	}

	/**
	 * Empties the conversation but keeps it, and its row in the chat list, with no text.
	 */
	public void clearConversation(String jid, int type) {
		synchronized (this) {
			ChatORM orm = chatORMs.get(getKey(jid, type));
			if (orm != null) {
				orm.getMessages().clear();
				orm.setUnreadCount(0);
			}
		}
		int messageId = getMessageInfoId(jid, type);
		if (messageId != -1) {
			DBWrapper.getInstance().deleteRows(DBUtility.TABLE_NAME_MESSAGE_HISTORY, "message_id=?",
					new String[] { String.valueOf(messageId) });
			ContentValues values = new ContentValues();
			values.put("last_update", 0L);
			values.put("unread_count", 0);
			DBWrapper.getInstance().updateInDB(DBUtility.TABLE_NAME_MESSAGE_INFO, values, "_id=?",
					new String[] { String.valueOf(messageId) });
		}
		ChatMatrixCursorProvider.getInstance().clearRow(jid, type);
		updateUIListeners();
	}

	/**
	 * Drops the whole conversation: memory, database rows and its row in the chat list, which is
	 * found by number.
	 */
	public void removeEntry(String jid, int type, String number) {
		synchronized (this) {
			chatORMs.remove(getKey(jid, type));
		}
		int messageId = getMessageInfoId(jid, type);
		if (messageId != -1) {
			String[] args = new String[] { String.valueOf(messageId) };
			DBWrapper.getInstance().deleteRows(DBUtility.TABLE_NAME_MESSAGE_HISTORY, "message_id=?", args);
			DBWrapper.getInstance().deleteRows(DBUtility.TABLE_NAME_MESSAGE_INFO, "_id=?", args);
		}
		ChatMatrixCursorProvider.getInstance().deleteRow(number, type);
		updateUIListeners();
	}

	public void deletaAndLeaveGroup(String roomjid) {
		MUCUtil.leaveRoom(roomjid);
		removeEntry(roomjid, 0, roomjid);
	}

	/**
	 * Stores a new room subject as the group's name, in memory and in its message_info row.
	 */
	public void updateRoomSubject(String roomjid, String subject) {
		ChatORM orm = getChatORM(roomjid, 0);
		if (orm != null) {
			orm.setContactName(subject);
		}
		ContentValues values = new ContentValues();
		values.put("contact_name", subject);
		DBWrapper.getInstance().updateInDB(DBUtility.TABLE_NAME_MESSAGE_INFO, values,
				"contact_number=?", new String[] { roomjid });
	}

	public void roomSubjectChanged(String roomjid, String subject) {
		updateRoomSubject(roomjid, subject);
		updateUIListeners();
	}

	public ChatCursorJoinerProvider createCursorJoinerForActivity(Activity activity,
			boolean needChatORMListener) {
		return new ChatCursorJoinerProvider(activity, needChatORMListener);
	}

	public void createCursor(ChatCursorJoinerProvider provider) {
		provider.createNewCursor();
	}

	/**
	 * Loads the stored history of the conversation and joins the messages still held only in
	 * memory to it.
	 */
	public void executeChatCursorJoinerQuery(ChatCursorJoinerProvider provider, String jid,
			int type, boolean showOlderMessage) {
		ArrayList<RemadeMessage> messages = null;
		synchronized (this) {
			ChatORM orm = chatORMs.get(getKey(jid, type));
			if (orm != null) {
				messages = new ArrayList<RemadeMessage>(orm.getMessages());
			}
		}
		provider.executeQuery(jid, messages, showOlderMessage);
	}

	public void stopChatCursorJoinerQueryHandler(ChatCursorJoinerProvider provider) {
		provider.stopQuery();
	}

	/**
	 * Loads the stored conversations once per process; ChatMatrixCursorProvider reads them from
	 * the database in the background and hands each to addMessage.
	 */
	public void loadAllCachedRooms(Activity activity) {
		synchronized (this) {
			if (cachedRoomsLoaded) {
				return;
			}
			cachedRoomsLoaded = true;
		}
		ChatMatrixCursorProvider.getInstance().loadAllCachedRooms(activity);
	}

	public void clearAllCache() {
		synchronized (this) {
			chatORMs.clear();
			cachedRoomsLoaded = false;
		}
		ChatMatrixCursorProvider.getInstance().clearAllHistoryCache();
		updateUIListeners();
	}

	/**
	 * Writes every conversation to message_info and its messages not stored yet to
	 * message_history. last_update is the time of the last stored message, or 0 with none, which
	 * is what the loader matches. With clearCache the memory is emptied afterwards.
	 */
	public void saveDataToDB(boolean clearCache) {
		synchronized (this) {
			for (Map.Entry<String, ChatORM> entry : chatORMs.entrySet()) {
				String key = entry.getKey();
				saveChat(key.substring(key.indexOf('|') + 1), key.charAt(0) == '1' ? 1 : 0, entry.getValue());
			}
			if (clearCache) {
				chatORMs.clear();
				cachedRoomsLoaded = false;
			}
		}
		if (clearCache) {
			ChatMatrixCursorProvider.getInstance().clearAllHistoryCache();
			updateUIListeners();
		}
	}

	private void saveChat(String jid, int type, ChatORM orm) {
		DBWrapper db = DBWrapper.getInstance();
		long lastUpdate = 0;
		for (RemadeMessage msg : orm.getMessages()) {
			if (!TextUtils.isEmpty(msg.getMsg())) {
				lastUpdate = msg.getCreatedTime();
			}
		}
		int messageId = getMessageInfoId(jid, type);
		if (messageId == -1) {
			MessageInformation info = new MessageInformation(orm.getContactName(), jid, jid,
					orm.getUnreadCount(), orm.getUnreadCount() == 0, lastUpdate,
					type == 1 ? MessageInfo.TYPE_SMS : MessageInfo.TYPE_CHAT, -1,
					orm.getCreationDateTime(), jid.contains(MUCUtil.MUC_DOMAIN));
			messageId = (int) db.insertInDB(DBUtility.TABLE_NAME_MESSAGE_INFO, info.getDbContentValues());
			if (messageId == -1) {
				return;
			}
		} else {
			ContentValues values = new ContentValues();
			values.put("contact_name", orm.getContactName());
			values.put("unread_count", orm.getUnreadCount());
			values.put("seen", orm.getUnreadCount() == 0);
			values.put("last_update", lastUpdate);
			db.updateInDB(DBUtility.TABLE_NAME_MESSAGE_INFO, values, "_id=?",
					new String[] { String.valueOf(messageId) });
		}
		for (RemadeMessage msg : orm.getMessages()) {
			if (msg.isAlreadyDumped || TextUtils.isEmpty(msg.getMsg())) {
				continue;
			}
			// The NOT NULL text columns get "" where the message has no value.
			MessageRecord record = new MessageRecord(messageId, emptyIfNull(msg.getMessageHeading()),
					msg.getMsg(), type, msg.isReceived(), emptyIfNull(msg.getLink()),
					msg.getCreatedTime(), emptyIfNull(msg.getPacketId()), msg.getDeliveryStatus(),
					Integer.parseInt(msg.getChatType()), emptyIfNull(msg.getGroupMsgFrom()),
					msg.getFileState());
			if (db.insertInDB(DBUtility.TABLE_NAME_MESSAGE_HISTORY, record.getDbContentValues()) != -1) {
				msg.isAlreadyDumped = true;
			}
		}
	}

	private static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * The _id of the conversation's message_info row, or -1. SMS threads have type 1, the others
	 * any other type.
	 */
	private static int getMessageInfoId(String jid, int type) {
		int id = -1;
		Cursor cursor = DBWrapper.getInstance().query(DBUtility.TABLE_NAME_MESSAGE_INFO,
				new String[] { "_id" },
				type == 1 ? "contact_number=? AND type_messageinfo=1" : "contact_number=? AND type_messageinfo!=1",
				new String[] { jid }, null);
		if (cursor != null && cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return id;
	}

	/**
	 * One chat message as the screens and the database rows see it. The 15-argument form is for
	 * messages without heading and link.
	 */
	public static class RemadeMessage {
		private int id;
		private String msg;
		private String messageHeading;
		private String link;
		private String toNumber;
		private String dialedNumber;
		private boolean isSMSType;
		private boolean received;
		private String packetId;
		private long createdTime;
		private long updatedTime;
		private int deliveryStatus;
		private String chatType;
		public boolean isGroupMsg;
		private String groupMsgFrom;
		public int fileState;
		/**
		 * True once the message is in message_history, so it is neither saved again nor joined
		 * twice to the rows loaded from there.
		 */
		public boolean isAlreadyDumped;

		public RemadeMessage(int id, String msg, String toNumber, String dialedNumber,
				boolean isSMSType, boolean received, String packetId, long createdTime,
				long updatedTime, int deliveryStatus, String chatType, boolean isGroupMsg,
				String groupMsgFrom, int fileState, boolean isAlreadyDumped) {
			this(id, msg, "", "", toNumber, dialedNumber, isSMSType, received, packetId,
					createdTime, updatedTime, deliveryStatus, chatType, isGroupMsg, groupMsgFrom,
					fileState, isAlreadyDumped);
		}

		public RemadeMessage(int id, String msg, String messageHeading, String link,
				String toNumber, String dialedNumber, boolean isSMSType, boolean received,
				String packetId, long createdTime, long updatedTime, int deliveryStatus,
				String chatType, boolean isGroupMsg, String groupMsgFrom, int fileState,
				boolean isAlreadyDumped) {
			this.id = id;
			this.msg = msg;
			this.messageHeading = messageHeading;
			this.link = link;
			this.toNumber = toNumber;
			this.dialedNumber = dialedNumber;
			this.isSMSType = isSMSType;
			this.received = received;
			this.packetId = packetId;
			this.createdTime = createdTime;
			this.updatedTime = updatedTime;
			this.deliveryStatus = deliveryStatus;
			this.chatType = chatType;
			this.isGroupMsg = isGroupMsg;
			this.groupMsgFrom = groupMsgFrom;
			this.fileState = fileState;
			this.isAlreadyDumped = isAlreadyDumped;
		}

		public int getId() {
			return id;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

		public String getMessageHeading() {
			return messageHeading;
		}

		public String getLink() {
			return link;
		}

		public String getToNumber() {
			return toNumber;
		}

		public String getDialedNumber() {
			return dialedNumber;
		}

		public boolean isSMSType() {
			return isSMSType;
		}

		public boolean isReceived() {
			return received;
		}

		public String getPacketId() {
			return packetId;
		}

		public long getCreatedTime() {
			return createdTime;
		}

		public long getUpdatedTime() {
			return updatedTime;
		}

		public void setUpdatedTime(long updatedTime) {
			this.updatedTime = updatedTime;
		}

		public int getDeliveryStatus() {
			return deliveryStatus;
		}

		public void setDeliveryStatus(int deliveryStatus) {
			this.deliveryStatus = deliveryStatus;
		}

		public String getChatType() {
			return chatType;
		}

		public boolean isGroupMsg() {
			return isGroupMsg;
		}

		public String getGroupMsgFrom() {
			return groupMsgFrom;
		}

		public int getFileState() {
			return fileState;
		}
	}
}
