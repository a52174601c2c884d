/*
 * Activity where the user picks one of four location sources (CDMA cell, GSM cell, GPS coordinates
 * or a MAC address), types the values and submits them as a request built from configured strings
 * and session data. Tapping a source button sets type, highlights that button and shows the
 * matching input container. The submit handler then dispatches on type to a method that checks the
 * fields and builds the request. As a task listener, it shows a progress dialog before a task
 * runs. On the result, it saves the "fullnumber" from a 200 response as the temporary MDN and
 * closes the screen.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landeto.app.R;
import com.landeto.app.location.CdmaCellLocationRequest;
import com.landeto.app.location.GetConfigTask;
import com.landeto.app.location.GpsLocationRequest;
import com.landeto.app.location.GsmCellLocationRequest;
import com.landeto.app.location.MacLocationRequest;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;

import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class InputLocationScreen extends Activity implements GetConfigTask.LocationTaskListener<String> {
	
	/**
	 * Tab codes stored in type; onSubmitClick and setUiComponent branch on them.
	 */
	public static final int STATE_CDMA = 0x01;
	public static final int STATE_GSM = 0x02;
	public static final int STATE_GPS = 0x03;
	public static final int STATE_MAC = 0x04;
	
	private Button cdmaBtn, gsmBtn, gpsBtn, macBtn;
	/**
	 * Labels for the four inputs that CDMA and GSM share. Only the label text changes per tab and
	 * the fields are never cleared, so values typed under CDMA are still there after switching to
	 * GSM.
	 */
	private Button text1, text2, text3, text4;
	private EditText textVal1, textVal2, textVal3, textVal4;
	private RelativeLayout cdmaGsmContainer, gpsContainer, macContainer;
	private LinearLayout cdmaGsmViewContainer;
	private EditText latVal, longVal, macVal;
	
	/**
	 * Current tab; set only by the on*Clicked handlers, and onCreate starts it at CDMA.
	 */
	private int type;
	
	/**
	 * Request parameters, loaded once in init and passed unchanged to each request constructor.
	 */
	private String url, partnerId, requestType, api, format, sessionId, username;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_screen);
		
		cdmaBtn = (Button)findViewById(R.id.cdma);
		gsmBtn = (Button)findViewById(R.id.gsm);
		gpsBtn = (Button)findViewById(R.id.gps);
		macBtn = (Button)findViewById(R.id.mac);
		
		text1 = (Button)findViewById(R.id.txt_1);
		text2 = (Button)findViewById(R.id.txt_2);
		text3 = (Button)findViewById(R.id.txt_3);
		text4 = (Button)findViewById(R.id.txt_4);
		
		textVal1 = (EditText)findViewById(R.id.val_1);
		textVal2 = (EditText)findViewById(R.id.val_2);
		textVal3 = (EditText)findViewById(R.id.val_3);
		textVal4 = (EditText)findViewById(R.id.val_4);
		
		latVal = (EditText)findViewById(R.id.lat_val);
		longVal = (EditText)findViewById(R.id.long_val);
		
		macVal = (EditText)findViewById(R.id.mac_val);
		
		cdmaGsmContainer = (RelativeLayout)findViewById(R.id.cdma_gsm);
		gpsContainer = (RelativeLayout)findViewById(R.id.gps_loc);
		macContainer = (RelativeLayout)findViewById(R.id.mac_loc);
		cdmaGsmViewContainer = (LinearLayout)findViewById(R.id.cdma_gsm_view);
		
		// Must run before any submit, since the request constructors read these fields.
		init();
		
		// Selects CDMA at startup so type, button highlight and visible containers agree before
		// the user touches anything.
		onCdmaClicked(cdmaBtn);
	}

	private void init() {
		// base_url is a format string that takes the domain as its argument.
		url = getString(R.string.base_url, getString(R.string.domain)); 
		partnerId = getString(R.string.partner_id);
		requestType = "assigntempmdn";
		api = getString(R.string.api_method);
		format = getString(R.string.api_response_format);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// With no stored session, sessionId becomes an empty string rather than null.
		sessionId = pref.getString("session_id", "");
		
		username = ZaldatiaPreference.getUserName(this);
	}
	
	/**
	 * Bound to the submit view; a type outside the four cases does nothing.
	 */
	public void onSubmitClick(View v) {
		switch (type) {
		case STATE_GPS:
			submitGps();
			break;
			
		case STATE_CDMA:
			submitCdma();
			break;
			
		case STATE_GSM:
			submitGsm();
			break;
			
		case STATE_MAC:
			submitMac();
			break;
		}
	}
	
	private void submitCdma() {
		String mcc, bid, sid, nid;
		mcc = textVal1.getText().toString();
		bid = textVal2.getText().toString();
		sid = textVal3.getText().toString();
		nid = textVal4.getText().toString();
		// Only emptiness is checked, so any non-empty text is passed on as typed.
		if(mcc.length() > 0 && bid.length() > 0 && sid.length() > 0 && nid.length() > 0) {
			// Argument order is mcc, "cdma", bid, nid, sid, so nid comes before sid here, unlike
			// the on-screen order MCC, BID, SID, NID.
			new CdmaCellLocationRequest(username, partnerId, sessionId, api, requestType, format, mcc, "cdma", bid, nid, sid);
		} else {
			ToastNotificationUtil.showMessageToast(this, "Please enter required value(s) first");
		}
	}
	
	private void submitGsm() {
		String mcc, mnc, cid, lac;
		mcc = textVal1.getText().toString();
		mnc = textVal2.getText().toString();
		cid = textVal3.getText().toString();
		lac = textVal4.getText().toString();
		
		if(mcc.length() > 0 && mnc.length() > 0 && cid.length() > 0 && lac.length() > 0) {
			// Argument order mcc, "gsm", mnc, cid, lac follows the on-screen label order.
			new GsmCellLocationRequest(username, partnerId, sessionId, api, requestType, format, mcc, "gsm", mnc, cid, lac);
		} else {
			ToastNotificationUtil.showMessageToast(this, "Please enter required value(s) first.");
		}
	}
	
	private void submitGps() {
		String x, y;
		x = latVal.getText().toString();
		y = longVal.getText().toString();
		
		// x comes from the latitude field and y from the longitude field.
		if(x.length() > 0 && y.length() > 0) {
			new GpsLocationRequest(username, partnerId, sessionId, api, requestType, format, x, y);
		} else {
			ToastNotificationUtil.showMessageToast(this, "Please enter required value(s) first.");
		}
	}
	
	private void submitMac() {
		String mac;
		mac = macVal.getText().toString();
		if(mac.length() > 0) {
			new MacLocationRequest(username, partnerId, sessionId, api, requestType, format, mac);
		} else {
			ToastNotificationUtil.showMessageToast(this, "Please enter required value(s) first.");
		}
	}
	
	public void onCdmaClicked(View v) {
		type = STATE_CDMA;
		changeViewBackground(STATE_CDMA);
		
		setUiComponent();
		
		text1.setText("MCC");
		text2.setText("BID");
		text3.setText("SID");
		text4.setText("NID");
	}
	
	public void onGsmClicked(View v) {
		type = STATE_GSM;
		changeViewBackground(STATE_GSM);
		
		setUiComponent();
		
		text1.setText("MCC");
		text2.setText("MNC");
		text3.setText("CID");
		text4.setText("LAC");
	}
	
	public void onGpsClicked(View v) {
		type = STATE_GPS;
		changeViewBackground(STATE_GPS);
		
		setUiComponent();
	}
	
	public void onMacClicked(View v) {
		type = STATE_MAC;
		changeViewBackground(STATE_MAC);
		
		setUiComponent();
	}
	
	/**
	 * Exactly one button gets the selected gradient; for STATE_GPS (3), gpsBtn is highlighted and
	 * the other three are reset.
	 */
	private void changeViewBackground(int state) {
		changeViewBackground(cdmaBtn, state == STATE_CDMA);
		changeViewBackground(gsmBtn, state == STATE_GSM);
		changeViewBackground(gpsBtn, state == STATE_GPS);
		changeViewBackground(macBtn, state == STATE_MAC);
	}
	
	private void changeViewBackground(View v, boolean enabled) {
		v.setBackgroundResource(enabled ? R.drawable.location_button_gradient_selected : R.drawable.location_button_gradient_normal);
	}
	
	/**
	 * Reads type, so callers must set type first. CDMA and GSM share one container, and the inner
	 * view container copies its visibility.
	 */
	private void setUiComponent() {
		cdmaGsmContainer.setVisibility(type == STATE_CDMA || type == STATE_GSM ? View.VISIBLE : View.GONE);
		gpsContainer.setVisibility(type == STATE_GPS ? View.VISIBLE : View.GONE);
		macContainer.setVisibility(type == STATE_MAC ? View.VISIBLE : View.GONE);
		cdmaGsmViewContainer.setVisibility(cdmaGsmContainer.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPreExecute() {
		// Dialog id 1 is built by onCreateDialog; removeDialog(1) in onTaskResult discards it, so
		// the next showDialog creates a fresh one.
		showDialog(1);
	}

	@Override
	public void onTaskResult(String result, Exception ex) {
		
		// Removed first so the dialog goes away on every outcome.
		removeDialog(1);
		
		// An exception does not stop parsing; a non-empty result is still parsed after the toast.
		if(ex != null) {
			ToastNotificationUtil.showMessageToast(this, "Unable to update location.");
		}
		
		if(result != null && result.length() > 0) {
			try {
				JSONObject json = new JSONObject(result.trim());
				
				// optInt yields 0 when the key is absent, so a missing ResponseCode is treated as
				// failure without a message.
				int code = json.optInt("ResponseCode");
				if(code == 200) {
					// getJSONObject throws if "Response" is missing, which lands in the catch.
					json = json.getJSONObject("Response");
					json.optInt("status");
					// optString yields an empty string if the key is absent, and that empty value
					// is still saved.
					String tempMDN = json.optString("fullnumber");
					ZaldatiaPreference.saveTempMdn(InputLocationScreen.this, tempMDN);
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Skips a second toast when the task already reported an error.
				if(ex == null)
					ToastNotificationUtil.showMessageToast(this, "Unable to update location.");
			}
		}
		
		// The screen closes whether or not the update succeeded.
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ignores id and returns a progress dialog that is shown at once.
		return ProgressDialog.show(this, getString(R.string.lbl_updating_location), getString(R.string.please_wait));
	}
}
