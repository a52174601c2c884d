package com.landeto.app.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.landeto.app.R;

/**
 * The app side of Google's C2DM push: asks the platform to register or unregister this app, and
 * keeps the registration id and the retry back-off that C2dmService sets. The answer arrives as
 * the com.google.android.c2dm.intent.REGISTRATION broadcast.
 */
public class C2DMessaging {

	private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	private static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String EXTRA_SENDER = "sender";
	private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

	/**
	 * Its own preferences file, so that clearing the app preferences at logout keeps the id that
	 * unregister needs.
	 */
	private static final String PREFERENCES = "com.google.android.c2dm";
	private static final String KEY_REGISTRATION_ID = "dm_registration";
	private static final String KEY_BACKOFF = "backoff";
	private static final long DEFAULT_BACKOFF = 4000L;

	/**
	 * C2DM needs Android 2.2 or later.
	 */
	public static boolean isC2dmSupported(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static void register(Context context) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, appPendingIntent(context));
		registrationIntent.putExtra(EXTRA_SENDER, context.getString(R.string.c2dm_sender));
		context.startService(registrationIntent);
	}

	public static void unregister(Context context) {
		Intent unregistrationIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
		unregistrationIntent.setPackage(GSF_PACKAGE);
		unregistrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, appPendingIntent(context));
		context.startService(unregistrationIntent);
	}

	/**
	 * Identifies this app to the platform.
	 */
	private static PendingIntent appPendingIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
	}

	public static boolean isC2dmRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	private static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	public static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	public static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}

	public static long getBackoff(Context context) {
		return prefs(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setBackoff(Context context, long backoff) {
		prefs(context).edit().putLong(KEY_BACKOFF, backoff).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
