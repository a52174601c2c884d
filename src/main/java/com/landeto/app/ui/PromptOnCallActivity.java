/*
 * Takes an outgoing call request, checks the number and hands it to CallSplashScreen. onCreate
 * returns early after showing a dialog when the SIP manager disallows calls. Otherwise it reads
 * the number from the intent data, or from the EXTRA_PHONE_NUMBER extra, converts it to E.164 and
 * computes a call type. When the user is logged in and the service is on, it starts
 * CallSplashScreen with the number, the routing decision, the call type and pricing and state
 * extras copied from the incoming intent. Every other path finishes without starting anything.
 * fireNormalCallIntent places a plain dialer call to the unconverted number.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.utils.country.CurrentLocation;
import com.zaldatia.sip.VSipManager;

public class PromptOnCallActivity extends Activity {
	private String phoneNumber;
	private Zaldatia zaldatia;

	int minLength = 0;
	final int DEFAULT_EMERGENCY_LENGTH = 2;
	CallUtil.RoutingDecision routingDecision;
	int callType = 0;
	private String callRate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// check SIP token

		if (!VSipManager.getInstance().isIsSipCallAllowed()) {
			ZaldatiaUtil.showSipTerminationDialog(this,
					getString(R.string.lbl_locations_restriction),
					"You are not allowed to make call");
			// This path returns without calling finish itself, after handing off to the
			// termination dialog.
			return;
		}

		zaldatia = (Zaldatia) getApplicationContext();
		// The intent data is tried first, and the extras are used only when that gives an empty
		// number.
		phoneNumber = getPhoneNumber();

		if (!CallUtil.isPhoneValid(phoneNumber)) {
			ToastNotificationUtil.showMessageToast(zaldatia,
					getString(R.string.msg_invalid_number));
			finish();

		} else {
			CurrentLocation currentLocation = CurrentLocation.getInstance(zaldatia);

			String emerPhoneNumber = phoneNumber;
			// The E.164 form goes to call-type calculation and to CallSplashScreen, while
			// phoneNumber keeps the raw input for fireNormalCallIntent.
			String number = CallUtil.convertToE164(this, phoneNumber);

			CallUtil callUtil = new CallUtil(zaldatia, number);
			routingDecision = new CallUtil.RoutingDecision();
			routingDecision.setRoutable(true);
			callType = callUtil.calculateCallType(zaldatia, number,
					zaldatia.isCallFromApp(), true);

			if (ZaldatiaPreference.isLoggedIn(this)
					&& ZaldatiaPreference.isZaldatiaServiceOn(this)) {
				if ((!ZaldatiaPreference.isZaldatiaServiceOn(this))
						|| (!routingDecision.isRoutable())) {
					finish();
				} else {
					Intent i = new Intent();

					i.setClass(this, CallSplashScreen.class);
					i.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
					i.putExtra("should_zaldatia_routing_decision",
							routingDecision);
					i.putExtra("call_type", callType);
					// Each extra is copied from the incoming intent under the same key. A missing
					// value arrives as -1 for the int and long values, false for the booleans and
					// null for the strings.
					i.putExtra(
							getString(R.string.service_contact_call_rate),
							getIntent().getIntExtra(
									getString(R.string.service_contact_call_rate),
									-1));
					i.putExtra(
							getString(R.string.service_rate_currency_symbol),
							getIntent().getStringExtra(
									getString(R.string.service_rate_currency_symbol)));
					i.putExtra(getString(R.string.isbteluser_key), getIntent()
							.getBooleanExtra(getString(R.string.isbteluser_key),
									false));
					i.putExtra(getString(R.string.service_contact_package),
							getIntent().getStringExtra(
									getString(R.string.service_contact_package)));
					i.putExtra(
							getString(R.string.service_package_mins),
							getIntent().getIntExtra(
									getString(R.string.service_package_mins),
									-1));
					i.putExtra(getString(R.string.service_date_time),
							getIntent().getLongExtra(
									getString(R.string.service_date_time), -1));
					i.putExtra(
							getString(R.string.is_call_routable),
							getIntent().getBooleanExtra(
									getString(R.string.is_call_routable), false));
					i.putExtra(
							"call_state",
							getIntent().getBooleanExtra(
									"call_state", false));
					i.putExtra("termination_type", getIntent()
							.getStringExtra("termination_type"));
					startActivity(i);

					// Finishing after the hand-off keeps this screen from staying in the back
					// stack.
					finish();
				}
			} else
				finish();
		}
	}

	public void fireNormalCallIntent() {
		// Clears the application's capture flag before placing the call.
		zaldatia.setCaptureCall(false);
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ phoneNumber));
		// The NEW_TASK flag starts the dialer call in its own task.
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(callIntent);
	}

	private String getPhoneNumber() {
		String phoneNumber = ZaldatiaUtil.getPhoneNumberFromIntentData(this,
				getIntent(), false);

		// TextUtils.isEmpty treats both null and an empty string as missing.
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = getPhoneNumberFromExtras();

		}

		return phoneNumber;
	}

	private String getPhoneNumberFromExtras() {

		String phoneNumber = null;
		Bundle extras = getIntent().getExtras();
		// getExtras returns null when the intent has no extras, so the result is null and
		// isPhoneValid receives it.
		if (extras != null) {
			phoneNumber = extras.getString(Intent.EXTRA_PHONE_NUMBER);
		}

		return phoneNumber;
	}

}
