/*
 * Lets the user pick a country and enter a phone number, then starts signup and hands the server's
 * reply to the PIN screen. Network broadcasts, received only between onResume and onPause, start
 * the country-list fetch while no list is loaded. Its result fills the static name-to-code map and
 * the spinner. Choosing a country sets countryCodePrefix, which onRegisterClicked reads. A
 * separate GenericTask loads the terms texts into fields that the terms screen reads and that are
 * also broadcast locally.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.log.Logger;
import com.landeto.app.task.CountryITaskListener;
import com.landeto.app.task.GenericTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.SignupCountryListGettterTask;
import com.landeto.app.task.SignupTask;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class EnterNumberScreen extends Activity implements
        CountryITaskListener<LinkedHashMap<String, String>> {

    /**
     * Maps country name to dialing code without the "+". It is static, so it outlives a single
     * screen until onDestroy clears it, and null or empty means a fetch is still needed.
     */
    public static LinkedHashMap<String, String> countryNameCodeMap = null;
    EditText etPhoneNumber;
    private Spinner citySpinner;
    private TextView cityNameWithCode;
    private ArrayAdapter<String> spinnerAdapter;
    IntentFilter filter;

    /**
     * Backs the spinner's adapter; it is filled only while empty, so a second parse does not add
     * duplicates.
     */
    ArrayList<String> countryList = new ArrayList<String>();
    private String heading = "";
    private String body = "";
    private String bodyText = "";
    String clientId = "";

    /**
     * Stays empty until the spinner reports a selection, so registering before that validates the
     * number with no country code.
     */
    String countryCodePrefix = "";

    /**
     * Stops repeated connectivity broadcasts from starting several fetches at once; onTaskResult
     * clears it so a failed fetch can be retried on the next broadcast.
     */
    private boolean countryFetchRunning = false;

    // Broadcast Receiver to read Network state
    BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            boolean status = NetworkUtils.isDataPlanAvailable();
            if (status) {
                Log.w("Network Listener", "Network Connected");
                // A fetch starts only when no country list is loaded yet and none is already
                // running.
                if ((countryNameCodeMap == null || countryNameCodeMap.isEmpty()) && !countryFetchRunning) {
                    countryFetchRunning = true;
                    SignupCountryListGettterTask gettterTask = new SignupCountryListGettterTask(
                            EnterNumberScreen.this, getApplicationContext());
                    gettterTask.execute();
                }

            } else {
                // The offline toast appears only while no list is loaded; once countries are
                // present, losing the network is just logged.
                if (countryNameCodeMap == null || countryNameCodeMap.isEmpty()) {
                    ToastNotificationUtil
                            .showMessageToast(
                                    getApplicationContext(),
                                    getString(AppVenderResource.string.gprs_wifi_not_available));
                }
                Log.w("Network Listener", "Network Disconnected");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(AppVenderResource.layout.enter_number_screen);

        TextView registerTitle = (TextView) findViewById(AppVenderResource.id.tv_register_to_landeto);
        etPhoneNumber = (EditText) findViewById(AppVenderResource.id.et_enter_phone_number);

        cityNameWithCode= (TextView) findViewById(AppVenderResource.id.tv_city_name_with_code);
        citySpinner = (Spinner) findViewById(AppVenderResource.id.city_spinner_thumb);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String text = citySpinner.getAdapter().getItem(position).toString();

                // Reverse lookup from display name to code; with an entry India→91, choosing
                // "India" gives "+91" and the label "India (+91)". An unmatched name gives null,
                // which yields "+null".
                countryCodePrefix = "+"+getKeyFromValue(text);
            cityNameWithCode.setText(text+" ("+ countryCodePrefix+")");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
            });

        cityNameWithCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label opens the spinner's drop-down, so the label acts as the
                // visible country picker.
                citySpinner.performClick();
            }
        });
        // A number passed in by the caller is prefilled with the cursor placed at its end.
        if (this.getIntent().getExtras() != null) {
            String number = this.getIntent().getStringExtra(
                    IntentExtraKeys.EXTRA_NUMBER);
            etPhoneNumber.setText(number);
            etPhoneNumber.setSelection(etPhoneNumber.getText().length());
        }

        // The request goes under key "a"; its reply is handled by onGenericTaskListener.
        Bundle bundle = new Bundle();
        bundle.putString("a", getString(AppVenderResource.string.termsOfUse_url_action));
        new GenericTask(getApplicationContext(), onGenericTaskListener, bundle).execute();

        if (getIntent().hasExtra("loggedOut")) {
            boolean logout = getIntent().getBooleanExtra("loggedOut", false);
            // After a logout, if the contact_numbers table still has rows, the contacts-copied
            // preference is set to true.
            if (logout) {

                Logger.i("We are logout");
                int count = DBWrapper.getInstance().getRowsCount("contact_numbers");
                if (count > 0) {
                    ZaldatiaPreference.putBoolean("zaldatia_contacts_copied", true);
                }
            }
        }

        etPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the
                // identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key
                // being pressed.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    onRegisterClicked(null);

                }
                return false;
            }
        });

    }

    /**
     * Calculate the heading size
     */
    private int calculateHeadingSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // About 3.7% of the screen width: 1080 px gives round(3996.0) = 3996, and integer division
        // by 100 gives 39.
        int newSize = (int) Math.round(width  * 3.7) / 100;
        return newSize;
    }

    /**
     * Scans the map linearly, matching val against the country names case-insensitively, and
     * returns that entry's code. It returns null when the map is null or empty or nothing matches.
     */
    private String getKeyFromValue(String val){
        if (countryNameCodeMap != null && !countryNameCodeMap.isEmpty()) {
            for (Map.Entry<String, String> entry : countryNameCodeMap.entrySet()) {
                String key = entry.getValue();
                String value = entry.getKey();
                if (val.equalsIgnoreCase(value)) {
                    return key;
                }
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        // The keyboard is shown again only when the number field already has focus.
        if (etPhoneNumber != null && etPhoneNumber.isFocused()) {
            etPhoneNumber.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etPhoneNumber, InputMethodManager.SHOW_IMPLICIT);
        }

        // These actions wake networkStateReceiver; it is registered here and removed in onPause,
        // so fetches start only while the screen is in the foreground.
        filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(networkStateReceiver, filter);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Must stay paired with the registration in onResume, or the receiver would stay
        // registered after the screen leaves.
        unregisterReceiver(networkStateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static map makes the next instance fetch the country list again.
        countryNameCodeMap = null;
    }

    /**
     * A number is sent only if it is not blank, longer than 7 characters, and has no "+". The
     * prefixed form must also pass CallUtil.isPhoneValid. For example, "98765432" with "+91" is
     * checked as "+9198765432", but the task receives the number and prefix separately.
     */
    public void onRegisterClicked(View v) {
        String number = etPhoneNumber.getText().toString();
        if (!number.trim().isEmpty()) {
            String numberWithCountryCode = countryCodePrefix + number;
            if (number.length() > 7
                    && CallUtil.isPhoneValid(numberWithCountryCode)
                    && !number.contains("+")) {
                SignupTask signupTask = new SignupTask(onSignupTaskListener, number, countryCodePrefix,
                        getApplicationContext());
                signupTask.execute();
            } else {
                // indicate the user to enter a valid number
                ToastNotificationUtil
                        .showMessageToast(
                                getApplicationContext(),
                                getString(AppVenderResource.string.enter_valid_phone_number));
            }
        } else {
            ToastNotificationUtil.showMessageToast(getApplicationContext(),
                    getString(AppVenderResource.string.enter_phone_number));
        }

    }

    /**
     * onPreExecute shows progress dialog 1 and the result removes it. An error while removing is
     * printed and ignored so the response is still handled.
     */
    ITaskListener<String> onSignupTaskListener = new ITaskListener<String>() {
        @Override
        public void onTaskResult(String result, Exception e) {
            try {
                EnterNumberScreen.this.removeDialog(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            JSONObject jsonObject = ZaldatiaUtil.extractValidResponse(EnterNumberScreen.this, result,
                    getApplicationContext());
            if (jsonObject != null) {
                // optString returns an empty string for missing keys. Of these values, only
                // number, numberCode, alternateNumber and clientId are used to leave the screen.
                String returnCode = jsonObject.optString("return");
                String numberWithoutCountryCode = jsonObject.optString("number");
                String countryCode = jsonObject.optString("numberCode");
                String phoneNo = jsonObject.optString("phoneNo");
                String alternateNumber = jsonObject
                        .optString("alternateNumber");
                // Kept in a field because progressToPINCodeScreen reads it rather than taking it
                // as a parameter.
                clientId = jsonObject.optString("clientId");
                String msg = jsonObject.optString("msg");
                String enteredNo = etPhoneNumber.getText().toString();
                progressToPINCodeScreen(numberWithoutCountryCode, countryCode, alternateNumber);
            }
        }

        @Override
        public void onPreExecute() {
            EnterNumberScreen.this.showDialog(1, null);
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Id 1 is the progress dialog used during signup. Other ids return null.
            case 1:
                dialog = ProgressDialog.show(
                        EnterNumberScreen.this,
                        getString(AppVenderResource.string.connecting),
                        getString(AppVenderResource.string.please_wait));
                dialog.setCancelable(true);
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Passes whatever terms texts have arrived so far, so each is an empty string if GenericTask
     * has not finished.
     */
    public void onTermsAndConditionsClicked(View v) {
        Intent termsOnIntent = new Intent(getApplicationContext(),TNCScreen.class);
        termsOnIntent.putExtra("termsDataArray", new String[]{heading, body,
                bodyText});
        startActivity(termsOnIntent);
    }

    /**
     * Stores the terms texts for onTermsAndConditionsClicked. It also broadcasts them locally as
     * "terms_data_received" for any receiver registered for that action.
     */
    ITaskListener<String> onGenericTaskListener = new ITaskListener<String>() {
        @Override
        public void onTaskResult(String result, Exception e) {
            JSONObject jsonObject = ZaldatiaUtil.extractValidResponse(
                    EnterNumberScreen.this, result, EnterNumberScreen.this);
            if (jsonObject != null) {
                heading = jsonObject.optString("heading");
                body = jsonObject.optString("body");
                bodyText = jsonObject.optString("bodytext");

                Intent intent = new Intent("terms_data_received");
                intent.putExtra("termsDataArray", new String[]{heading, body,
                        bodyText});
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);
            }
        }

        @Override
        public void onPreExecute() {
        }
    };

    /**
     * Forwards the server-returned number parts and clientId to the PIN screen. finish removes
     * this screen, so Back does not return to it.
     */
    private void progressToPINCodeScreen(
            String numberWithoutCountryCode, String countryCode,
            String alternateNumber) {

        Intent intent = new Intent(getApplicationContext(), EnterPINScreen.class);
        intent.putExtra(IntentExtraKeys.EXTRA_NUMBER, numberWithoutCountryCode);
        intent.putExtra(IntentExtraKeys.EXTRA_COUNTRY_CODE, countryCode);
        intent.putExtra(IntentExtraKeys.EXTRA_ALTERNATE_NO, alternateNumber);
        intent.putExtra(IntentExtraKeys.EXTRA_CLIENT_ID, clientId);
        startActivity(intent);
        finish();
    }


    @Override
    public void onPreExecute() {
    }

    /**
     * Handles the country-list fetch. On error a failure toast is shown. An empty result leaves
     * the map unset, so a later broadcast fetches again. A non-empty result becomes the map and
     * fills the spinner. After that, city and code are added to the map, and city goes to index 0
     * of the list that was already sorted and handed to the adapter.
     */
    @Override
    public void onTaskResult(LinkedHashMap<String, String> result, String city, String code, Exception e) {
        countryFetchRunning = false;

        if (e != null) {
            ToastNotificationUtil.showFailureMessageToast(
                    getApplicationContext(), e);
        } else {
            if (!result.isEmpty()) {
                countryNameCodeMap = result;
                parseCountryListResponse(countryNameCodeMap);
                countryNameCodeMap.put(city, code);
                countryList.add(0, city);
            }
        }
    }

    /**
     * Builds the name list from the map's keys only when the list is empty, then sorts it. Every
     * call creates a new adapter over the same list and sets it on the spinner.
     */
    public void parseCountryListResponse(LinkedHashMap<String, String> countryList1) {
        if (countryList != null && countryList.isEmpty()) {
            for (Map.Entry<String, String> entry : countryList1.entrySet()) {
                String key = entry.getKey();
                countryList.add(key);
            }
        }
        Collections.sort(countryList, new CustomComparator());
        spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countryList);
        spinnerAdapter.setDropDownViewResource(AppVenderResource.layout.country_list_item);
        citySpinner.setAdapter(spinnerAdapter);
    }


    /**
     * Uses plain String.compareTo, which is case-sensitive, so "Zambia" sorts before "algeria".
     */
    public class CustomComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    }

}
