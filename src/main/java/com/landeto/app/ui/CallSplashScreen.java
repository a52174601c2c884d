/*
 * Runs the splash screen shown while an outgoing call is set up, and hands the call to the SIP
 * service or to the contact-info screen. onCreate may first run LocationDetectionScreen for a
 * result, and startCallSplash runs only once that returns. startCallSplash binds the views, reads
 * the intent extras, settles the routing decision and call type, switches the app's services on if
 * needed and ends by calling routeCall. onRateResponse stores the latest CallRateResponse, updates
 * the paid or free views and delays routeCall until TIME_TO_WAIT has passed since startTime.
 * isCallCancled, set by a back press, makes any later routeCall do nothing.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landeto.app.Zaldatia;
import com.landeto.app.c2dm.C2DMessaging;
import com.landeto.app.data.beans.CallRateResponse;
import com.landeto.app.listeners.CallState;
import com.landeto.app.notifications.ZaldatiaNotificationsService;
import com.landeto.app.service.SipService;
import com.landeto.app.utils.CallRateUtil;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.utils.country.CurrentLocation;
import com.landeto.app.widget.SignikaRegularTextView;
import com.landeto.app.widget.ZaldatiaDialog;

public class CallSplashScreen extends Activity {

	/**
	 * Intent extra key for the int call type, which startCallSplash reads and getRoutingDecision
	 * may overwrite.
	 */
	public final static String CALL_TYPE = "call_type";
	private boolean turningOn;
	private String phoneNumber;
	private Zaldatia zaldatia;
	private CurrentLocation currentLocation;

	LinearLayout paidCallLayout;
	LinearLayout freeCallLayout;
	TextView rate;
	TextView operatorRate;
	private long startTime;
	private ProgressBar progressBar;
	TextView callDescription;
	private boolean rateCompleted;
	/**
	 * Minimum time in milliseconds, counted from startTime, before onRateResponse lets routing
	 * happen.
	 */
	private final int TIME_TO_WAIT = 2000;
	private int callType;
	private CallState callState;
	private String type;
	TextView roamingView;
	private boolean edgeEnabled;
	private SharedPreferences settings;
	public final static String CALL_STATE = "call_state";
	public final static String NO_WIFI = "no_wifi";
	private boolean isFreeCallPossible;
	private boolean isCallCancled;
	/**
	 * Last rate received in onRateResponse. It stays null until then, and routeCall and its
	 * roaming hand-off treat null as "no rate known".
	 */
	private CallRateResponse callRateResponse;
	private CallUtil.RoutingDecision routingDecision;
	private boolean receiverRegistered;

	/**
	 * Lets other components close the splash by broadcasting the action
	 * "com.landeto.app.CALL_SPLASH". It is registered in startCallSplash and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver finishCallSplashReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("CallSplashScreen",
					"Finishing CallSplashScreen via Broadcast ACTION_FINISH_CALL_SPLASH");
			finish();
		}
	};
	
	/**
	 * Used by the blocked-call dialog's close button: it dismisses the dialog and ends the splash.
	 */
	private DialogInterface.OnClickListener localDialogListner = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before startCallSplash calls findViewById, including when that
		// call comes later from onActivityResult.
		setContentView(resource.whitelabel.vender.AppVenderResource.layout.call_splash);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		long last_location_update_time = settings.getLong(
				"last_location_update_time", 0);
		long currentTime = System.currentTimeMillis();
		// Milliseconds since the last stored location update. A key that was never stored reads as
		// 0, so the delta becomes the whole current epoch time and always passes the check.
		long delta = currentTime - last_location_update_time;
		// Location detection runs only when all of these hold: the app is not configurable, more
		// than 300000 ms (five minutes) have passed, the intent carries call_from_receiver=true
		// and a data plan is available. Because && stops at the first false term, getExtras() is
		// read only after the first two checks pass.
		if (!Zaldatia.isConfigurable() && delta > 300000L
				&& getIntent().getExtras().getBoolean("call_from_receiver", false)&&NetworkUtils.isDataPlanAvailable()) {

			Intent i = new Intent(this, LocationDetectionScreen.class);
			startActivityForResult(i, 1);
		} else {
			startCallSplash();
		}

		// Runs on both branches, before any location result comes back.
		Zaldatia.activityResumed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request and result codes are ignored, so the call goes ahead whatever
		// LocationDetectionScreen returns.
		startCallSplash();
	}

	private void startCallSplash() {
		// The application object must be an instance of Zaldatia, or this cast throws.
		zaldatia = (Zaldatia) getApplicationContext();
		callState = new CallState(this);
		currentLocation = CurrentLocation.getInstance(zaldatia);

		paidCallLayout = (LinearLayout) findViewById(resource.whitelabel.vender.AppVenderResource.id.paidCall);
		freeCallLayout = (LinearLayout) findViewById(resource.whitelabel.vender.AppVenderResource.id.freeCall);
		rate = (TextView) findViewById(resource.whitelabel.vender.AppVenderResource.id.rate);
		operatorRate = (TextView) findViewById(resource.whitelabel.vender.AppVenderResource.id.operator_rate);
		callDescription = (TextView) findViewById(resource.whitelabel.vender.AppVenderResource.id.call_description);
		roamingView = (TextView) findViewById(resource.whitelabel.vender.AppVenderResource.id.roaming_title);
		progressBar = (ProgressBar) findViewById(resource.whitelabel.vender.AppVenderResource.id._progress);
		progressBar.getIndeterminateDrawable().setColorFilter(-1172189,
				PorterDuff.Mode.MULTIPLY);
		
		// Assumes the intent has extras; getExtras() returning null would throw here. The value
		// read may then be replaced inside getRoutingDecision, so this read must stay before the
		// next two lines.
		callType = getIntent().getExtras().getInt(CALL_TYPE);
		String appName = getString(resource.whitelabel.vender.AppVenderResource.string.app_name);
		phoneNumber = getPhoneNumberFromExtras();
		// Needs zaldatia and phoneNumber already set, because CallUtil is built from both when the
		// decision has to be recalculated.
		routingDecision = getRoutingDecision();

		// When the service preference is off, it is switched on and SipService and
		// ZaldatiaNotificationsService are started. turningOn records that this screen did it.
		// C2DM registration happens only if it is missing.
		if (!ZaldatiaPreference.isZaldatiaServiceOn(this)) {
			turningOn = true;
			ZaldatiaPreference.setZaldatiaServiceState(this, true);
			startService(new Intent(this, SipService.class));
			startService(new Intent(this, ZaldatiaNotificationsService.class));
			if (!C2DMessaging.isC2dmRegistered(this)) {
				C2DMessaging.register(this);
			}

		}

		registerReceiver(finishCallSplashReceiver, new IntentFilter(
				"com.landeto.app.CALL_SPLASH"));
		// Lets onDestroy unregister only after registration has happened. Unregistering a receiver
		// that was never registered, for example when the activity ends during location detection,
		// throws IllegalArgumentException.
		receiverRegistered = true;

		// Types 2, 12, 4 and 13 always get the mobile-data label. For other types a label is set
		// only when Wi-Fi or mobile-data calling is on and local calls are not allowed; otherwise
		// type stays null.
		switch (callType) {
		case 2:
		case 12:
			type =  appName +"\n"+ getString(resource.whitelabel.vender.AppVenderResource.string.lbl_mobile_data);
			break;
			
		case 4:
		case 13:
			type =  appName +"\n"+ getString(resource.whitelabel.vender.AppVenderResource.string.lbl_mobile_data);
			break;
		

		default:
			if (ZaldatiaPreference.getWifiCalling(zaldatia) && !ZaldatiaPreference.isLocalCallAllowed(zaldatia)) {
				type = appName +"\n"+ getString(resource.whitelabel.vender.AppVenderResource.string.lbl_mobile_data);
			}else if (ZaldatiaPreference.getMobileDataCalling(zaldatia) && !ZaldatiaPreference.isLocalCallAllowed(zaldatia)) {
				type = appName +"\n"+ getString(resource.whitelabel.vender.AppVenderResource.string.lbl_mobile_data);
			}
			break;
		}

		callDescription.setText(getString(
				resource.whitelabel.vender.AppVenderResource.string.call_splash_message_part_0_a, type,
				""));

		// For type 4 the description is replaced by the same message resource read without format
		// arguments.
		if (callType == 4) {
			callDescription.setText(getString(
					resource.whitelabel.vender.AppVenderResource.string.call_splash_message_part_0_a));
		}

		// Baseline for the TIME_TO_WAIT delay in onRateResponse.
		startTime = System.currentTimeMillis();
		try {
			// parseBoolean returns true only for "true", ignoring case. Any other text, or a
			// failure while reading the resource, leaves edgeEnabled false.
			edgeEnabled = Boolean.parseBoolean(getString(resource.whitelabel.vender.AppVenderResource.string.should_enable_calling_on_edge));
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean isBtelUser = getIntent().getExtras().getBoolean(
				getString(resource.whitelabel.vender.AppVenderResource.string.isbteluser_key), false);
		boolean isCallRoutable = getIntent().getExtras().getBoolean(
				getString(resource.whitelabel.vender.AppVenderResource.string.is_call_routable), false);
		String servicePackage = getIntent().getStringExtra(
				getString(resource.whitelabel.vender.AppVenderResource.string.service_contact_package));
		String serviceRateCurrencySymbol = getIntent()
				.getStringExtra(
						getString(resource.whitelabel.vender.AppVenderResource.string.service_rate_currency_symbol));
		if (serviceRateCurrencySymbol != null
				&& serviceRateCurrencySymbol.equals("null")) {
		}
		// Each numeric service extra falls back to -1 when it is absent.
		int serviceRate = getIntent().getIntExtra(
				getString(resource.whitelabel.vender.AppVenderResource.string.service_contact_call_rate),
				-1);
		int servicePackageMins = getIntent().getIntExtra(
				getString(resource.whitelabel.vender.AppVenderResource.string.service_package_mins), -1);
		long serviceDateTime = getIntent().getLongExtra(
				getString(resource.whitelabel.vender.AppVenderResource.string.service_date_time), -1);
		// Routing is tried straight away, before any rate response has arrived, so
		// callRateResponse is usually still null here.
		routeCall();
	}

	private String getPhoneNumberFromExtras() {
		String phoneNumber = null;
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			phoneNumber = extra.getString(Intent.EXTRA_PHONE_NUMBER);
		}
		return phoneNumber;
	}

	private boolean isZaldatiaUser() {
		boolean isZaldatiaUser = false;
		Bundle extra = getIntent().getExtras();
		if (extra != null && getIntent().hasExtra("termination_type")) {
			// Reads termination_type as a boolean. It defaults to false when the extra is absent.
			isZaldatiaUser = extra.getBoolean("termination_type");
		}
		return isZaldatiaUser;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiverRegistered) {
			unregisterReceiver(finishCallSplashReceiver);
			receiverRegistered = false;
		}
	}

	private void routeCall() {
		Log.e("RouteCall Called", "RouteCall Called");
		// Set by onBackPressed, so a routing attempt that comes later, for example from
		// RouteCallTimer, does nothing once the user has backed out.
		if (!isCallCancled) {
			String message = getString(resource.whitelabel.vender.AppVenderResource.string.rate_unavailable);
			if (callRateResponse != null) {
				if (callRateResponse.isSignupPackage()) {
					message = callRateResponse.getCallPackageName();
				} else {
					// More than two free minutes shows the unlimited text. For example, 3 gives
					// "unlimited", while 2 formats the rate joined directly to the currency, such
					// as "0.05" and "USD" giving "0.05USD".
					if (callRateResponse.getFreeMinutes().intValue() > 2) {
						message = getString(resource.whitelabel.vender.AppVenderResource.string.text_unlimited);
					} else {
						message = getString(resource.whitelabel.vender.AppVenderResource.string.rate_per_min, callRateResponse.getRate()
								+ callRateResponse.getBaseCurrency());
					}
				}
			}

			String finalNumber = phoneNumber;
			// && binds tighter than ||, so type 4 enters whatever the routing decision says, while
			// type 2 needs a routable decision.
			if (routingDecision.isRoutable() && callType == 2|| callType == 4) {
				
				if (callType == 4) {
					// A type-4 call while roaming, with roaming data calls not enabled in
					// settings, goes to ContactInfoScreen instead. The decision's routable flag is
					// copied from the rate, or set to true if no rate has arrived. finish and
					// return stop the SIP start below.
					if (!settings.getBoolean(
							getString(resource.whitelabel.vender.AppVenderResource.string.roaming_data_calls_pref), false) && NetworkUtils.isNetworkRoaming()) {
						Intent phoneCallingActivity = new Intent();
						phoneCallingActivity.setClass(CallSplashScreen.this,
								ContactInfoScreen.class);
						phoneCallingActivity.putExtra(Intent.EXTRA_PHONE_NUMBER,
								phoneNumber);
						routingDecision.setRoutable(callRateResponse != null ? callRateResponse
								.isRoutable() : true);
						phoneCallingActivity.putExtra(
								"should_zaldatia_routing_decision",
								routingDecision);
						startActivity(phoneCallingActivity);
						finish();
						return;

					}
				}
				
				Intent sipIntent = new Intent(this, SipService.class);
				sipIntent.setAction("com.landeto.app.service.SipService.START_FOR_OUTGOING_CALL");
				sipIntent.putExtra("outgoingCallNumber", finalNumber);
				sipIntent.putExtra("outgoingDialedCallNumber", phoneNumber);
				// The SIP service starts only on Wi-Fi or a usable mobile network. When
				// edgeEnabled is true, any data plan counts; otherwise only a high-speed mobile
				// network does. If neither holds, this method starts nothing and the splash stays
				// open.
				if ( NetworkUtils.isWifiConnected()
						|| (edgeEnabled ? NetworkUtils.isDataPlanAvailable() : NetworkUtils.isHighSpeedMobileNetworkAvailable())
						) {
					// The application records which network the SIP call will use before the
					// service is started.
					zaldatia.setActiveNetworkForSip(NetworkUtils
							.getActiveNetworkInfo());
					Bundle extra = getIntent().getExtras();
					// termination_type and the free rate go along only when the intent carries one.
					if (extra != null
							&& getIntent().hasExtra("termination_type")) {
						String terminationType = extra
								.getString("termination_type");
						sipIntent.putExtra("outgoingCallTerminationType",
								terminationType);
						sipIntent
								.putExtra(
										"outgoingCallRateInfo",
										getString(resource.whitelabel.vender.AppVenderResource.string.free));
					}
					startService(sipIntent);
				}
			}
		}
	}

	/**
	 * One-shot delay that runs routeCall when it finishes. Ticks do nothing, so countDownInterval
	 * only sets how often the empty onTick runs.
	 */
	class RouteCallTimer extends CountDownTimer {

		RouteCallTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			routeCall();
		}

	}

	private static final long countDownInterval = 1000;
	private CallRateUtil.OnRateResponse onRateResponse = new CallRateUtil.OnRateResponse() {

		@Override
		public void onCallRateResponse(CallRateResponse[] rateResponse) {
			if (rateResponse != null) {
				// Only the first element of the array is used.
				CallRateResponse callRate = rateResponse[0];

				if (!isCallCancled) {
					// Views change only for a routable decision with call type 6, 2 or 4. The
					// roaming title appears for type 4 only when the network is roaming and the
					// rate is routable.
					if (routingDecision.isRoutable() && (callType == 6
							|| callType == 2
							|| callType == 4)) {
						togglePaid_FreeCallViewsVisibility(callRate);
					}
					if (callType == 4) {
						if (NetworkUtils.isNetworkRoaming()) {
							if(callRate.isRoutable()){
								roamingView.setVisibility(View.VISIBLE);

							}
						}
					}
				}
				// Stored even after a cancel, so routeCall and its roaming hand-off see the newest
				// rate.
				callRateResponse = callRate;
			}

			long now = System.currentTimeMillis();
			long delta = now - startTime;

			// Keep the splash visible for at least TIME_TO_WAIT before routing
			if (delta < TIME_TO_WAIT) {
				new RouteCallTimer(TIME_TO_WAIT - delta, countDownInterval).start();
			} else {
				routeCall();
			}

		}
	};

	private void launchActivity(Class<?> cls) {
		Intent myZaldatiaProfile = new Intent(this, cls);
		startActivity(myZaldatiaProfile);
	}

	/**
	 * Shows the blocked-call message with two buttons: Close, which also finishes the splash, and
	 * My Profile, which opens MyZaldatiaProfileScreen and leaves the splash open.
	 */
	private void showBlockedDialogs() {
		final ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);
		SignikaRegularTextView tv = new SignikaRegularTextView(this);
		tv.setText(getString(resource.whitelabel.vender.AppVenderResource.string.lbl_call_blocked_message));
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(15, 15, 15, 15);
		btelDialog.setView(tv);
		btelDialog.setLeftButton(getString(resource.whitelabel.vender.AppVenderResource.string.close), localDialogListner);
		btelDialog.setRightButton(
						getString(resource.whitelabel.vender.AppVenderResource.string.ttl_my_profile_reminder_dialog),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								btelDialog.dismiss();
								launchActivity(MyZaldatiaProfileScreen.class);
							}
						});
		btelDialog.show();
	}

	/**
	 * Uses the serialized decision from the extras only if it exists and is routable. Otherwise it
	 * builds a new decision marked routable and recalculates callType through CallUtil, replacing
	 * the value read from the intent.
	 */
	private CallUtil.RoutingDecision getRoutingDecision() {
		CallUtil.RoutingDecision routingDecision = null;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			routingDecision = (CallUtil.RoutingDecision) extras.getSerializable("should_zaldatia_routing_decision");
		}

		if (routingDecision == null || !routingDecision.isRoutable()) {
			CallUtil callUtil = new CallUtil(zaldatia, phoneNumber);

			routingDecision = new CallUtil.RoutingDecision();

			routingDecision.setRoutable(true);
			callType = callUtil.calculateCallType(zaldatia, phoneNumber,
					zaldatia.isCallFromApp(), routingDecision.isRoutable());
		}

		return routingDecision;
	}

	/**
	 * Shows the paid layout first. It switches to the free layout only when ZaldatiaUtil allows a
	 * free call and the rate marks the callee as a user. Otherwise the rate text is filled only
	 * when both rate and currency are non-empty: package name for a sign-up package, unlimited for
	 * more than two free minutes, or else a per-minute rate.
	 */
	private void togglePaid_FreeCallViewsVisibility(CallRateResponse callRate) {
		paidCallLayout.setVisibility(View.VISIBLE);
		freeCallLayout.setVisibility(View.GONE);
		if (callRate != null) {
			if (ZaldatiaUtil.isFreeCallPossible(this, edgeEnabled) && callRate.isZaldatiaUser() ) {
				isFreeCallPossible = true;
				paidCallLayout.setVisibility(View.GONE);
				freeCallLayout.setVisibility(View.VISIBLE);
				TextView iconMessage = (TextView) freeCallLayout
						.findViewById(resource.whitelabel.vender.AppVenderResource.id._wifi_call);
				iconMessage.setText(getString(
						resource.whitelabel.vender.AppVenderResource.string.app_name)
						+ "\n"
						+ getString(resource.whitelabel.vender.AppVenderResource.string.call_splash_message_part_0_a));
			} else {

				if (!TextUtils.isEmpty(callRate.getRate())
						&& !TextUtils.isEmpty(callRate.getBaseCurrency())) {
					
					if (callRate.isSignupPackage()) {
						callDescription.setText(getString(
								resource.whitelabel.vender.AppVenderResource.string.call_splash_message_part_0_a,
								type, getString(resource.whitelabel.vender.AppVenderResource.string.lbl_at)));
						rate.setTextColor(getResources().getColor(
								resource.whitelabel.vender.AppVenderResource.color.orange));
						rate.setText(callRate.getCallPackageName());

					} else {
						
						if (callRate.getFreeMinutes().intValue() > 2) {
							callDescription.setText(getString(
									resource.whitelabel.vender.AppVenderResource.string.call_splash_message_part_0_a,
									type, getString(resource.whitelabel.vender.AppVenderResource.string.lbl_at)));
							rate.setTextColor(getResources().getColor(
									resource.whitelabel.vender.AppVenderResource.color.orange));
							rate.setText(getString(resource.whitelabel.vender.AppVenderResource.string.text_unlimited));

						} else {
							callDescription.setText(getString(
									resource.whitelabel.vender.AppVenderResource.string.call_splash_message_part_0_a,
									type, getString(resource.whitelabel.vender.AppVenderResource.string.lbl_at)));
							rate.setTextColor(getResources().getColor(
									resource.whitelabel.vender.AppVenderResource.color.orange));
							rate.setText(getString(resource.whitelabel.vender.AppVenderResource.string.rate_per_min,
									callRate.getRate() + callRate.getBaseCurrency()));
						}
					}
				}
			}

		} else {
			// A null rate shows the not-available text with the domain string filled in.
			rate.setText(getString(resource.whitelabel.vender.AppVenderResource.string.rate_if_not_availabel,
					getString(resource.whitelabel.vender.AppVenderResource.string.domain)));
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The flag is set so a pending RouteCallTimer or a late rate response cannot start the
		// call after the user leaves.
		isCallCancled = true;
		finish();
	}


}
