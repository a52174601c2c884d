/*
 * Holds the content URI, column names and state and registration codes shared by code that reads
 * and writes the local contact numbers table through its content provider.
 */
package com.landeto.app.providers;

import android.net.Uri;

public class AppContactData {
    /**
     * Values stored in FIELD_STATE to mark a row as initial, synced, added or deleted.
     */
    public static final int STATE_INITIAL = 0;
    public static final int STATE_SYNCED = 1;
    public static final int STATE_ADDED = 2;
    public static final int STATE_DELETED = 3;

    /**
     * Same values as AppContacts.ZALDATIA_NON_REG and ZALDATIA_REG; keep both classes in step.
     */
    public static final int ZALDATIA_NON_REG = 0;
    public static final int ZALDATIA_REG = 1;

    /**
     * Provider authority; it forms the prefix of CONTENT_URI and is also the authority the
     * contacts observer passes when requesting a sync.
     */
    public static final String AUTHORITY = "com.landeto.app.providers.AppContactDataContentProvider";

    /**
     * Columns and content URI of the local contact numbers table.
     */
    public static final class PhoenixContactData {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AppContactData.AUTHORITY + "/contact_numbers");
        public static final String FIELD_ID = "_id";
        public static final String FIELD_DATA_ID = "data_id";
        public static final String FIELD_CONTACT_ID = "data_contact_id";
        public static final String FIELD_DATA = "data";
        public static final String FIELD_DATA2 = "data2";
        public static final String FIELD_DATA3 = "data3";
        public static final String FIELD_DATA4 = "data4";
        public static final String FIELD_DATA5 = "data5";
        public static final String FIELD_DATA6 = "data6";
        public static final String FIELD_DATA7 = "data7";
        public static final String FIELD_DATA8 = "data8";
        public static final String FIELD_DATA9 = "data9";
        public static final String FIELD_DATA10 = "data10";
        public static final String FIELD_DATA11 = "data11";
        public static final String FIELD_DATA12 = "data12";
        public static final String FIELD_DATA13 = "data13";
        public static final String FIELD_DATA14 = "data14";
        public static final String FIELD_DATA15 = "data15";
        /**
         * Column for the number in E.164 form, kept next to the raw data columns.
         */
        public static final String FIELD_DATA_E164 = "data_e164";
        public static final String FIELD_STATE = "state";
    }
}
