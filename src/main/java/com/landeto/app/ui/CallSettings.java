/*
 * Shows the call-settings preference screen and keeps its rules as the user toggles the Wi-Fi,
 * mobile-data and international calling checkboxes. onCreate loads the preferences, fills titles
 * from the app name and registers this activity as a listener, so every preference change reaches
 * onSharedPreferenceChanged. That handler offers a mobile-data prompt, starts a hardware check
 * while the SIP state is still invalid, re-checks a box when Wi-Fi and mobile data would both be
 * off, and starts the notifications service. The IDialogManagerListener callbacks
 * showProgressDialog and closeDialog show and finish the hardware-check progress dialog, using the
 * key saved in pressedSharedPref to keep or clear the boxes; onResume calls closeDialog itself
 * once hardwareSpecsUtil reports that its time has passed.
 */
package com.landeto.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.listeners.IDialogManagerListener;
import com.landeto.app.log.Logger;
import com.landeto.app.notifications.ZaldatiaNotificationsService;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.devicespecs.HardwareSpecsUtil;
import com.landeto.app.widget.ZaldatiaDialog;

import resource.whitelabel.vender.AppVenderResource;

public class CallSettings extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener, 
	IDialogManagerListener {
	
	/**
	 * Log tag passed to Log.i in onDestroy, showProgressDialog and closeDialog.
	 */
	public static final String THIS_FILE = "CallSettings";
	private CheckBoxPreference zaldatiaWifiPref, nativeCallInterceptPref, mobileDataPref, internationalPref;
	private String wifiPrefKey, mobileDataKey, internationalPrefKey;
	private AlertDialog alertDialog;
	private PreferenceScreen callsPreferenceScreen;
	/**
	 * Dialog id for the error built in onCreateDialog when both calling modes are off; the
	 * hardware-check progress dialog uses the separate literal id 100001.
	 */
	final  int CALL_SETTINGS_ERROR = 0;
	private CheckBoxPreference onErrorAssigned;
	
	/**
	 * While this stays STATE_INVALID, each calling toggle in onSharedPreferenceChanged records its
	 * key and initialises the hardware check.
	 */
	HardwareSpecsUtil.ShouldEnableSip shouldSipBeEnabledBasedOnHardwareSepcs = HardwareSpecsUtil.ShouldEnableSip.STATE_INVALID;
	
	/**
	 * Holds the key of the box whose toggle started the hardware check; closeDialog re-checks that
	 * box when SIP is enabled, and onResume clears it.
	 */
	SharedPref pressedSharedPref;
	HardwareSpecsUtil hardwareSpecsUtil;
	/**
	 * Set by closeDialog while it unchecks every box, so the change events it causes skip the
	 * error dialog and the automatic re-check.
	 */
	boolean notshowfeedback = false;
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.call_settings);
    
        addPreferencesFromResource(R.xml.call_preferences);
        String appName = this.getString(R.string.app_name);

        wifiPrefKey = this.getString(R.string.wifi_calling_key_pref);
        zaldatiaWifiPref = (CheckBoxPreference) findPreference(wifiPrefKey);
        
        nativeCallInterceptPref = (CheckBoxPreference) findPreference(this.getString(R.string.intercept_operator_call_key_pref));
        
        mobileDataKey = this.getString(R.string._3g_calling_key_pref);
        mobileDataPref = (CheckBoxPreference) findPreference(mobileDataKey); 
        
        internationalPrefKey = this.getString(R.string.international_calling_key_pref);
        
        // internationalPref is the international calling box, cleared in closeDialog along with
        // the others; internationalPrefKey is matched as its own key in onSharedPreferenceChanged.
        internationalPref = (CheckBoxPreference) findPreference(internationalPrefKey);
        
        callsPreferenceScreen = (PreferenceScreen)findPreference(this.getString(R.string.call_screen_pref_key));
        
        //set data for zaldatia wifi and launch through operator calls
        zaldatiaWifiPref.setTitle(this.getString(R.string.preference_zaldatia_wifi_title, appName));
        zaldatiaWifiPref.setSummary(this.getString(R.string.preference_zaldatia_wifi_on, appName));
        nativeCallInterceptPref.setTitle(this.getString(R.string.preference_intercept_call_title,appName));
        nativeCallInterceptPref.setSummary(this.getString(R.string.preference_intercept_call_desc,appName));
      
       
       
        // Register to shared preferences state change
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        // A state other than STATE_INVALID read here means later toggles never start the hardware
        // check.
        shouldSipBeEnabledBasedOnHardwareSepcs = ZaldatiaPreference.shouldSipBeEnabledBasedOnHardwareSepcs(this);
    }
    
	
    @Override
    protected void onDestroy() {
        // Unregister from shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Matches the registration in onCreate, so preference changes made after destruction no
        // longer reach this activity.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        
        try {
        	Log.i(THIS_FILE, "onDestroy");
			// Failures are logged instead of thrown, so super.onDestroy still runs.
			removeDialog(100001);
		} catch(Exception e) {
			Logger.e(e.getMessage(), e);
		}

        
        super.onDestroy();
    }
    
    /**
     * "No thanks" closes without changes; "Use Wi-Fi" checks the Wi-Fi box, which fires
     * onSharedPreferenceChanged with the Wi-Fi key.
     */
    private void showWifiAlert() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	String title = this.getString(R.string.wifi_settings_popup_title, this.getString(R.string.app_name));
		builder.setTitle(title)
		.setIcon(R.drawable.info_icon)
		.setMessage(this.getString(R.string.wifi_settings_popup_message, this.getString(R.string.app_name)))
		.setPositiveButton(this.getString(R.string.no_thanks_lbl), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.setNegativeButton(this.getString(R.string.use_wifi_lbl), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				zaldatiaWifiPref.setChecked(true);
				
			}
		}).show();
    }
    /**
     * Reached only after mobile data is checked while Wi-Fi is on; "No thanks" unchecks mobile
     * data, which cannot raise the error dialog because Wi-Fi stays checked, and the other button
     * leaves it checked.
     */
    private void showMobileDataAlert() {
    	LayoutInflater vi = (LayoutInflater)CallSettings.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);       
        View viewMessage = vi.inflate(R.layout.dialog_message, null);   

        TextView tv = (TextView) viewMessage.findViewById(R.id.tv_dialog_message);
        tv.setText(this.getString(R.string.setting_mobileData_settings_popup_message));
      
        ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);
        btelDialog.setTitle(this.getString(R.string.setting_mobileData_settings_popup_title));
        btelDialog.setView(viewMessage);
        
        btelDialog.setLeftButton(this.getString(R.string.no_thanks_lbl), new DialogInterface.OnClickListener() {
        	 
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			
    			btelDialog.dismiss();
    			mobileDataPref.setChecked(false);
    		}
    	});
        
		btelDialog.setRightButton(this.getString(R.string.setting_use_mobileData_lbl), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			
    			btelDialog.dismiss();
    			mobileDataPref.setChecked(true);
    		}
    	});
	    
		// Skips showing while the activity is finishing, since its window is going away.
		if(!isFinishing()){
			btelDialog.show();
		}
    }

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		
		
		{
			// Only the three calling keys get the prompt and hardware check; any other key still
			// reaches the service start at the end.
			if(key.equalsIgnoreCase(wifiPrefKey)||key.equalsIgnoreCase(mobileDataKey)||key.equalsIgnoreCase(internationalPrefKey))
			{
				// The prompt only makes sense when mobile data was just turned on while Wi-Fi is
				// also on.
				if(key.equalsIgnoreCase(mobileDataKey) && mobileDataPref.isChecked()&&zaldatiaWifiPref.isChecked())
				{
					if(alertDialog!=null)
					{
						if(!alertDialog.isShowing())
						{
							//show default call through mobile screen
							showMobileDataAlert();
						}
					}
					else
					{
						//show default call through mobile screen
						showMobileDataAlert();
					}
				}

				// Example: the first toggle with the state invalid saves its key, initialises the
				// singleton and re-reads the state; if the state is still invalid, the next toggle
				// overwrites the saved key.
				if(shouldSipBeEnabledBasedOnHardwareSepcs == HardwareSpecsUtil.ShouldEnableSip.STATE_INVALID){
					pressedSharedPref = new SharedPref(sharedPreferences, key);
					hardwareSpecsUtil= HardwareSpecsUtil.initSingletonInstance(this);
					shouldSipBeEnabledBasedOnHardwareSepcs = ZaldatiaPreference.shouldSipBeEnabledBasedOnHardwareSepcs(this);
				}
			}
		}

		// Example: unchecking Wi-Fi with mobile data off leaves both false, so the error shows and
		// Wi-Fi is re-checked; that setChecked fires this method again with Wi-Fi checked, the
		// condition fails and the recursion stops. The international key never enters this branch.
		if(!notshowfeedback&&(key.equalsIgnoreCase(wifiPrefKey)||key.equalsIgnoreCase(mobileDataKey))&&
				!zaldatiaWifiPref.isChecked()&&!mobileDataPref.isChecked()){
			
			showDialog(CALL_SETTINGS_ERROR );
			
			if(key.equalsIgnoreCase(wifiPrefKey)){
				onErrorAssigned = zaldatiaWifiPref;
			}
			else if(key.equalsIgnoreCase(mobileDataKey)){
				onErrorAssigned = mobileDataPref;

			}

			onErrorAssigned.setChecked(true);
		}
		// Runs on every preference change, including those caused by the setChecked calls in this
		// class.
		startService(new Intent(this, ZaldatiaNotificationsService.class));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Invoked by the managed-dialog mechanism behind showDialog; unknown ids fall through to
		// return null.
		switch (id) {
		
		case CALL_SETTINGS_ERROR: 
			
			LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewMessage = vi.inflate(R.layout.dialog_message, null);
			TextView tv = (TextView) viewMessage.findViewById(R.id.tv_dialog_message);
			tv.setText(this.getString(R.string.setting_call_settings_error_desc, this.getString(R.string.app_name)));
			
			ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);
			btelDialog.setTitle(this.getString(R.string.setting_call_settings_error));
			btelDialog.setView(viewMessage);
			
			btelDialog.setSingleButton(this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			
	    			btelDialog.dismiss();
	    			
	    		}
	    	});
			
			if(!isFinishing()){
				btelDialog.show();
			}    			
			return btelDialog;

		case 100001:
			
			// Empty title, indeterminate and not cancelable, so the user cannot dismiss it; it
			// closes only through closeDialog or removeDialog in onDestroy.
			ProgressDialog dialog = ProgressDialog.show(this, "", this
					.getString(R.string.checking_hardware_message), true, false);
			return dialog;
		}

		return null;
	}

    @Override
    public void showProgressDialog() {
		try {
			Log.i(THIS_FILE, "showProgressDialog");
			showDialog(100001);
		} catch(Exception e) {
			Logger.e(e.getMessage(), e);
		}
	}

	@Override
	public void closeDialog() {
		
		// Re-reads the stored state, which holds the hardware check's result.
		shouldSipBeEnabledBasedOnHardwareSepcs = ZaldatiaPreference.shouldSipBeEnabledBasedOnHardwareSepcs(this);
		if(shouldSipBeEnabledBasedOnHardwareSepcs == HardwareSpecsUtil.ShouldEnableSip.STATE_ENABLED){
			
			if(pressedSharedPref != null){
				// The saved key is always one of the three calling keys, so the lookup finds a
				// CheckBoxPreference.
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference)findPreference(pressedSharedPref.mKey);
				checkBoxPreference.setChecked(true);
			}
			
		}else{
			// The flag is raised only around these three setChecked calls, so normal toggles
			// afterwards get the error dialog again.
			notshowfeedback = true;
			zaldatiaWifiPref.setChecked(false);
			mobileDataPref.setChecked(false);
			internationalPref.setChecked(false);
			notshowfeedback = false;
			// Only STATE_DISABLED gets a toast; any other non-enabled state clears the boxes
			// silently.
			if(shouldSipBeEnabledBasedOnHardwareSepcs == HardwareSpecsUtil.ShouldEnableSip.STATE_DISABLED){
				ToastNotificationUtil.showMessageToast(this, this.getString(R.string.hardware_not_compatible));
			}
		}
		
		try {
			Log.i(THIS_FILE, "closeDialog");
			// dismissDialog throws if id 100001 was never shown; catching it lets a call from
			// onResume without a progress dialog return normally.
			dismissDialog(100001);
		} catch(Exception e) {
			Logger.e(e.getMessage(), e);
		}
	}
	
	@Override
	protected void onResume() {
		// hardwareSpecsUtil stays null until the first calling toggle; clearing pressedSharedPref
		// afterwards stops a later closeDialog from re-checking the old box.
		if (hardwareSpecsUtil != null && hardwareSpecsUtil.hasTimePassed()) {
			closeDialog();
			pressedSharedPref = null;
		}
	
		super.onResume();
	}

	/**
	 * Pairs the preferences with the pressed key; only mKey is read, in closeDialog.
	 */
	private class SharedPref{

		private SharedPreferences mSharedPreferences;
		private String mKey;

		public SharedPref(SharedPreferences sharedPreferences, String key){
			mSharedPreferences = sharedPreferences;
			mKey = key;
		}
	}
	

}
