/*
 * Keeps an in-memory list of conversation rows, one per recipient, split into a chat list and an
 * SMS list that live in static fields and are reached through a lazily created singleton. At
 * startup loadAllCachedRooms runs a raw SQL query on a background thread, turns each result row
 * into a RemadeMessage for ChatORMManager, then asks that manager to refresh its UI listeners. New
 * messages arrive through onORMChangedForNewMessage, which replaces any row for the same recipient
 * and puts the new one at or near the top. Callers read, update, blank or delete rows by
 * recipient, where msgType 1 selects the SMS list and any other value the chat list.
 */
package com.landeto.app.im.muc;

import android.app.Activity;
import android.database.Cursor;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.providers.MessageInfo;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.ArrayList;

import resource.whitelabel.vender.AppVenderResource;

public class ChatMatrixCursorProvider implements ChatORMChangeListener, OnQueryComplete {
    /**
     * Conversation rows, at most one per recipient once addRow has replaced old ones, newest first
     * because new rows are inserted at the front.
     */
    private static ArrayList<ChatORMManager.RemadeMessage> chatHistory;
    private static ArrayList<ChatORMManager.RemadeMessage> smsHistory;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    private static volatile ChatMatrixCursorProvider chatMatrixCursorProvider = null;
    QueryHandler queryHandler = null;
    boolean needToPopulateChatHistory = false;

    /**
     * Because the lists are static, every construction replaces the lists that all instances
     * share, dropping any rows already held.
     */
    public ChatMatrixCursorProvider(boolean isListInit) {
        chatHistory = new ArrayList<>();
        smsHistory = new ArrayList<>();
    }

    /**
     * Only the first caller that finds the field null creates the instance, and it does so inside
     * the class lock; later callers skip the lock and read the volatile field.
     */
    public static ChatMatrixCursorProvider getInstance() {
        if (chatMatrixCursorProvider == null) {
            synchronized (ChatMatrixCursorProvider.class) {
                if (chatMatrixCursorProvider == null)
                    chatMatrixCursorProvider = new ChatMatrixCursorProvider(false);
                else
                    return chatMatrixCursorProvider;
            }
        }
        return chatMatrixCursorProvider;
    }

    /**
     * Builds a new list, so callers may change it without touching the cache, with all chat rows
     * first and all SMS rows after them.
     */
    public ArrayList<ChatORMManager.RemadeMessage> getChatHistory(int msgType) {

        ArrayList<ChatORMManager.RemadeMessage> chatSMSHistory = new ArrayList<>(chatHistory);
        chatSMSHistory.addAll(smsHistory);
        return chatSMSHistory;
    }

    /**
     * Recipients are compared ignoring case and the first match wins; returns null when no row
     * matches, including on an empty list.
     */
    public ChatORMManager.RemadeMessage getChatHistoryForJid(String jid, int msgType) {
        ArrayList<ChatORMManager.RemadeMessage> history = msgType == 1 ? smsHistory : chatHistory;
        ChatORMManager.RemadeMessage message = null;
        for (int i = 0; i < history.size(); i++) {
            message = history.get(i);
            if (message.getToNumber().equalsIgnoreCase(jid)) {
                return message;
            }
        }
        return null;
    }

    @Override
    public void onORMChanged() {

    }

    /**
     * Routes by the message's own SMS flag, not by any msgType value, so each row lands in exactly
     * one of the two lists.
     */
    private void addRow(String room, ChatORMManager.RemadeMessage remadeMsg) {

        if (remadeMsg.isSMSType()) {
            addSmsRow(room, remadeMsg);
        } else {
            addChatRow(room, remadeMsg);
        }
    }

    /**
     * Drops only the first row whose recipient matches the room, so together with this insert each
     * recipient keeps a single row.
     */
    private void addChatRow(String room, ChatORMManager.RemadeMessage remadeMsg) {
        for (int index = 0; index < chatHistory.size(); index++) {
            ChatORMManager.RemadeMessage oldMsg = chatHistory.get(index);
            if (room.equalsIgnoreCase(oldMsg.getToNumber())) {
                chatHistory.remove(index);
                break;
            }
        }
        // When this flag is set, the row at index 0 is kept in place and the new row goes just
        // below it.
        boolean isFriendJoiningThreadExist = ZaldatiaPreference.getAppPrefs().getBoolean("friend_join_thread_exist", false);
        // The row whose recipient equals the landeto world label always goes to the top.
        if (remadeMsg.getToNumber().equalsIgnoreCase(Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.lbl_landeto_world))) {
            chatHistory.add(0, remadeMsg);
        } else {
            if (null != chatHistory) {

                if (isFriendJoiningThreadExist) {
                    try {
                        // On an empty list index 1 is out of range, so the exception is caught and
                        // the row goes to index 0; with one row already there it becomes the
                        // second row.
                        chatHistory.add(1, remadeMsg);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        chatHistory.add(0, remadeMsg);
                    }
                } else {
                    chatHistory.add(0, remadeMsg);
                }
            }
        }
    }

    /**
     * Same replace-then-insert rule as the chat list, but SMS rows always go to the very top with
     * no pinned row.
     */
    private void addSmsRow(String room, ChatORMManager.RemadeMessage remadeMsg) {
        for (int index = 0; index < smsHistory.size(); index++) {
            ChatORMManager.RemadeMessage oldMsg = smsHistory.get(index);
            if (room.equalsIgnoreCase(oldMsg.getToNumber())) {
                smsHistory.remove(index);
                break;
            }
        }
        smsHistory.add(0, remadeMsg);
    }

    /**
     * Replaces only the first matching row; with a null updatedMsg the row stays in place but is
     * marked dumped and has its text emptied and its time set to 0.
     */
    public void updateChatRow(String jid, ChatORMManager.RemadeMessage updatedMsg, int msgType) {
        ArrayList<ChatORMManager.RemadeMessage> history = msgType == 1 ? smsHistory : chatHistory;
        for (int index = 0; index < history.size(); index++) {
            ChatORMManager.RemadeMessage oldMsg;

            oldMsg = history.get(index);
            if (jid.equalsIgnoreCase(oldMsg.getToNumber())) {
                if (null != updatedMsg) {
                    history.set(index, updatedMsg);
                } else {
                    ChatORMManager.RemadeMessage msg = history.get(index);
                    msg.isAlreadyDumped = true;
                    msg.setUpdatedTime(0l);
                    msg.setMsg("");
                    history.set(index, msg);
                }
                break;
            }

        }
    }

    /**
     * Removes only the first row whose recipient matches, ignoring case; nothing happens when none
     * matches.
     */
    public void deleteRow(String key, int msgType) {
        if (msgType == 1) {
            for (int index = 0; index < smsHistory.size(); index++) {
                ChatORMManager.RemadeMessage oldMsg = smsHistory.get(index);
                if (key.equalsIgnoreCase(oldMsg.getToNumber())) {
                    smsHistory.remove(index);
                    break;
                }
            }
        } else {
            for (int index = 0; index < chatHistory.size(); index++) {
                ChatORMManager.RemadeMessage oldMsg = chatHistory.get(index);
                if (key.equalsIgnoreCase(oldMsg.getToNumber())) {
                    chatHistory.remove(index);
                    break;
                }
            }
        }
    }

    /**
     * Unlike deleteRow the row stays in its list; only its text becomes empty and its update time
     * 0.
     */
    public void clearRow(String key, int msgType) {
        if (msgType == 1) {
            for (int index = 0; index < smsHistory.size(); index++) {
                ChatORMManager.RemadeMessage oldMsg = smsHistory.get(index);
                if (key.equalsIgnoreCase(oldMsg.getToNumber())) {
                    oldMsg.setMsg("");
                    oldMsg.setUpdatedTime(0L);
                    break;
                }
            }
        } else {
            for (int index = 0; index < chatHistory.size(); index++) {
                ChatORMManager.RemadeMessage oldMsg = chatHistory.get(index);
                if (key.equalsIgnoreCase(oldMsg.getToNumber())) {
                    oldMsg.setMsg("");
                    oldMsg.setUpdatedTime(0L);
                    break;
                }
            }
        }

    }

    /**
     * Empties the shared static lists, so every holder of the provider sees the cache empty.
     */
    public void clearAllHistoryCache() {
        chatHistory.clear();
        smsHistory.clear();
    }

    /**
     * The query runs on a new background-priority thread after a 700 ms pause; an interrupt during
     * the pause is only logged and the query still runs.
     */
    public void loadAllCachedRooms(final Activity activity) {
        Thread th = new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                executeQuery(activity);
            }
        });
        th.start();
    }

    /**
     * Reads message_info rows joined to their history rows, keeping rows whose last_update equals
     * date_created or is 0, oldest first, and hands the cursor straight to cursorOnQueryComplete
     * on the same thread.
     */
    private void executeQuery(Activity activity) {
        String[] common_projection = new String[]{"mi._id as _id", "contact_name", "contact_number", "unread_count", "dialed_number", "seen", "last_update", "type_messageinfo", "contact_id", "message_text", "message_heading", "message_link", "type", "direction", "groupmsg_from", "file_state", "message_text_type", "packet_id"};

        UserInfo userInfo = ZaldatiaPreference.getUserInfo(Zaldatia.getMainApplciationContext());
        String customQuery = "select mi._id,contact_name,contact_number,unread_count,dialed_number,seen,last_update,type_messageinfo,contact_id,message_text,message_heading,message_link,mh.type,direction,groupmsg_from,file_state,message_text_type,is_groupmsg,packet_id FROM message_info mi LEFT OUTER JOIN message_history mh ON mi._id=mh.message_id where last_update=date_created OR last_update=0 order by last_update asc";
        Cursor cursor = DBWrapper.getInstance().executeRawQuery(customQuery);
        cursorOnQueryComplete(cursor);
    }

    private void executeQuery1(Activity activity) {
        String[] common_projection = new String[]{"mi._id as _id", "contact_name", "contact_number", "unread_count", "dialed_number", "seen", "last_update", "type_messageinfo", "contact_id", "message_text", "message_heading", "message_link", "type", "direction", "groupmsg_from", "file_state", "message_text_type", "packet_id"};

        UserInfo userInfo = ZaldatiaPreference.getUserInfo(Zaldatia.getMainApplciationContext());

        queryHandler = new QueryHandler(activity, this, false);
        // the unbalanced parentheses let the selection carry a GROUP BY clause
        queryHandler.startQuery(3, null, MessageInfo.PhoenixMessageInfo.CONTENT_URI, common_projection, "last_update=date_created AND type=0 OR type=1 OR type=3 AND type!= \"\"  AND mi._id=message_id AND mi.contact_number=" + userInfo.getUsername() + ") GROUP BY (mh._id", null, "mh._id asc");
    }

    /**
     * Walks every row, builds one RemadeMessage per row and gives it to ChatORMManager under its
     * normalised number, then closes the cursor and refreshes the UI listeners, which also happens
     * for a null or empty cursor.
     */
    @Override
    public void cursorOnQueryComplete(Cursor cursor) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex("contact_number"));
                    String contactName = cursor.getString(cursor.getColumnIndex("contact_name"));
                    String groupmsg_from = cursor.getString(cursor.getColumnIndex("groupmsg_from"));
                    int file_state = cursor.getInt(cursor.getColumnIndex("file_state"));
                    String heading = cursor.getString(cursor.getColumnIndex("message_heading"));
                    String msg = cursor.getString(cursor.getColumnIndex("message_text"));
                    String link = cursor.getString(cursor.getColumnIndex("message_link"));

                    String pktId = cursor.getString(cursor.getColumnIndex("packet_id"));

                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int date_fileindex = cursor.getColumnIndex("last_update");
                    long dateInMillis = cursor.getLong(date_fileindex);
                    int seen = cursor.getInt(cursor.getColumnIndex("seen"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    int direction = cursor.getInt(cursor.getColumnIndex("direction"));
                    int textype = cursor.getInt(cursor.getColumnIndex("message_text_type"));
                    int unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
                    int isGroupmessage = cursor.getInt(cursor.getColumnIndex("is_groupmsg"));

                    // A null sender is turned into an empty string so the check below can call
                    // equalsIgnoreCase on it.
                    if (groupmsg_from == null)
                        groupmsg_from = "";

                    // For a one-to-one row whose stored name equals its number the number is
                    // shown; otherwise, and for every group row, the stored name is shown.
                    String dialiedNumber;
                    if (groupmsg_from.equalsIgnoreCase("") && contactName.equalsIgnoreCase(number))
                        dialiedNumber = number;
                    else
                        dialiedNumber = contactName;
                    // The app's own number is shown as the landeto world label.
                    if (number.equalsIgnoreCase(Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.lbl_app_number)))
                        dialiedNumber = Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.lbl_landeto_world);

                    // Adds a "+" in front unless one is there, the number is that label or a room
                    // JID; for example "923001234567" becomes "+923001234567".
                    if (!number.startsWith("+") && !number.equalsIgnoreCase(Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.lbl_landeto_world)) && !number.contains(MUCUtil.MUC_DOMAIN))
                        number = "+" + number;

                    // Null text and heading become empty strings; nonzero type, direction and
                    // is_groupmsg become true, and last_update is used for both time arguments.
                    ChatORMManager.RemadeMessage remadeMsg = new ChatORMManager.RemadeMessage(id, msg != null ? msg : "", heading != null ? heading : "", link, number, dialiedNumber, type != 0, direction != 0, pktId + "", dateInMillis, dateInMillis, seen, textype + "", isGroupmessage != 0, groupmsg_from, file_state, true);
                    ChatORMManager.getInstance().addMessage(number, remadeMsg, unreadCount, false);
                    // Only the value 1 registers the room as joined, while any nonzero value marks
                    // the message as a group message above.
                    if (isGroupmessage == 1) {
                        MUCUtil.getInstance().addRoomInJoinedRoom(number);
                    }
                } while (cursor.moveToNext());
            }
        }
        if (null != cursor) {
            // Any error from closing is ignored so that updateUIListeners below still runs.
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        ChatORMManager.getInstance().updateUIListeners();
    }

    @Override
    public void onUpdateQueryComplete() {

    }

    @Override
    public void onORMChangedForNewMessage(String room, ChatORMManager.RemadeMessage msg) {
        // New messages from the manager are placed in the chat or SMS list through addRow.
        addRow(room, msg);
    }
}
