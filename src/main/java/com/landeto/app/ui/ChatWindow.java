/*
 * Holds constants shared with other classes: message type prefixes, key names for extras and
 * stored fields, and a static map for selected chat messages.
 */
package com.landeto.app.ui;

import android.app.Activity;

import com.landeto.app.im.muc.ChatORMManager;

import java.util.LinkedHashMap;

public class ChatWindow extends Activity {

    /**
     * Type prefixes; each is a plain lowercase word such as "image" or "sticker".
     */
    public static final String PREFIX_GIFT = "gift";
    public static final String PREFIX_IMAGE = "image";
    public static final String PREFIX_VIDEO = "video";
    public static final String PREFIX_AUDIO = "audio";
    public static final String PREFIX_STICKER = "sticker";
    public static final String PREFIX_MINK = "mink";
    public static final String PREFIX_WALLPAPER = "wallpaper";
    public static final String PREFIX_PLAIN = "plain";
    /**
     * Key names; each key's value differs from every other key's value, so values put under them
     * do not collide.
     */
    public final static String KEY_MESSAGE_ID = "message_id";
    public final static String KEY_SMS_RATE = "sms_rate";
    public final static String KEY_SEEN = "seen";
    public final static String KEY_CONTACT_ID = "contact_id";
    public final static String KEY_FROM_SCREEN = "from_screen";
    public final static String KEY_SEND_MESSAGE = "send_message";
    public final static String KEY_CONTACT_NAME = "contact_name";
    public final static String KEY_CONTACT_NUMBER = "contact_number";
    public final static String KEY_FROM_SUPPORT = "support";
    public final static String KEY_IS_GROUPCHAT = "isGroupChat";
    public final static String KEY_ROOM = "roomName";
    public final static String KEY_FROM_RECENTS = "from_recents";
    public static final String MINK_NOT_FOUND = "mink_not_found";
    public final static String KEY_ROOM_CREATION_DATETIME = "creationDateTime";
    public final static String KEY_CHAT_STATUS = "chat_status";
    /**
     * Static, so it is shared by every instance and keeps its entries until code removes them;
     * LinkedHashMap iterates in insertion order, so selected messages come back in the order they
     * were added.
     */
    public static LinkedHashMap<ChatORMManager.RemadeMessage, Object[]> selectionContainer = new LinkedHashMap<ChatORMManager.RemadeMessage, Object[]>();

}
