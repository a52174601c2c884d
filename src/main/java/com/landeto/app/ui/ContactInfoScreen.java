/*
 * Shows the call options for one phone number: an in-app call button, a normal carrier call
 * button, and panels explaining why an in-app call cannot be made. onCreate reads the number, the
 * routing decision and the call type from the launching intent. For types 2, 4 and 6 it starts a
 * rate lookup, and for type 6 also a DTMF request. updateUi then chooses which containers are
 * visible. The rate callback later fills in button subtitles and the intercept text and may set
 * userOnline, which onWiFiCallClicked forwards to the splash screen. Two connectivity receivers
 * recompute the call type and redraw after every broadcast but their first.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.CallFeedbackRequest;
import com.landeto.app.data.beans.CallRateResponse;
import com.landeto.app.listeners.CallState;
import com.landeto.app.log.Logger;
import com.landeto.app.service.SipService;
import com.landeto.app.task.CallFeedbackTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.SendDtmfTask;
import com.landeto.app.utils.CallRateUtil;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.utils.country.CurrentLocation;
import com.landeto.app.widget.ZaldatiaTwoLineButton;
import com.zaldatia.sip.SipCallTerminationType;

/**
 * Activity displaying the call options for a contact (app call over WiFi or
 * mobile data, or a normal call).
 * 
 */
public class ContactInfoScreen extends Activity implements ITaskListener<String> {

	private ZaldatiaTwoLineButton btnWiFiCall;
	private ZaldatiaTwoLineButton btnNormalCall;
	private LinearLayout wifiContainer;
	private LinearLayout nativeCallContainer;
	private LinearLayout numberNotAllowedContainer;
	private LinearLayout notOnWiFiContainer;
	/**
	 * Stays false until wifiStateReceiver gets its first broadcast, so that first broadcast is
	 * ignored and only later ones trigger a redraw.
	 */
	private boolean wifiFirstVisit;

	private String phoneNumber;
	private String contactName;
	/**
	 * Never null after setRoutingDecision runs: it is either the serialized decision from the
	 * intent or a new decision marked routable. It is forwarded unchanged to the login and splash
	 * screens.
	 */
	private CallUtil.RoutingDecision shouldZaldatiaRout;
	private TextView descriptionView;
	private TextView headerView;
	private CheckBox alwaysUseApp;
	private CheckBox alwaysAsk;
	private TextView useAppText;
	private TextView useAppTextSub;
	private TextView nativeCallDescView;
	private TextView nativeCallFreeView;
	/**
	 * True only when the intent extra is set and the service is on and the user is logged in. The
	 * non-short-circuit & evaluates all three checks.
	 */
	private boolean callFromReceiver;
	CallUtil callUtil;
	private String dtmfResult;
	private CallState callState;
	/**
	 * Starts as the CALL_TYPE extra, with -1 meaning it is absent, and is recomputed by both
	 * receivers on network changes.
	 */
	private int callType;
	/**
	 * Set to true only by the rate callback, when a free call is possible and the callee is an app
	 * user. Nothing here resets it to false.
	 */
	private boolean userOnline;
	/**
	 * Null until the rate callback runs. After that it holds either the rate-unavailable text or
	 * the package or per-minute text, which is passed to SipService on a retry.
	 */
	private String rateInfo;

	private Zaldatia zaldatia;
	private SharedPreferences settings;

	public static final String LOGIN_TO_CALL = "login_to_call_key";
	public static final String CALL_FROM_RECEIVER = "call_from_receiver";
	public static final String FAILED_TO_MAKE_FREE_CALL = "failed_to_make_free_call";
	public static final String CALL_TYPE = "call_type";
	/**
	 * Read from the FAILED_TO_MAKE_FREE_CALL extra. When true, the intercept panel is suppressed
	 * and the in-app button retries through SipService instead of the splash screen.
	 */
	private boolean failedToMakeFreeCall;
	private boolean isFreeCallPossible;
	private boolean edgeEnabled;
	private CurrentLocation currentLocation;
	private CallRateResponse callRateResponse;
	TextView roamingView;
	public static final String ROAMING_KEY = "roaming_key";
	boolean no_wifi = false;
	/**
	 * Same first-broadcast skip as wifiFirstVisit, kept separately for networkStateReceiver.
	 */
	private boolean networkStateVisit;
	/**
	 * Stays -1 until a rate response arrives, then holds its arrival time in milliseconds, which
	 * is forwarded to the splash screen.
	 */
	private Long dateTime = -1L;

	TextView callPromotionTextView;
	public static final String SHOULD_ZALDATIA_ROUTING_DECISION = "should_zaldatia_routing_decision";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_info);

		View viewTopHeader = findViewById(R.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(HeaderUtils.HeaderTypes.E_CONTACT_INFO_SCREEN, viewTopHeader);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing timestamp reads as 0, so the difference equals the current time and the
		// five-minute window (300000 ms) has always passed.
		long lastLocationUpdateTime = settings.getLong("last_location_update_time", 0);
		long currentTime = System.currentTimeMillis();
		long timeDifferenceInMillis = currentTime - lastLocationUpdateTime;
		long fiveMinutesInMillis = 1000 * 60 * 5;

		// Location detection is launched only when the app is not configurable, the last update is
		// older than five minutes, and a data plan is available.
		if (!Zaldatia.isConfigurable() && timeDifferenceInMillis > fiveMinutesInMillis
				&& NetworkUtils.isDataPlanAvailable()) {
			Intent intent = new Intent(this, LocationDetectionScreen.class);
			startActivity(intent);
		}

		// onReceive runs on the main thread, so this receiver cannot fire before onCreate has
		// finished wiring the views.
		registerReceiver(wifiStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		btnWiFiCall = (ZaldatiaTwoLineButton) findViewById(R.id.btn_wifi_call);
		btnNormalCall = (ZaldatiaTwoLineButton) findViewById(R.id.btn_normal_call);
		notOnWiFiContainer = (LinearLayout) findViewById(R.id.not_on_wifi);
		nativeCallContainer = (LinearLayout) findViewById(R.id.native_call_intercept);
		numberNotAllowedContainer = (LinearLayout) findViewById(R.id.number_not_allowed);
		wifiContainer = (LinearLayout) findViewById(R.id.wifi_container);
		descriptionView = (TextView) findViewById(R.id.number_not_allowed_description);
		headerView = (TextView) findViewById(R.id.number_not_allowed_header);
		roamingView = (TextView) findViewById(R.id.roaming_abroad_title);
		alwaysAsk = (CheckBox) findViewById(R.id.always_ask_cbox);
		alwaysUseApp = (CheckBox) findViewById(R.id.always_use_app_cbox);
		useAppText = (TextView) findViewById(R.id.always_use_app);
		useAppText.setText(getString(R.string.always_use_zaldatia, getString(R.string.app_name)));
		useAppTextSub = (TextView) findViewById(R.id.always_use_sub);
		useAppTextSub.setText(getString(R.string.always_use_zaldatia_sub, getString(R.string.app_name)));
		btnNormalCall.setMainText(getString(R.string.lbl_normal_call, getString(R.string.app_name)));
		alwaysUseApp.setOnCheckedChangeListener(alwaysUseAppListener);
		alwaysAsk.setOnCheckedChangeListener(alwaysAskListener);

		/* setting State of Checkboxes according to their states saved */
		if (settings.getBoolean(getString(R.string.intercept_operator_call_key_pref), false)) {
			alwaysUseApp.setChecked(true);
		} else {
			alwaysUseApp.setChecked(false);
		}
		if (settings.getBoolean(getString(R.string.always_ask_intercept_key_pref), true)) {
			alwaysAsk.setChecked(true);
		} else {
			alwaysAsk.setChecked(false);
		}

		Intent i = getIntent();
		Bundle b = i.getExtras();

		// Without extras, no_wifi keeps its false default and no toast is shown.
		if (b != null) {
			no_wifi = b.getBoolean("no_wifi");
		}

		if (no_wifi == true)
		{
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.connection_not_valid));
		}

		zaldatia = (Zaldatia) getApplicationContext();

		// Both values are null when the intent carries no extras or the keys are absent.
		phoneNumber = getPhoneNumberFromExtras();
		contactName = getContactNameFromExtras();

		callUtil = new CallUtil(zaldatia, phoneNumber);
		// Has to run before the call type is computed, because that computation and updateUi both
		// read shouldZaldatiaRout.
		setRoutingDecision();

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		failedToMakeFreeCall = getIntent().getBooleanExtra(FAILED_TO_MAKE_FREE_CALL, false);

		callType = getIntent().getExtras().getInt(CALL_TYPE, -1);

		if (callType == -1) {
			// If shouldZaldatiaRout came from the intent as not routable, the calculated type
			// reflects that.
			callType = callUtil.calculateCallType(zaldatia, phoneNumber, zaldatia.isCallFromApp(),
					(shouldZaldatiaRout != null ? shouldZaldatiaRout.isRoutable() : false));
		}

		// Only these three types fetch a rate. Type 6 also sends a DTMF request, whose result
		// arrives in onTaskResult.
		if (callType == 2 || callType == 6 || callType == 4) {
			if (callType == 6) {
				callState = new CallState(this);
				currentLocation = CurrentLocation.getInstance(zaldatia);
				// Uses the stored "PhoneNo" preference as the username, or the empty string when
				// it is absent.
				String username = settings.getString("PhoneNo", "");
				String domain = getString(R.string.domain);
				String url =
						getString(R.string.call_dtm_url, domain);

				new SendDtmfTask(ContactInfoScreen.this, url, username, phoneNumber, ZaldatiaUtil
						.getUserAgent(ContactInfoScreen.this)).execute((Void[]) null);
			}

			// The number is converted to E.164 form before the lookup, and the answer arrives in
			// onRateResponse.
			CallRateUtil.getInstance().fetchCallRate(this, onRateResponse,
					CallUtil.convertToE164(getApplicationContext(), phoneNumber));
		}
		try {
			// Boolean.parseBoolean yields true only for "true", ignoring case. If reading the
			// resource throws, edgeEnabled keeps its false default.
			edgeEnabled =
					Boolean.parseBoolean(getString(R.string.should_enable_calling_on_edge));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must follow the edgeEnabled assignment, since that flag is passed in.
		isFreeCallPossible = ZaldatiaUtil.isFreeCallPossible(this, edgeEnabled);

		callFromReceiver = getIntent().getBooleanExtra(CALL_FROM_RECEIVER, false)
				& ZaldatiaPreference.isZaldatiaServiceOn(this) & ZaldatiaPreference.isLoggedIn(this);

		// updateUi assigns nativeCallDescView and nativeCallFreeView when callFromReceiver holds,
		// and the rate callback writes into those views under the same condition.
		updateUi();

		// A stored feedback JSON is resent only when it is non-empty and a data plan is available.
		String json = settings.getString("call_feedback_user_response", "");
		if (json.length() > 0 && NetworkUtils.isDataPlanAvailable()) {

			CallFeedbackRequest feedback = new CallFeedbackRequest(json);
			CallFeedbackTask callFeedbackTask = new CallFeedbackTask(this, feedback, false);
			callFeedbackTask.execute();
		}

		// This second receiver also reacts to airplane-mode changes, which the first one does not
		// hear.
		IntentFilter connectionFilter = new IntentFilter();
		connectionFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		connectionFilter.addAction("android.intent.action.AIRPLANE_MODE");
		setWiFiCallText();
		registerReceiver(networkStateReceiver, connectionFilter);

	}

	/**
	 * Handles the in-app call button in this order: log in first, then turn the service on, then
	 * call. For the first two cases it passes the number, routing decision and call type along so
	 * the call can resume. For call types other than 2, 4 and 6 a logged-in user with the service
	 * on gets no action.
	 */
	public void onWiFiCallClicked(View view) {
		if (!ZaldatiaPreference.isLoggedIn(this)) {
			Intent loginIntent = new Intent(this, EnterNumberScreen.class);
			loginIntent.putExtra(LOGIN_TO_CALL, true);
			loginIntent.putExtra(SHOULD_ZALDATIA_ROUTING_DECISION, shouldZaldatiaRout);
			loginIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
			loginIntent.putExtra(CALL_TYPE, callType);
			startActivity(loginIntent);
			finish();
		} else if (!ZaldatiaPreference.isZaldatiaServiceOn(this)) {
			Intent loginToServiceRequireIntent = new Intent(this, CallSplashScreen.class);
			loginToServiceRequireIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
			loginToServiceRequireIntent.putExtra(SHOULD_ZALDATIA_ROUTING_DECISION, shouldZaldatiaRout);
			loginToServiceRequireIntent.putExtra(CALL_TYPE, callType);
			startActivity(loginToServiceRequireIntent);
			finish();
		} else if (callType == 2 || callType == 6 || callType == 4) {
			// Retries a failed free call as a paid call through SipService. On WiFi this is always
			// allowed. Otherwise it needs any data plan when edge calling is enabled, or a
			// high-speed mobile network when it is not. If neither holds, nothing starts and the
			// screen stays open.
			if (failedToMakeFreeCall) {
				Intent intent = new Intent(this, SipService.class);
				intent.setAction("com.landeto.app.service.SipService.START_FOR_OUTGOING_CALL");
				intent.putExtra("outgoingCallNumber", phoneNumber);
				boolean canMakeGsmCall = false;
				if (!NetworkUtils.isWifiConnected()) {
					if (edgeEnabled)
						canMakeGsmCall = NetworkUtils.isDataPlanAvailable();
					else
						canMakeGsmCall = NetworkUtils.isHighSpeedMobileNetworkAvailable();
				} else {
					canMakeGsmCall = true;
				}

				if (canMakeGsmCall) {
					intent.putExtra("outgoingCallTerminationType", SipCallTerminationType.GSM.getValue());
					intent.putExtra("outgoingCallRateInfo", rateInfo);
					startService(intent);
					finish();
				}

			} else {
				// Opens the splash screen with the call state. The rate extras are added only once
				// a rate response has arrived.
				Intent intent = new Intent();
				intent.setClass(ContactInfoScreen.this, CallSplashScreen.class);
				intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
				intent.putExtra("call_state", userOnline);
				intent.putExtra(CALL_TYPE, callType);
				if (callRateResponse != null) {
					// Integer.parseInt requires getRate to be a whole-number string, and throws
					// otherwise.
					intent.putExtra(getString(R.string.service_contact_call_rate),
							Integer.parseInt(callRateResponse.getRate()));

					intent.putExtra(getString(R.string.service_rate_currency_symbol),
							callRateResponse.getBaseCurrency());

					intent.putExtra(getString(R.string.isbteluser_key), callRateResponse.isZaldatiaUser());

					intent.putExtra(getString(R.string.service_contact_package),
							callRateResponse.getCallPackageName());

					intent.putExtra(getString(R.string.service_package_mins), callRateResponse.getFreeMinutes());

					intent.putExtra(getString(R.string.service_date_time), dateTime);// adding dateTime in intent

					intent.putExtra(getString(R.string.is_call_routable), callRateResponse.isRoutable());
				}
				// the free-call view only exists when the call was intercepted from the receiver
				if (nativeCallFreeView != null && nativeCallFreeView.getVisibility() == View.VISIBLE && userOnline) {
					// This put reuses the isbteluser key written above, and only when the callee
					// is an app user.
					intent.putExtra(getString(R.string.isbteluser_key), true);
				} else if (callRateResponse == null) {
					// Without a rate response the splash screen is told explicitly that the callee
					// is not an app user.
					intent.putExtra(getString(R.string.isbteluser_key), false);
				}
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Sets the in-app button's label and icon from the call type, and falls back to the WiFi and
	 * mobile-data preferences for other types. Only the mobile-data branches change the button,
	 * giving it the mobile-data-call label and the 3G icon.
	 */
	public void setWiFiCallText() {
		String mainText = "";
		String appText = getString(R.string.app_name);
		switch (callType) {
			case 2:
				mainText = getString(R.string.lbl_wifi);
				break;
			case 4:
				mainText = getString(R.string.mobile_data_call);
				updateButton(mainText, getResources().getDrawable(R.drawable.icon_3g_white));
				mainText = getString(R.string.lbl_mobile_data);
				break;
			case 9:
			case 10:
				// Types 9 and 10 hide both call buttons. Nothing in this class makes them visible
				// again.
				btnWiFiCall.setVisibility(View.GONE);
				btnNormalCall.setVisibility(View.GONE);
			break;
			default:
				// Both preference branches apply only when local calls are not allowed. WiFi
				// calling wins when both preferences are on.
				if (ZaldatiaPreference.getWifiCalling(zaldatia) && !ZaldatiaPreference.isLocalCallAllowed(zaldatia)) {
					mainText = getString(R.string.lbl_wifi);
				} else if (ZaldatiaPreference.getMobileDataCalling(zaldatia) && !ZaldatiaPreference.isLocalCallAllowed(zaldatia)) {
					mainText = getString(R.string.mobile_data_call);
					updateButton(mainText, getResources().getDrawable(R.drawable.icon_3g_white));
					mainText = getString(R.string.lbl_mobile_data);
				}
			break;
		}
	}

	private void updateButton(String mainText, Drawable drawable) {
		btnWiFiCall.setMainText(mainText);
		btnWiFiCall.setEnabledLeftDrawable(drawable);
	}

	private void updateUi() {
		// Every redraw starts by hiding all four containers, so calls from the receivers do not
		// stack panels. The intercept panel can then appear alongside one other panel.
		wifiContainer.setVisibility(View.GONE);
		notOnWiFiContainer.setVisibility(View.GONE);
		nativeCallContainer.setVisibility(View.GONE);
		numberNotAllowedContainer.setVisibility(View.GONE);
		NetworkInfo info = NetworkUtils.getActiveNetworkInfo();

		// lowest accepted mobile network subtype
		int networkType = edgeEnabled ? 1 : 3;

		String connectedSpeed = "";
		String appText = getString(R.string.app_name);

		// connectedSpeed is only the transport name placed in the button subtitle: types 4 and 13
		// use the mobile-data label, types 2 and 12 the WiFi label, and any other type follows the
		// preferences.
		switch (callType) {
			case 4:
			case 13:
				connectedSpeed = getString(R.string.lbl_mobile_data);
				break;
			case 2:
			case 12:
				connectedSpeed = getString(R.string.lbl_wifi);
				break;
			default:
				if (ZaldatiaPreference.getWifiCalling(zaldatia) && !ZaldatiaPreference.isLocalCallAllowed(zaldatia)) {
					connectedSpeed = getString(R.string.lbl_wifi);
				} else if (ZaldatiaPreference.getMobileDataCalling(zaldatia) && !ZaldatiaPreference.isLocalCallAllowed(zaldatia)) {
					connectedSpeed = getString(R.string.lbl_mobile_data);
				}
			break;
		}

		if (!failedToMakeFreeCall && callFromReceiver) {
			nativeCallContainer.setVisibility(View.VISIBLE);
			nativeCallDescView = (TextView) nativeCallContainer.findViewById(R.id.call_intercept_desc);
			nativeCallFreeView = (TextView) nativeCallContainer.findViewById(R.id.call_intercept_free_desc);
			// Starts with the not-available cost text. The rate callback replaces it when it has a
			// non-empty message.
			nativeCallDescView.setText(Html.fromHtml(getString(R.string.lbl_this_call_will_cost, getString(R.string.na))));

		}
		// shouldZaldatiaRout is never null here, because setRoutingDecision always assigns it.
		if (!shouldZaldatiaRout.isRoutable()) {

			numberNotAllowedContainer.setVisibility(View.VISIBLE);
			descriptionView.setText(getString(R.string.lbl_normal_call_description1, appText));
			notifyNotAllowed();

		} else {
			// The not-on-WiFi panel shows only in WiFi-only mode: local calls not allowed, WiFi
			// calling on, mobile-data calling off, and WiFi not connected.
			if (!ZaldatiaPreference.isLocalCallAllowed(zaldatia) && ZaldatiaPreference.getWifiCalling(zaldatia) && !NetworkUtils.isWifiConnected()
					&& !ZaldatiaPreference.getMobileDataCalling(zaldatia)) {
				notOnWiFiContainer.setVisibility(View.VISIBLE);
			} else {
				// In mobile-data-only mode, no active network or a subtype below the threshold
				// counts as not connected. For example, with edgeEnabled false the threshold is 3,
				// so subtype 2 shows this panel.
				if (!ZaldatiaPreference.isLocalCallAllowed(zaldatia) && !ZaldatiaPreference.getWifiCalling(zaldatia) && ZaldatiaPreference.getMobileDataCalling(zaldatia)
						&& (info == null || info.getSubtype() < networkType)) {
					numberNotAllowedContainer.setVisibility(View.VISIBLE);
					headerView.setText(getString(R.string.lbl_mobile_data_not_connected));
					descriptionView.setText(getString(R.string.lbl_mobile_data_not_connected_desc, getString(R.string.app_name)));
				} else if (NetworkUtils.isNetworkRoaming() && callType == 4 && !settings.getBoolean(getString(R.string.roaming_data_calls_pref), false)) {
					numberNotAllowedContainer.setVisibility(View.VISIBLE);
					headerView.setText(getString(R.string.roaming_title));
					descriptionView.setText(getString(R.string.lbl_roaming_message, getString(R.string.app_name)));
					notifyNotAllowed();
				} else if (callType == 2 || callType == 6 || callType == 4) {
					// The roaming banner is shown for types 4 and 6 only, not for the WiFi type 2.
					if (NetworkUtils.isNetworkRoaming() && callType != 2) {
						roamingView.setVisibility(View.VISIBLE);
					}
					btnWiFiCall.setSmallText(getString(R.string.lbl_route_call_desc, appText, connectedSpeed));
					wifiContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Plays the default notification sound and vibrates for 500 ms. Both are skipped when the
	 * ringtone or the vibrator service is unavailable.
	 */
	private void notifyNotAllowed() {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		if (r != null) {
			r.play();
		}

		// Vibrate the mobile phone
		Vibrator vibretor = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibretor != null) {
			vibretor.vibrate(500);
		}
	}

	public void onNormalCallClicked(View view) {

		zaldatia.setCaptureCall(false);
		String fromNativeCall = getIntent().getExtras().getString("original_number");
		// The "original_number" extra takes priority over phoneNumber as the dialled number.
		// ACTION_CALL places the call directly instead of opening the dialer.
		Intent normalCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + (fromNativeCall != null ? fromNativeCall : phoneNumber)));

		normalCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (shouldZaldatiaRout.isRoutable() && shouldZaldatiaRout.isRoutable()) {
			if (ZaldatiaPreference.isZaldatiaServiceOn(this) && NetworkUtils.isWifiConnected() && !zaldatia.isSipRegisterd()) {
			}
		}

		startActivity(normalCallIntent);
		finish();
	}

	/**
	 * Returns null when there are no extras or the number key is missing.
	 */
	private String getPhoneNumberFromExtras() {
		String number = null;

		Bundle extras = getIntent().getExtras();
		if (null != extras) {
			number = extras.getString(Intent.EXTRA_PHONE_NUMBER);
		}
		return number;
	}

	/**
	 * Returns null when the name is absent. "(unknown)" is returned only if reading the extras
	 * throws, and the rate callback checks for that exact text to fall back to the number.
	 */
	private String getContactNameFromExtras() {
		String name = null;
		try {
			Bundle extras = getIntent().getExtras();
			if (null != extras) {
				name = extras.getString("name_key");
			}
		} catch (Exception e) {
			name = "(unknown)";
		}
		return name;
	}

	/**
	 * A missing extra defaults to a routable decision, so by default the in-app call is offered.
	 * The returned object is the same one stored in the field.
	 */
	private CallUtil.RoutingDecision setRoutingDecision() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			shouldZaldatiaRout = (CallUtil.RoutingDecision) extras.getSerializable(SHOULD_ZALDATIA_ROUTING_DECISION);
		}
		if (shouldZaldatiaRout == null) {
			shouldZaldatiaRout = new CallUtil.RoutingDecision();
			shouldZaldatiaRout.setRoutable(true);
		}
		return shouldZaldatiaRout;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers registered in onCreate are released here.
		unregisterReceiver(wifiStateReceiver);
		if (networkStateReceiver != null) {
			unregisterReceiver(networkStateReceiver);
		}
	}

	@Override
	public void onPreExecute() {

	}

	@Override
	public void onTaskResult(String result, Exception e) {
		// Only the result string is stored. The exception argument is not examined.
		dtmfResult = result;
	}

	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.i("helloo in wifi receiver");
			if (wifiFirstVisit) {
				callType = callUtil.calculateCallType(zaldatia, phoneNumber, zaldatia.isCallFromApp(),
						(shouldZaldatiaRout != null ? shouldZaldatiaRout.isRoutable() : false));
				updateUi();
				setWiFiCallText();
			}
			wifiFirstVisit = true;
		}

	};

	private CallRateUtil.OnRateResponse onRateResponse = new CallRateUtil.OnRateResponse() {
		@Override
		public void onCallRateResponse(CallRateResponse[] myObjects) {
			String normalCallText = "";
			int callPackage = 0;
			rateInfo = getString(R.string.rate_unavailable);
			if (myObjects != null) {

				callRateResponse = myObjects[0];
				dateTime = System.currentTimeMillis();// storing dateTime

				if (callRateResponse != null) {
					// More than two free package minutes shows the package text. Otherwise the
					// rate and currency are joined with no space, so rate "5" and currency "USD"
					// give "5USD" inside the per-minute text. callPackage stays 0 in that branch.
					if (callRateResponse.getFreeMinutes() > 2) {
						rateInfo =
								getString(
										R.string.lbl_package_min, callRateResponse.getFreeMinutes());
						callPackage = callRateResponse.getFreeMinutes();
						normalCallText =
								getString(R.string.lbl_this_call_will_use,
										rateInfo);

					} else {
						rateInfo = getString(R.string.rate_per_min, callRateResponse.getRate() + callRateResponse.getBaseCurrency());
						normalCallText = getString(R.string.lbl_this_call_will_cost, rateInfo);
					}
				}
			}

			String callTypeString = "";
			/* to change text of button for WI Fi type */
			switch (callType) {
				case 2:
					callTypeString = getString(R.string.lbl_wifi);
					// The free subtitle needs a free call to be possible, no earlier failure, and
					// a callee who is an app user. Only then is userOnline raised for the splash
					// screen.
					if (!failedToMakeFreeCall && isFreeCallPossible && callRateResponse != null && callRateResponse.isZaldatiaUser()) {
						userOnline = true;
						btnWiFiCall.setSmallText(getString(R.string.lbl_free_other_user_desc));
					} else {
						btnWiFiCall.setSmallText(rateInfo);
					}

					break;
				case 4:
					callTypeString = getString(R.string.lbl_mobile_data);
					if (!failedToMakeFreeCall && isFreeCallPossible && callRateResponse != null && callRateResponse.isZaldatiaUser()) {
						userOnline = true;
						btnWiFiCall.setSmallText(
								getString(R.string.free) + " - " + getString(R.string.data_charges_may_apply));
					} else {
						// On mobile data the data-charges notice is appended in both the free and
						// the paid case.
						btnWiFiCall.setSmallText(rateInfo + " - " + getString(R.string.data_charges_may_apply));
					}
					break;
				default:
					break;
			}
			/*
			 * for an intercepted call, show the fetched rate or free-call info in the intercept view
			 */
			if (!failedToMakeFreeCall && callFromReceiver) {
				nativeCallFreeView.setVisibility(View.VISIBLE);
				if (!failedToMakeFreeCall && isFreeCallPossible && callRateResponse != null && callRateResponse.isZaldatiaUser()) {
					// An app-user callee gets the online message, named by contact name unless the
					// name is "(unknown)", in which case the number is used.
					if (contactName.equalsIgnoreCase("(unknown)"))
						normalCallText = getString(R.string.lbl_online_other_user_desc, phoneNumber);
					else
						normalCallText = getString(R.string.lbl_online_other_user_desc, contactName);
				} else if (callPackage > 2) {
					// With a package of more than two minutes, the free view is restyled as plain
					// grey 11-size text instead of being hidden.
					nativeCallFreeView.setTextColor(getResources().getColor(R.color.light_grey));
					nativeCallFreeView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					nativeCallFreeView.setText(getString(R.string.lbl_remaining));
					nativeCallFreeView.setTextSize(11);
					nativeCallFreeView.setTypeface(null, 0);
				} else {
					nativeCallFreeView.setVisibility(View.GONE);
				}

				// Empty text, as after a null response, keeps the not-available cost text set by
				// updateUi.
				if (normalCallText.length() > 0)
					nativeCallDescView.setText(Html.fromHtml(normalCallText));
			}

		}

	};

	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent arg1) {
			if (networkStateVisit) {
				callType = callUtil.calculateCallType(zaldatia, phoneNumber, zaldatia.isCallFromApp(),
						(shouldZaldatiaRout != null ? shouldZaldatiaRout.isRoutable() : false));
				updateUi();
				setWiFiCallText();
			}

			networkStateVisit = true;
		}

	};

	private CompoundButton.OnCheckedChangeListener alwaysUseAppListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// commit writes the preference synchronously, so the stored flag always matches
				// the checkbox state.
				settings.edit().putBoolean(getString(R.string.intercept_operator_call_key_pref), true).commit();
			} else {
				settings.edit().putBoolean(getString(R.string.intercept_operator_call_key_pref), false).commit();
			}
		}

	};

	private CompoundButton.OnCheckedChangeListener alwaysAskListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// The always-ask flag is written the same way, and onCreate reads it back with a
				// default of true.
				settings.edit().putBoolean(getString(R.string.always_ask_intercept_key_pref), true).commit();
			} else {
				settings.edit().putBoolean(getString(R.string.always_ask_intercept_key_pref), false).commit();
			}
		}

	};

}
