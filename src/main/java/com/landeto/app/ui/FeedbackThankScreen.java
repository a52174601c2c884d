/*
 * Sends post-call feedback in the background and then closes itself after a short delay. onCreate
 * fills a CallFeedbackRequest with device, OS, app version, user name, user agent and the feedback
 * URL, and copies up to three optional selections from the launching intent. It then starts
 * CallFeedbackTask and schedules finish three seconds later. Until then, the support action can
 * start an outgoing call through SipService when the network allows it.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.app.data.beans.CallFeedbackRequest;
import com.landeto.app.service.SipService;
import com.landeto.app.task.CallFeedbackTask;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.utils.country.CurrentLocation;
import com.zaldatia.sip.SipCallTerminationType;

import resource.whitelabel.vender.AppVenderResource;

public class FeedbackThankScreen extends Activity {
	/**
	 * Public action string that other components can use to target this screen.
	 */
	public static final String ACTION_CALL_FEEDBACK_THANK = "com.landeto.app.action.call.FEEDBACK_THANK";
	private LinearLayout feedbackThanksHeader;
	private TextView contactSupportLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.feedback_thank);
		feedbackThanksHeader = (LinearLayout)findViewById(AppVenderResource.id.feedbackThanksHeader);
		contactSupportLink = (TextView)findViewById(AppVenderResource.id.contact_support_link);
		// LinkMovementMethod makes links inside the support text respond to taps.
		contactSupportLink.setMovementMethod(LinkMovementMethod.getInstance());
		Bundle bundle = getIntent().getExtras();
		CallFeedbackRequest callfeedback = new CallFeedbackRequest();
		callfeedback.setImei(CallUtil.getDeviceId());
		callfeedback.setOsv(Build.VERSION.SDK);
		callfeedback.setApv(ZaldatiaUtil.getAppVersion(this));
		// The base URL resource is a format string, filled here with the domain resource.
		callfeedback.setFeedbackUrl(getString(AppVenderResource.string.base_url, getString(AppVenderResource.string.domain)));
		callfeedback.setUName(ZaldatiaPreference.getUserName(this));
		callfeedback.setUseragent(ZaldatiaUtil.getUserAgent(this));
		// Each optional extra is copied only when present, so a missing selection leaves that
		// request field unset.
		if(bundle.getString("main_feedback_id")!=null){
			callfeedback.setOf(bundle.getString("main_feedback_id"));
		}
		if(bundle.getString("checked_options")!=null){
			callfeedback.setCp(bundle.getString("checked_options"));
		}
		if(bundle.getString("unchecked_options")!=null){
			callfeedback.setUp(bundle.getString("unchecked_options"));
		}
		// The task starts before the delayed finish is scheduled, so the request is already under
		// way when the screen closes.
		new CallFeedbackTask(this, callfeedback, true).execute();
		finishScreen();
	}
	
	
	/**
	 * A Handler created on the main thread posts finish() 3000 ms later, leaving three seconds to
	 * read the thank-you text or tap support.
	 */
	private void finishScreen() {
		final Handler handler = new Handler();
		Runnable runInUIThread = new Runnable() {
			@Override
			public void run() {
				finish();
			}
		};
		handler.postDelayed(runInUIThread, 3000);
		
	}
	
	/**
	 * Does nothing when no CurrentLocation instance exists. The number dialed is the selected
	 * country's short number, which is also passed on in E.164 form.
	 */
	public void onSupportClicked(View view){
		final CurrentLocation currentLocation = CurrentLocation.getInstance(this);
		if(currentLocation != null) {
			boolean shouldEnableCallingOnEdge = false;
			try {
				shouldEnableCallingOnEdge = Boolean.parseBoolean(getString(AppVenderResource.string.should_enable_calling_on_edge));
			} catch (Exception e) {
				e.printStackTrace();
			}
			boolean canPlaceCall = false;
			// Wi-Fi always allows the call. Otherwise, if the edge-calling resource parses to
			// true, any data plan is enough; if not, a high-speed mobile network is needed. Only
			// the text "true", in any case, parses to true.
			if(NetworkUtils.isWifiConnected()) {
				canPlaceCall = true;
			} else if(shouldEnableCallingOnEdge) {
				canPlaceCall = NetworkUtils.isDataPlanAvailable();
			} else {
				canPlaceCall = NetworkUtils.isHighSpeedMobileNetworkAvailable();
			}
			// The intent is built before the network decision but started only when canPlaceCall
			// is true, marked with the GSM termination type and the "free" rate label.
			Intent intent = new Intent(this, SipService.class);
			intent.setAction("com.landeto.app.service.SipService.START_FOR_OUTGOING_CALL");
			intent.putExtra("outgoingCallNumber", CallUtil.convertToE164(this, CurrentLocation.getInstance(getApplicationContext()).getSelectedCountry().getCountrySN()));
			intent.putExtra("outgoingDialedCallNumber", CurrentLocation.getInstance(getApplicationContext()).getSelectedCountry().getCountrySN());
			if (canPlaceCall) {
				intent.putExtra("outgoingCallTerminationType", SipCallTerminationType.GSM.getValue());
				intent.putExtra("outgoingCallRateInfo", getString(AppVenderResource.string.free));
				startService(intent);
			} else {
				ToastNotificationUtil.showMessageToast(this, getString(AppVenderResource.string.gprs_wifi_not_available));
			}
		}
	}
}
