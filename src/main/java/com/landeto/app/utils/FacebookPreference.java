package com.landeto.app.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the Facebook access token in the default preferences; null removes it.
 */
public class FacebookPreference {

	public static void saveFacebookAccessToken(String accessToken, Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("facebook_access_token", accessToken).commit();
	}
}
