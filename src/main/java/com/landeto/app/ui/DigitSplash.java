/*
 * Runs the phone-number signup step and waits for the PIN that comes back by SMS. onCreate reads
 * the number and country code from the intent, starts a SignupTask with the country code minus any
 * leading '+', and starts a 60-second timer. A valid signup response opens EnterPINScreen; an
 * invalid one returns to EnterNumberScreen. While the activity is resumed, an SMS receiver looks
 * for a four-character code from the app-named sender and starts a VerifyPinTask. A valid
 * verification stores the user's details and opens ZaldatiaMain. If the timer runs out first, it
 * opens EnterPINScreen with the full number.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsMessage;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.TextView;

import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.SignupTask;
import com.landeto.app.task.VerifyPinTask;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.StringUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class DigitSplash extends Activity{

	private MyCountDownTimer myCountDownTimer;
	final long TIME_TO_WAIT = 3000;
	private String phoneNumber;
	private String countryCode;
	private String fullPhoneNumber = null;


	ITaskListener<String> onSignupTaskListener = new ITaskListener<String>() {

		@Override
		public void onTaskResult(String response, Exception e) {
			// extractValidResponse yields null for an unusable response, and that null picks the
			// fallback branch below.
			JSONObject resultObject = ZaldatiaUtil.extractValidResponse(DigitSplash.this,response,DigitSplash.this.getApplicationContext());
			if (resultObject!=null) {
				String returnV = resultObject.optString("return");
				String number = resultObject.optString("number");
				String countryCode = resultObject.optString("numberCode");
				String number_with_code = resultObject.optString("phoneNo");
				String signup_msg = resultObject.optString("msg");
				// store data and call registration code receive screen

				Intent intent = new Intent(getApplicationContext(), EnterPINScreen.class);
				// The number and country code passed on are the server's "number" and "numberCode"
				// values, not the values typed in.
				intent.putExtra(IntentExtraKeys.EXTRA_NUMBER, number);
				intent.putExtra(IntentExtraKeys.EXTRA_COUNTRY_CODE, countryCode);
				startActivity(intent);
				finish();
			}else{
				Intent intent = new Intent(getApplicationContext(), EnterNumberScreen.class);
				intent.putExtra(IntentExtraKeys.EXTRA_NUMBER, phoneNumber);
				startActivity(intent);
				finish();
			}
		}

		@Override
		public void onPreExecute() {
		}
	};
	
	ITaskListener<String> onVerifyPinTaskListener = new ITaskListener<String>() {

		@Override
		public void onTaskResult(String response, Exception e) {
			JSONObject resultObject = ZaldatiaUtil.extractValidResponse(DigitSplash.this,response,DigitSplash.this.getApplicationContext());

			if (resultObject!=null) {
				String returnV = resultObject.optString("return");
				String number = resultObject.optString("number");
				String countryCode = resultObject.optString("numberCode");
				String number_with_code = resultObject.optString("phoneNo");
				String sessionId = resultObject.optString("sessionId");
				String verify_msg = resultObject.optString("msg");
				// store data and call Main screen
				String oldUser = ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo","");
				boolean blShouldSyncContacts = false;

				// The returned full number is compared case-insensitively with the one stored from
				// the last login. On a mismatch, contacts are flagged for a sync and old user data
				// is cleared. The database is reinitialized only if a previous user existed: on a
				// first login oldUser is "", so initializeDB is skipped but the data is still
				// cleared.
				if(number_with_code.equalsIgnoreCase(oldUser)){

				} else {

					Logger.i("Users mismatch");
					///must clear previous user data
					blShouldSyncContacts = true;

					if(oldUser.length() >  0) {
						DBWrapper.getInstance().initializeDB();
					}
					ZaldatiaUtil.clearOldUserData();
				}

				//store the new user prefs

				ZaldatiaPreference.getAppPrefs().edit().putString("PhoneNo", number).commit();
				ZaldatiaPreference.getAppPrefs().edit().putString("fullPhoneNo",number_with_code).commit();
				// The country code is stored with a '+' prefix, so "44" is saved as "+44".
				ZaldatiaPreference.getAppPrefs().edit().putString("countryCode", "+" + countryCode).commit();

				if(blShouldSyncContacts) {
					ZaldatiaUtil.checkSynconLoginSuccessfull();
				}


				String sipPassword = resultObject.optString("sipPassword");
				// The stored "sipPassword" is not the raw field value: the field is Base64-decoded
				// as UTF-8 text and then trimmed by the two substring calls below.
				byte[] data = Base64.decode(sipPassword, Base64.DEFAULT);
				try {
					sipPassword = new String(data, "UTF-8");

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				sipPassword = sipPassword.substring(2);
				sipPassword = sipPassword.substring(sipPassword.length()-3, sipPassword.length());
				ZaldatiaPreference.getAppPrefEditor().putString("sipPassword", sipPassword).commit();
				ZaldatiaPreference.getAppPrefEditor().putString("session_id", sessionId).commit();
				ToastNotificationUtil.showMessageToast(getApplicationContext(), verify_msg);


				// "isLoggedIn" is written only after the number, country code, password and
				// session id have been saved.
				ZaldatiaPreference.getAppPrefEditor().putBoolean("isLoggedIn",true).commit();
				startActivity(new Intent(getApplicationContext(),ZaldatiaMain.class));
				finish();

			}else{
				// If verification fails, the user is sent to enter the PIN by hand, with the full
				// number passed along.
				Intent intent = new Intent(getApplicationContext(), EnterPINScreen.class);
				intent.putExtra(IntentExtraKeys.EXTRA_FULL_NUMBER, fullPhoneNumber);
				startActivity(intent);
				finish();
			}

		}

		@Override
		public void onPreExecute() {
		}
	};


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(AppVenderResource.layout.sending_digit_splash);

		TextView tvFullNumber = (TextView)findViewById(AppVenderResource.id.tv_full_number);

		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey(IntentExtraKeys.EXTRA_NUMBER)) {
				phoneNumber = getIntent().getExtras().getString(IntentExtraKeys.EXTRA_NUMBER);
			}
			if (getIntent().getExtras().containsKey(IntentExtraKeys.EXTRA_COUNTRY_CODE)) {
				countryCode = getIntent().getExtras().getString(IntentExtraKeys.EXTRA_COUNTRY_CODE);
			}
		}
		// fullPhoneNumber is built before the '+' is stripped below, so it keeps the country code
		// exactly as it arrived in the intent.
		fullPhoneNumber = countryCode+phoneNumber;

		// The timer runs for 60000 ms with 1000 ms ticks. onTick does nothing, so only the final
		// onFinish matters.
		myCountDownTimer = new MyCountDownTimer(60000, 1000);
		if(!fullPhoneNumber.isEmpty()){
			tvFullNumber.setText(fullPhoneNumber);
		}


		// The signup request gets the country code without '+': "+44" becomes "44".
		if (countryCode.startsWith("+")) {
			countryCode = countryCode.substring(1);
		}
		new SignupTask(onSignupTaskListener, phoneNumber, countryCode, getApplicationContext()).execute();
		myCountDownTimer.start();
	}

	protected void onDestroy() {
		// Cancelling the timer here stops onFinish from launching EnterPINScreen after this
		// activity is gone.
		if (myCountDownTimer != null) {
			myCountDownTimer.cancel();
		}
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		// The SMS receiver is registered only while the activity is resumed; onPause unregisters
		// it, and the two calls must stay paired.
		registerReceiver(regCodeSMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	protected void onPause() {
		unregisterReceiver(regCodeSMSReceiver);
		super.onPause();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			if (myCountDownTimer != null) {
				myCountDownTimer.cancel();
			}
			Intent intent = new Intent(getApplicationContext(), EnterPINScreen.class);
			// The timeout path passes the full number rather than separate number and country code
			// extras.
			intent.putExtra(IntentExtraKeys.EXTRA_FULL_NUMBER,  fullPhoneNumber);
			startActivity(intent);
			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	BroadcastReceiver regCodeSMSReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// "pdus" holds one raw PDU per message part, and each part is parsed and checked on
			// its own.
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			for (Object data : pdus) {
				byte[] byteData = (byte[]) data;
				SmsMessage msg = SmsMessage.createFromPdu(byteData);
				//get the sender number
				String number = msg.getOriginatingAddress();

				// Only messages whose sender address equals the app_name string (ignoring case)
				// are used; all others are skipped.
				if(number.equalsIgnoreCase(getString(AppVenderResource.string.app_name))){
					String smsText = msg.getMessageBody();
					String pinCode = StringUtils.extractNumberFromString(smsText);

					// Verification starts only when the extracted code is exactly four characters
					// long, and each matching part can start its own VerifyPinTask.
					if(!pinCode.isEmpty() && pinCode.length() == 4){
						new VerifyPinTask(onVerifyPinTaskListener, fullPhoneNumber, pinCode, getApplicationContext()).execute();
					}
				}
			}

		}
	};
}
