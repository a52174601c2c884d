/*
 * Holds only string key constants, grouped into a request set and a response set, with no logic.
 */
package com.landeto.app.utils;

public class APIUtils
{
    public static class API_REQUEST_PARAMS
    {
        public static final String TYPE = "type";
        public static final String MSISDN = "msisdn";
        public static final String VERSION = "version";
        public static final String SESSION_ID = "sessionid";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String USER_CONTACTS = "userContacts";
        public static final String RESPOND_BACK = "respondBack";
        public static final String CONTACTS_TO_DELETE = "contactsToDelete";
    }
    
    public static class API_RESPONSE_PARAMS
    {
        public static final String STATUS_CODE = "statusCode";
        public static final String STATUS_DESCRIPTION = "statusDescription";

        /**
         * The constant name says users, but the key's value is "registeredContacts", and any
         * lookup using it matches that exact string.
         */
        public static final String REGISTERED_USERS = "registeredContacts";
    }
   
}
