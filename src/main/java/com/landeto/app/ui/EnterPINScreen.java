/*
 * Collects a four-digit verification PIN, either typed into four single-character fields or filled
 * in automatically from an incoming SMS, and sends it to the server for the number taken from the
 * launching intent. onCreate reads the number parts from the extras, wires the fields so focus
 * moves forward on entry and back on deletion, and starts a one-minute countdown that keeps the
 * resend link locked. The SMS receiver is registered in onResume and unregistered in onPause, so
 * auto-fill only happens while the screen is in the foreground. Both typed and SMS-filled PINs go
 * through VerifyPinTask and onVerifyPinTaskListener, which stores the returned session and phone
 * details and opens the next screen. Resend requests report back to the activity itself, which
 * only shows the server message.
 */
package com.landeto.app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.ResendRegCodeTask;
import com.landeto.app.task.VerifyPinTask;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Acts as the key listener for all four digit fields, to handle backspace navigation, and as the
 * result listener for resend requests.
 */
public class EnterPINScreen extends ActionBarActivity implements
		OnKeyListener, ITaskListener<String> {

	/**
	 * System broadcast action for incoming SMS, used as the receiver's filter in onResume.
	 */
	private static final String REG_CODE_SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Last PIN sent for verification; it is written to preferences only after the server accepts
	 * it.
	 */
	private String regCode= "";
	private String numberWithoutCC= "";
	private String countryCode=  "";
	/**
	 * Country code followed by the national number, with a leading "+" removed; for example "+44"
	 * and "7700900000" give "447700900000". Both the verify and resend tasks send this value.
	 */
	private String fullNumber =  "";

	/**
	 * Extra key that is put as true on the intent opening EditProfileScreen after a successful
	 * verification.
	 */
	public static String KEY_isFromRegistration = "registration";
	private ImageView ivConfirmBtn;
    TextView tvResendPin;
	private MyCountDownTimer myCountDownTimer;
	EditText codeTxt1;
	EditText codeTxt2;
	EditText codeTxt3;
	EditText codeTxt4;
	/**
	 * 67 is the value of KeyEvent.KEYCODE_DEL, the backspace key.
	 */
	private final int BACKSPACE_EVENT = 67;
    String clientId = "";
    String alternateNumber = "";
    /**
     * Message prefixes loaded from string resources in onCreate; the SMS receiver compares message
     * bodies against them to decide where the PIN digits sit.
     */
    private String SIGNUP_TEXT_SMS;
    private String LOGIN_TEXT_SMS;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.enter_pin_screen);
		
		// Without extras every number field stays an empty string, so fullNumber is also "".
		if(getIntent().getExtras() != null){
			if(getIntent().getExtras().containsKey(IntentExtraKeys.EXTRA_NUMBER))
				numberWithoutCC = getIntent().getExtras().getString(IntentExtraKeys.EXTRA_NUMBER);
			if(getIntent().getExtras().containsKey(IntentExtraKeys.EXTRA_COUNTRY_CODE))
				countryCode = getIntent().getExtras().getString(IntentExtraKeys.EXTRA_COUNTRY_CODE);
			if(getIntent().getExtras().containsKey(IntentExtraKeys.EXTRA_CLIENT_ID))
				clientId = getIntent().getExtras().getString(IntentExtraKeys.EXTRA_CLIENT_ID);
            if(getIntent().getExtras().containsKey(IntentExtraKeys.EXTRA_ALTERNATE_NO))
                alternateNumber = getIntent().getExtras().getString(IntentExtraKeys.EXTRA_ALTERNATE_NO);
            fullNumber = countryCode+numberWithoutCC;
			if(fullNumber.startsWith("+"))
				fullNumber = fullNumber.substring(1);
		}
        SIGNUP_TEXT_SMS = getString(AppVenderResource.string.lbl_signup_verifying_pin);
        LOGIN_TEXT_SMS = getString(AppVenderResource.string.lbl_login_verifying_pin);
		ivConfirmBtn = (ImageView) findViewById(AppVenderResource.id.iv_confirm_btn);
        tvResendPin = (TextView) findViewById(AppVenderResource.id.tvResendPin);
        // The resend link starts disabled and half transparent; only the timer's onFinish enables
        // it again.
        tvResendPin.setEnabled(false);
        ZaldatiaUtil.setAlpha(tvResendPin,(float) 0.5);

        // 60000 ms in total with 1000 ms ticks: the link stays locked for one minute, and its
        // label counts down once per second.
        myCountDownTimer = new MyCountDownTimer(60000, 1000);
        myCountDownTimer.start();

		codeTxt1 = (EditText) findViewById(AppVenderResource.digit_1);
		codeTxt1.setOnKeyListener(this);
		codeTxt2 = (EditText) findViewById(AppVenderResource.digit_2);
		codeTxt2.setOnKeyListener(this);
		codeTxt3 = (EditText) findViewById(AppVenderResource.digit_3);
		codeTxt3.setOnKeyListener(this);
		codeTxt4 = (EditText) findViewById(AppVenderResource.digit_4);
		codeTxt4.setOnKeyListener(this);
		codeTxt1.setPressed(true);
		// afterTextChanged moves focus on once the field holds a digit; onTextChanged splits a
		// second character typed into an already filled field across this field and the next one.
		codeTxt1.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				if (codeTxt1.length() > 0) {
					codeTxt2.requestFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Example: field 1 holds "3" and the user types "7", so s is "37". Field 1 keeps
				// "3", field 2 gets "7", and the cursor goes after it. Setting the text fires this
				// watcher again, but the length is then 1, so neither branch runs.
				if (codeTxt1.length() == 2 && codeTxt2.length() == 0) {
					codeTxt1.setText(""+ s.toString().charAt(0));
					codeTxt2.requestFocus();
					codeTxt2.setText(""+ s.toString().charAt(1));
					codeTxt2.setSelection(1);
				} else if (codeTxt1.length() == 2 && codeTxt2.length() > 0) {
					codeTxt1.setText(""+ s.toString().charAt(0));
					codeTxt2.requestFocus();
					// A filled field 2 is overwritten only when start is 1, meaning the new
					// character was inserted after field 1's existing digit.
					if (start == 1) {
						codeTxt2.setText("");
						codeTxt2.setText(""+ s.toString().charAt(1));
					}
					codeTxt2.setSelection(1);
				}
			}
		});

		// Follows the same pattern as field 1. When field 2 is emptied, focus also returns to
		// field 1 with the cursor after its digit.
		codeTxt2.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				if (codeTxt2.length() > 0) {
					codeTxt3.requestFocus();
				} else if (codeTxt2.length() == 0 && codeTxt1.length() > 0) {
					codeTxt1.requestFocus();
					codeTxt1.setSelection(1);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Example: field 2 holds "5" and "8" is typed after it. Field 2 keeps "5", and "8"
				// moves into field 3.
				if (codeTxt2.length() == 2 && codeTxt3.length() == 0) {
					codeTxt2.setText(""+ s.toString().charAt(0));
					codeTxt3.requestFocus();
					codeTxt3.setText(""+ s.toString().charAt(1));
					codeTxt3.setSelection(1);
				} else if (codeTxt2.length() == 2 && codeTxt3.length() > 0) {
					codeTxt2.setText(""+ s.toString().charAt(0));
					codeTxt3.requestFocus();
					if (start == 1) {
						codeTxt3.setText("");
						codeTxt3.setText(""+ s.toString().charAt(1));
					}
					codeTxt3.setSelection(1);
				}
			}
		});
		// When field 3 is emptied, focus goes to the nearest earlier field that still holds a
		// digit, checking field 2 before field 1.
		codeTxt3.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (codeTxt3.length() > 0) {
					codeTxt4.requestFocus();
				} else if (codeTxt3.length() == 0) {
					if (codeTxt2.length() > 0) {
						codeTxt2.requestFocus();
						codeTxt2.setSelection(1);
					} else if (codeTxt1.length() > 0) {
						codeTxt1.requestFocus();
						codeTxt1.setSelection(1);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (codeTxt3.length() == 2 && codeTxt4.length() == 0) {
					codeTxt3.setText(""+ s.toString().charAt(0));
					codeTxt4.setText(""+ s.toString().charAt(1));
					codeTxt4.requestFocus();
					codeTxt4.setSelection(1);
				} else if (codeTxt3.length() == 2 && codeTxt4.length() > 0) {
					codeTxt3.setText(""+ s.toString().charAt(0));
					codeTxt4.requestFocus();
					if (start == 1) {
						codeTxt4.setText("");
						codeTxt4.setText(""+ s.toString().charAt(1));
					}
					codeTxt4.setSelection(1);
				}
			}
		});
		// The last field has no next field, so it never moves focus forward. It only steps back
		// when emptied, searching fields 3, 2 and 1 in that order.
		codeTxt4.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (codeTxt4.length() == 0) {
					if (codeTxt3.length() > 0) {
						codeTxt3.requestFocus();
						codeTxt3.setSelection(1);
					} else if (codeTxt2.length() > 0) {
						codeTxt2.requestFocus();
						codeTxt2.setSelection(1);
					} else if (codeTxt1.length() > 0) {
						codeTxt1.requestFocus();
						codeTxt1.setSelection(1);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		codeTxt4.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this fires on either an Enter key-down event
                // or the Done IME action. Returning false lets the default editor handling run as
                // well.
                if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN||actionId==EditorInfo.IME_ACTION_DONE) {
                	// With a null view, hideSoftKeyboard does nothing.
                	EnterPINScreen.this.onConfirmClicked(null);
                }
                return false;
            }
        });
	}
	/**
	 * Locks the link again and starts a fresh 60-second countdown before sending the request; the
	 * result arrives in this activity's onTaskResult.
	 */
	public void OnResendPINClicked(View view) {
        tvResendPin.setEnabled(false);
        ZaldatiaUtil.setAlpha(tvResendPin,(float) 0.5);
        myCountDownTimer = new MyCountDownTimer(60000, 1000);
        myCountDownTimer.start();
        new ResendRegCodeTask(this,fullNumber, getApplicationContext()).execute();
	}
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(REG_CODE_SMS_ACTION);
		// Integer.MAX_VALUE puts this receiver ahead of lower-priority receivers for the ordered
		// SMS broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(regCodeSMSReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops ticks from writing to the view after the activity is gone.
		// The unregister call sits in a try block because onPause has usually unregistered the
		// receiver already, and a second unregister throws; that exception is ignored.
		if (myCountDownTimer != null)
			myCountDownTimer.cancel();
		try {
			if (regCodeSMSReceiver != null)
				unregisterReceiver(regCodeSMSReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onTaskResult(String response, Exception exception) {
		if (exception != null) {
			ToastNotificationUtil.showFailureMessageToast(getApplicationContext(), exception);
		} else {
			JSONObject jsonObject = ZaldatiaUtil.extractValidResponse(this,response, getApplicationContext());
			if (jsonObject != null) {
				String successMsg = jsonObject.optString("msg");
				ToastNotificationUtil.showMessageToast(getApplicationContext(), successMsg);
			}
		}
	}

    /**
     * onPreExecute shows dialog id 1, which onCreateDialog builds. The result handler removes that
     * dialog, re-enables confirm, and on a valid response saves the login state before navigating.
     */
    ITaskListener<String> onVerifyPinTaskListener = new ITaskListener<String>() {

        @Override
        public void onPreExecute() {
            showDialog(1, null);
        }

        @Override
        public void onTaskResult(String response,Exception exception) {
        	try {
				// Removal is guarded, and any error is only printed, so the result is still
				// processed.
				removeDialog(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
            // Re-enables the confirm button, which the SMS path disables before it auto-submits.
            ivConfirmBtn.setEnabled(true);
            if (exception != null) {
                ToastNotificationUtil.showFailureMessageToast(getApplicationContext(), exception);
            } else {
                JSONObject jsonObject = ZaldatiaUtil.extractValidResponse(EnterPINScreen.this,response, getApplicationContext());
                if (jsonObject != null) {

                    if (regCode != null && regCode.length() > 0)
                        ZaldatiaPreference.getAppPrefEditor().putString("regCode", regCode).commit();

                    String landingStatus = jsonObject.optString("return");
                    String numberWithoutCountryCode = jsonObject.optString("number");
                    String countryCode = jsonObject.optString("numberCode");
                    String fullNumber = jsonObject.optString("phoneNo");
                    String sessionId = jsonObject.optString("sessionId");
                    String successMsg = jsonObject.optString("msg");
                    String oldUsername = ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo", "");

                    boolean blShouldSyncContacts = false;
                    // A different number from the stored "fullPhoneNo", including the first login
                    // when nothing is stored yet, clears the previous user's data and marks
                    // contacts for sync. The database is re-initialized only when a previous user
                    // was stored.
                    if (!fullNumber.equalsIgnoreCase(oldUsername)) {
                        Logger.i("Users mismatch");
                        blShouldSyncContacts = true;

                        if (oldUsername.length() > 0)
                            DBWrapper.getInstance().initializeDB();
                        ZaldatiaUtil.clearOldUserData();
                    }
                    ZaldatiaPreference.getAppPrefs().edit().putString("PhoneNo", numberWithoutCountryCode).commit();
                    ZaldatiaPreference.getAppPrefs().edit().putString("fullPhoneNo", fullNumber).commit();
                    // The server's numberCode is stored with a "+" prefix; for example "44"
                    // becomes "+44".
                    ZaldatiaPreference.getAppPrefs().edit().putString("countryCode", "+" + countryCode).commit();
                    
                    ZaldatiaPreference.getAppPrefEditor().putString("session_id", sessionId).commit();
                    ZaldatiaPreference.getAppPrefEditor().putBoolean("isLoggedIn", true).commit();
                    ZaldatiaPreference.getAppPrefs().edit().putString("alternateNo", alternateNumber).commit();

                    if (blShouldSyncContacts)
                        ZaldatiaUtil.checkSynconLoginSuccessfull();

                    String sipPassword = jsonObject.optString("sipPassword");
                    // The value arrives Base64-encoded and is turned into UTF-8 text. UTF-8 is a
                    // charset every Java platform must support.
                    byte[] data = Base64.decode(sipPassword, Base64.DEFAULT);
                    try {
                        sipPassword = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // the decoded value carries 2 leading and 3 trailing filler characters
                    sipPassword = sipPassword.substring(2);
                    // The decoded text needs at least 5 characters, otherwise substring throws
                    // StringIndexOutOfBoundsException. For example, a 9-character value keeps its
                    // 4 middle characters.
                    sipPassword = sipPassword.substring(0, sipPassword.length() - 3);

                    ZaldatiaPreference.getAppPrefEditor().putString("sipPassword", sipPassword).commit();

                    ToastNotificationUtil.showMessageToast(getApplicationContext(), successMsg);

                    // The status is stored before navigation. "DASHBOARD" opens ZaldatiaMain and
                    // "PROFILE" opens EditProfileScreen; any other value opens nothing, but the
                    // screen still finishes.
                    ZaldatiaPreference.putString("landing_status", landingStatus);

                    if (landingStatus.equals("DASHBOARD")) {
                        startActivity(new Intent(getApplicationContext(),
                                ZaldatiaMain.class));
                    } else if (landingStatus.equals("PROFILE")) {
                        Intent profileIntent = new Intent(getApplicationContext(),
                                EditProfileScreen.class);
                        profileIntent.putExtra(KEY_isFromRegistration, true);
                        startActivity(profileIntent);
                    }
                    finish();

                }
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1 is the only id handled; any other id returns null.
        switch (id) {
            case 1:
                ProgressDialog progressDialog = ProgressDialog.show(this,
                		getString(AppVenderResource.string.connecting),
                		getString(AppVenderResource.string.please_wait));
                // Cancelable, so the user can dismiss the dialog; dismissing it does not stop the
                // running task.
                progressDialog.setCancelable(true);
                return progressDialog;
        }
        return null;
    }

	@Override
	protected void onPause() {
		// Unregisters here so the SMS receiver only fills the fields while the screen is visible.
		// The exception is ignored, as in onDestroy.
		try {
			if (regCodeSMSReceiver != null)
				unregisterReceiver(regCodeSMSReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	}
	
	/**
	 * Reads the raw PDUs from the "pdus" extra, skips entries that are not byte arrays or that
	 * fail to parse, and checks each message body against the login and signup prefixes.
	 */
	private BroadcastReceiver regCodeSMSReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras == null)
				return;
			Object pdus = extras.get("pdus");
			if (!(pdus instanceof Object[]))
				return;
			Object[] objs = (Object[]) pdus;
			for (Object obj : objs) {
				if (!(obj instanceof byte[]))
					continue;
				byte[] buff = (byte[]) obj;

				SmsMessage message = SmsMessage.createFromPdu(buff);
				if (message == null)
					continue;
				String text = message.getMessageBody();
				if (text == null)
					continue;
				// In a login message the PIN is the 4 characters just before the last character.
				// For a 40-character body, first is 35 and last is 39, so characters 35 to 38 are
				// used. The guard skips bodies shorter than 5 characters.
				if (text.startsWith(LOGIN_TEXT_SMS)) {
                    int first = text.length() - 5;
					int last = first + 4;
					if (first < 0 || last > text.length())
						continue;
					text = text.substring(first, last);
					codeTxt1.setText(String.valueOf(text.charAt(0)));
					codeTxt2.setText(String.valueOf(text.charAt(1)));
					codeTxt3.setText(String.valueOf(text.charAt(2)));
					codeTxt4.setText(String.valueOf(text.charAt(3)));
					codeTxt4.requestFocus();
					codeTxt4.setSelection(1);

					// Disables confirm while the auto-submitted verification runs; the verify
					// listener enables it again.
					ivConfirmBtn.setEnabled(false);

					regCode = text;
					// Every matching message in the broadcast starts its own verification task.
					new VerifyPinTask(onVerifyPinTaskListener, fullNumber, text,getApplicationContext()).execute();
				} else if (text.startsWith(SIGNUP_TEXT_SMS)) {
                    // In a signup message the PIN sits at a fixed offset, characters 35 to 38;
                    // bodies shorter than 39 characters are skipped.
                    int first = 35;
					int last = first + 4;
					if (last > text.length())
						continue;
					text = text.substring(first, last);
					codeTxt1.setText(String.valueOf(text.charAt(0)));
					codeTxt2.setText(String.valueOf(text.charAt(1)));
					codeTxt3.setText(String.valueOf(text.charAt(2)));
					codeTxt4.setText(String.valueOf(text.charAt(3)));
					codeTxt4.requestFocus();
					codeTxt4.setSelection(1);

					ivConfirmBtn.setEnabled(false);

					regCode = text;
					new VerifyPinTask(onVerifyPinTaskListener, fullNumber, text,getApplicationContext()).execute();
				}
			}
		}
	};
	public void hideSoftKeyboard(View view) {
		if (view != null) {
			// Hides the keyboard using the given view's window token; a null view is ignored.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	/**
	 * All four fields must be filled, otherwise a toast asks for a valid PIN. The digits are
	 * joined in field order and sent together with fullNumber.
	 */
	public void onConfirmClicked(View view) {
		if (codeTxt1.getText().toString().isEmpty()|| codeTxt2.getText().toString().isEmpty()
				|| codeTxt3.getText().toString().isEmpty() || codeTxt4.getText().toString().isEmpty()) {
			ToastNotificationUtil.showMessageToast(getApplicationContext(),getString(AppVenderResource.string.valid_enter_pin_number));
			return;
		} else {
			regCode = codeTxt1.getText().toString()+ codeTxt2.getText().toString()
					+ codeTxt3.getText().toString()+ codeTxt4.getText().toString();
			hideSoftKeyboard(view);
			new VerifyPinTask(onVerifyPinTaskListener, fullNumber, regCode,getApplicationContext()).execute();
		}
	}

    /**
     * A backspace key-down on field 2, 3 or 4 moves focus to the previous field when the current
     * field is already empty. The cursor is placed after the previous field's digit if it has one.
     * Field 1 falls to the default branch and returns false.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.i("keycode", "" + keyCode);
        Log.i("keyevent", "" + event.getAction());
        if (event.getKeyCode() == BACKSPACE_EVENT
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.et_digit_2:
                    if (codeTxt2.length() == 0)
                        codeTxt1.requestFocus();
                    if (codeTxt1.getText().toString().length() >= 1)
                        codeTxt1.setSelection(1);
                    break;

                case R.id.et_digit_3:
                    if (codeTxt3.length() == 0)
                        codeTxt2.requestFocus();
                    if (codeTxt2.getText().toString().length() >= 1)
                        codeTxt2.setSelection(1);
                    break;

                case R.id.et_digit_4:
                    if (codeTxt4.length() == 0)
                        codeTxt3.requestFocus();
                    if (codeTxt3.getText().toString().length() >= 1)
                        codeTxt3.setSelection(1);
                    break;

                default:
                    return false;
            }
        }
        // Returns true only for a Back key-down event, which consumes it at the field. Backspace
        // returns false here, so the field still deletes the character itself.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN;
    }


	/**
	 * Drives the resend link: each tick shows the remaining time in the label, and the finish call
	 * unlocks the link.
	 */
	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {

            // An empty argument fills the label format with no time suffix.
            tvResendPin.setText(getString(AppVenderResource.string.lbl_resend_pin_val,""));
            tvResendPin.setEnabled(true);
            tvResendPin.setPressed(true);
            ZaldatiaUtil.setAlpha(tvResendPin,(float) 1);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Example: 59000 ms left gives 0 minutes and 59 seconds, so " (00:59)" is inserted
			// into the label.
			String minutes = String.format(
					"%02d:%02d",
					millisUntilFinished / 1000 / 60,
					millisUntilFinished / 1000 % 60);
			minutes = " (" + minutes + ")";
			tvResendPin.setText(getString(AppVenderResource.string.lbl_resend_pin_val,minutes));
		}
	}

}
