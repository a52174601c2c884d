/*
 * Main tabbed home screen of the app. It checks the stored login state, then builds a five-page
 * ViewPager with a sliding tab strip, a toolbar whose title follows the selected tab, and a
 * contact-filter spinner that sends its query clauses as a local broadcast. Lifecycle methods work
 * in pairs over shared state: onResume registers the message and missed-call receivers that
 * onPause unregisters, onCreate clears MUCUtil.needToStopIM and onDestroy sets it, and the SIP
 * service binding is tracked by isServiceBound so that only a real bind is undone. Task listeners
 * for profile, balance and login results feed the toolbar, preferences and dialogs. Click handlers
 * either move the pager or launch other screens, and two logout paths clear state before returning
 * to EnterNumberScreen.
 */
package com.landeto.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.c2dm.C2DMessaging;
import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.data.beans.CustomDrawerAdapter;
import com.landeto.app.data.beans.DrawerItem;
import com.landeto.app.data.beans.LoginResponse;
import com.landeto.app.data.beans.MyProfileInformation;
import com.landeto.app.data.beans.ProfileInformation;
import com.landeto.app.data.beans.RCSPackage;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.interfaces.TabChangeListener;
import com.landeto.app.location.GetConfigTask;
import com.landeto.app.location.LocationRequest;
import com.landeto.app.log.Logger;
import com.landeto.app.notifications.ZaldatiaNotificationsService;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.service.SipNotifications;
import com.landeto.app.service.SipService;
import com.landeto.app.task.AppRatingInfoGetterTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.UserConsentTask;
import com.landeto.app.ui.adapter.MyPagerAdapter;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.Imageutils;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.TabHelper;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.TypefaceSpan;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaBroadcastRegistrar;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.utils.country.CurrentLocation;
import com.landeto.app.widget.CustomSpinnerAdapter;
import com.landeto.app.widget.PagerSlidingTabStrip;
import com.landeto.app.widget.ZaldatiaDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zaldatia.sip.SipCallTerminationType;
import com.zaldatia.sip.VSipManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Implements TabChangeListener so the tab strip reports page changes to onTabChanged, and
 * ITaskListener<ProfileInformation> so a profile task can hand its result to onTaskResult on this
 * activity.
 */
public class ZaldatiaMain extends ActionBarActivity implements
		TabChangeListener, ITaskListener<ProfileInformation> {

	/**
	 * Application object cast from getApplicationContext() in onCreate; it stays null when
	 * onCreate leaves early because the user is not logged in or is non-registered.
	 */
	private Zaldatia zaldatia;
	/**
	 * Created and registered only when Zaldatia.isConfigurable() is true; otherwise it stays null,
	 * and onDestroy checks for that before unregistering.
	 */
	private SipStateBroadcastReceiver sipStateBroadcastReceiver = null;
	public SipNotifications notificationManager;
	private FragmentManager fm = null;
	public final String PHOENIX_PACKAGE = "com.landeto.app";
	public final String ASHES_PACKAGE = "com.landeto.app.ui";
	public static final int APP_SETTINGS = 1;
	public static final int BUY_PACKAGE = 2;
	public static final int MAKE_TEST_CALL = 3;
	public static final int CONTACT_SUPPORT = 4;
	public static final int LOGOUT = 5;
	public static final int MY_PROFILE = 0;

	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private LinearLayout mDrawerMainLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private CustomDrawerAdapter customDrawerAdapter;
	private ArrayList<DrawerItem> dataList;
	RelativeLayout rlSpinnerLayout;
	private String twitterAuthToken;

	private Bundle savedInstanceState;

	private final int CODEC_SETTINGS_REQUEST_CODE = 1;
	private final int CONFIGURE_SIP_REQUEST_CODE = 2;
	private String number = "";

	public static final String CONTACTS_TAB_TAG = "contacts";
	public static final String DIALER_TAB_TAG = "dialer";
	public static final String RECENTS_TAB_TAG = "recents";
	public static final String MESSAGES_TAB_TAG = "messages";
	public static final String MORE_TAB_TAG = "more";

	public static final int TAB_CONTACTS = 0;
	public static final int TAB_TEXTMESSAGE = 1;
	public static final int TAB_DIALER = 2;
	public static final int TAB_RECENT = 3;
	public static final int TAB_MORE = 4;
	public static final String EXTRA_TAB_TO_SHOW = "tabToShow";

	public static final String EXTRA_DIALOG_TO_SHOW = "dialogToShow";

	public static final String EXTRA_LOGOUT = "loggedOut";

	public static final String EXTRA_OPEN_CHAT_TAB = "open_chat_tab";
	public static final String EXTRA_SEND_SMS_NUMBER = "send_sms_number";
	public static final String SHOW_TOUR = "showTour";
	boolean showTour = false;
	/**
	 * 5 * 60 * 1000 = 300,000 milliseconds, which is five minutes.
	 */
	public static final int LOCATION_UPDATE_RETRY_TIME = 5 * 60 * 1000;

	AppRatingInfoGetterTask appRatingInfoGetterTask = null;

	private DialerFragment dialerFragment;

	public static final int DIALOG_CALL_NOW = 1;
	String userStatusPref;
	public static final int DIALOG_ABOUT = 4;
	ZaldatiaDialog btelDialog = null;

	private AlertDialog alert;
	private boolean dontShowLocationScreenAgain;
	Menu searchItem;

	public static boolean isChatTab = false;
	/**
	 * Spinner labels in display order; the listener in addItemsToSpinner maps their positions 0, 1
	 * and 2 to the all-contacts, member and favourites filters.
	 */
	private final String TOOLBAR_SPINNER_ITEM_1 = "All Contacts";
	private final String TOOLBAR_SPINNER_ITEM_2 = "Member Circle";
	private final String TOOLBAR_SPINNER_ITEM_3 = "Favorites";

	public static String rcsCallSMSPackagesJSON = "";
	public static ArrayList<RCSPackage> rcsPackages = null;

	/**
	 * Only the array's length (5) is used here, as the page count given to MyPagerAdapter;
	 * onTabChanged sets toolbar titles from string resources instead.
	 */
	private final String[] TITLES = { "Contacts", "Keypad", "Recents",
			"IM Chats", "More" };

	public static final String FROM_SINGUP = "from-signup";

	public static final String ISCHAT = "is_chat";

	private boolean isProfileSaved = false;
	String currentTab = "";
	Toolbar toolbar;

	public static final int DIALOG_WIFI_SETTINGS = 0x06;

	/**
	 * Static, so every instance shares them; onCreate rebuilds both names from the stored PhoneNo
	 * each time the activity is created.
	 */
	public static String PROFILE_IMG_FILE;
	public static String PREVIEW_IMG_FILE;

	private ImageView profileImage, previewImage;
	/**
	 * Decodes as ARGB_8888, caches in memory and clears the target view before each load, so a
	 * previous picture is not shown while a new one loads.
	 */
	DisplayImageOptions resetImageOptions = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true)
			.resetViewBeforeLoading(true).build();
	private ViewPager pager;
	private MyPagerAdapter adapter;
	private PagerSlidingTabStrip tabs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// For a stored PhoneNo of "5550100" the names become "5550100_profile.jpg" and
		// "5550100_preview.jpg"; with no stored number they are "_profile.jpg" and "_preview.jpg".
		PROFILE_IMG_FILE = ZaldatiaPreference.getString("PhoneNo", "")
				+ "_profile.jpg";

		PREVIEW_IMG_FILE = ZaldatiaPreference.getString("PhoneNo", "")
				+ "_preview.jpg";

		this.savedInstanceState = savedInstanceState;
		// With readAgain set to false, Android applies the XML defaults only if they have never
		// been applied before, so values the user already chose are kept.
		PreferenceManager.setDefaultValues(ZaldatiaMain.this,
				R.xml.call_preferences, false);
		// Login gate: a logged-out user is sent to Splash, a non-registered user just closes the
		// activity, and only the final branch builds the UI.
		if (!ZaldatiaPreference.isLoggedIn(this)) {
			startActivity(new Intent(this, Splash.class));
			finish();
		} else if (ZaldatiaPreference.isNonRegd(this)) {
			finish();
		} else {
			setContentView(R.layout.zaldatia_main);
			MUCUtil.getInstance();
			// Cleared here and set back to true in onDestroy, so the flag is false for as long as
			// this screen exists.
			MUCUtil.needToStopIM = false;
			// Cached chat rooms are loaded on every creation; onPause and onDestroy write the
			// store back with saveDataToDB(false).
			ChatORMManager.getInstance().loadAllCachedRooms(ZaldatiaMain.this);
			zaldatia = (Zaldatia) getApplicationContext();

			settings = PreferenceManager.getDefaultSharedPreferences(this);

			// The registration-changed receiver exists only in configurable builds; each broadcast
			// it gets retries bindService().
			if (Zaldatia.isConfigurable()) {

				sipStateBroadcastReceiver = new SipStateBroadcastReceiver();
				ZaldatiaBroadcastRegistrar
						.getInstance(getApplicationContext())
						.registerReceiver(
								sipStateBroadcastReceiver,
								new IntentFilter(
										"com.landeto.app.service.REGISTRATION_CHANGED"));

			}

			tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
			tabs.setListener(this);
			tabs.setForwardFlowEnabled(false);
			pager = (ViewPager) findViewById(R.id.pager);
			// The adapter gets TITLES.length, so it builds 5 pages.
			adapter = new MyPagerAdapter(getSupportFragmentManager(),
					getApplicationContext(), TITLES.length);
			pager.setAdapter(adapter);

			// Converts 4 dp to pixels for the current screen; at a density of 2.0 this gives 8.0,
			// and the cast truncates to 8 px.
			final int pageMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
							.getDisplayMetrics());
			pager.setPageMargin(pageMargin);
			// Called after pager.setAdapter, so the strip is attached to a pager that already has
			// its pages.
			tabs.setViewPager(pager);
			VSipManager.getInstance().setPrefIfFirstRun();
			try {
				// Boolean.parseBoolean is true only for the text "true", ignoring case; if reading
				// the resource throws, IM stays off in the foreground.
				shouldEnableIMonForeground = Boolean.parseBoolean(getString(R.string.should_enable_im_on_foreground));
			} catch (Exception e) {
				shouldEnableIMonForeground = false;
			}
			
			// isFirstRun defaults to true, and getImageFromIM writes false once it has saved a
			// profile photo to PROFILE_IMG_FILE, so the file is only read after that save.
			boolean first = settings.getBoolean("isFirstRun", true);
			if(!first){
				zaldatia.setMyBitmap(Imageutils.readFromFileHandlingOOME(
						getApplicationContext(), PROFILE_IMG_FILE));
			}
			
			// Binds to SipService only if the configurable and SIP-registered checks in
			// bindService() pass; otherwise SipStateBroadcastReceiver retries later.
			bindService();

			Intent notificationsService = new Intent(this,
					ZaldatiaNotificationsService.class);
			startService(notificationsService);

			// Registers for push messages only when no registration exists yet, so repeat launches
			// do not register again.
			if (!C2DMessaging.isC2dmRegistered(this)) {
				C2DMessaging.register(this);
			}

			if (number != null && !TextUtils.isEmpty(number)
					&& !number.equals("")) {
				switchTab(TAB_TEXTMESSAGE);
			}
			if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				switchTab(TAB_TEXTMESSAGE);
			}

			checkBalanceTaskListener = new CheckBalanceTaskListener();
			
			// Cached for later use by loadImageFromDisk, onTaskResult and the IM status receiver;
			// it defaults to an empty string, never null.
			fullPhoneNumber = ZaldatiaPreference.getAppPrefs().getString(
					"fullPhoneNo", "");
			fullNamePref = ZaldatiaPreference.getAppPrefs().getString(
					"userFullName", "");

			// Must run inside this branch before onResume, which sets the toolbar's title colour
			// and text.
			initializeToolbar();

			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				// The two keys are exclusive here through else-if: when EXTRA_OPEN_CHAT_TAB is
				// present, the recents-history key is not checked, even if its value is false.
				if (extras.containsKey(EXTRA_OPEN_CHAT_TAB)) {
					Boolean needToOpenChatTab = extras
							.getBoolean(EXTRA_OPEN_CHAT_TAB);
					if (needToOpenChatTab != null && needToOpenChatTab) {

						// TAB_RECENT is 3, the page that onTabChanged labels with imchats_tab_lbl.
						pager.setCurrentItem(TAB_RECENT);
					}
				} else if (extras
						.containsKey(IntentExtraKeys.EXTRA_OPEN_RECENTS_HISTORY_TAB)) {
					Boolean needToOpenChatTab = extras
							.getBoolean(IntentExtraKeys.EXTRA_OPEN_RECENTS_HISTORY_TAB);
					if (needToOpenChatTab != null && needToOpenChatTab) {

						// Page 2 is the one onTabChanged labels with recent_tab_lbl.
						pager.setCurrentItem(2);
					}
				}

			}

			// The static flag is reset before the request is built, so a single true value from
			// Splash triggers only one config request.
			if (Splash.firstRun) {
				Splash.firstRun = false;
				String fullNumber = ZaldatiaPreference.getAppPrefs().getString(
						"fullPhoneNo", "");
				String partnerID = Zaldatia.getMainApplciationContext()
						.getString(R.string.partner_id);
				String action = Zaldatia.getMainApplciationContext().getString(
						R.string.location_url_action);
				String method = Zaldatia.getMainApplciationContext().getString(
						R.string.api_method);
				String fullusergent = ZaldatiaUtil.getUserAgent(Zaldatia
						.getMainApplciationContext());
				String version = Zaldatia.getMainApplciationContext().getString(
						R.string.app_version);
				String url = Zaldatia.getMainApplciationContext().getString(
						R.string.base_url,
						Zaldatia.getMainApplciationContext().getString(
								R.string.domain));
				String sessionId = ZaldatiaPreference.getAppPrefs().getString(
						"session_id", "");
				// The same LocationRequest is built in onResume, with the app version passed in
				// both version slots and the platform release as the last argument.
				LocationRequest requst = new LocationRequest(fullNumber,
						partnerID, sessionId, method, action, "format",
						fullusergent, version, version, Build.VERSION.RELEASE);
				new GetConfigTask(null, requst, url, this).execute();
			}
		}
	}

	String fullPhoneNumber;
	MyProfileInformation lastInfo;
	private int postingType;

	/**
	 * Saves the profile on a new thread and records the outcome in isProfileSaved; the IM status
	 * receiver checks that flag before trying again, so a successful save is not repeated.
	 */
	private void saveInfoAsync(final ProfileInformation info) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				isProfileSaved = PresenceIMHandler.getInstance()
						.saveUserProfile(info);
			}
		}.start();
	}

	Spinner spinner;

	/**
	 * The spinner and its container come from the toolbar layout; setSupportActionBar makes the
	 * toolbar act as the action bar before the spinner is filled.
	 */
	void initializeToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		spinner = (Spinner) findViewById(R.id.spinner_nav);
		rlSpinnerLayout = (RelativeLayout) findViewById(R.id.rl_spinner_layout);
		setSupportActionBar(toolbar);

		addItemsToSpinner();

	}

	SharedPreferences settings;

	/**
	 * The list order sets the positions that onItemSelected maps to filters, so reordering the
	 * labels changes which filter each one applies.
	 */
	public void addItemsToSpinner() {

		final ArrayList<String> list = new ArrayList<String>();
		list.add(TOOLBAR_SPINNER_ITEM_1);
		list.add(TOOLBAR_SPINNER_ITEM_2);
		list.add(TOOLBAR_SPINNER_ITEM_3);

		CustomSpinnerAdapter spinAdapter = new CustomSpinnerAdapter(
				getApplicationContext(), list);
		spinner.setAdapter(spinAdapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				String whereClause = "", argsClause = "";
				// Until the contacts sync preference is true, a selection only shows a "syncing,
				// please be patient" toast and nothing is broadcast.
				if (ZaldatiaPreference.getBoolean("zaldatia_contacts_synced", false)) {
					if (position == 0) {
						// Show All Contacts
						whereClause = null;
						argsClause = null;
					} else if (position == 1) {
						// Show app users
						whereClause = "zaldatia=?";
						argsClause = "1";
					} else {
						// Show Favorites
						whereClause = "is_favourite=?";
						argsClause = "2";
					}

					// Listeners get the selection clauses as extras; for "Member Circle" they are
					// "zaldatia=?" with argument "1", and for position 0 both extras are null.
					Intent spinnerChangedIntent = new Intent(
							"com.landeto.app.action.DROPDOWN_CHANGED");
					spinnerChangedIntent.putExtra(
							"where_clause", whereClause);
					spinnerChangedIntent.putExtra(
							"args_clause", argsClause);
					LocalBroadcastManager
							.getInstance(getApplicationContext())
							.sendBroadcast(spinnerChangedIntent);
				} else {
					ToastNotificationUtil
							.showMessageToast(
									getApplicationContext(),
									getString(R.string.lbl_contacts_syncing)
											+ ". "
											+ getString(R.string.lbl_please_be_patient));

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}

	/**
	 * For fullPhoneNumber "+441234" the leading plus is dropped and the image is read from
	 * dpImagePathDir/441234.jpg; nothing is loaded when that file does not exist, and the listener
	 * callbacks do nothing.
	 */
	public void loadImageFromDisk(ImageView imageView) {
		String number = "";
		if (fullPhoneNumber.startsWith("+")) {
			number = fullPhoneNumber.substring(1);
		} else {
			number = fullPhoneNumber;
		}
		String fullDisplayPicPath = Imageutils.dpImagePathDir + File.separator + number
				+ ".jpg";
		File file = new File(fullDisplayPicPath);
		if (file.exists()) {
			ImageLoader.getInstance().displayImage(
					"file://" + fullDisplayPicPath, imageView, resetImageOptions,

			new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});

		}
	}

	public void onAddContactClicked(View view) {
		Intent i = new Intent(Intent.ACTION_INSERT);
		i.setType("vnd.android.cursor.dir/contact");
		startActivity(i);
	}

	/**
	 * Stores the value in mLastPosition; no other shown code reads it.
	 */
	public void setLastPosition(int posicao) {
		mLastPosition = posicao;

	}

	/**
	 * Both the chat and SMS buttons open the same page, TAB_RECENT.
	 */
	public void onChatClicked(View v) {
		pager.setCurrentItem(TAB_RECENT);
	}

	public void onSMSClicked(View v) {
		pager.setCurrentItem(TAB_RECENT);

	}

	public void onBroadCastSMSClicked(View v) {

	
		launchActivity(BroadcastSMSScreen.class);
	}



	public void onProfileClicked(View v) {
		launchActivity(MyZaldatiaProfileScreen.class);
	}

	public void onShopClicked(View v) {
		launchActivity(AllPackagesListScreen.class);
	}

	public void onInviteFriendClicked(View v) {
		launchActivity(InviteFriends.class);
	}

	public void onSettingsClicked(View v) {
		launchActivity(Settings.class);
	}

	/**
	 * Starts the given screen with this activity as context and no extras.
	 */
	private void launchActivity(Class<?> which) {
		Intent intent = new Intent(ZaldatiaMain.this, which);
		startActivity(intent);

	}

	/**
	 * IM logout and push unregistration happen only if each is currently active; the service-state
	 * preference is written before ZaldatiaNotificationsService is started.
	 */
	public void turnOFF() {
		if (PresenceIMHandler.getInstance().isImLoggedIn()) {
			PresenceIMHandler.getInstance().logOutIm(false);

		}
		if (C2DMessaging.isC2dmRegistered(this)) {
			C2DMessaging.unregister(this);

		}

		ZaldatiaPreference.setZaldatiaServiceState(this, false);

		Intent notificationsService = new Intent(this,
				ZaldatiaNotificationsService.class);
		startService(notificationsService);

	}

	/**
	 * Registered in onResume and unregistered in onPause and again in onDestroy; it only calls
	 * updateCallCount().
	 */
	BroadcastReceiver missedCallNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCallCount();
		}
	};

	BroadcastReceiver messageNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateMessageCount();
		}
	};

	/**
	 * Logs each broadcast it receives; no shown code registers it.
	 */
	private BroadcastReceiver phoneStateChangedNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.i("here in new phoneStateChangedNotification ()--");
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
					|| intent.getAction().equals(Intent.ACTION_SCREEN_ON)
					|| !intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			}
		}
	};

	/**
	 * Undoes the two registrations made in onResume and flushes the chat store before the app-wide
	 * paused flag is set.
	 */
	@Override
	protected void onPause() {
		if (null != messageNotificationReceiver) {
			ZaldatiaBroadcastRegistrar.getInstance(getApplicationContext())
					.unregisterReceiver(messageNotificationReceiver);
		}

		ZaldatiaBroadcastRegistrar
				.getInstance(getApplicationContext())
				.unregisterReceiver(missedCallNotificationReceiver);

		ChatORMManager.getInstance().saveDataToDB(false);
		Zaldatia.activityPaused();
		super.onPause();
	}

	/**
	 * Each resume re-registers the receivers removed in onPause, reloads the profile and preview
	 * bitmaps from their files, and restyles the toolbar title.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// When Zaldatia reports no visible activity, this sends the same GetConfigTask request as
		// the first-run branch of onCreate, passing this activity to the task.
		if (!Zaldatia.isActivityVisible()) {
			String fullNumber = ZaldatiaPreference.getAppPrefs().getString(
					"fullPhoneNo", "");
			String partnerID = Zaldatia.getMainApplciationContext().getString(
					R.string.partner_id);
			String action = Zaldatia.getMainApplciationContext().getString(
					R.string.location_url_action);
			String method = Zaldatia.getMainApplciationContext().getString(
					R.string.api_method);
			String fullusergent = ZaldatiaUtil.getUserAgent(Zaldatia
					.getMainApplciationContext());
			String version = Zaldatia.getMainApplciationContext().getString(
					R.string.app_version);
			String url = Zaldatia.getMainApplciationContext().getString(
					R.string.base_url,
					Zaldatia.getMainApplciationContext().getString(
							R.string.domain));
			String sessionId = ZaldatiaPreference.getAppPrefs().getString(
					"session_id", "");
			LocationRequest requst = new LocationRequest(fullNumber, partnerID,
					sessionId, method, action, "format", fullusergent, version,
					version, Build.VERSION.RELEASE);

			new GetConfigTask(null, requst, url, this).execute();
		}

		toolbar.setTitleTextColor(getResources().getColor(
				R.color.app_heading_color));
		// The span covers the whole title, from index 0 to its length, so all of it uses the
		// Signika-Regular.otf typeface.
		final SpannableString s = new SpannableString(currentTab);
		s.setSpan(new TypefaceSpan(this, "Signika-Regular.otf"), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (currentTab != null) {
			toolbar.setTitle(s);
		}

		ZaldatiaBroadcastRegistrar.getInstance(getApplicationContext())
				.registerReceiver(
						messageNotificationReceiver,
						new IntentFilter(
								"com.landeto.app.notification_message_event"));

		ZaldatiaBroadcastRegistrar.getInstance(getApplicationContext())
				.registerReceiver(
						missedCallNotificationReceiver,
						new IntentFilter(
								"com.landeto.app.notification_missed_call_event"));

		Bitmap bitmap = Imageutils.readFromFileHandlingOOME(
				getApplicationContext(), PROFILE_IMG_FILE);
		Bitmap previewBitmap = Imageutils.readFromFileHandlingOOME(
				getApplicationContext(), PREVIEW_IMG_FILE);

		// Each view is updated only when both its bitmap and the view exist; a missing file or an
		// unset view is skipped quietly.
		if ((null != bitmap) && (profileImage != null)) {
			profileImage.setImageBitmap(bitmap);

		}

		if ((null != previewBitmap) && (previewImage != null)) {
			previewImage.setImageBitmap(previewBitmap);
		}

		if (shouldEnableIMonForeground) {
		}

		// Resets both fragments' static forward-flow flags each time this screen comes back to the
		// front.
		ContactsFragment.enableForwardFlow = false;
		MessageHistoryFragment.enableForwardFlow = false;
	}

	/**
	 * Undoes what onCreate set up: the IM stop flag, the SIP binding and the receivers. It then
	 * saves the chat store and, when logging is on, exports the database.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		MUCUtil.getInstance();
		MUCUtil.needToStopIM = true;

		// Unbinds only when a bind was actually made.
		if (serviceConnection != null && isServiceBound) {
			unbindService(serviceConnection);
			isServiceBound = false;
		}

		// Each unregister sits in its own try block, so an exception from one receiver does not
		// stop the rest from being removed.
		try {
			if (null != sipStateBroadcastReceiver) {
				ZaldatiaBroadcastRegistrar.getInstance(getApplicationContext())
						.unregisterReceiver(sipStateBroadcastReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (null != imOnlineStatusNotification) {
				ZaldatiaBroadcastRegistrar.getInstance(getApplicationContext())
						.unregisterReceiver(imOnlineStatusNotification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (null != missedCallNotificationReceiver) {
				ZaldatiaBroadcastRegistrar.getInstance(getApplicationContext())
						.unregisterReceiver(missedCallNotificationReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (null != messageNotificationReceiver) {
				ZaldatiaBroadcastRegistrar.getInstance(getApplicationContext())
						.unregisterReceiver(messageNotificationReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ChatORMManager.getInstance().saveDataToDB(false);
		// The export runs on a background-priority thread so it does not hold the main thread
		// while the activity is torn down.
		if (Logger.showLogs) {
			// export the database when logging is enabled
			Thread dbExportThread = new Thread(new Runnable() {
				@Override
				public void run() {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

					DBWrapper.getInstance().exportDatabse(
							"mobiworldapp.db");
				}
			});
			dbExportThread.start();
		}
	}

	/**
	 * Handles intents delivered to the running instance: a logout request, opening the chat page,
	 * a friend-joined notice and opening the recents page.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent.getExtras() != null) {
			// Sets zaldatia_contacts_copied when contact_numbers has rows, then opens
			// EnterNumberScreen with FLAG_ACTIVITY_CLEAR_TOP so activities above it in the task
			// are removed.
			if ((intent.getBooleanExtra(EXTRA_LOGOUT, false))) {
				DBWrapper dbWrapper = DBWrapper.getInstance();
				int count = dbWrapper.getRowsCount("contact_numbers");
				if (count > 0) {
					ZaldatiaPreference.putBoolean("zaldatia_contacts_copied", true);
				}

				Intent loginSignUpIntent = new Intent(this,
						EnterNumberScreen.class);
				loginSignUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginSignUpIntent);
				finish();
			}

			// finish() only schedules closing, so the remaining extras below are still processed
			// after the logout branch.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(EXTRA_OPEN_CHAT_TAB)) {
					Boolean needToOpenChatTab = extras
							.getBoolean(EXTRA_OPEN_CHAT_TAB);
					if (needToOpenChatTab != null && needToOpenChatTab) {
						pager.setCurrentItem(TAB_RECENT);
					}
				}

				// Records that a friend-join thread exists, then stores the message as a chat
				// entry under the lbl_landeto_world label so it appears in the chat list before
				// the dialog is shown.
				if (extras
						.getBoolean(IntentExtraKeys.EXTRA_SHOW_FRIEND_JOIN_DIALOG)) {
					ZaldatiaPreference.getAppPrefEditor()
							.putBoolean("friend_join_thread_exist", true)
							.commit();

					String message = extras
							.getString(IntentExtraKeys.EXTRA_FRIEND_JOIN_MSG);
					ZaldatiaPreference.getAppPrefs()
							.getString("fullPhoneNo", "");
					// The message id is -1, and both timestamps are the current time, so sent and
					// received times are equal.
					ChatORMManager.RemadeMessage remadeMessage = new ChatORMManager.RemadeMessage(-1,
							message, getString(R.string.lbl_landeto_world),
							getString(R.string.lbl_landeto_world),
							getString(R.string.lbl_landeto_world), "", false,
							true, "", System.currentTimeMillis(),
							System.currentTimeMillis(), 0, "0", false, "", 0,
							false);
					ChatORMManager.getInstance().addMessage(
							getString(R.string.lbl_landeto_world),
							remadeMessage);
					// Sets the unread count for that label to exactly 1 rather than adding to it.
					ChatORMManager.getInstance().setUnreadCountForJid(
							getString(R.string.lbl_landeto_world), 1);
					ZaldatiaUtil.showDialog(this,
							getString(R.string.heading_friend_joined), message);
				}
				// Unlike onCreate, this key is checked on its own, so one intent can carry both
				// page requests and the recents page (2) is applied last.
				if (extras
						.getBoolean(IntentExtraKeys.EXTRA_OPEN_RECENTS_HISTORY_TAB)) {
					pager.setCurrentItem(2);

				}
			}
		}
	}

	/**
	 * Only DIALOG_ABOUT is built here; every other id goes to the platform default. The about
	 * dialog is shown at once as well as returned.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		View view;
		TextView alertTextView;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.dialog_message, null);
		alertTextView = (TextView) view.findViewById(R.id.tv_dialog_message);
		final ZaldatiaDialog builder = new ZaldatiaDialog(this);
		Dialog dialog = builder;
		builder.setIcon(R.drawable.tick_icon);

		switch (id) {

		case DIALOG_ABOUT:
			// The about text is filled with the app name, version and build stamp from
			// ZaldatiaUtil.
			alertTextView
					.setText(getString(
							R.string.about_landeto,
							getString(R.string.app_name),
							ZaldatiaUtil.getAppVersion(this),
							ZaldatiaUtil.getAppBuildStamp(this)));

			alertTextView.setGravity(Gravity.LEFT);
			builder.setTitle(getString(R.string.about));
			builder.setView(view);
			builder.setSingleButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							builder.dismiss();
							// removeDialog discards the managed instance, so the next
							// showDialog(DIALOG_ABOUT) calls this method again.
							removeDialog(DIALOG_ABOUT);
						}
					});

			// Skips show() while the activity is finishing, since showing a window for a closing
			// activity can fail.
			if (!isFinishing()) {

				builder.show();
			}
			break;

		default:
			dialog = super.onCreateDialog(id);

			break;

		}

		return dialog;
	}

	// To display dialogue onCreate when first needed.
	private void displayDialog(Intent intent) {

		// Returns at once unless isFirstTime is still true, so the requested dialog appears at
		// most once per install.
		if (!PreferenceManager.getDefaultSharedPreferences(
				ZaldatiaMain.this).getBoolean("isFirstTime", true)) {
			return;
		}
		// The intent must carry extras, because getExtras() is dereferenced directly; the flag is
		// written before showDialog and the extra removed afterwards, so a re-delivered intent
		// shows nothing.
		if (intent.getExtras().getInt(EXTRA_DIALOG_TO_SHOW, 0) > 0) {
			PreferenceManager
					.getDefaultSharedPreferences(ZaldatiaMain.this)
					.edit().putBoolean("isFirstTime", false).commit();
			showDialog(intent.getExtras().getInt(EXTRA_DIALOG_TO_SHOW));
			intent.removeExtra(EXTRA_DIALOG_TO_SHOW);
		}
	}

	// To showTab onCreate when first needed.
	private void showTab(Intent intent) {
		// Needs extras on the intent and a non-null tabHelper; a value of 0 or more selects that
		// tab, and the extra is then removed so it is applied only once.
		if (intent.getExtras().getInt(EXTRA_TAB_TO_SHOW, -1) >= 0) {
			tabHelper.getTabhost().setCurrentTab(
					intent.getExtras().getInt(EXTRA_TAB_TO_SHOW));
			intent.removeExtra(EXTRA_TAB_TO_SHOW);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Case 0 and case 2 hide search while the drawer is open; case 1 shows it while the drawer is
	 * closed; any other value changes nothing. Every case checks that the item exists first.
	 */
	private void hideMenus(Menu menu, int posicat) {
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerMainLayout);
		// hide menus
		if (null != menu) {
			switch (posicat) {
			case 0:
				if (drawerOpen) {
					if (menu.findItem(R.id.action_search) != null) {
						menu.findItem(R.id.action_search).setVisible(false);
					}
				}
				break;
			case 1:
				if (!drawerOpen) {
					if (menu.findItem(R.id.action_search) != null) {
						menu.findItem(R.id.action_search).setVisible(true);
					}
				}
				break;
			case 2:
				if (drawerOpen) {
					if (menu.findItem(R.id.action_search) != null) {
						menu.findItem(R.id.action_search).setVisible(false);
					}
				}
				break;

			}
		}
	}

	/**
	 * Acts only when the response reports isInit(); of the status codes, only success and
	 * invalid-user lead to any action.
	 */
	public class LoginResponseListener implements
			ITaskListener<LoginResponse> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onTaskResult(LoginResponse loginResponse, Exception e) {
			if (!loginResponse.isInit()) {
			} else {
				int statusCode = loginResponse.getStatusCode();
				// Status codes are compared to integers parsed from string resources; a resource
				// that is not numeric makes Integer.parseInt throw NumberFormatException.
				if (statusCode == Integer
						.parseInt(getString(R.string.srvr_code_ok))) {
					// Only the first entry of the home MCC list is stored as the home country MCC.
					CurrentLocation.getInstance(
							ZaldatiaMain.this.zaldatia.getApplicationContext())
							.setHomeCountryMCC(
									""
											+ String.valueOf(loginResponse
													.getHomemCC().get(0)));
				} else if (loginResponse.getStatusCode() == Integer
						.parseInt(getString(R.string.connection_timed_out))) {
				} else if (loginResponse.getStatusCode() == Integer
						.parseInt(getString(R.string.srvr_code_invalid_user))) {
					// On invalid-user, CallUtil.logout runs with the application context; timeouts
					// and other codes are ignored.
					CallUtil.logout(getApplicationContext());
				} else {
				}
			}
		}

	}

	private CheckBalanceTaskListener checkBalanceTaskListener;

	/**
	 * Handles balance results: on success it stores the balance and decides call blocking and
	 * one-time reminders; any other status logs the user out.
	 */
	class CheckBalanceTaskListener implements
			ITaskListener<CheckBalanceResponse> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onTaskResult(CheckBalanceResponse result, Exception e) {
			if (null != result) {
				if (result.getStatusCode() == Integer
						.parseInt(getString(R.string.server_java_ok_resp))) {
					((Zaldatia) getApplicationContext()).setBalance(result);
					// The key_show_once_skip_epr preference makes each reminder appear only once.
					// An expired skip blocks calls, a plain skip unblocks them, a plain skip seen
					// again changes nothing, and no skip clears the block.
					if (result.isEprSkippedExpired()
							&& !settings.getBoolean(
									"key_show_once_skip_epr", false)) {
						// Both flags are written before the dialog is built, so the block and the
						// shown-once marker are saved even if the dialog is never shown.
						settings.edit()
								.putBoolean("key_is_call_blocked", true)
								.commit();
						settings.edit()
								.putBoolean("key_show_once_skip_epr", true)
								.commit();

						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.dialog_message,
								null);
						TextView alertTextView = (TextView) view
								.findViewById(R.id.tv_dialog_message);
						alertTextView
								.setText(getString(R.string.alert_outgoing_call_block));
						final ZaldatiaDialog btelDialog = new ZaldatiaDialog(
								ZaldatiaMain.this);
						btelDialog.setView(view);

						btelDialog
								.setLeftButton(
										getString(R.string.lbl_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												btelDialog.dismiss();
											}
										});

						btelDialog
								.setRightButton(
										getString(R.string.ttl_my_profile_reminder_dialog),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												btelDialog.dismiss();
												launchActivity(MyZaldatiaProfileScreen.class);
											}
										});

						if (!ZaldatiaMain.this.isFinishing()) {
							btelDialog.show();
						}
					} else if (result.isEprSkiped()
							&& !settings.getBoolean(
									"key_show_once_skip_epr", false)) {
						// A plain skip unblocks calls and shows the reminder with
						// result.getSkipEprDate() filled into the message.
						settings.edit()
								.putBoolean("key_is_call_blocked", false)
								.commit();
						settings.edit()
								.putBoolean("key_show_once_skip_epr", true)
								.commit();

						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.dialog_message,
								null);
						TextView alertTextView = (TextView) view
								.findViewById(R.id.tv_dialog_message);
						alertTextView
								.setText(getString(
										R.string.reminder_complete_registration,
										result.getSkipEprDate()));
						final ZaldatiaDialog btelDialog = new ZaldatiaDialog(
								ZaldatiaMain.this);
						btelDialog.setView(view);
						btelDialog
								.setLeftButton(
										getString(R.string.lbl_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												btelDialog.dismiss();
											}
										});
						btelDialog
								.setRightButton(
										getString(R.string.ttl_my_profile_reminder_dialog),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												btelDialog.dismiss();
												launchActivity(MyZaldatiaProfileScreen.class);
											}
										});

						if (!ZaldatiaMain.this.isFinishing()) {
							btelDialog.show();
						}
					} else if (result.isEprSkiped()) {
						// Nothing to do
					} else {
						// Calls are not blocked
						settings.edit()
								.putBoolean("key_is_call_blocked", false)
								.commit();
					}
				} else {
					// Any non-OK status, including an unparsable one, logs the user out and closes
					// this screen; a null result does nothing.
					Utils.Logout(ZaldatiaMain.this);
					finish();
				}
			}
		}
	}

	/**
	 * Callback type for passing a balance response to a listener.
	 */
	public interface PackageListener {
		public void updatePackage(CheckBalanceResponse result);
	}

	/**
	 * A stored status of "null", in any case, is shown as empty; the text is set through tv.post,
	 * so it is applied on the UI thread after the current work.
	 */
	private void updateUserStatus() {
		final TextView tv = (TextView) findViewById(R.id.tv_DB_Status);
		String status = ZaldatiaPreference.getString("user_status", "");
		if (status.equalsIgnoreCase("null")) {
			status = "";
		}
		final String userStatus = status;
		tv.post(new Runnable() {
			@Override
			public void run() {
				tv.setText(userStatus);
			}
		});
	}

	/**
	 * Each registration-changed broadcast calls bindService(), whose guards skip the bind when it
	 * is already bound or SIP is not registered.
	 */
	private class SipStateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			bindService();
		}

	}

	String fullNamePref;

	/**
	 * First removes the IM status receiver, ignoring an IllegalArgumentException from the
	 * registrar. It then asks PresenceIMHandler for the user's profile image, and stores it only
	 * when one is returned.
	 */
	private void getImageFromIM() {
		try {
			if (null != imOnlineStatusNotification) {
				ZaldatiaBroadcastRegistrar.getInstance(getApplicationContext())
						.unregisterReceiver(imOnlineStatusNotification);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap photo = PresenceIMHandler.getInstance()
						.getUserProfile(null).getUserImage();
				if (null != photo) {
					zaldatia.setMyBitmap(photo);
					// The IM session is logged out after the photo fetch unless foreground IM is
					// enabled.
					if (!shouldEnableIMonForeground) {
						PresenceIMHandler.getInstance().logOutIm(false);
					}
					SharedPreferences.Editor edit = settings.edit();
					// Marks the first run as done, so onCreate will read the photo from
					// PROFILE_IMG_FILE from now on.
					edit.putBoolean("isFirstRun", false);
					edit.commit();

					try {
						// Writes the photo as JPEG at quality 100 to the app's private file; any
						// write error is printed and ignored.
						FileOutputStream fos = openFileOutput(PROFILE_IMG_FILE,
								Context.MODE_PRIVATE);
						photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).run();
	}

	/**
	 * Only the OK button sends consent (true); Cancel closes the dialog and sends nothing.
	 */
	private void showUserConsentDialog() {
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		View view = inflater.inflate(R.layout.dialog_message, null);
		TextView alertTextView = (TextView) view.findViewById(R.id.tv_dialog_message);
		alertTextView.setText(getString(R.string.viral_sms_text));

		final ZaldatiaDialog btelDialog1 = new ZaldatiaDialog(ZaldatiaMain.this);
		btelDialog1.setView(view);
		btelDialog1.setLeftButton(getString(R.string.lbl_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						btelDialog1.dismiss();
					}
				});
		btelDialog1.setRightButton(getString(R.string.lbl_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						btelDialog1.dismiss();
						sendUserConsentToServer(true);

					}
				});
		btelDialog1.show();

	}

	public void onDialerClicked(View view) {
		// Page 1, which onTabChanged labels with dialer_tab_lbl.
		pager.setCurrentItem(1);
	}

	public void onComposeClicked(View view) {
		
	}

	/**
	 * Runs UserConsentTask with the application context and a null listener, so nothing here
	 * receives its result.
	 */
	private void sendUserConsentToServer(boolean allow) {
		new UserConsentTask(getApplicationContext(), null, allow).execute();
	}

	boolean shouldEnableIMonForeground;
	private int mLastPosition = 0;

	/**
	 * Does nothing unless isLoggedIn is true, and clears that flag first, so a second call does
	 * nothing.
	 */
	private void Logout() {

		boolean isLoggedIN = ZaldatiaPreference.getAppPrefs().getBoolean(
				"isLoggedIn", false);
		if (isLoggedIN) {
			ZaldatiaPreference.putBoolean("isLoggedIn", false);
			// IM logout, executor shutdown and file-message normalisation share one try block, so
			// a failure in any of them still lets push unregistration and navigation run.
			try {
				if (PresenceIMHandler.getInstance().isImLoggedIn()) {
					PresenceIMHandler.getInstance().logOutIm(true);

				}

				PresenceIMHandler.getInstance().executor.shutdownNow();
				ServiceFactory
						.getInstance()
						.getMessageContentService()
						.normalizeFileMessage(
								getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (C2DMessaging.isC2dmRegistered(getApplicationContext())) {
				C2DMessaging.unregister(getApplicationContext());

			}

			// Sets zaldatia_contacts_copied when the contact_numbers table has rows, as the logout
			// branch of onNewIntent does.
			int count = DBWrapper.getInstance().getRowsCount("contact_numbers");

			if (count > 0) {
				ZaldatiaPreference.putBoolean("zaldatia_contacts_copied", true);
			}

			Intent loginSignUpIntent = new Intent(this, EnterNumberScreen.class);
			loginSignUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginSignUpIntent);
			finish();
		}
	}

	/**
	 * Places a call to test_call_number through SipService when the network allows it, and
	 * otherwise falls back to a native ACTION_CALL.
	 */
	private void makeTestCall() {
		Log.v("support", "clicked");
		Boolean shouldEnableCallingOnEdge = false;
		try {
			// Boolean.parseBoolean itself never throws; the catch covers getString failing, which
			// leaves the flag false.
			shouldEnableCallingOnEdge = Boolean
					.parseBoolean(getString(R.string.should_enable_calling_on_edge));
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean isAvailable = false;

		// Wi-Fi always counts as available; on mobile data, the resource flag chooses between a
		// data-plan check and a high-speed-network check.
		if (NetworkUtils.isWifiConnected()) {
			isAvailable = true;
		} else if (shouldEnableCallingOnEdge) {
			isAvailable = NetworkUtils.isDataPlanAvailable();
		} else {
			isAvailable = NetworkUtils.isHighSpeedMobileNetworkAvailable();
		}

		Intent intent = new Intent(getApplicationContext(), SipService.class);
		intent.setAction("com.landeto.app.service.SipService.START_FOR_OUTGOING_CALL");
		intent.putExtra(
				"outgoingCallNumber",
				getString(R.string.test_call_number));
		intent.putExtra(
				"outgoingDialedCallNumber",
				getString(R.string.test_call_number));
		// The SIP path marks the call with GSM termination and the free label as its rate info,
		// then starts the service from the application context.
		if (isAvailable) {
			intent.putExtra(
					"outgoingCallTerminationType",
					SipCallTerminationType.GSM.getValue());
			intent.putExtra(
					"outgoingCallRateInfo",
					getString(R.string.free));
			getApplicationContext().startService(intent);
		} else {
			((Zaldatia) getApplicationContext()).setCaptureCall(false);
			// The tel: URI is whatever CallUtil.convertToE164 returns for the selected country's
			// short name; FLAG_ACTIVITY_NEW_TASK is set on the call intent.
			Intent intent3 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ CallUtil.convertToE164(getApplicationContext(),
							CurrentLocation.getInstance(
									getApplicationContext())
									.getSelectedCountry().getCountrySN())));
			intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent3);
		}
	}

	@Override
	public void onPreExecute() {
	}

	/**
	 * An empty status falls back to lbl_using_zaldatia in the subtitle; an empty full name leaves
	 * the current title. The profile is then saved under the user's own contact data id.
	 */
	@Override
	public void onTaskResult(ProfileInformation profileInformation, Exception e) {
		if (profileInformation != null) {
			if (!profileInformation.getUserStatus().isEmpty()) {
				toolbar.setSubtitle(profileInformation.getUserStatus());
			} else {
				toolbar.setSubtitle(getString(R.string.lbl_using_zaldatia));
			}
			if (!profileInformation.getUserFullName().isEmpty()) {
				toolbar.setTitle(profileInformation.getUserFullName());
			}
			// The contact data id is turned into a string through concatenation, whatever numeric
			// type it has.
			String threadId = ""
					+ DBWrapper.getInstance().getContactDataIDFromData(
							fullPhoneNumber);
			PresenceIMHandler.getInstance().saveInDB(fullPhoneNumber,
					profileInformation, false,
					String.valueOf(System.currentTimeMillis()), threadId);
			
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Keeps the menu passed in so other code can reach its items; the default preparation
		// still runs.
		searchItem = menu;
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onTabChanged(int n) {
		// Tab 0 shows the filter spinner with an empty title; tabs 1 to 4 hide it and take their
		// label resource. For n = 2 the spinner is hidden and the title becomes recent_tab_lbl;
		// any other value keeps the previous title.
		Spinner spinner = (Spinner) findViewById(R.id.spinner_nav);
		if (n == 0) {
			spinner.setVisibility(View.VISIBLE);
			currentTab = "";
		} else {
			spinner.setVisibility(View.GONE);
		}

		if (n == 1) {
			currentTab = getString(R.string.dialer_tab_lbl);
		}
		if (n == 2) {
			currentTab = getString(R.string.recent_tab_lbl);
		}
		if (n == 3) {
			currentTab = getString(R.string.imchats_tab_lbl);
		}
		if (n == 4) {
			currentTab = getString(R.string.more_tab_lbl);
		}

		toolbar.setTitleTextColor(getResources().getColor(
				R.color.app_heading_color));
		final SpannableString s = new SpannableString(currentTab);
		s.setSpan(new TypefaceSpan(this, "Signika-Regular.otf"), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toolbar.setTitle(s);

	}

	/**
	 * Stores the SipService from the binder on connect and clears it on disconnect; bindService()
	 * checks it to avoid a second bind.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			sipService = ((SipService.SipBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
		}

	};

	private void bindService() {
		// Binds only in a configurable build with SIP registered, and only when no service
		// reference is held and no bind is recorded. BIND_AUTO_CREATE creates the service if
		// needed.
		if (Zaldatia.isConfigurable() && zaldatia.isSipRegisterd()) {
			if (this.sipService == null && !isServiceBound) {
				isServiceBound = bindService(new Intent(ZaldatiaMain.this, SipService.class),
						serviceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	TabHelper tabHelper;

	/**
	 * Volatile, so any thread reading it sees the latest value stored by the connection callbacks.
	 */
	private volatile SipService sipService;

	/**
	 * Holds the return value of bindService; onDestroy unbinds only while this is true.
	 */
	private boolean isServiceBound = false;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onLogoutClicked(View view) {

		Logout();
		
	}

	public void switchTab(int tab) {

	}

	/**
	 * When key_im_online is true, it saves the profile if no save has succeeded yet, then
	 * refreshes the toolbar and stores the chosen status and the profile.
	 */
	private BroadcastReceiver imOnlineStatusNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean blIMOnlineStatus = intent.getBooleanExtra(
					"key_im_online", false);
			if (blIMOnlineStatus) {
				if (!isProfileSaved) {
					saveInfoAsync(ProfileInformation.getInstance());
				}
				ProfileInformation information = ProfileInformation.getInstance();
				String modifiedStatus = information.getUserFullName();
				String userStatus = information.getUserStatus();
				// The stored user_status is used when the profile status is empty, or when it
				// equals the default status message while the full name is empty.
				if ((userStatus
						.equalsIgnoreCase(getString(R.string.status_msg_using_zaldatia)) && modifiedStatus
						.isEmpty()) || userStatus.isEmpty()) {
					userStatus = ZaldatiaPreference.getAppPrefs().getString(
							"user_status", "");
				}

				toolbar.setSubtitle(userStatus);

				ZaldatiaPreference
						.getAppPrefEditor()
						.putString("user_status", userStatus)
						.commit();

				// If both the profile status and the stored one are empty, the subtitle shows
				// lbl_using_zaldatia, while the stored user_status becomes empty.
				if (userStatus.isEmpty()) {
					toolbar.setSubtitle(getString(R.string.lbl_using_zaldatia));
				}

				// An empty full name falls back to the stored userFullName, which may itself be
				// empty.
				if (modifiedStatus.isEmpty()) {
					modifiedStatus = ZaldatiaPreference.getAppPrefs().getString(
							"userFullName", "");

				}

				toolbar.setTitle(modifiedStatus);

				String threadId = ""
						+ DBWrapper.getInstance().getContactDataIDFromData(
								fullPhoneNumber);
				PresenceIMHandler.getInstance().saveInDB(fullPhoneNumber,
						information, false,
						String.valueOf(System.currentTimeMillis()), threadId);

			}
		}
	};

	public void updateMessageCount() {
		// not using now

	}

	public void updateCallCount() {
		// not using now
	}

	/**
	 * Needs tabHelper to be set; it writes the missed-call count from the log content service onto
	 * the tab tagged RECENTS_TAB_TAG.
	 */
	public void updateMissedCallCount() {

		tabHelper.setCountOnTab(
				RECENTS_TAB_TAG,
				ServiceFactory.getInstance().getLogContentService()
						.getMissedCallCount(this));

	}

}
