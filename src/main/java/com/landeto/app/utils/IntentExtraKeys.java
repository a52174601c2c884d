/*
 * Holds the string keys used to put and read Intent extras, so that the component sending an
 * Intent and the one receiving it name each value the same way. The fields are plain public
 * statics, read wherever an extra is added or looked up.
 */
package com.landeto.app.utils;

public class IntentExtraKeys
{
	public static String EXTRA_NUMBER = "Number";
	public static String EXTRA_FULL_NUMBER = "fullNumber";
	public static String EXTRA_COUNTRY_CODE = "countryCode";
	public static String EXTRA_ALTERNATE_NO = "alternateNo";
	
	public static String EXTRA_CLIENT_ID = "client_id";
	public static String EXTRA_EXIT = "exit";
	public static String EXTRA_OPEN_RECENTS_HISTORY_TAB = "open_recents_history";
	public static String EXTRA_FRIEND_JOIN_MSG = "friend_join_msg";
	public static String EXTRA_SHOW_FRIEND_JOIN_DIALOG = "show_friend_join_dialog";
	public static String EXTRA_PACKAGE_DOWNLOAED = "package_downloaded_status";
	public static String EXTRA_FROM_MORE_FRAGMENT = "from_more_fragment";
	public static String EXTRA_SELECT_CONTACT_TO_CHAT = "select_contact_to_chat";
	
}
