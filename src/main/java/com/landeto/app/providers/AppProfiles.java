/*
 * Defines the provider authority, content URI and column names of the contact profiles table for
 * callers that query it.
 */
package com.landeto.app.providers;

import android.net.Uri;

public class AppProfiles {

    public static final String AUTHORITY = "com.landeto.app.providers.AppProfilesContentProvider";

    /**
     * Columns and content URI of the contact profiles table.
     */
    public static final class PhoenixProfiles {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AppProfiles.AUTHORITY + "/contact_profiles");
        public static final String FIELD_ID = "_id";

        /**
         * Profile columns are declared in one statement; each has a profile_ prefix except the JID
         * column.
         */
        public static final String
                FIELD_CONTACT_DATA_ID = "profile_contact_id",
                FIELD_NAME = "profile_name",
                FIELD_STATUS = "profile_status",
                FIELD_IMAGE = "profile_image",
                FIELD_LUT = "profile_lut",
                FIELD_CONTACT_JID = "profile_contact_jid"
        ;
    }
}
