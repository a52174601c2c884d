package com.landeto.app.utils;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.landeto.app.Zaldatia;

/**
 * This is a wrapper class for all calls to system services class
 */

public class SystemServicesUtil {

	/** trace */
	private static final String THIS_FILE = "SystemServicesUtil";

	/** Singleton */
	private static SystemServicesUtil mSystemServicesUtil = null;

	/** mApplicationContext the application context */
	private Zaldatia mApplicationContext;

	/**
	 * private constructor. Use this method ONLY if absolutely necessary.
	 */
	private SystemServicesUtil(final Zaldatia pApplicationContext) {
		// Holds the application context for the whole process, so no activity is leaked.
		mApplicationContext = pApplicationContext;
	}

	/**
	 * Init the singleton. This method MUST be called exactly one time prior to the first getInstance() call.
	 * 
	 * @throws SystemServicesUtilException
	 *             The SystemServicesUtilException is thrown if the SystemServicesUtil is already init or if
	 *             ApplicationContext is null
	 */
	public static void init(final Zaldatia pZaldatiaApplicationContext) throws SystemServicesUtilException {

		// A second call throws instead of replacing the instance, so every holder keeps the same
		// one.
		if (mSystemServicesUtil != null) {
			throw new SystemServicesUtilException("SystemServicesUtil instance was already init");
		}

		if (pZaldatiaApplicationContext == null) {
			throw new SystemServicesUtilException("SystemServicesUtil need a not-null Zaldatia (i.e. application) context");
		}

		mSystemServicesUtil = new SystemServicesUtil(pZaldatiaApplicationContext);
	}

	/**
	 * Get the unique instance of SystemServicesUtil.
	 * 
	 * @return The instance
	 */
	public static SystemServicesUtil getInstance() {
		// Does not throw before init; it logs and returns null, so the caller will fail later with
		// a NullPointerException.
		if (mSystemServicesUtil == null) {
			Log.e(THIS_FILE, "mSystemServicesUtil is null");
		}
		return mSystemServicesUtil;
	}

	/**
	 * @return a reference to the WifiManager.
	 */
	public WifiManager getWifiManager() {
		WifiManager wifiManager = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
		return wifiManager;
	}

	/**
	 * @return a reference to the AudioManager.
	 */
	public AudioManager getAudioManager() {
		AudioManager audioManager = (AudioManager) mApplicationContext.getSystemService(Context.AUDIO_SERVICE);
		return audioManager;
	}

	/**
	 * @return a reference to the TelephonyManager.
	 */
	public TelephonyManager getTelephonyManager() {
		TelephonyManager telephonyManager = (TelephonyManager) mApplicationContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager;
	}

	/**
	 * @return a reference to the NotificationManager.
	 */
	public NotificationManager getNotificationManager() {
		NotificationManager notificationManager = (NotificationManager) mApplicationContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return notificationManager;
	}

	/**
	 * @return a reference to the ConnectivityManager.
	 */
	public ConnectivityManager getConnectivityManager() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mApplicationContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager;
	}

	/**
	 * @return a reference to the PowerManager.
	 */
	public PowerManager getPowerManager() {
		PowerManager powerManager = (PowerManager) mApplicationContext.getSystemService(Context.POWER_SERVICE);
		return powerManager;
	}

	/**
	 * @return a reference to the InputMethodManager.
	 */
	public InputMethodManager getInputMethodManager() {
		InputMethodManager inputMethodManager = (InputMethodManager) mApplicationContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		return inputMethodManager;
	}

	/**
	 * @return a reference to the KeyguardManager. It Enables/Disables the keyboard lock screen.
	 */
	public KeyguardManager getKeyguardManager() {
		KeyguardManager keyGuardManager = (KeyguardManager) mApplicationContext
				.getSystemService(Context.KEYGUARD_SERVICE);
		return keyGuardManager;
	}

	/**
	 * @return a reference to the Vibrator.
	 */
	public Vibrator getVibrator() {
		Vibrator vibrator = (Vibrator) mApplicationContext.getSystemService(Context.VIBRATOR_SERVICE);
		return vibrator;
	}

	/**
	 * Cancels all the notification.
	 * 
	 * @return true, if a notificationManager exists and cancelAll() is invoked on it, false otherwise.
	 */
	public boolean cancelAllNotifications() {
		// The result only tells whether the manager existed; it does not confirm that any
		// notification was there to cancel.
		boolean retval;
		NotificationManager notificationManager = getNotificationManager();
		if (notificationManager != null) {
			notificationManager.cancelAll();
			retval = true;
		} else {
			Log.i(THIS_FILE, "notificationManager ");
			retval = false;
		}
		return retval;
	}

	/**
	 * Exception that can be thrown by the SystemServicesUtil class.
	 */
	public static class SystemServicesUtilException extends Exception {
		/**
		 * Default constructor
		 * 
		 * @param detailMessage
		 */
		public SystemServicesUtilException(String detailMessage) {
			super(detailMessage);

		}
	}

}
