/*
 * Defines the conversation type codes, provider authority, content URI, columns and default
 * projection of the message info table. The table keeps one summary row per contact or group, with
 * an unread count and a last update time.
 */
package com.landeto.app.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class MessageInfo {

    /**
     * Values stored in FIELD_TYPE; -1 marks an entry whose type could not be determined.
     */
    public static final int TYPE_INVALID = -1;
    public static final int TYPE_CHAT = 0;
    public static final int TYPE_SMS = 1;
    public static final int TYPE_SERVICE_MESSAGE = 2;
    public static final int TYPE_GROUP_MESSAGE = 3;

    public static final String AUTHORITY = "com.landeto.app.providers.MessageInfoContentProvider";

    /**
     * Columns, projection and content URI of the message info table.
     */
    public static final class PhoenixMessageInfo implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + MessageInfo.AUTHORITY + "/message_info");
        public static final String FIELD_ID = "_id";
        public static final String FIELD_CONTACT_NAME = "contact_name";
        public static final String FIELD_CONTACT_NUMBER = "contact_number";
        public static final String FIELD_DIALED_NUMBER = "dialed_number";
        public static final String FIELD_UNREAD_COUNT = "unread_count";
        public static final String FIELD_SEEN = "seen";
        public static final String FIELD_LAST_UPDATE = "last_update";
        /**
         * The column name is type_messageinfo, not type.
         */
        public static final String FIELD_TYPE = "type_messageinfo";
        public static final String FIELD_CONTACT_ID = "contact_id";
        public static final String FIELD_CREATION_DATE = "creation_date";
        public static final String FIELD_IS_GROUP_MSG = "is_groupmsg";
        /**
         * Projection listing all eleven declared columns.
         */
        public static final String[] projection = {FIELD_ID, FIELD_CONTACT_NAME, FIELD_CONTACT_NUMBER, FIELD_DIALED_NUMBER, FIELD_UNREAD_COUNT, FIELD_SEEN, FIELD_LAST_UPDATE, FIELD_TYPE, FIELD_CONTACT_ID, FIELD_CREATION_DATE, FIELD_IS_GROUP_MSG};
    }
}
