/*
 * Reads and writes SIP and media settings in the default SharedPreferences. Reads fall back to
 * built-in defaults: a static map for the numeric settings, a string resource for the STUN server,
 * and "" for anything else. The numeric setters take strings, and the integer getter parses them
 * back.
 */
package com.zaldatia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * The SIP and media settings, kept in the app's default shared preferences. Numbers are stored
 * as strings; a missing value reads as its default below.
 */
public class PreferencesWrapper {

	/**
	 * Defaults for the string-stored numeric keys; read by both getPreferenceStringValue and
	 * getPreferenceIntegerValue.
	 */
	private static final HashMap<String, String> STRING_DEFAULTS = new HashMap<String, String>();
	static {
		STRING_DEFAULTS.put("echo_cancellation_tail", "200");
		STRING_DEFAULTS.put("echo_mode", "0");
		// -1 leaves the jitter buffer delays to the stack.
		STRING_DEFAULTS.put("initial_delay", "-1");
		STRING_DEFAULTS.put("max_delay", "-1");
		STRING_DEFAULTS.put("max_pre_delay", "-1");
		STRING_DEFAULTS.put("min_pre_delay", "-1");
		STRING_DEFAULTS.put("snd_media_quality", "8");
		STRING_DEFAULTS.put("ilbc_mode", "30");
		STRING_DEFAULTS.put("snd_ptime", "20");
	}

	private final Context context;
	private final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Only the call ringtone is on by default; the message sound and vibration keys hold "off"
	 * flags.
	 */
	public boolean getPreferenceBooleanValue(String key) {
		// A missing boolean key reads as false, except call-ringtone-enable, which reads as true.
		return prefs.getBoolean(key, "call-ringtone-enable".equals(key));
	}

	public String getPreferenceStringValue(String key) {
		String defaultValue = STRING_DEFAULTS.get(key);
		if ("stun_server".equals(key)) {
			// The STUN default comes from a stack resource, so it is looked up on each read rather
			// than kept in the map.
			defaultValue = context.getString(com.zaldatia.stack.R.string.DEFAULT_STUN_SERVER);
		}
		// A key with no default and no stored value reads as "".
		return prefs.getString(key, defaultValue == null ? "" : defaultValue);
	}

	public int getPreferenceIntegerValue(String key) {
		try {
			// A stored value that is not a number falls back to the key's default: for example,
			// "abc" under snd_ptime gives 20.
			return Integer.parseInt(getPreferenceStringValue(key));
		} catch (NumberFormatException e) {
			return Integer.parseInt(STRING_DEFAULTS.get(key));
		}
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		// commit writes to disk synchronously before returning, so a read that follows sees the
		// value.
		prefs.edit().putBoolean(key, value).commit();
	}

	public void setPreferenceStringValue(String key, String value) {
		// Numbers must be stored through here as strings; a value stored under the same key with
		// another type would make getString fail.
		prefs.edit().putString(key, value).commit();
	}

	public void addStunServer(String stunServer) {
		// Stores a single server, replacing any previous one.
		setPreferenceStringValue("stun_server", stunServer);
	}

	public void setInitialPreDelay(String delay) {
		setPreferenceStringValue("initial_delay", delay);
	}

	public void setMaxDelay(String delay) {
		setPreferenceStringValue("max_delay", delay);
	}

	public void setMaxPreDelay(String delay) {
		setPreferenceStringValue("max_pre_delay", delay);
	}

	public void setMinPreDelay(String delay) {
		setPreferenceStringValue("min_pre_delay", delay);
	}

	public void setMediaQuality(String quality) {
		setPreferenceStringValue("snd_media_quality", quality);
	}

	public void setiLbcMode(String mode) {
		setPreferenceStringValue("ilbc_mode", mode);
	}

	public void setAudioFramePtime(String ptime) {
		setPreferenceStringValue("snd_ptime", ptime);
	}

	public void setEchoCancellationTail(String tail) {
		setPreferenceStringValue("echo_cancellation_tail", tail);
	}

	public void setEchoMode(String mode) {
		setPreferenceStringValue("echo_mode", mode);
	}
}
