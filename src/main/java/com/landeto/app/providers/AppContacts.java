package com.landeto.app.providers;

import android.net.Uri;

public class AppContacts {

    /**
     * Values of FIELD_ZALDATIA, kept equal to the same constants in AppContactData.
     */
    public static final int ZALDATIA_NON_REG = 0;
    public static final int ZALDATIA_REG = 1;

    /**
     * Values of FIELD_IS_FAVOURITE; the favourite flag is 2, not 1.
     */
    public static final int ZALDATIA_NON_FAVOURITE = 0;
    public static final int ZALDATIA_FAVOURITE = 2;

    public static final String AUTHORITY = "com.landeto.app.providers.AppContactsContentProvider";

    /**
     * Columns and content URI of the local contact names table.
     */
    public static final class PhoenixContacts {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AppContacts.AUTHORITY + "/contact_names");
        public static final String FIELD_ID = "_id";
        public static final String FIELD_CONTACT_ID = "name_contact_id";
        public static final String FIELD_NAME = "name";
        public static final String FIELD_IS_FAVOURITE = "is_favourite";
        public static final String FIELD_ZALDATIA = "zaldatia";

    }
}
