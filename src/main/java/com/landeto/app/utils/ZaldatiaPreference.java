/*
 * Stores the app's settings and account state in Android default SharedPreferences, and decides
 * whether the active network may carry calls. The static getters and setters either go through
 * getAppPrefs or open the default prefs of the Context passed in. Every setter writes with commit,
 * so the write has finished when it returns. Many keys are vendor string resources from
 * AppVenderResource, so the stored key name depends on the build's resources. An instance built
 * from a Context holds those prefs and a ConnectivityManager; its incoming and outgoing checks
 * read the active network and try the Wi-Fi rule first, then the mobile rule, with the mobile rule
 * also reading the static edgeEnabled flag that the constructor sets.
 */
package com.landeto.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.log.Logger;
import com.landeto.app.task.AppRatingInfoGetterTask;
import com.landeto.app.utils.devicespecs.HardwareSpecsUtil;

import java.util.Map;

import resource.whitelabel.vender.AppVenderResource;

public class ZaldatiaPreference {
    public static final String HAS_BEEN_QUIT = "has_been_quit";
    
    public static final String USE_PARTIAL_WAKE_LOCK = "use_partial_wake_lock";
    public static final String LOCK_WIFI = "lock_wifi";
    
    /**
     * Seven days in milliseconds: 24 * 7 * 3600 * 1000 = 604,800,000. The product is computed in
     * int arithmetic and fits under the int maximum, so it widens to long intact; another factor
     * of ten would overflow before widening.
     */
    public static final long SYNCH_EXPIRY_TIME = 24 * 7 * 3600 * 1000; // 7 days
    
    /**
     * Default prefs of the constructor's Context. The instance connection checks,
     * getPreferenceBooleanValue and hasBeenQuit read from this field, not from the static helpers'
     * prefs.
     */
    private SharedPreferences prefs;
    /**
     * Taken from the SystemServicesUtil singleton rather than from the Context; both connection
     * checks ask it for the active network on every call.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Kept so that isValidMobileConnectionFor can resolve the vendor key for mobile data calling
     * through getMobileDataCalling.
     */
    Context appContext;
    
	/**
	 * Removes every key in the app default prefs, including the contact and number-edit keys that
	 * clearAllNotRequiredPrefs keeps.
	 */
	public static void clearAllPrefs() {
		getAppPrefEditor().clear().commit();
	}

	public static void clearAllNotRequiredPrefs() {
		// Keeps six keys (the contact copy, copy time, copy started, synced and syncing flags,
		// plus number-edit-count) and removes everything else. The match ignores case, so a key
		// stored as "Number-Edit-Count" is also kept.
		Map<String, ?> keys = getAppPrefs().getAll();
		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			String key = entry.getKey();
			if (!"zaldatia_contacts_copied".equalsIgnoreCase(key)
					&& !"zaldatia_contacts_copy_time"
							.equalsIgnoreCase(key)
					&& !"zaldatia_contacts_copy_started"
							.equalsIgnoreCase(key)
					&& !"zaldatia_contacts_synced".equalsIgnoreCase(key)
					&& !"number-edit-count".equalsIgnoreCase(key)
					&& !"zaldatia_contacts_syncing".equalsIgnoreCase(key)) {
				// Each removal opens its own editor and commits at once, so there is one
				// synchronous write per removed key, and keys removed before an exception stay
				// removed.
				getAppPrefEditor().remove(key).commit();
			}
		}
	}

	/**
	 * gets preferences from Shared Prefs
	 */
	public static SharedPreferences getAppPrefs() {
		// The static helpers all use the default prefs of Zaldatia.context, which must be set before
		// any of them is called.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(Zaldatia.context);
		return settings;
	}
	/**
	 * Returns a fresh editor on every call; nothing reaches storage until commit or apply is
	 * called on that same editor.
	 */
	public static SharedPreferences.Editor getAppPrefEditor() {
		return getAppPrefs().edit();
	}

	/**
	 * These typed readers inherit SharedPreferences behaviour: a key stored under a different type
	 * throws ClassCastException instead of returning defValue.
	 */
	public static boolean getBoolean(String key, boolean defValue) {
		SharedPreferences prefs = getAppPrefs();
		boolean val = prefs.getBoolean(key, defValue);
		return val;
	}

	public static int getInt(String key, int defValue) {
		SharedPreferences prefs = getAppPrefs();
		int val = prefs.getInt(key, defValue);
		return val;
	}
	public static String getString(String key, String defValue) {
		SharedPreferences prefs = getAppPrefs();
		String val = prefs.getString(key, defValue);
		return val;
	}

	public static long getLong(String key, long defValue) {
		SharedPreferences prefs = getAppPrefs();
		long val = prefs.getLong(key, defValue);
		return val;
	}

	/**
	 * Each typed writer opens a new editor and commits a single key synchronously, so several
	 * calls in a row mean several separate disk writes.
	 */
	public static void putBoolean(String key, boolean val) {
		SharedPreferences.Editor edit = getAppPrefEditor();
		edit.putBoolean(key, val);
		edit.commit();
	}

	public static void putInt(String key, int val) {
		SharedPreferences.Editor edit = getAppPrefEditor();
		edit.putInt(key, val);
		edit.commit();
	}
	public static void putString(String key, String val) {
		SharedPreferences.Editor edit = getAppPrefEditor();
		edit.putString(key, val);
		edit.commit();
	}

	public static void putLong(String key, long val) {
		SharedPreferences.Editor edit = getAppPrefEditor();
		edit.putLong(key, val);
		edit.commit();
	}

	/**
	 * returns Zaldatia on/off state
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isZaldatiaServiceOn(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// The service counts as on when nothing is stored. getZaldatiaServiceState reads the same
		// key with a default of false.
		return settings.getBoolean(
				ctx.getString(AppVenderResource.string.vopiumonoff_key_pref), true);
	}

	/**
	 * Writes the vendor on/off key that both isZaldatiaServiceOn and getZaldatiaServiceState read.
	 */
	public static void setZaldatiaServiceState(Context ctx, boolean state) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ctx.getString(AppVenderResource.string.vopiumonoff_key_pref), state)
				.commit();
	}

	public static boolean getZaldatiaServiceState(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(
				ctx.getString(AppVenderResource.string.vopiumonoff_key_pref), false);
	}

	/**
	 * Reads the same key that setC2DMRegisterationState writes; false until a registration has
	 * been stored.
	 */
	public static boolean isC2DMRegistered(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				"c2dm_registered", false);
	}

	/**
	 * Returns the commit result, which is false when the write could not be saved.
	 */
	public static boolean setC2DMRegisterationState(Context ctx, boolean key) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(
				"c2dm_registered", key).commit();
	}
	/**
	 * The default is true, so a device that has never stored isLoggedIn is treated as logged in.
	 */
	public static boolean isLoggedIn(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				"isLoggedIn", true);
	}

	/**
	 * to check whether the update last location request is send or not
	 * 
	 * @param ctx
	 * @param state
	 */
	public static void setLastLocationUnknowOnServer(Context ctx, boolean state) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(
				ctx.getString(AppVenderResource.string.lastLocationUnknowOnServer_key_pref),
				state).commit();
	}

	public static boolean getLastLocationUnknowOnServer(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(
				ctx.getString(AppVenderResource.string.lastLocationUnknowOnServer_key_pref),
				false);
	}

	/**
	 * this method returns true if time duration is positive and outside
	 * the range of 30 to 300
	 * 
	 * @param time
	 * @return
	 */
	public static boolean isCreiteriaMet(long time) {
		Log.v("time", time + "");
		// Worked cases: 10 gives true, 30 and 300 give false, 301 gives true, and 0 or -5 give
		// false.
		return ((time >= 30 && time <= 300) || time <= 0) ? false : true;

	}

	/**
	 * sets whether user is logged in
	 * 
	 * @param ctx
	 * @param state
	 */
	public static void setLoggedIn(Context ctx, boolean state) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putBoolean("isLoggedIn", state)
				.commit();
	}

	/**
	 * checks if user number is registered and verified
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isVerifiedUser(Context ctx) {
		// The default is true, so a user counts as verified until setVerifiedUser(ctx, false) is
		// stored.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				"isVerified", true);
	}

	/**
	 * sets whether user number is verified
	 * 
	 * @param ctx
	 * @param state
	 */
	public static void setVerifiedUser(Context ctx, boolean state) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit()
				.putBoolean("isVerified", state)
				.commit();
	}

	public static void setAskOnDial(Context ctx, boolean state) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(
				ctx.getString(AppVenderResource.string.internation_calls_intercepted), state)
				.commit();

	}

	public static boolean isAskOnDial(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(
				ctx.getString(AppVenderResource.string.international_calling_key_pref), true);
	}

	public static String restoreTwitterAuthToken(Context ctx) {
		// Returns null, not an empty string, when no token has been saved, so callers must check
		// for null.
		return PreferenceManager
				.getDefaultSharedPreferences(ctx).getString("tiwitter_auth_token",
						null);
	}
	
	public static void saveTwitterAuthToken(Context ctx,String twitterAuthToken) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit()
				.putString("tiwitter_auth_token", twitterAuthToken)
				.commit();
	}
	
	/**
	 * returns user credentials received from server
	 * 
	 * @param ctx
	 * @return
	 */
	public static UserInfo getUserInfo(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);

		UserInfo userInfo = new UserInfo();
		// The number comes from the app-wide default prefs through Zaldatia.context, while the
		// password comes from the prefs of ctx.
		String fullNumber = getAppPrefs().getString("fullPhoneNo", "");
		// Only a single leading plus is removed: "+123" becomes "123". A missing number stays "",
		// and the username is then empty.
		if (fullNumber.startsWith("+")) {
			fullNumber = fullNumber.substring(1);
		}
		userInfo.setUsername(fullNumber);
		userInfo.setPassword(settings.getString(
				"sipPassword", ""));
		return userInfo;
	}

	public static String getTellFriendRewardInSmallUnits(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Builds the reward value, a space, then the units symbol; each part falls back to its own
		// default when its key is unset.
		return settings.getString("tell_friend_reward_in_small_units", "373")
				+ " "
				+ settings.getString(
						"small_units_symbol_key", "\ufffdre");
	}
	
	public static String getInviteFriendRewardInSmallUnits(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Reads the same reward key as getTellFriendRewardInSmallUnits but puts the symbol first
		// and adds no space between the two parts.
		return settings.getString(
				"small_units_symbol_key", "\ufffdre")
				+ settings.getString("tell_friend_reward_in_small_units", "373");
	}

	public static String getEarnCreditRewardInSmallUnits(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Same layout as the tell-friend string, with a separate reward key and default.
		return settings.getString("earn_credit_reward_in_small_units_key", "75")
				+ " "
				+ settings.getString(
						"small_units_symbol_key", "\ufffdre");
	}

	/**
	 * returns the small units symbol
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getSmallUnitsSymbol(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// The default here differs from the symbol default used by the three reward strings above,
		// so an unset symbol reads differently depending on the method.
		return settings.getString("small_units_symbol_key", "10");
	}

	/**
	 * returns whether call quality feedback option should be shown again
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isCallQualityFeedbackOptionShowAgain(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(
				ctx.getString(AppVenderResource.string.callqualityfeedback_key_pref), true);
	}

	public static void setCallQualityFeedbackOptionShowAgain(Context ctx,
			boolean state) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(
				ctx.getString(AppVenderResource.string.callqualityfeedback_key_pref), state)
				.commit();
	}

	public static boolean isServiceUpdateMessagesEnabled(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(
				ctx.getString(AppVenderResource.string.service_updates_key_pref), true);
	}

	public static void setServiceUpdateMessagesEnabled(Context ctx,
			boolean state) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ctx.getString(AppVenderResource.string.service_updates_key_pref),
				state).commit();
	}

	public static boolean shouldShowStatusBarIcon(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(
				ctx.getString(AppVenderResource.string.showstatusbar_key_pref), true);
	}

	/**
	 * tells whether user is a non registered one
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isNonRegd(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// True only when the user is not verified and isNonRegd is stored as true. Because
		// isVerified defaults to true, a fresh install reports false.
		return (((!isVerifiedUser(ctx)) && settings.getBoolean(
				"isNonRegd", false)));
	}

	/**
	 * sets whether user is a non registered one
	 * 
	 * @param ctx
	 * @param isNonRegd
	 */
	public static void setIsNonRegd(Context ctx, boolean isNonRegd) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putBoolean("isNonRegd", isNonRegd).commit();
	}

	/**
	 * gets free sms count
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getFreeSmsCount(Context ctx) {
		// Kept as strings; callers that need a number must parse the value, including the default
		// "5".
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"free_sms_key", "5");
	}

	/**
	 * gets free minutes count
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getFreeMinutesCount(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"free_minutes_key", "5");
	}

	public static String getTellFriendRewardValue(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// The empty string in the middle adds nothing. With symbol "$" and no stored reward the
		// result is "$0.50"; with no symbol stored it is just "0.50".
		return settings.getString("big_currency_symbol_key", "") + ""
				+ settings.getString("tell_friend_reward_key", "0.50");
	}

	public static String getFacebookRewardValue(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getString("big_currency_symbol_key", "") + ""
				+ settings.getString("facebook_reward_key", "0.10");
	}

	public static String getTwitterRewardValue(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getString("big_currency_symbol_key", "") + ""
				+ settings.getString("twitter_reward_key", "0.10");
	}

	
	public static String getUserNameCC(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"user_name_country_code", "");
	}
	public static String getUserNameWithoutCC(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"user_name_without_country_code", "");
	}
	
	public static void setWifiCalling(Context ctx, boolean shouldUseWifi) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(
				ctx.getString(AppVenderResource.string.wifi_calling_key_pref), shouldUseWifi)
				.commit();
	}

	/**
	 * Defaults to true, so Wi-Fi calling is on until it has been stored as false.
	 */
	public static boolean getWifiCalling(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(
				ctx.getString(AppVenderResource.string.wifi_calling_key_pref), true);
	}


	public static void setMobileDataCalling(Context ctx, boolean shouldUseMoblieData) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(
				ctx.getString(AppVenderResource.string._3g_calling_key_pref), shouldUseMoblieData)
				.commit();
	}

	/**
	 * Defaults to true and gates the 3G branch of isValidMobileConnectionFor.
	 */
	public static boolean getMobileDataCalling(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(
				ctx.getString(AppVenderResource.string._3g_calling_key_pref), true);
	}

	public static boolean hasAlreadyAskedAboutUseWifiOnRoaming(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				"has_already_asked_about_use_wifi_on_roaming", false);
	}

	public static void setHasAlreadyAskedAboutUseWifiOnRoaming(Context ctx, boolean b) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putBoolean("has_already_asked_about_use_wifi_on_roaming", b)
				.commit();
	}

	public static boolean isNativeDialerAvailable(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				"is_native_dialer_available", true);
	}

	public static void setNativeDialerAvailable(Context ctx, boolean b) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putBoolean("is_native_dialer_available", b)
				.commit();
	}
	
	public static boolean isSettingsWifiPopupShown(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				"is_settings_wifi_popup_shown", false);
	}
	
	public static void setSettingsWifiPopupShown(Context ctx, boolean shown) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putBoolean("is_settings_wifi_popup_shown",
				shown).commit();
	}
	
	public static boolean isSponserPayRegisteredOnce(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				"is_sponser_pay_registered_once", false);
	}
	
	public static void setSponserPayRegisteredOnce(Context ctx, boolean shown) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putBoolean("is_sponser_pay_registered_once",
				shown).commit();
	}
	
	public static HardwareSpecsUtil.ShouldEnableSip shouldSipBeEnabledBasedOnHardwareSepcs(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// The enum is stored by its ordinal, and the ordinal of STATE_INVALID is used when nothing
		// is stored. Reordering the ShouldEnableSip constants changes what saved values mean, and
		// an ordinal outside the current values throws ArrayIndexOutOfBoundsException.
		int ordinal = settings.getInt("should_sip_be_enabled_based_on_hardware_sepcs", HardwareSpecsUtil.ShouldEnableSip.STATE_INVALID.ordinal());
		return HardwareSpecsUtil.ShouldEnableSip.values()[ordinal];
	}

	public static void setShouldSipBeEnabledBasedOnHardwareSepcs(Context ctx, HardwareSpecsUtil.ShouldEnableSip shouldSIPEnabled) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Writes the ordinal that shouldSipBeEnabledBasedOnHardwareSepcs reads, so both must keep
		// using the same enum order.
		settings.edit().putInt("should_sip_be_enabled_based_on_hardware_sepcs", shouldSIPEnabled.ordinal()).commit();
	}
	public static String getVOPSelectedRegionPreference(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("RegionName", "");
	}
	public static void setVOPSelectedRegionPreference(String value,Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putString("RegionName", value).commit();
	}
	
	public static String getVOPSelectedCountryPreference(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("home_country_country_mcc_key_name", "");
	}
	public static void setVOPSelectedCountryPreference(String value,Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		settings.edit().putString("home_country_country_mcc_key_name", value).commit();
	}
	public static void saveCountryListExpiryTimeStamp(Context ctx,long expirtTimeStamp){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Stored exactly as given; getCountryListExpiryTimeStamp returns 0 when nothing has been
		// saved.
		settings.edit().putLong("country_list_update_time_stamp", expirtTimeStamp).commit();
	}
	
	
	public static long getCountryListExpiryTimeStamp(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(
				"country_list_update_time_stamp", 0);
	}

	public static String getUserName(Context ctx){
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"PhoneNo", "");
	}

	
	public static String getTempMdn(Context ctx) {
		// The default "0" means no temporary MDN has been saved; getShowableMdn relies on it.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("tempMdn", "0");
	}
	
	 
	public static boolean saveTempMdn(Context ctx, String tempMDN) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Returns the commit result, false when the value could not be saved.
		return settings.edit().putString("tempMdn", tempMDN).commit();
	}

	
	public static String getShowableMdn(Context ctx) {
		String tempMdn = getTempMdn(ctx);
		// Falls back to the stored PhoneNo only when the temporary value is exactly "0", the unset
		// default. Any other saved value, including an empty string, is returned unchanged.
		if(tempMdn!=null&& tempMdn.equalsIgnoreCase("0")&& tempMdn.length()<2)
			tempMdn  = getUserName(ctx);
		return tempMdn;
	}

	public static String getPassword(Context ctx){
		// Reads the "password" key, which is separate from the "sipPassword" key that getUserInfo
		// reads.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("password","");
	}
	
	public static int getInviteCount(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("remaining_invite_count", 0);
	}
	
	public static void saveInviteCount(Context ctx,int inviteCount){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		settings.edit().putInt("remaining_invite_count",inviteCount).commit();
	}

	public static String getUserType(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("user_type", "");
	}

	public static boolean isDataRoamingAllowed(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getBoolean(
				context.getString(AppVenderResource.string.roaming_data_calls_pref), false);
	}

	public static void setDataRoamingAllowed(Context context, boolean state) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(
				context.getString(AppVenderResource.string.roaming_data_calls_pref), state)
				.commit();
	}

	public static String getLastDialedNumber(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"last_dialed_number", "");
	}

	public static void saveLastDialedNumber(Context ctx,String number) {
		// The echo test number is never saved; it is compared with the vendor string while
		// ignoring case. number must not be null, because equalsIgnoreCase is called on it.
		if(!number.equalsIgnoreCase(ctx.getString(AppVenderResource.string.echo_call_num))){
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
			settings.edit().putString("last_dialed_number", number).commit();
		}
	}

	public static void removeLastDialedNumber(Context ctx) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
			// After removal, getLastDialedNumber returns "" again.
			settings.edit().remove("last_dialed_number").commit();
	}

	public static void setMobileDataAlertShown(Context context,boolean state){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(context.getString(AppVenderResource.string.mobile_data_alert_pref), state).commit();
	}
	
	public static boolean isMobileDataAlertShown(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(
				context.getString(AppVenderResource.string.mobile_data_alert_pref), false);
	}
	public static void setRoamingDataAlertShown(Context context,boolean state){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(context.getString(AppVenderResource.string.roaming_data_alert_pref), state).commit();
	}
	
	public static boolean isRoamingDataAlertShown(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(
				context.getString(AppVenderResource.string.roaming_data_alert_pref), false);
	}
	
	public static void setUserWillRateAppCriteria(Context context,boolean state){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(context.getString(AppVenderResource.string.user_will_rate_app_criteria), state).commit();
	}
	
	public static void setAppRatingInfo(Context context,boolean userWillRateApp){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor settingsEditor = settings.edit();
		// Each key is the vendor key name with the current PhoneNo appended, so every account on
		// the device keeps its own rating state. If PhoneNo changes, entries saved earlier are no
		// longer found.
		settingsEditor.putBoolean(context.getString(AppVenderResource.string.user_will_rate_app)+getUserName(context), userWillRateApp);
		// 30*24*60*60 = 2,592,000 is computed as int; multiplying by 1000L makes 2,592,000,000 ms
		// as long, which is above the int maximum, so the L is needed.
		settingsEditor.putLong(context.getString(AppVenderResource.string.user_will_rate_app_on)+getUserName(context), System.currentTimeMillis()+30*24*60*60*1000L);
		// Both values go out in a single commit, so they are saved together.
		settingsEditor.commit();
	}
	
	public static AppRatingInfoGetterTask.AppRatingInfo getAppRatingInfo(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		AppRatingInfoGetterTask.AppRatingInfo appRatingInfo = new AppRatingInfoGetterTask.AppRatingInfo();
		// Defaults when nothing is stored: criteria not met, user willing to rate, and a next
		// prompt time of 0, which is already in the past.
		appRatingInfo.isRatingCriteriaMet = settings.getBoolean(
				context.getString(AppVenderResource.string.user_will_rate_app_criteria), false);
		appRatingInfo.willUserRateApp = settings.getBoolean(context.getString(AppVenderResource.string.user_will_rate_app)+getUserName(context), true);
		appRatingInfo.nextPromptDate = settings.getLong(context.getString(AppVenderResource.string.user_will_rate_app_on)+getUserName(context), 0);
		return appRatingInfo;
	}
	
	
	/**
	 * Both call-scope flags default to true, so local and national calls are allowed until they
	 * are stored as false.
	 */
	public static boolean isLocalCallAllowed(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getBoolean(
				context.getString(AppVenderResource.string.local_calling_key_pref), true);
	}
	public static boolean isNationalCallAllowed(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getBoolean(
				context.getString(AppVenderResource.string.national_calls_pref), true);
	}
	/**
	 * At least one instance must be built before edgeEnabled reflects the vendor resource, and
	 * every new instance overwrites that shared static flag.
	 */
	public ZaldatiaPreference(Context context){
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		connectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
		appContext = context;
		try {
			// parseBoolean returns true only for "true", ignoring case. If the resource lookup
			// throws, edgeEnabled keeps whatever value it already had.
			edgeEnabled = Boolean.parseBoolean(context.getString(AppVenderResource.string.should_enable_calling_on_edge));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Static and shared by all instances. When true, EDGE and GPRS count as allowed even when
	 * use_edge and use_gprs are unset.
	 */
	public static boolean edgeEnabled = false;
	
	
	
	/**
	 * A missing key reads as false; the result is boxed to Boolean.
	 */
	private static Boolean gPrefBooleanValue( SharedPreferences sharedPrefs, String key)
    {
        return sharedPrefs.getBoolean(key, false);
    }
	/**
	 * A missing key reads as true, so a setting is allowed until it is stored as false.
	 */
	private static Boolean gPrefBooleanValueWithTrueDefault( SharedPreferences sharedPrefs, String key)
    {
        return sharedPrefs.getBoolean(key, true);
    }
	public Boolean getPreferenceBooleanValue(String key){
		return gPrefBooleanValue(prefs, key);
	}
	/**
	 * getActiveNetworkInfo returns null when no network is active, and the checks below turn null
	 * into false.
	 */
	public boolean isValidConnectionForIncoming() {
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		return isValidConnectionFor(ni, prefs);
	}
	/**
	 * Applies exactly the same rules as the incoming check.
	 */
	public boolean isValidConnectionForOutgoing() {
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		return isValidConnectionFor(ni, prefs);
	}
	public boolean isValidConnectionFor(NetworkInfo ni,
			SharedPreferences sharedPrefs) {
		boolean valid = true;
		// Wi-Fi is tested first, so the mobile check and its log line are reached only when the
		// Wi-Fi rule fails. Either rule passing gives true.
		if (isValidWifiConnectionFor(ni, sharedPrefs)) {
			Logger.d("We are valid for WIFI");
		} else if (isValidMobileConnectionFor(ni, sharedPrefs)) {
			Logger.d("We are valid for MOBILE");
		} else {
			valid = false;
		}

		return valid;
	}

	public static boolean isValidWifiConnectionFor(NetworkInfo ni,
			SharedPreferences sharedPrefs) {
		boolean valid = true;
		// use_wifi defaults to true, so Wi-Fi is accepted unless the key has been stored as false.
		boolean valid_for_wifi = gPrefBooleanValueWithTrueDefault(sharedPrefs,
				"use_wifi");
		// Requires a non-null Wi-Fi network in the CONNECTED state; CONNECTING or any other state
		// returns false.
		if (valid_for_wifi && (ni != null)&& ni.getType() == ConnectivityManager.TYPE_WIFI) {
				Logger.d("Wifi state is now "+ni.getState().name());
				if (ni.getState() == NetworkInfo.State.CONNECTED) {
					return valid;
				}
		}
		return false;
	}

	public boolean isValidMobileConnectionFor(NetworkInfo ni,
			SharedPreferences sharedPrefs) {
		boolean valid = true;
		// The 3G permission comes from the vendor-keyed preference read through appContext, not
		// from sharedPrefs. The EDGE and GPRS flags default to false, but edgeEnabled turns both
		// on.
		boolean valid_for_3g = getMobileDataCalling(appContext);
		boolean valid_for_edge = gPrefBooleanValue(sharedPrefs, "use_edge") || edgeEnabled;
		boolean valid_for_gprs = gPrefBooleanValue(sharedPrefs, "use_gprs") || edgeEnabled;

		// The outer test needs a connected mobile network and at least one flag set; the inner
		// test then checks the subtype against the flags that allow it. For example, with only
		// valid_for_edge set, a GPRS subtype passes the outer test but fails the inner one, so the
		// result is false.
		if (((valid_for_3g) || (valid_for_edge) || (valid_for_gprs))
				&& ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE
				&& ni.getState() == NetworkInfo.State.CONNECTED) {
			int subType = ni.getSubtype();
			// The 3G branch admits any subtype numbered at or above UMTS apart from the slow 2G
			// types, so later radio types such as HSPA or LTE also count, while GPRS, UNKNOWN and
			// EDGE each need their own flag.
			if ((valid_for_3g && NetworkUtils.isHighSpeedSubtype(subType))
					|| (valid_for_gprs && (subType == TelephonyManager.NETWORK_TYPE_GPRS || subType == TelephonyManager.NETWORK_TYPE_UNKNOWN))
					|| (valid_for_edge && subType == TelephonyManager.NETWORK_TYPE_EDGE)) {
				return valid;
			}
		}
		return false;

	}

	public static boolean isValidOtherConnectionFor(NetworkInfo ni,
			SharedPreferences sharedPrefs) {
		// Accepts a connected network that is neither mobile nor Wi-Fi, such as Ethernet, but only
		// when use_other is stored as true.
		boolean valid_for_other = gPrefBooleanValue(sharedPrefs, "use_other");
		if (valid_for_other && ni != null
				&& ni.getType() != ConnectivityManager.TYPE_MOBILE
				&& ni.getType() != ConnectivityManager.TYPE_WIFI
				&& (ni.getState() == NetworkInfo.State.CONNECTED))
			return true;
		return false;

	}

	/**
	 * Whether Zaldatia has been quit by user
	 * 
	 * @return
	 */
	public boolean hasBeenQuit() {

		// Reads the instance prefs, and stays false until the key is stored as true.
		return prefs.getBoolean(ZaldatiaPreference.HAS_BEEN_QUIT, false);
	}

	public static void clearPref(String key) {
		// Removes the key from the app default prefs with a synchronous commit; a key that is
		// absent leaves the prefs unchanged.
		getAppPrefEditor().remove(key).commit();
	}

}
