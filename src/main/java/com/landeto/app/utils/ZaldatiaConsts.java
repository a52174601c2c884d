/*
 * Shared constants: folder names, menu positions, intent action strings, timing values and name
 * strings. Fields in an interface are public static final even without the modifiers, so every
 * member, including the two longs, is a constant. Classes that implement the interface can use the
 * names without a prefix.
 */
package com.landeto.app.utils;

/**
 * Constants used in different activities.
 *
 */

public interface ZaldatiaConsts {
	
	public static final String KEY_CONTACT_SYNC_RESULT = "key_contact_sync_result";
	public static final String MEDIA_FOLDER = "media";
	/**
	 * Contains spaces, so any path built from it contains them too.
	 */
	public static final String FOLDER_NAME = "Landeto World App";
	public static final String FOLDER_PROFILES = "profiles";

	// Menu item identifiers
	public static final int MENU_HUB = 0;
	public static final int MENU_CONTACTS = 1;
	public static final int MENU_DIALER = 2;


	/**
	 * Actions are matched by exact text, so the spelling must stay as written, including
	 * "ALERNATE" in the second.
	 */
	public static final String INTENT_FILTER_NEW_OUTGOING_CALL_STR = "android.intent.action.NEW_OUTGOING_CALL";
	public static final String INTENT_FILTER_ZALDATIA_ALERNATE_DIALPAD_STR = "android.intent.action.ZALDATIA_ALERNATE_DIALPAD";
	public static final String INTENT_FILTER_CALL_BUTTON_ACTION_STR = "android.intent.action.CALL_BUTTON";

	/**
	 * 60 * 1000 = 60000, which is 60 times REG_CODE_INTERVAL.
	 */
	public long REG_CODE_FULL_TIME = 60 * 1000;
	public long REG_CODE_INTERVAL = 1 * 1000;

	// Preference key name, state key name, name key name to restore the data
	// when device state changes.
	public static final String STATE_KEY = "state_key";
	public static final String NAME_KEY = "name_key";

	// Custom params
	public static final String PARSE_RESPONSE = "Response";
	public static final String PARSE_COUNTRY_NAME = "countryName";
	public static final String PARSE_MCC = "mcc";
	public static final String PARSE_BODY = "body";
	public static final String PARSE_BODYTEXT = "bodytext";
	public static final String PARSE_DESCRIPTION = "description";
	public static final String PARSE_NUMBERS_COUNT = "numbersCount";
	public static final String PARSE_HEADING = "heading";
	public static final String PARSE_PHONE_NO = "phoneNo";
	public static final String PARSE_ALTERNATE_NO = "alternateNumber";
	public static final String PARSE_RESPONSE_CODE = "ResponseCode";
	public static final String PARSE_SESSION_ID = "sessionId";
	public static final String PARSE_CLIENT_ID = "clientId";
	public static final String PARSE_SIP_PWD = "sipPassword";
	public static final String PARSE_NUMBER_CODE = "numberCode";
	public static final String PARSE_RETURN = "return";
	public static final String PARSE_COUNTRY_LIST = "countryList";

	public static final String PARSE_NUMBER = "number";
	public static final String PARSE_MSG = "msg";
	public static final String PARSE_COUNTRY_CODE = "countryCode";
	public static final String PARSE_DETECTED_COUNTRY = "detectedCountry";
	public static final String PARSE_MSG_DETAILS = "messageDetails";
	public static final String PARSE_STATUS_CODE = "statusCode";
	public static final String PARSE_STATUS_MSG = "statusMessage";
	public static final String PARSE_ERROR = "error";
	

	public static final int POS_0 = 0;
	public static final int POS_1 = 1;
	/**
	 * A compile-time constant is copied into the classes that read it, so after changing it those
	 * classes must be recompiled.
	 */
	public static final boolean OTHER_APP_PRESENCE_MESSAGE_AVAILABLE = false;

	

}
