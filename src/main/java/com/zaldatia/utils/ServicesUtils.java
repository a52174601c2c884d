package com.zaldatia.utils;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

/**
 * Lazily created singleton that hands out Android system services from one stored context. init
 * must run before getInstance, or callers get null.
 */
public class ServicesUtils {

	///////////// Log Management //////// 
	private static final String THIS_FILE = "ServicesUtils";
	//=== Instance ===// 
	private static ServicesUtils mServicesUtils = null;

	//=== Members ===//
	private Context mApplicationContext;

	//=== Constructors ===//

	/** Prevent manual instantiation */
	ServicesUtils(Context pApplicationContext) {
		// The context is kept for the life of the process, so callers pass the application context
		// and not an Activity.
		mApplicationContext = pApplicationContext;
	}

	//=== Static accessors ===//

	/**
	 * Initialize (if not already done) the ServicesUtils unique instance.
	 * 
	 * @param pZaldatiaApplicationContext
	 *            context of the application
	 * @exception SystemServicesUtilException
	 *                Thrown if the given context is null.
	 */
	public static void init(Context pZaldatiaApplicationContext) throws SystemServicesUtilException {
		// Already initialized ?
		if (mServicesUtils == null) {
			// Refuse null as valid application context
			if (pZaldatiaApplicationContext == null) {
				// Checked only on the first call; once an instance exists, later calls return
				// without looking at their argument, even a null one.
				throw new SystemServicesUtilException(
						"ServicesUtils need a not-null Zaldatia (i.e. application) context");
			}
			// Otherwise instantiate it now
			mServicesUtils = new ServicesUtils(pZaldatiaApplicationContext);
		}
		
	}

	/**
	 * Get the unique ServicesUtils instance.
	 * 
	 * @return the unique instance, or null if not initialized
	 */
	public static ServicesUtils getInstance() {
		// Check if already initialized
		if (mServicesUtils == null) {
			// Only logs; callers still receive null and must check for it.
			Log.e(THIS_FILE,"mServicesUtils is null");
		}
		return mServicesUtils;
	}
	
	//=== Accessors ===//

	public AudioManager getAudioManager() {
		// Each accessor looks the service up again on every call and nothing is cached; the cast
		// fails only if the platform returns another type.
		return (AudioManager) mApplicationContext
				.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) mApplicationContext
				.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public NotificationManager getNotificationManager() {
		return (NotificationManager) mApplicationContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) mApplicationContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public PowerManager getPowerManager() {
		return (PowerManager) mApplicationContext
				.getSystemService(Context.POWER_SERVICE);
	}
	
	public InputMethodManager getInputMethodManager() {
		return (InputMethodManager) mApplicationContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	public KeyguardManager getKeyguardManager() {
		return (KeyguardManager) mApplicationContext
				.getSystemService(Context.KEYGUARD_SERVICE);
	}
	
	public Vibrator getVibrator() {
		return (Vibrator) mApplicationContext
				.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public boolean cancelAllNotifications(){
		NotificationManager notificationManager = getNotificationManager();
		// On null no notification is touched and false is returned, so callers can tell whether
		// cancelAll ran.
		if(notificationManager != null){
		notificationManager.cancelAll();
		return true;
		}
		else{
			Log.i(THIS_FILE, "notificationManager ");
			return false;
		}
	}

	//=== Inner classes ===//

	/**
	 * Exception to be thrown if the ServicesUtils utility as errors.
	 */
	public static class SystemServicesUtilException extends Exception {
		/**
		 * Constructor
		 * 
		 * @param message
		 *            message of the exception
		 */
		public SystemServicesUtilException(String message) {
			super(message);
		}		
	}
}
