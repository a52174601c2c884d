/*
 * Defines the message type, direction, delivery-report and file-state codes plus the provider
 * authority, content URI and columns of the message history table. Callers store these codes in
 * the table's columns and read them back through detailsProjection.
 */
package com.landeto.app.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class MessageHistory {

    // Message Type Constants
    public static final int MSG_TYPE_DEFAULT = 0;
    /**
     * Codes for the kind of message content; 0 is the default when no specific type applies.
     */
    public static final int MSG_TYPE_PLAIN = 1;
    public static final int MSG_TYPE_MINK = 2;
    public static final int MSG_TYPE_STICKER = 3;
    public static final int MSG_TYPE_GIFT = 4;
    public static final int MSG_TYPE_IMAGE = 5;
    public static final int MSG_TYPE_VIDEO = 6;
    public static final int MSG_TYPE_MARKETING = 7;
    public static final int MSG_TYPE_AUDIO = 8;


    // Message Direction
    public static final int DIRECTION_SEND = 0;
    /**
     * Values stored in FIELD_DIRECTION.
     */
    public static final int DIRECTION_RECEIVED = 1;

    // Message status
    public static final int DEFAULT_REPORT = 0;
    /**
     * Delivery report codes stored in FIELD_DELIVERY_SEEN.
     */
    public static final int DELIVERED_REPORT = 1;
    public static final int SEEN_REPORT = 2;
    public static final int FILE_DELIVER_FAIL_REPORT = 3;
    public static final int FILE_DELIVER_RETRY_REPORT = 5;

    // Message State
    public static final int DEFAULT_UPLOADED = -1;
    /**
     * File transfer state codes stored in FIELD_FILE_STATE; DEFAULT_UPLOADED is a separate -1
     * value outside the 0 to 3 range.
     */
    public static final int FILE_STATE_DEFAULT = 0;
    public static final int FILE_STATE_UPLOADING_DOWNLOADING = 1;
    public static final int FILE_STATE_UPLOADED_DOWNLOADED = 2;
    public static final int FILE_STATE_FAILED = 3;


    public static final String AUTHORITY = "com.landeto.app.providers.MessageHistoryContentProvider";

    /**
     * Columns, projection and content URI of the message history table.
     */
    public static final class PhoenixMessageHistory implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + MessageHistory.AUTHORITY + "/message_history");
        public static final String FIELD_ID = "_id";
        public static final String FIELD_MESSAGE_ID = "message_id";
        public static final String FIELD_MESSAGE_HEADING = "message_heading";
        public static final String FIELD_MESSAGE_TEXT = "message_text";
        public static final String FIELD_TYPE = "type";
        public static final String FIELD_DIRECTION = "direction";
        public static final String FIELD_MESSAGE_LINK = "message_link";
        public static final String FIELD_PACKET_ID = "packet_id";
        public static final String FIELD_DELIVERY_SEEN = "delivery_seen";
        public static final String FIELD_DATE_CREATED = "date_created";
        public static final String FIELD_DATE_UPDATED = "date_updated";
        public static final String FIELD_FILE_STATE = "file_state";
        /**
         * The column name is message_text_type, so it differs from the FIELD_TYPE column named
         * type.
         */
        public static final String FIELD_MESSAGE_TYPE = "message_text_type";
        public static final String FIELD_GROUP_MESSAGE_FROM = "groupmsg_from";

        /**
         * Omits FIELD_DATE_UPDATED and FIELD_MESSAGE_TYPE, so a query with this projection does
         * not return them.
         */
        public static final String[] detailsProjection = {FIELD_ID, FIELD_MESSAGE_ID, FIELD_MESSAGE_HEADING, FIELD_MESSAGE_TEXT, FIELD_TYPE, FIELD_DIRECTION, FIELD_MESSAGE_LINK, FIELD_PACKET_ID, FIELD_DELIVERY_SEEN, FIELD_DATE_CREATED, FIELD_GROUP_MESSAGE_FROM, FIELD_FILE_STATE};
    }
}
