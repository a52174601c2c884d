/*
 * String keys for values read and written through ZaldatiaPreference. The string value, not the
 * constant's name, is what gets stored, so changing a value means data written under the old
 * string is no longer found through that constant. Some constants share one value and so refer to
 * the same entry.
 */
package com.landeto.app.utils;

public interface ZaldatiaPreferencesKeys {
	
	public static final String IS_NON_REGD = "isNonRegd";
	public static final String PREF_PHONE_NO = "PhoneNo";
	public static final String PREF_CONTACT_NAME = "contactName";
	/**
	 * Same text as ZaldatiaConsts.PARSE_COUNTRY_CODE, but a separate constant; editing one does
	 * not change the other.
	 */
	public static final String PREF_COUNTRY_CODE = "countryCode";
	/**
	 * Not the same entry as SIP_PASS, whose value is "sip_pass".
	 */
	public static final String PREF_SIP_PASSWORD = "sipPassword";
	public static final String PREF_REG_CODE = "regCode";
	/**
	 * The value reads "on_of", not "on_off"; stored settings are found only under the exact text.
	 */
	public static final String ZALDATIA_ON_OFF_KEY ="zaldatia_on_of_key";
	
	public static final String USER_NAME_WITHOUT_COUNTRY_CODE = "user_name_without_country_code";
	public static final String USER_NAME_COUNTRY_CODE = "user_name_country_code";
	/**
	 * Read and written through ZaldatiaPreference by VOPSponsorPay.
	 */
	public static final String IS_SPONSER_PAY_REGISTERED_ONCE = "is_sponser_pay_registered_once";
	public static final String IS_SETTINGS_WIFI_POPUP_SHOWN = "is_settings_wifi_popup_shown";
	public static final String COUNTRY_NAME = "countryName";
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String TERMS_HEADING = "termsHeading";
	public static final String USER_TYPE = "user_type";
	public static final String TERMS_BODY = "termsBody";
	public static final String PRIVACY_HEADING = "privacyHeading";
	public static final String PRIVACY_BODY = "privacyBody";
	public static final String IS_VERIFIED = "isVerified";
	public static final String VERIFICATION_FAILED = "verificationFailed";
	public static final String INT_CALLME_COUNT = "callme_count";
	/**
	 * Uses hyphens where most keys use underscores or camel case; the key must be copied exactly.
	 */
	public static final String INT_EDIT_COUNT = "number-edit-count";
	public static final String CALL_ID = "call_id";
	public static final String MAIN_FEEDBACK_ID = "main_feedback_id";

	public static final String LAST_LOCATION_UPDATE_TIME = "last_location_update_time";
	public static final String BTEL_CITY = "btel_city_info";
	public static final String BTEL_CITY_FETCHED = "btel_city_fetched";
	public static final String USER_CURRENT_LOCATION = "user_loc";
	public static final String USER_STATUS = "user_status";
	public static final String USER_CURRENT_PACKAGE = "current_package";

	// Login/Signup preferences information
	public static final String IS_LOGGED_IN = "isLoggedIn";
	public static final String PREF_SIGNUP_PROCESS_STAGE = "pref_signup_process_stage";

	// SIP parameters
	public static final String SIP_REALM = "realm";
	public static final String SIP_PASS = "sip_pass";
	public static final String SIP_PORT = "sip_port";
	public static final String SIP_USER = "sip_username";
	public static final String SIP_HOST = "host";
	public static final String SIP_PROXY = "sip_proxy";

	// Session id, currency symbol, mdn and phone numbers.
	public static final String SESSION_ID = "session_id";
	public static final String PREF_CURRRENCY_SYMBOL = "currencySymbol";
	public static final String TEMP_MDN = "tempMdn";
	public static final String MDN = "mdn";
	public static final String PREF_FULL_ALTERNATE_NO = "alternateNo";
	/**
	 * A separate entry from PREF_PHONE_NO, whose value is "PhoneNo".
	 */
	public static final String PREF_FULL_PHONE_NO = "fullPhoneNo";
	public static final String ALTERNATE_NUMBER = "alternate_number";
	/**
	 * The value is spelled "fecthed".
	 */
	public static final String ARE_TERMS_FETCHED = "terms_fecthed";



	public static final String CHECKED_OPTIONS = "checked_options";
	public static final String UNCHECKED_OPTIONS = "unchecked_options";

	public static final String PREF_CURRENT_CALL_TONE_SELECTED_POS = "callTonePos";
	public static final String PREF_CURRENT_MSG_TONE_SELECTED_POS = "msgTonePos";

	public static final String SHOULD_SIP_BE_ENABLED_BASED_ON_HARDWARE_SEPCS = "should_sip_be_enabled_based_on_hardware_sepcs";
	public static final String APP_FIRST_TIME = "isFirstTime";
	public static final String APP_FIRST_RUN = "isFirstRun";

	// Push notification preferences information
	public static final String C2DM_REGISTERED = "c2dm_registered";
	/**
	 * The value does not start with "c2dm", unlike C2DM_REGISTERED.
	 */
	public static final String C2DM_REGISTRATION_ID = "dm_registration";

	public static final String START_CALL_SIGNAL_STRENGTH = "start_call_signal_strength";
	public static final String END_CALL_SIGNAL_STRENGTH = "end_call_signal_strength";

	

	/**
	 * The constant name reads "AVAIABLE", but the value is spelled "available".
	 */
	public static final String IS_NATIVE_DIALER_AVAIABLE = "is_native_dialer_available";

	public static final String BL_GROUPMESSAGE_TONE = "group-message-tone";
	public static final String BL_MISSED_CALL_NOTIFICATION = "call-notification";
	public static final String BL_MESSAGE_VIBRATE = "in-coming-message-vibration";
	public static final String BL_MESSAGESOUND = "in-coming-message-sound";
	public static final String BL_POP_UP_NOTIFICATION = "popup-notif";
	public static final String BL_PREVIEW = "preview";
	public static final String BL_PREVIEW_MESSAGE = "preview-message-text";
	public static final String BL_CALL_ON_DATA_ROAMING_OFF = "call_on_data_roaming";
	public static final String BL_CALL_USING_3G_OFF = "call_using_3G";
	/**
	 * Same value as BL_MESSAGESOUND, so both constants read and write one entry; whatever is
	 * stored through one is seen through the other.
	 */
	public static final String BL_SOUND_OFF = "in-coming-message-sound";
	/**
	 * Same value as BL_MESSAGE_VIBRATE, so the two constants share one stored entry.
	 */
	public static final String BL_VIBRATE_OFF = "in-coming-message-vibration";
	/**
	 * The name has mixed-case "WiFi", but the value is lower case; only the value matters for
	 * lookups.
	 */
	public static final String BL_MEDIA_ALLOW_DOWNLOAD_WiFi_OFF = "allow_download_wifi";
	public static final String BL_MEDIA_ALLOW_DOWNLOAD_3G_OFF = "allow_download_3g";
	public static final String BL_NEW_MESSAGE_TONE_ENABLE = "new-message-tone-enable";
	public static final String BL_CALL_FEATURE_VAD_ENABLE = "call-vad-enable";
	public static final String BL_CALL_FEATURE_EVQM_ENABLE = "call-evqm-enable";
	public static final String BL_CALL_RINGTONE_ENABLE = "call-ringtone-enable";
	public static final String ST_CALL_RINGTONE = "call-ringtone-name";
	public static final String ST_CALL_RINGTONE_URI = "call-ringtone-uri";
	public static final String ST_NEW_MESSAGE_RINGTONE = "new-message-ringtone-name";
	public static final String ST_NEW_MESSAGE_RINGTONE_URI = "new-message-ringtone-uri";
	public static final String ST_BACKGROUND_PATTERN = "chat_background_pattern";

	public static final String KEY_IS_CALL_BLOCKED = "key_is_call_blocked";

	/**
	 * These keys share the "zaldatia_contacts_" prefix, and the copy start time is stored
	 * separately from the flag that says copying started.
	 */
	public static final String CONTACTS_SYNCED = "zaldatia_contacts_synced";
	public static final String CONTACTS_COPIED = "zaldatia_contacts_copied";
	public static final String CONTACTS_SYNCING = "zaldatia_contacts_syncing";
	public static final String CONTACTS_COPY_STARTED = "zaldatia_contacts_copy_started";
	public static final String CONTACTS_COPY_START_TIME = "zaldatia_contacts_copy_time";
	

	public static final String CONTACTS_CONFIGURED = "contacts_configured";

	/**
	 * A camel-case constant name whose value is the same text without the "Key" suffix.
	 */
	public static final String IsMyJoinedRoomRequestIsInProgressKey = "isMyJoinedRoomRequestIsInProgress";
	
	public static final String PREF_FRIEND_JOINING_THREAD_EXIST = "friend_join_thread_exist";
	

	/**
	 * The name says expiry, but the stored key says update time stamp.
	 */
	public static final String COUNTRY_LIST_EXPIRY_TIME_STAMP = "country_list_update_time_stamp";

	public static final String PROFILE_IMAGE_PATH = "profile_photo_path";
	public static final String REGION_KEY_NAME = "RegionName";
	
	public static final String IM_SAVE_CREDS = "im-save-creds";
	public static final String BLOCK_SMS_IM = "blockSMSIM";
	public static final String KEY_IS_EPR_SKIPPED = "key_is_epr_skipped";
	public static final String KEY_SHOW_ONCE_SKIP_EPR_DIALOG = "key_show_once_skip_epr";

	public static final String SHOULD_POST_CONTACTS = "shouldPostContacts";

	// Key used for storing profile configuration details
	public static final String PROFILE_USER_ADDRESS = "profile_user_address";
	public static final String PROFILE_USER_EMAIL = "profile_user_email";
	public static final String PROFILE_USER_GENDER = "profile_user_gender";
	public static final String PROFILE_USER_ID_NUMBER = "profile_user_id_number";
	public static final String PROFILE_EPR_SUBMITTED = "key_profile_epr_submitted";
	public static final String PROFILE_DONOT_SHOW_DIALOG = "profile_donot_show_dialog";
	public static final String ID_TYPE = "id_type";
	public static final String PROFILE_CHANGED = "profile_changed";
	public static final String HAS_ALREADY_TOLD_ABOUT_USE_WIFI_ON_ROAMING = "has_already_asked_about_use_wifi_on_roaming";
	public static final String HOME_COUNTRY_COUNTRY_MCC_KEY_NAME = "home_country_country_mcc_key_name";
	public static final String PREF_FORWARD_MSG = "forward_msg";

	public static final String EARN_CREDIT_REWARD_IN_SMALL_UNITS_KEY = "earn_credit_reward_in_small_units_key";
	public static final String FREE_SMS_KEY = "free_sms_key";
	public static final String FREE_MINUTES_KEY = "free_minutes_key";
	public static final String BIG_CURRRENCY_SYMBOL = "big_currency_symbol_key";
	public static final String SMALL_UNITS_SYMBOL_KEY = "small_units_symbol_key";
	public static final String TELL_FRIEND_REWARD_KEY = "tell_friend_reward_key";
	public static final String FACEBOOK_REWARD_KEY = "facebook_reward_key";
		public static final String TWITTER_REWARD_KEY = "twitter_reward_key";
	public static final String TELL_FRIEND_REWARD_IN_SMALL_UNITS = "tell_friend_reward_in_small_units";
	/**
	 * The value is spelled "tiwitter"; tokens already stored are found only under this exact text.
	 */
	public static final String TWITTER_AUTH_TOKEN = "tiwitter_auth_token";

	/**
	 * "confirmaion" here and on the next line is part of the stored key.
	 */
	public static final String DONOT_SHOW_DELETE_CONFIRMATION_DIALOG_KEY = "donot_show_delete_confirmaion_dialog_key";
	public static final String DONOT_SHOW_COPY_CONFIRMATION_DIALOG_KEY = "donot_show_copy_confirmaion_dialog_key";

	public static final String APP_INVITE_LIMIT = "app_invite_limit";
	public static final String REMAINING_INVITE_COUNT = "remaining_invite_count";

	// Key Signup flow preference
	public final static String PREF_LANDING_STATUS = "landing_status";
	public static final String PREF_USER_FULL_NAME = "userFullName";
	public static final String PREF_TERMS_DATA_ARRAY = "termsDataArray";

	public static final String GA_FIRST_LAUNCH_PREF = "ga_first_launch_key";

	public static final String LAST_DIALED_NUMBER = "last_dialed_number";

}
