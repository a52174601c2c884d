/*
 * Runs a phone dial pad: the keypad buttons type into a number field with a key tone, and the call
 * button then opens a call prompt screen. The side button opens a chat window in IM or SMS mode.
 * onCreateView inflates the layout and finds the views, and onActivityCreated, which must run
 * after it, reads the calling preferences, attaches every listener and starts the tone generator
 * that onDestroy stops. A text watcher sets isAppUser and the side button's "IM"/"SMS" tag from
 * the typed number. call() and the chat button then read that shared state, so the latest typed
 * text decides SIP versus GSM and chat versus SMS.
 */
package com.landeto.app.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PresenceFinderResponse;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.location.GetConfigTask;
import com.landeto.app.location.LocationRequest;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.DTMFToneGenerator;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.utils.country.CurrentLocation;
import com.zaldatia.sip.SipCallTerminationType;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Acts as the click listener for all twelve keypad buttons, so every key press arrives at
 * onClick(View), which reads the character to insert from the button's tag.
 */
public class DialerFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "DialerFragment";
    private ImageView callBtn;
    private ImageView smsIMBtn;
    private ImageView delBtn;
    private EditText etPhoneNumber;
    /**
     * Created on demand in onActivityCreated, started there and stopped in onDestroy.
     */
    private DTMFToneGenerator dtmfToneGenerator;
    /**
     * Vibration lengths in milliseconds: the shorter one is used for a single delete, the longer
     * one when a long press clears the whole field.
     */
    long vibrationTime = 50;
    long vibrationTimeLong = 100;
    private Vibrator vbr;
    /**
     * Loaded from "call_using_3G" with a default of true; together with dataRoamingOff it decides
     * which network check the call button applies.
     */
    private boolean mobile3GDisabled;
    private DisplayMetrics metrics;
    private Context context;
    private boolean dataRoamingOff;
    private PresenceFinderResponse presenceFinderResponse;

    /**
     * When inputMethodUsed equals SELECTED_INPUT, the next key or delete press empties the field
     * first and switches to MANUAL_INPUT; its starting value of 0 matches neither constant.
     */
    private static final int MANUAL_INPUT = 1;
    private static final int SELECTED_INPUT = 2;
    private int inputMethodUsed = 0;
    float oneSmsCost = -1f;
    /**
     * Set only by the text watcher and read by call() to pick SIP or GSM termination.
     */
    private boolean isAppUser = false;
    String[] allowedPrefixes;
    /**
     * onResume calls getPermittedSeries only while this is non-null and empty; a null value skips
     * the request.
     */
    String allowedPrefixesString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for later use by intents, preference lookups and the dialog builder, all of which
        // run after the view exists.
        context = inflater.getContext();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        View numberView = inflater.inflate(AppVenderResource.layout.dialer, container, false);
        // Keypad listeners are attached to the freshly inflated view before it is returned, so the
        // buttons are live as soon as the view is shown.
        setDialPadListeners(numberView);
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // These lookups must succeed because onActivityCreated uses all four views without null
        // checks.
        callBtn = (ImageView) numberView.findViewById(AppVenderResource.id.callBtn1);
        smsIMBtn = (ImageView) numberView.findViewById(AppVenderResource.id.im_or_sms_Btn);
        etPhoneNumber = (EditText) numberView.findViewById(AppVenderResource.id.toNumberField);
        delBtn = (ImageView) numberView.findViewById(AppVenderResource.id.clearBtn);
        return numberView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If either preference read throws, that flag and any not yet read keep the field default
        // of false.
        try {
            mobile3GDisabled = ZaldatiaPreference.getBoolean("call_using_3G", true);
            dataRoamingOff = ZaldatiaPreference.getBoolean("call_on_data_roaming", true);
        } catch (Exception e) {
        }

        // With the cursor hidden and long presses consumed by returning true, the field gives no
        // text selection or paste popup, so the keypad is the only way to enter text.
        etPhoneNumber.setCursorVisible(false);
        etPhoneNumber.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        etPhoneNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The prefix check runs only once the text has 10 or more characters; for example,
                // 9 digits always show the SMS icon and clear isAppUser.
                if (s.length() >= 10) {
                    String number = s.toString();
                    if (Utils.isAppUserPrefix(number)) {
                        smsIMBtn.setImageResource(AppVenderResource.drawable.chat_btn);
                        smsIMBtn.setTag("IM");
                        isAppUser = true;
                    } else {
                        smsIMBtn.setImageResource(AppVenderResource.drawable.sms_btn);
                        smsIMBtn.setTag("SMS");
                        isAppUser = false;
                    }
                } else {
                    smsIMBtn.setImageResource(AppVenderResource.drawable.sms_btn);
                    smsIMBtn.setTag("SMS");
                    isAppUser = false;
                }


            }
        });
        // The generator is built only once and reused if onActivityCreated runs again, but start()
        // is called every time.
        if (dtmfToneGenerator == null) {
            dtmfToneGenerator = new DTMFToneGenerator(getActivity(), false);
        }
        dtmfToneGenerator.start();
        delBtn.setOnClickListener(delBtnOnClickListener);
        delBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true marks the long press as handled, so the single-delete click
                // listener does not also run.
                vbr.vibrate(vibrationTimeLong);
                etPhoneNumber.getEditableText().clear();
                return true;
            }
        });

        smsIMBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView smsBtn = (ImageView) v;
                String number = etPhoneNumber.getText().toString();
                // Text shorter than 11 characters is rejected with a toast before any tag is read,
                // so a 10-character number can carry the IM tag and still be refused here.
                if (number != null && number.length() < 11) {
                    ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(), getString(AppVenderResource.string.enter_valid_phone_number));
                } else if (smsBtn != null && smsBtn.getTag() != null) {
                    // Chat mode is true only when the tag is "IM", compared without regard to
                    // case.
                    boolean keyChatStatus = smsBtn.getTag().toString().equalsIgnoreCase("IM");
                    // The contact name is looked up with the raw typed text, while the chat gets
                    // the E.164 form; an empty name falls back to that E.164 number, and a null
                    // name is passed on as null.
                    String actualNumber = CallUtil.convertToE164(context, number);
                    String name = DBWrapper.getInstance().getContactName(number, 0L, true);
                    if (name != null && name.isEmpty()) {
                        name = actualNumber;
                    }
                    Intent improvedChatintent = new Intent(context, ImprovedChatWindow.class);
                    improvedChatintent.putExtra("message_id", -1);
                    improvedChatintent.putExtra("seen", 1);
                    improvedChatintent.putExtra("contact_name", name);
                    improvedChatintent.putExtra("from_screen", "conversation");
                    improvedChatintent.putExtra("contact_number", actualNumber);
                    improvedChatintent.putExtra("isGroupChat", false);
                    improvedChatintent.putExtra("roomName", actualNumber);
                    // Carries the IM/SMS choice made from the button tag to the chat window.
                    improvedChatintent.putExtra("chat_status", keyChatStatus);
                    improvedChatintent.putExtra("sms_rate", "-1");
                    context.startActivity(improvedChatintent);
                }
            }
        });

        callBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The two flags give four cases: both false allows a call only when there is
                // neither mobile data nor roaming; only mobile3GDisabled false blocks calls when
                // mobile data is connected; only dataRoamingOff false blocks calls when roaming;
                // both true skips every network check. For example, flags false and true with
                // mobile data connected show the 3G toast.
                if (!mobile3GDisabled && !dataRoamingOff) {
                    if (!NetworkUtils.isMobileDataConnected() && !NetworkUtils.isNetworkRoaming()) {
                        // call() handles empty text itself, filling in a number instead of
                        // dialing.
                        if (etPhoneNumber.getText() != null)
                            call();
                    } else {
                        ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(), "You cannot call over Wifi/3G, Check Settings");
                    }
                } else if (!mobile3GDisabled) {
                    if (!NetworkUtils.isMobileDataConnected()) {
                        if (etPhoneNumber.getText() != null)
                            call();
                    } else {
                        ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(), "You cannot call over 3G, Check Settings");
                    }
                } else if (!dataRoamingOff) {
                    if (!NetworkUtils.isNetworkRoaming()) {
                        if (etPhoneNumber.getText() != null)
                            call();
                    } else {
                        ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(), "You cannot call over Wifi, Check Settings");
                    }
                } else {
                    if (etPhoneNumber.getText() != null)
                        call();
                }


            }
        });
        callBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Fills in the last dialed number. With none stored, it fills in the stored
                // country code exactly as saved, without adding the "+" that call() adds, but only
                // once the current location is initialised.
                String lastCallMade = ZaldatiaPreference.getLastDialedNumber(context);
                if (TextUtils.isEmpty(lastCallMade)) {
                    CurrentLocation currentLocation = CurrentLocation.getInstance(context);
                    if (currentLocation.isInit()) {
                        etPhoneNumber.getText().clear();
                        etPhoneNumber.getEditableText().insert(0, ZaldatiaPreference.getAppPrefs().getString("countryCode", ""));
                    }
                } else {
                    etPhoneNumber.getText().clear();
                    etPhoneNumber.getEditableText().insert(0, lastCallMade);
                }
                // Returning true keeps the ordinary click, which would try to dial, from also
                // firing.
                return true;
            }
        });

        // The vibrator is fetched last; the listeners above use vbr only on later user presses,
        // after this method has returned.
        vbr = SystemServicesUtil.getInstance().getVibrator();
    }

    /**
     * Builds a location request from the stored phone number, session id, user agent, OS release
     * and app string resources. It then runs it as a background task against the base URL
     * formatted with the domain resource.
     */
    public void getPermittedSeries() {
        String mPhoneNumber = ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo", "");
        String partnerID = Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.partner_id);
        String action = Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.location_url_action);
        String apiMethod = Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.api_method);
        String ua = ZaldatiaUtil.getUserAgent(Zaldatia.getMainApplciationContext());
        String appVersion = Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.app_version);
        String geolocationUrl = Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.base_url, Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.domain));
        String sessionId = ZaldatiaPreference.getAppPrefs().getString("session_id", "");
        LocationRequest locationRequest = new LocationRequest(mPhoneNumber, partnerID, sessionId, apiMethod, action, "format", ua, appVersion,appVersion,Build.VERSION.RELEASE);
        GetConfigTask geolocationTask = new GetConfigTask(new GetConfigTask.LocationTaskListener<String>() {

            @Override
            public void onTaskResult(String result, Exception e) {
                if (result == null) {

                } else if (!result.isEmpty()) {

                } else {

                }
            }

            @Override
            public void onPreExecute() {
            }
        }, locationRequest, geolocationUrl,getActivity());
        // execute() starts the task, and the result comes back through the listener above.
        geolocationTask.execute();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Any exception from the preference or network lookups is printed and swallowed, so the
        // prefix check below still runs.
        try {
            if (!ZaldatiaPreference.getWifiCalling(context) || !NetworkUtils.isWifiConnected()) {
                if (ZaldatiaPreference.getMobileDataCalling(context)) {
                    if (!mobile3GDisabled) {
                        if (NetworkUtils.isMobileDataConnected()) {
                        }
                    } else {
                        if (NetworkUtils.isEdgeConnected()) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (allowedPrefixesString != null && allowedPrefixesString.isEmpty()) {
            getPermittedSeries();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Every keypad view is cast to ImageView, and each view's tag supplies the character that
     * onClick inserts.
     */
    private void setDialPadListeners(View view) {
        ((ImageView) view.findViewById(AppVenderResource.id.btn_1)).setOnClickListener(this);
        ((ImageView) view.findViewById(AppVenderResource.id.btn_2)).setOnClickListener(this);
        ((ImageView) view.findViewById(AppVenderResource.id.btn_3)).setOnClickListener(this);
        ((ImageView) view.findViewById(AppVenderResource.id.btn_4)).setOnClickListener(this);
        ((ImageView) view.findViewById(AppVenderResource.id.btn_5)).setOnClickListener(this);
        ((ImageView) view.findViewById(AppVenderResource.id.btn_6)).setOnClickListener(this);
        ((ImageView) view.findViewById(AppVenderResource.id.btn_7)).setOnClickListener(this);
        ((ImageView) view.findViewById(AppVenderResource.id.btn_8)).setOnClickListener(this);
        ((ImageView) view.findViewById(AppVenderResource.id.btn_9)).setOnClickListener(this);
        ((ImageView) view.findViewById(AppVenderResource.id.btn_0)).setOnClickListener(this);
        ((ImageView) view.findViewById(AppVenderResource.id.btn_star)).setOnClickListener(this);
        ((ImageView) view.findViewById(AppVenderResource.id.btn_hash)).setOnClickListener(this);
        // btn_0 doubles as the plus key: a long press swaps its tag to "+", runs the normal click
        // path and then restores the tag.
        ImageView plusSign = (ImageView) view.findViewById(AppVenderResource.id.btn_0);
        plusSign.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                view.setTag("+");
                onClick(view);
                // The tag must be "0" again, because onClick reads the tag on every later press of
                // this button.
                view.setTag("0");
                // Returning false leaves the long press unconsumed, so a plain click can follow on
                // release; the zero rule in onClick drops a 0 typed directly after the plus.
                return false;
            }
        });

    }

    @Override
    public void onClick(View v) {
        // A number chosen from elsewhere is replaced as soon as the user types, not appended to.
        if (inputMethodUsed == SELECTED_INPUT) {
            inputMethodUsed = MANUAL_INPUT;
            etPhoneNumber.setText("");
        }
        String str = (String) v.getTag();
        int buttonId = v.getId();
        // The tone is keyed by the button's view id, not by its tag.
        dtmfToneGenerator.generateTone(buttonId);
        int lBegin = etPhoneNumber.getSelectionStart();
        // A selection start of -1 means there is no cursor, so the character is appended at the
        // end.
        if (lBegin == -1)// at last place
        {
            lBegin = etPhoneNumber.getEditableText().length();
        }
        if (lBegin >= 0) {
            String numberText = etPhoneNumber.getText().toString();
            // Only one "+" is allowed: with text "+44", another plus press inserts nothing.
            if (!str.equals("+") || !numberText.contains("+")) {
                int indOfPlus = numberText.indexOf("+");
                // A 0 is skipped when the cursor sits right after the plus. For example, with text
                // "+" and the cursor at 1, indOfPlus 0 plus 1 equals 1, so nothing is inserted;
                // anywhere else the 0 goes in.
                if (!str.equals("0") || (indOfPlus <= -1) || (indOfPlus + 1 != lBegin))
                    etPhoneNumber.getEditableText().insert(lBegin, str);
            }
        }
    }

    /***
     * delete btn on click listener
     */
    final View.OnClickListener delBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Gives short vibration feedback on every press, even when the field is already empty.
            vbr.vibrate(vibrationTime);
            if (inputMethodUsed == SELECTED_INPUT) {
                inputMethodUsed = MANUAL_INPUT;
                etPhoneNumber.setText("");
            }
            if (etPhoneNumber.length() > 0) {
                int lBegin = etPhoneNumber.getSelectionStart();
                if (lBegin == -1)// at last place
                {
                    lBegin = etPhoneNumber.getEditableText().length();
                }
                // Deletes the character just before the cursor; for example, "123" with the cursor
                // at 3 becomes "12", and a cursor at 0 deletes nothing.
                if (lBegin > 0) {
                    etPhoneNumber.getEditableText().delete(lBegin - 1, lBegin);
                }
                if (etPhoneNumber.length() == 0) {
                }
            }
        }
    };

    /**
     * Shows an info dialog with the given title and message; the OK button has an empty handler,
     * so pressing it only closes the dialog.
     */
    private void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(AppVenderResource.drawable.info_icon)
                .setMessage(message)
                .setNeutralButton(getString(AppVenderResource.string.btn_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                })
                .show();
    }


    /**
     * An empty field does not dial. Instead it fills in the last dialed number, or the country
     * code, so that a second press places the call.
     */
    private void call() {
        String strPhoneNumber = etPhoneNumber.getText().toString();
        if (TextUtils.isEmpty(strPhoneNumber)) {
            String lastCallMade = ZaldatiaPreference.getLastDialedNumber(context);
            if (TextUtils.isEmpty(lastCallMade)) {
                String countryCode = ZaldatiaPreference.getAppPrefs().getString("countryCode", "");
                // A stored country code of "44" becomes "+44" before it is inserted.
                if (!countryCode.startsWith("+"))
                    countryCode = "+" + countryCode;

                etPhoneNumber.getEditableText().insert(0, countryCode);
            } else {
                // A last number without "+" or a leading 0 that starts with the stored code without
                // its plus gets a plus added. For example, with the code stored as
                // "+44", "441234567" becomes "+441234567", while "0123" is left unchanged.
                if (!lastCallMade.startsWith("+") && !lastCallMade.startsWith("0")) {
                    String storedCode = ZaldatiaPreference.getAppPrefs().getString("countryCode", "");
                    if (storedCode.startsWith("+"))
                        storedCode = storedCode.substring(1);
                    if (!storedCode.isEmpty() && lastCallMade.startsWith(storedCode)) {
                        lastCallMade = "+" + lastCallMade;
                    }
                }
                etPhoneNumber.getEditableText().insert(0, lastCallMade);
            }

        } else {
            Application application = getActivity().getApplication();
            if (application instanceof Zaldatia) {
                // Numbers of 7 characters or fewer, or an application of another class, leave the
                // field as it is and start nothing.
                if (etPhoneNumber.getText().toString().length() > 7) {
                    Intent intent = new Intent(getActivity(), PromptOnCallActivity.class);
                    // Dashes are removed before the number is passed to the prompt screen.
                    intent.putExtra(Intent.EXTRA_PHONE_NUMBER, ZaldatiaUtil.excludeDashesFromNumber(etPhoneNumber.getText().toString()));
                    intent.putExtra("call_state", false);
                    String termination_type;

                    // isAppUser, set by the text watcher from the number prefix, chooses SIP
                    // termination with the user flag true, and otherwise GSM with it false.
                    if (isAppUser) {
                        termination_type = SipCallTerminationType.SIP.getValue();
                        intent.putExtra(getString(AppVenderResource.string.isbteluser_key), true);
                    } else {
                        termination_type = SipCallTerminationType.GSM.getValue();
                        intent.putExtra(getString(AppVenderResource.string.isbteluser_key), false);
                    }

                    intent.putExtra("termination_type", termination_type);
                    startActivity(intent);
                    // The field is cleared once the prompt screen is started, so the next call
                    // press takes the empty-field path.
                    etPhoneNumber.getEditableText().clear();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the generator that onActivityCreated started; the null check covers a fragment
        // destroyed before that method ran.
        if (dtmfToneGenerator != null) {
            dtmfToneGenerator.stop();
        }
        super.onDestroy();
    }
}
