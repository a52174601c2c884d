/*
 * Application subclass that holds process-wide call, SIP, IM, balance, profile and
 * screen-visibility state for the rest of the app, and sets up libraries when the process starts.
 * onCreate runs first: it turns on crash reporting and stores the application context in the
 * static context field. It then sets up Smack, system services, the presence IM handler and the
 * SIP manager with every codec, followed by the image loader and a static bitmap LRU cache
 * measured in kilobytes. Other code reads and writes the flags through plain getters and setters.
 * checkBalance starts a background task whose listener later writes the reply into
 * balanceResponse. The static context and bitmap cache stay null until onCreate has assigned them.
 */
package com.landeto.app;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.view.ViewConfiguration;

import com.crashlytics.android.Crashlytics;
import com.landeto.app.data.beans.CheckBalanceRequest;
import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.data.beans.MyProfileInformation;
import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.task.BalanceTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zaldatia.sip.VSipManager;
import com.zaldatia.sip.ZaldatiaCodecs;
import com.zaldatia.sip.wrapper.ZaldatiaApplication;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.jivesoftware.smack.SmackAndroid;

import resource.whitelabel.vender.AppVenderResource;

public class Zaldatia extends ZaldatiaApplication {

	/**
	 * Starts true, so calls are captured until setCaptureCall(false); volatile so a write made on
	 * one thread is seen by readers on other threads.
	 */
	private volatile boolean captureCall = true;
	private Bitmap myBitmap;

	private boolean inCall;
	private boolean writeLog;
	private String callInfo;

	private CheckBalanceResponse balanceResponse;

	private boolean callFromApp;
	private String smsNumber;
	private static Zaldatia zaldatiaObj = null;
	/**
	 * Volatile like sipRegisterd, so network and SIP threads see the latest value without locking.
	 */
	private volatile NetworkInfo activeNetworkForSip;

	/**
	 * Used as the asset name, the private file name and the external Ringtones file name of the
	 * bundled tone; its part before the first dot is the title that is searched for and registered
	 * in the media store.
	 */
	public static final String default_ringtone = "incoming_ringtone.wav";
	private volatile boolean sipRegisterd;

	private boolean LOCAL_RINGING = false;
	/**
	 * Static, so it is shared by every caller in the process; it is false until activityResumed is
	 * first called.
	 */
	private static boolean activityVisible;

	private boolean textLoaded;

	/**
	 * Created in onCreate and null before that, which getBitmapFromMemCache and clearMemCache test
	 * for.
	 */
	public static LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Created lazily by the first putUserProfile call, so it is null until a profile has been
	 * stored.
	 */
	private HashMap<String, MyProfileInformation> loadedProfiles;

	public void setCaptureCall(boolean captureCall) {
		this.captureCall = captureCall;
	}

	public boolean shouldCaptureCall() {
		return captureCall;
	}

	
	public void setMyBitmap(Bitmap bitmap)
	{
		myBitmap = bitmap;
	}
	
	public Bitmap getMyBitmap()
	{
		return myBitmap;
	}
	
	public void setInCall(boolean inCall)
	{
		this.inCall = inCall;
	}
	
	public boolean isInCall()
	{
		return inCall;
	}
	
	public void setWriteLog(boolean writeLog)
	{
		this.writeLog = writeLog;
	}
	
	public boolean isWriteLog()
	{
		return writeLog;
	}
	
	public void setCallInfo (String callInfo)
	{
		this.callInfo = callInfo;
	}
	
	public String getCallInfo()
	{
		return callInfo;
	}
	
	public void setSipRegisterd(boolean regiserd)
	{
		this.sipRegisterd = regiserd;
	}
	
	public boolean isSipRegisterd()
	{
		return sipRegisterd;
	}
	
	/**
	 * Compile-time constants that isConfigurable and showNotifications return unchanged.
	 */
	private static final boolean CONFIGURABLE = false;
	private static final boolean SHOW_ONGOING_NOTIFICATION = false;

	private Handler logHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	public void setCallFromApp(boolean callFromApp) {
		this.callFromApp = callFromApp;
	}

	public boolean isCallFromApp() {
		return callFromApp;
	}

	public void setSmsNumber(String smsNumber) {
		this.smsNumber = smsNumber;
	}

	public String getSmsNumber() {
		return smsNumber;
	}

	@TargetApi(12)
	@Override
	public void onCreate() {
		super.onCreate();

		// Set up before everything else, so failures in the rest of startup can be reported.
		Fabric.with(this,new Crashlytics());

		// Kept in a static field so getMainApplciationContext can hand it out without an instance;
		// that method returns null until this line has run.
		context = getApplicationContext();

		SmackAndroid.init(context);
		// Runs only above Honeycomb (API 11). It writes the private sHasPermanentMenuKey flag of
		// the shared ViewConfiguration through reflection. Any failure, such as the field not
		// existing on a device, is caught and printed, and startup goes on.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			// Force the overflow menu to show even on devices with a hardware menu key
			try {
				ViewConfiguration config = ViewConfiguration.get(context);
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// A failure here is printed and does not stop the rest of onCreate.
		try {
			SystemServicesUtil.init(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		PresenceIMHandler.getInstance().init(getApplicationContext());
		// Runs at every start, so the stored dialer flag is refreshed each time the process
		// launches.
		checkAndSetDialerAvailability();

		ArrayList<ZaldatiaCodecs.ZaldatiaCodec> supportedCodecs = new ArrayList<ZaldatiaCodecs.ZaldatiaCodec>(
				Arrays.asList(ZaldatiaCodecs.ZaldatiaCodec.values()));

		// Every codec value in ZaldatiaCodec is offered, in declaration order, so a new enum
		// constant is advertised with no further change.
		VSipManager.getInstance().initialize(this,
				ZaldatiaUtil.getUserAgent(this), supportedCodecs);
		ZaldatiaPreference.getBoolean("call-evqm-enable", true);

		StorageUtils.getCacheDirectory(getApplicationContext());

		// The image loader gets a quarter of memory for its own cache and keeps one decoded size
		// per image. It has a 50 MB (52,428,800 bytes) disk cache keyed by MD5 file names, and
		// uses LIFO order, so the most recently queued image loads first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(4)
				.memoryCacheSizePercentage(25)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.discCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(
						new BaseImageDownloader(getApplicationContext()))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.build();
		ImageLoader.getInstance().init(config);

		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;

		// Example: with a 64 MB heap, maxMemory/1024 is 65,536 KB and cacheSize is 8,192 KB. A
		// 100x100 ARGB_8888 bitmap has 400 bytes per row, so sizeOf gives 40,000/1024 = 39 KB
		// after integer division, and a bitmap under 1 KB counts as 0.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};

	}

	/**
	 * Copies the bundled tone from assets into the app's private files in 1 KB chunks, but only
	 * when openFileInput cannot find it there. Mode 0 is Context.MODE_PRIVATE. Read and write
	 * errors are printed and not rethrown.
	 */
	private void checkAtmeDefaultRingtone() {

		boolean isRingtoneFIleExists = true;
		FileInputStream ff = null;
		try {
			ff = openFileInput(default_ringtone);
		} catch (FileNotFoundException e) {
			isRingtoneFIleExists = false;
		}

		// ff stays null only when openFileInput threw, so both tests mark the same missing-file
		// case.
		if (ff == null || !isRingtoneFIleExists) {

			try {
				InputStream ins = getAssets().open(default_ringtone);
				FileOutputStream fOut = openFileOutput(default_ringtone, 0);
				int size = 1024;
				byte[] buf = new byte[size];
				int byteRead;
				while (((byteRead = ins.read(buf)) != -1)) {

					fOut.write(buf, 0, byteRead);
				}
				fOut.flush();
				fOut.close();
				ins.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public static Context context = null;

	public static Context getMainApplciationContext() {
		return context;
	}

	/**
	 * Saves the system default ringtone and notification sound as the app's call and message
	 * tones, and turns their playback on. getRingtone can give null, and then the name "Default"
	 * is saved.
	 */
	public void setDefaultRingtones() {

		/* set default call ringtone */
		String defaultRingtoneID = Settings.System.DEFAULT_RINGTONE_URI
				.toString();
		Ringtone ringtone = RingtoneManager.getRingtone(
				getApplicationContext(), Uri.parse(defaultRingtoneID));
		String defaultRingtoneName = ringtone != null ? ringtone
				.getTitle(getApplicationContext()) : "Default";
		try {
			// A title with parentheses is cut to the text between the first '(' and the first ')',
			// so "Tone (Chime)" becomes "Chime". If ')' comes before '(', substring throws and the
			// catch keeps the full title.
			if (defaultRingtoneName.contains("(")
					&& defaultRingtoneName.contains(")")) {
				defaultRingtoneName = defaultRingtoneName.substring(
						defaultRingtoneName.indexOf("(") + 1,
						defaultRingtoneName.indexOf(")"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ZaldatiaPreference.putString("call-ringtone-name", defaultRingtoneName);
		// The saved URI is the symbolic system default, not a resolved sound file, so playback
		// through it follows later changes of the system default.
		ZaldatiaPreference.putString("call-ringtone-uri", defaultRingtoneID);
		ZaldatiaPreference.putBoolean("call-ringtone-enable", true);
		ZaldatiaPreference.putBoolean("call-notification", true);
		/* set default call ringtone */

		/* set default message ringtone */
		String defaultNotificationID = Settings.System.DEFAULT_NOTIFICATION_URI
				.toString();
		ringtone = RingtoneManager.getRingtone(getApplicationContext(),
				Uri.parse(defaultNotificationID));
		String defaultNotificationName = ringtone != null ? ringtone
				.getTitle(getApplicationContext()) : "Default";
		try {
			if (defaultNotificationName.contains("(")
					&& defaultNotificationName.contains(")")) {
				// Same trimming rule as for the call ringtone, applied to the notification title.
				defaultNotificationName = defaultNotificationName.substring(
						defaultNotificationName.indexOf("(") + 1,
						defaultNotificationName.indexOf(")"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sound and vibration for incoming messages are both turned on along with the tone itself.
		ZaldatiaPreference.putBoolean("new-message-tone-enable", true);
		ZaldatiaPreference.putBoolean("in-coming-message-sound", true);
		ZaldatiaPreference.putBoolean("in-coming-message-vibration", true);

		ZaldatiaPreference.putString("new-message-ringtone-name",
				defaultNotificationName);
		ZaldatiaPreference.putString("new-message-ringtone-uri",
				defaultNotificationID);

		/* set default message ringtone */
	}

	/**
	 * Writes the bundled tone to the Ringtones folder on external storage when no file of that
	 * name exists there. It then registers the file in the media store unless a ringtone with its
	 * title is already listed. Synchronized on this instance, so two callers cannot both pass the
	 * exists check and write the file at once. Errors, including a Ringtones directory that does
	 * not exist, are only printed.
	 */
	private synchronized void copyAtmeDefaultRingtone() {

		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Ringtones/"
				+ default_ringtone);

		if (!file.exists()) {
			try {
				InputStream ins = getAssets().open(default_ringtone);
				FileOutputStream fout = new FileOutputStream(file);

				int size = 1024;
				byte[] buf = new byte[size];
				int byteRead;
				while (((byteRead = ins.read(buf)) != -1)) {

					fout.write(buf, 0, byteRead);
				}

				fout.flush();
				fout.close();
				ins.close();
				if (!ringtonePresentInSystem()) {
					putRingtoneInSystem(file);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * The title is default_ringtone up to its first dot; with no dot, indexOf gives -1, substring
	 * throws, and the full name stays. getContentUriForPath picks the audio table from the file's
	 * path. The row marks the file as a ringtone only and uses AppVenderResource.string.app_name
	 * as the artist. Insert errors are printed.
	 */
	private void putRingtoneInSystem(File file) {
		String strRingtoneName = default_ringtone;
		try {
			strRingtoneName = strRingtoneName.substring(0,
					strRingtoneName.indexOf("."));
		} catch (Exception e) {
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, strRingtoneName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.ARTIST,
				AppVenderResource.string.app_name);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = MediaStore.Audio.Media
				.getContentUriForPath(file.getAbsolutePath());
		ContentResolver mCr = getContentResolver();
		if (uri != null) {
			try {
				mCr.insert(uri, values);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks every row of RingtoneManager's cursor and compares each title, ignoring case, with
	 * default_ringtone up to its first dot. It returns true at the first match, and false when the
	 * cursor is null, empty or has no match.
	 */
	private boolean ringtonePresentInSystem() {
		boolean result = false;
		RingtoneManager mRingtoneManager = new RingtoneManager(Zaldatia.this);
		Cursor mCursor = mRingtoneManager.getCursor();
		if (mCursor != null && mCursor.moveToFirst()) {
			do {
				int currentRingtone = mCursor.getPosition();
				Ringtone r = mRingtoneManager.getRingtone(currentRingtone);
				String tempRingtoneName = r.getTitle(getApplicationContext());
             
				String temporaryDefaultRingtoneFileName = default_ringtone;
				try {
					temporaryDefaultRingtoneFileName = temporaryDefaultRingtoneFileName
							.substring(0, temporaryDefaultRingtoneFileName
									.indexOf("."));
				} catch (Exception e) {

				}
				if (tempRingtoneName
						.equalsIgnoreCase(temporaryDefaultRingtoneFileName)) {
					return true;
				}
			} while (mCursor.moveToNext());
		}

		return result;
	}

	/**
	 * The SGH-T849 model is always stored as having no native dialer, whatever CallUtil reports;
	 * every other model stores CallUtil's answer.
	 */
	public void checkAndSetDialerAvailability() {

		String deviceName = Build.MODEL;

		boolean temp = CallUtil.isDialerAvailable();
		if (deviceName.equals("SGH-T849")) {
			temp = false;
		}

		ZaldatiaPreference.setNativeDialerAvailable(this, temp);
	}

	public void setActiveNetworkForSip(NetworkInfo activeNetwork) {
		this.activeNetworkForSip = activeNetwork;
	}

	public NetworkInfo getActiveNetworkForSip() {
		return activeNetworkForSip;
	}

	public void setTextLoaded(boolean textloaded) {
		this.textLoaded = textloaded;
	}

	public boolean isTextLoaded() {
		return textLoaded;
	}

	public static boolean isConfigurable() {
		return CONFIGURABLE;
	}

	public static boolean showNotifications() {
		return SHOW_ONGOING_NOTIFICATION;
	}

	/**
	 * Builds the request from the saved user, vendor string resources (the domain is formatted
	 * into the balance URL) and the session_id default preference, which is an empty string when
	 * absent. It then runs BalanceTask. balanceResponse changes only when the listener receives a
	 * non-null result.
	 */
	public void checkBalance()
	{
		UserInfo userInfo = ZaldatiaPreference.getUserInfo(this);
		String url = getString(AppVenderResource.string.check_balance_url, getString(AppVenderResource.string.domain));
		
		CheckBalanceRequest request = new CheckBalanceRequest();
		request.setUrl(url);
		request.setUserName(userInfo.getUsername());
		request.setMultilang(getString(AppVenderResource.string.multilang));
		request.setLanguage(getString(AppVenderResource.string.language));
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		request.setSessionId(sp.getString("session_id", ""));
		
		BalanceTask checkbalanceTask = new BalanceTask(new CheckBalanceTaskListener(), request);
		checkbalanceTask.execute();
		
	}
	
	public void setBalance(CheckBalanceResponse balance )
	{
		this.balanceResponse = balance;
	}
	
	public CheckBalanceResponse getBalance()
	{
		return this.balanceResponse;
	}
	
	/**
	 * Skips the login request when the handler already reports an IM login.
	 */
	public void startIM()
	{
		if(!PresenceIMHandler.getInstance().isImLoggedIn())
		{
			PresenceIMHandler.getInstance().startLogin();
		}
	}
	
	/**
	 * Logs out only when the handler reports an IM login; otherwise the call does nothing.
	 */
	public void stopIM()
	{
		if(PresenceIMHandler.getInstance().isImLoggedIn())
		{
			PresenceIMHandler.getInstance().logOutIm(true);
		}
	}
	
	
	
	/**
	 * An existing entry under the key is kept, so the first bitmap stored under a key stays until
	 * it is evicted or clearMemCache runs.
	 */
	@TargetApi(12)
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {

		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}
	
	/**
	 * Returns null both before onCreate has created the cache and when the key is absent or
	 * evicted.
	 */
	@TargetApi(12)
	public static Bitmap getBitmapFromMemCache(String key) {
		return (mMemoryCache != null) ? mMemoryCache
				.get(key) : null;
	}

	@TargetApi(12)
	public static void clearMemCache() {
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
		}
	}
	
	
	/**
	 * A null profile is ignored, so no name maps to null; storing under a name that is already
	 * present replaces the earlier profile.
	 */
	public void putUserProfile(String name, MyProfileInformation userInfo)
	{
		
		if(loadedProfiles == null)
		{
			loadedProfiles = new HashMap<String, MyProfileInformation>();
		}
		
		if(userInfo != null)
			loadedProfiles.put(name, userInfo);
	}
	
	/**
	 * Returns null for an unknown name and before any profile has been stored.
	 */
	public MyProfileInformation getUserProfile(String name)
	{
		MyProfileInformation userInfo = null;
		
		if(loadedProfiles != null  && loadedProfiles.containsKey(name))
			userInfo = loadedProfiles.get(name);
				
			
		return userInfo;
	}
	
	/**
	 * Only a non-null result replaces balanceResponse, so a failed check keeps the last known
	 * balance; the exception argument is not examined.
	 */
	class CheckBalanceTaskListener implements ITaskListener<CheckBalanceResponse>{
		@Override
		public void onPreExecute() {
			
		}
		@Override
		public void onTaskResult(CheckBalanceResponse result, Exception e) {
			if(result != null)
			{
				balanceResponse = result;
			}
		}
	}
	
	
	/**
	 * True between an activityResumed call and the next activityPaused call, and false before
	 * either has been called.
	 */
	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
