/*
 * Runs as an activity when an incoming call arrives but the app's network settings do not allow
 * answering it. It plays the ringtone and vibration, wakes the screen and lifts the keyguard. It
 * looks up the caller's name in the background, then shows one of four dialogs chosen by the
 * intent action. The dialog's answer button turns on the matching calling preference and starts
 * SipService so it auto-answers. The activity finishes on the close button, after a 20 second
 * timer, or when the ACTION_DESTROY_SCREEN_RECEIVER broadcast arrives. The lookup schedules that
 * broadcast through an alarm 45 seconds out. onDestroy then undoes the keyguard, wake lock, timer,
 * ringing and receiver setup.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.service.SipService;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.ZaldatiaDialog;
import com.zaldatia.sip.VSipManager;

import java.util.Timer;
import java.util.TimerTask;

public class IncommingCallRoamingDialog extends Activity {

	public static final String ACTION_ASK_ROAMING = "com.landeto.app.action.INCOMMING_CALL_ROAMING_PROMPT";
	public static final String ACTION_ASK_MOBILE_DATA = "com.landeto.app.action.INCOMMING_CALL_MOBILE_DATA_PROMPT";
	public static final String ACTION_ASK_WIFI = "com.landeto.app.action.INCOMMING_CALL_WIFI_PROMPT";
	public static final String ACTION_NO_CONNECTIVITY = "com.landeto.app.action.INCOMMING_CALL_SETTINGS_DISABLED_PROMPT";

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_ROAMING_OPTIONS = 100;
	private static final int DIALOG_MOBILE_DATA_OPTIONS = 101;
	private static final int DIALOG_WIFI_OPTIONS = 102;
	private static final int DIALOG_SETTINGS_DISABLED = 103;
	public static final String ACTION_DESTROY_SCREEN_RECEIVER = "com.landeto.app.action.ACTION_DESTROY_SCREEN_RECEIVER";
	/**
	 * Delay in milliseconds before FinishTask closes the activity.
	 */
	private static final int FINISH_TIME = 20000;

	private LayoutInflater layoutInflater;
	private View messageView;
	private TextView messageTextView;
	private PowerManager powerManager;
	private WakeLock wakeLock;
	private Timer finishTimer;
	/**
	 * True only when this activity disabled the keyguard, so onDestroy re-enables it only in that
	 * case.
	 */
	private boolean manageKeyguard = false;
	private KeyguardManager keyguardManager;
	private KeyguardLock keyguardLock;
	/**
	 * Filled in by ContactDataFetchTask before any dialog is shown; the dialog texts embed it.
	 */
	String nameToDisplay = "",phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller's number comes from the standard phone-number extra and keys the name lookup.
		phoneNumber=getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		// Registered first so that the alarm broadcast can close the screen; onDestroy unregisters
		// it.
		registerReceiver(endActivityReceiver, new IntentFilter(ACTION_DESTROY_SCREEN_RECEIVER));
		new ContactDataFetchTask().execute();
		VSipManager.getInstance().playRingToneAndVibration();
		powerManager = SystemServicesUtil.getInstance().getPowerManager();
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		messageView = layoutInflater.inflate(R.layout.dialog_message, null);
		messageTextView = (TextView) messageView.findViewById(R.id.tv_dialog_message);

		// The bright-screen flag keeps the display on, and ACQUIRE_CAUSES_WAKEUP turns it on
		// immediately.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bbbb");
		if (wakeLock != null && wakeLock.isHeld() == false) {
			wakeLock.acquire();
		}
		if (keyguardManager == null) {
			keyguardManager = SystemServicesUtil.getInstance().getKeyguardManager();
			keyguardLock = keyguardManager.newKeyguardLock("com.landeto.app.inCallKeyguard");
		}
		// The keyguard is disabled only while input is locked, and that case is recorded in
		// manageKeyguard.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			manageKeyguard = true;
			keyguardLock.disableKeyguard();
		}
		finishTimer = new Timer("Finish-timer");
		finishTimer.schedule(new FinishTask(), FINISH_TIME);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ROAMING_OPTIONS: {
			messageTextView.setText(getString(R.string.incomming_call_roaming_dialog_text, nameToDisplay, getString(R.string.answer)));
			ZaldatiaDialog roamingDialog = new ZaldatiaDialog(IncommingCallRoamingDialog.this);
			roamingDialog.setIcon(R.drawable.info_icon);
			roamingDialog.setTitle(getString(R.string.incoming_call_app, getString(R.string.app_name))).setView(messageView)
					.setLeftButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).setRightButton(getString(R.string.answer), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Answering while roaming enables both mobile-data calling and data
							// roaming before the service starts.
							ZaldatiaPreference.setMobileDataCalling(IncommingCallRoamingDialog.this, true);
							ZaldatiaPreference.setDataRoamingAllowed(IncommingCallRoamingDialog.this, true);
							startService();
							finish();
						}
					}).show();
			dialog = roamingDialog;
			break;
		}
		case DIALOG_MOBILE_DATA_OPTIONS: {
			messageTextView.setText(getString(R.string.incomming_call_mobile_data_dialog_text, nameToDisplay, getString(R.string.lbl_mobile_data),
					getString(R.string.answer)));
			ZaldatiaDialog mobileDataDialog = new ZaldatiaDialog(IncommingCallRoamingDialog.this);
			mobileDataDialog.setIcon(R.drawable.info_icon);
			mobileDataDialog.setTitle(getString(R.string.incoming_call_app, getString(R.string.app_name))).setView(messageView)
					.setLeftButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).setRightButton(getString(R.string.answer), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Only mobile-data calling is enabled here.
							ZaldatiaPreference.setMobileDataCalling(IncommingCallRoamingDialog.this, true);
							startService();
							finish();
						}
					}).show();
			dialog = mobileDataDialog;
			break;
		}
		case DIALOG_WIFI_OPTIONS: {
			messageTextView.setText(getString(R.string.incomming_call_mobile_data_dialog_text, nameToDisplay, getString(R.string.lbl_wifi),
					getString(R.string.answer)));
			ZaldatiaDialog wifiDialog = new ZaldatiaDialog(IncommingCallRoamingDialog.this);
			wifiDialog.setIcon(R.drawable.info_icon);
			wifiDialog.setTitle(getString(R.string.incoming_call_app, getString(R.string.app_name))).setView(messageView)
					.setLeftButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).setRightButton(getString(R.string.answer), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Only Wi-Fi calling is enabled here.
							ZaldatiaPreference.setWifiCalling(IncommingCallRoamingDialog.this, true);
							startService();
							finish();
						}
					}).show();
			dialog = wifiDialog;
			break;
		}
		case DIALOG_SETTINGS_DISABLED: {
			// With no connectivity, the dialog offers only a close button.
			messageTextView.setText(getString(R.string.incomming_call_no_connectvity, nameToDisplay));
			ZaldatiaDialog settingsDialog = new ZaldatiaDialog(IncommingCallRoamingDialog.this);
			settingsDialog.setIcon(R.drawable.info_icon);
			settingsDialog.setTitle(getString(R.string.incoming_call_app, getString(R.string.app_name))).setView(messageView)
					.setSingleButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).show();
			dialog = settingsDialog;
			break;
		}
		default:
			// Unknown ids go to the framework default.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * This private overload wraps the framework's startService(Intent), which the last line calls.
	 * The action and the autoAnswerCall extra tell SipService to answer the pending call.
	 */
	private void startService(){
		Intent serviceIntent = new Intent(this, SipService.class);
		serviceIntent.setAction("com.landeto.app.service.SipService.START_FOR_INCOMMING_CALL");
		serviceIntent.putExtra("autoAnswerCall", true);
		startService(serviceIntent);
	}

	private class ContactDataFetchTask extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			// Runs off the UI thread; the result may be null or empty when no contact matches.
			return ServiceFactory.getInstance().getContactsContentService().getContactName(
					IncommingCallRoamingDialog.this, phoneNumber);
		}

		@Override
		protected void onPostExecute(String contactName) {
			// Falls back to the raw number, which a non-empty contact name then replaces.
			nameToDisplay = phoneNumber;
			// Request code 0 and flags 0. The alarm fires ACTION_DESTROY_SCREEN_RECEIVER 45000 ms
			// of elapsed realtime from now, and can wake the device.
			PendingIntent sender = PendingIntent.getBroadcast(IncommingCallRoamingDialog.this,0, new Intent(ACTION_DESTROY_SCREEN_RECEIVER), 0);
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+45000, sender);
			if(!TextUtils.isEmpty(contactName)){
				nameToDisplay = contactName;
			}
			// The launching action picks the dialog. Any other action shows nothing, and the
			// activity then closes only on the timer or the broadcast.
			if (ACTION_ASK_WIFI.equals(getIntent().getAction())) {
						showDialog(DIALOG_WIFI_OPTIONS);
				} else if (ACTION_ASK_ROAMING.equals(getIntent().getAction())) {
					showDialog(DIALOG_ROAMING_OPTIONS);
				} else if (ACTION_ASK_MOBILE_DATA.equals(getIntent().getAction())) {
					showDialog(DIALOG_MOBILE_DATA_OPTIONS);
				} else if (ACTION_NO_CONNECTIVITY.equals(getIntent().getAction())) {
					showDialog(DIALOG_SETTINGS_DISABLED);
				}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (manageKeyguard) {
			keyguardLock.reenableKeyguard();
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		// Cancelling stops FinishTask from firing after the activity is already destroyed.
		if (finishTimer != null) {
			finishTimer.cancel();
			finishTimer.purge();
			finishTimer = null;
		}
		// Stops the ringing started in onCreate.
		VSipManager.getInstance().stopRing();
		unregisterReceiver(endActivityReceiver);
	}
	
	private class FinishTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread, FINISH_TIME ms after onCreate.
			finish();
		}
	}
	
	/**
	 * Closes the activity when the alarm's broadcast arrives.
	 */
	private BroadcastReceiver endActivityReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        finish();
	    }
	};
}
