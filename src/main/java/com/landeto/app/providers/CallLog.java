/*
 * Defines the call types, provider authority, content URI, column names and two projections that
 * callers use to query the call history table.
 */
package com.landeto.app.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class CallLog {

    /**
     * Values for the direction of a call entry.
     */
    public static final int INCOMING_TYPE = 1;
    public static final int OUTGOING_TYPE = 2;
    public static final int MISSED_TYPE = 3;

    public static final String AUTHORITY = "com.landeto.app.providers.CallHistoryContentProvider";

    /**
     * Columns, projections and content URI of the call history table.
     */
    public static final class PhoenixCallLog implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + CallLog.AUTHORITY + "/call_history");
        public static final String FIELD_ID = "_id";
        public static final String FIELD_NAME = "name";
        public static final String FIELD_NUMBER = "number";
        public static final String FIELD_DIALED = "dialed";
        public static final String FIELD_DIRECTION = "direction";
        public static final String FIELD_DURATION = "duration";
        public static final String FIELD_CALL_INFO = "call_info";
        public static final String FIELD_DATE = "date";
        public static final String FIELD_SEEN = "seen";
        public static final String FIELD_CONTACT_ID = "contact_id";

        // Calculate Total number of calls from same number
        public static final String CALCULATED_NUM_CALLS = "numcalls";

        /**
         * The last entry is an SQL expression, not a column: count(number) aggregates rows, so
         * numcalls gives calls per number only when the query groups rows by number.
         */
        public static final String[] projection = {FIELD_ID, FIELD_NAME, FIELD_NUMBER, FIELD_DIALED, FIELD_DIRECTION, FIELD_DURATION, FIELD_CALL_INFO, FIELD_DATE, FIELD_SEEN, FIELD_CONTACT_ID, "count(" + FIELD_NUMBER + ") as " + CALCULATED_NUM_CALLS};
        /**
         * Same columns without the count, so each call row is returned on its own; note FIELD_SEEN
         * comes last here, not before FIELD_CONTACT_ID.
         */
        public static final String[] detailsProjection = {FIELD_ID, FIELD_NAME, FIELD_NUMBER, FIELD_DIALED, FIELD_DIRECTION, FIELD_DURATION, FIELD_CALL_INFO, FIELD_DATE, FIELD_CONTACT_ID, FIELD_SEEN};
    }
}
