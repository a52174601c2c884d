/*
 * Runs the screen for one SIP call: it binds to SipService, takes the current call from
 * VSipManager and switches its fragments between incoming-call controls and in-call controls as
 * the call state changes. Call callbacks arrive through onCallState, which posts UPDATE_FROM_CALL
 * to the handler so that updateUIFromCall, and through it setCallFragment or delayedQuit, runs on
 * the handler's thread. The fragments report user actions back through the
 * SipCallControlStateListener methods, which answer, hang up, mute, hold or send DTMF. A wake
 * lock, keyguard handling, proximity dimming and a 2-second quit timer are held for the life of
 * the call and released on quit or destroy.
 */
package com.landeto.app.ui;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.listeners.SipCallControlStateListener;
import com.landeto.app.log.Logger;
import com.landeto.app.service.SipService;
import com.landeto.app.template.VMUtilsImp;
import com.landeto.app.utils.SystemServicesUtil;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;

import java.util.Timer;
import java.util.TimerTask;

public class SipCallScreen extends FragmentActivity implements SipCallControlStateListener, VSipCall.Listener {

	public static final String APP_PACKAGE = "com.landeto.app";

	/**
	 * These are the two values of currentState; setCallFragment picks the layout from it.
	 */
	public static final int SIP_CALL_CONTROL_STATE = 1;
	public static final int INCOMING_SIP_CALL_CONTROL_STATE = 0;
	/**
	 * Message codes for the handler below, which dispatches them to updateUIFromCall and
	 * updateUIFromMedia.
	 */
	private static final int UPDATE_FROM_CALL = 1;
	private static final int UPDATE_FROM_MEDIA = 2;
	public static final String ACTION_SIP_CALL_UI = "com.landeto.app.phone.action.INCALL";
	public static final String EXTRA_CALL_ID = "callIdExtra";

	/**
	 * Starts at the in-call state, so the first onSipCallControlMenu takes its else branch and
	 * does not answer; only a switch back from the incoming state answers.
	 */
	int currentState = SIP_CALL_CONTROL_STATE;
	boolean showFreeCall;
	boolean serviceConnected = false;
	private FragmentTransaction fragmentTransaction;
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;
	private KeyguardManager keyguardManager;
	private boolean manageKeyguard = false;
	private PowerManager powerManager;
	private NotificationManager notificationManager;
	private int state = -1;
	private long currentCallId;
	private String number;
	private boolean autoAnswer;
	private Timer quitTimer;
	private boolean startedForIncomingCall = false;
	private LinearLayout fragmentsContainerLayout;
	/**
	 * Static, so it is shared by every instance; onCreate resets it when the intent has extras and
	 * onCallEndClicked sets it.
	 */
	private static boolean callEndedByUser;
	private SipService sipService;
	private CallStateFragment callStateFragment;
	private SipCallControlFragment sipCallControlFragment;
	private IncomingSipCallControlFragment incomingSipCallControlFragment;
	private DialpadFragment dialpadFragment;
	private SipCallFragment sipCallFragment;
	private TextView btnEndCall;
	/**
	 * Set when the incoming controls were shown for an intent carrying notification_call; while
	 * true, onSipCallControlMenu's else branch does not re-show the fragments.
	 */
	boolean incomingFragPushedMultipleTimes = false;
	private int startCallSignalStrength;
	// end native call signal strength
	private int endCallSignalStrength;
	private Handler hlRingingTimeout = new Handler();
	/**
	 * Posted 60000 ms after startRingingTimeoutHandler; if the call is still ringing then, it is
	 * ended as though the end button had been tapped.
	 */
	private Runnable RingingTimeOutHandler = new Runnable() {
		@Override
		public void run() {
			onCallEndClicked(false);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_FROM_CALL: {
					updateUIFromCall();
					break;
				}

				case UPDATE_FROM_MEDIA: {
					updateUIFromMedia();
					break;
				}

				default: {
					super.handleMessage(msg);
					break;
				}
			}
		}

	};

	/**
	 * Service connection with the SipService. We use a direct binding between
	 * sip UI and the local SipService.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		// The cast needs SipService to return its SipBinder from onBind; serviceConnected then
		// gates hangup and DTMF in onCallEndClicked and onSendDtmf.
		public void onServiceConnected(ComponentName className, IBinder service) {
			sipService = ((SipService.SipBinder) service).getService();
			serviceConnected = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; the sipService reference is kept.
			serviceConnected = false;
		}
	};

	/** Receiver for media change and SAS broadcasts */
	private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Media changes are routed through the handler so that updateUIFromMedia runs on the
			// handler's thread.
			if (action.equals("com.landeto.app.service.MEDIA_CHANGED")) {
				handler.sendMessage(handler.obtainMessage(UPDATE_FROM_MEDIA));
			} else if (action.equals("com.landeto.app.service.SHOW_SAS")) {

			}
		}
	};
	private ImageView contactPicture;

	private Sensor proximitysensor;
	SensorManager sensormanager;
	SensorEventListener sensorlistener;
	private BroadcastReceiver connectivityOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Losing connectivity ends the call at once: it hangs up if there is a call and a
			// bound service, then schedules the screen to quit.
			endCallSignalStrength = 0;
			if(currentCall!=null && sipService!=null)
			sipService.hangup(currentCall);
			delayedQuit();
		}
	};

	private static boolean isFeedbackAlreadyDone = false;

	private static String callId;
	/**
	 * Reset to false in onCreate and set to true once updateUIFromCall sees the INCALL state.
	 */
	private static boolean iscallStateConfirmed = false;
	/**
	 * Refreshed from VSipManager in onCreate and onCallState and nulled in onDestroy; the other
	 * methods check it for null before use.
	 */
	public VSipCall currentCall;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_call);
		btnEndCall = (TextView) findViewById(R.id.call_end_button);
		btnEndCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCallEndClicked(false);
			}
		});
		fragmentsContainerLayout = (LinearLayout) findViewById(R.id.ll_fragments_container);

		// set local service instances
		Intent intent = new Intent(this, SipService.class);
		// BIND_AUTO_CREATE starts SipService if needed; sipService stays null until
		// onServiceConnected runs.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);

		IntentFilter connectivityIntentFilter = new IntentFilter("com.landeto.app.ui.action.CONNECTIVITY_OFF_STATUS");
		LocalBroadcastManager.getInstance(this).registerReceiver(connectivityOffReceiver, connectivityIntentFilter);

		powerManager = SystemServicesUtil.getInstance().getPowerManager();
		notificationManager = SystemServicesUtil.getInstance().getNotificationManager();

		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired below; delayedQuit
		// or onDestroy releases it.
		wakeLock = powerManager.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK),
				"bbbb");

		VMUtilsImp.endCallSplash(SipCallScreen.this);

		currentCall = VSipManager.getInstance().getCurrentCall();

		// The field is null on a fresh instance, so the timer is always created here; onDestroy
		// cancels and nulls it.
		if (quitTimer == null) {
			quitTimer = new Timer("Quit-timer");
		}

		// Acquire wake lock
		if ((wakeLock != null) && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		// Retrieve call id from extras
		Bundle extras = getIntent().getExtras();
		try {
			if (extras != null) {
				// With the default -1, or with no active call, the activity is not registered as
				// the call's listener.
				currentCallId = extras.getLong(EXTRA_CALL_ID, -1);

				if ((currentCallId >= 0) && currentCall != null && currentCall.getActiveCall() != null) {

					currentCall = VSipManager.getInstance().getCurrentCall();
					Log.v("callId", "sip call screen " + currentCallId + " " + currentCall.getRemoteContactNumber());

					if (currentCall != null) {
						currentCall.setListener(this);
					}
				}
				Log.v("on create", "" + callEndedByUser);
				callEndedByUser = false;
				iscallStateConfirmed = false;
				// If currentCall is null here, the NullPointerException goes to the catch below,
				// which cancels notifications and finishes the screen.
				number = currentCall.getRemoteContactNumber();
				autoAnswer = extras.getBoolean("autoAnswerCall", false);
			}

			// Load fragments
			loadFragments();
			if (getIntent().hasExtra("call_state")) {
				int state = getIntent().getExtras().getInt("call_state", -1);
				// A call_state of 0 runs the full state-driven update; any other value, including
				// the -1 default, shows the fragments for currentState directly.
				if (state == 0) {
					updateUIFromCall();
				} else {
					setCallFragment();
				}

			}

		} catch (Exception e) {
			Log.v("exception", "logged exception");
			e.printStackTrace();
			// Clears every notification of this app before the screen closes on a setup failure.
			notificationManager.cancelAll();
			notificationManager.cancel(102);
			finish();
		}

		sensormanager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitysensor = sensormanager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		if (proximitysensor != null) {
			sensorlistener = new SensorEventListener() {

				@Override
				public void onSensorChanged(SensorEvent event) {

					if (proximitysensor.getType() == Sensor.TYPE_PROXIMITY) {
						// A reading under half the maximum range counts as near and dims the
						// screen. For example, with a 5 cm range, 0 dims and 5 restores; sensors
						// that report only near or far fit this test too.
						if (event.values[0] < proximitysensor.getMaximumRange() / 2.0f) {
							dimDisplayOnSipCallScreen();
						} else {
							restoreBrightnessOnSipCallScreen();
						}
					}

				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};

			sensormanager.registerListener(sensorlistener, proximitysensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Zaldatia.activityResumed();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The ringing timeout is stopped first, so it cannot end a call after the screen is gone.
		stopRingingTimeoutHandler();

		if ((wakeLock != null) && wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (quitTimer != null) {
			// Cancelling drops any QuitTimerTask still pending, and nulling the timer makes a
			// later delayedQuit finish directly.
			quitTimer.cancel();
			quitTimer.purge();
			quitTimer = null;
		}
		unbindService(serviceConnection);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityOffReceiver);
		try {
			if (proximitysensor != null) {
				sensormanager.unregisterListener(sensorlistener);
			}
		} catch (Exception e) {
		}

		currentCall = null;
	}

	/**
	 * stopRingingTimeoutHandler nulls the handler, so it is rebuilt here. Each call posts one more
	 * run, and a stop removes every pending run.
	 */
	private void startRingingTimeoutHandler() {
		if (hlRingingTimeout == null) {
			hlRingingTimeout = new Handler();
		}
		hlRingingTimeout.postDelayed(RingingTimeOutHandler, 60000);
	}

	private void stopRingingTimeoutHandler() {

		if (hlRingingTimeout != null) {
			hlRingingTimeout.removeCallbacks(RingingTimeOutHandler);
			hlRingingTimeout = null;

		}

	}

	/**
	 * Method to take action when incoming call arrives in screen
	 */
	@Override
	public void onIncomingCallControlMenu() {
		// The timeout is restarted on every call, even when the incoming controls are already
		// showing.
		startRingingTimeoutHandler();
		if (currentState != INCOMING_SIP_CALL_CONTROL_STATE) {
			currentState = INCOMING_SIP_CALL_CONTROL_STATE;
			Logger.i("here in onIncomingCallControlMenu --------" + currentState);
			if (getIntent().hasExtra("notification_call")) {
				incomingFragPushedMultipleTimes = true;
			}
			setCallFragment();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (keyguardManager == null) {
			keyguardManager = SystemServicesUtil.getInstance().getKeyguardManager();
			keyguardLock = keyguardManager.newKeyguardLock("com.landeto.app.inCallKeyguard");
		}

		// The keyguard is disabled only when the device is locked, and onStop re-enables it. Once
		// set, manageKeyguard stays true.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			manageKeyguard = true;
			keyguardLock.disableKeyguard();
		}
	}

	/**
	 * Method to take action when in-call controls are shown
	 */
	@Override
	public void onSipCallControlMenu() {
		// Stopping the timeout first means an answered call is never ended by the 60-second
		// ringing limit.
		stopRingingTimeoutHandler();
		if (currentState != SIP_CALL_CONTROL_STATE) {
			currentState = SIP_CALL_CONTROL_STATE;
			Logger.d("here in onSipCallControlMenu --------" + currentState);
			if (currentCall != null) {
				// Answering happens only on the switch from the incoming state, so repeated calls
				// to this method do not answer twice.
				currentCall.answer();
			}
			setCallFragment();
		} else {
			if (!incomingFragPushedMultipleTimes) {
				// Re-shows the in-call fragments for a screen opened from a notification whose
				// call_state was 0.
				int state = getIntent().getExtras().getInt("call_state", -1);
				if (getIntent().hasExtra("notification_call") && currentCall != null
						&& getIntent().getExtras().getBoolean("notification_call") && state == 0) {
					setCallFragment();
				}
			}
		}
	}

	/**
	 * load fragments if null
	 */
	public void loadFragments() {

		// Reuses any fragment already held by the fragment manager under the tag; otherwise it
		// creates a new one. The number must be set before this, because it is passed on to two of
		// the fragments.
		sipCallControlFragment = getSupportFragmentManager().findFragmentByTag("SipCallControlFragment") == null ? new SipCallControlFragment()
				: (SipCallControlFragment) getSupportFragmentManager().findFragmentByTag("SipCallControlFragment");
		incomingSipCallControlFragment = (getSupportFragmentManager().findFragmentByTag("IncomingSipCallControlFragment") == null) ? new IncomingSipCallControlFragment()
				: (IncomingSipCallControlFragment) getSupportFragmentManager().findFragmentByTag(
						"IncomingSipCallControlFragment");
		incomingSipCallControlFragment.setNumber(number);

		callStateFragment = getSupportFragmentManager().findFragmentByTag("CallStateFragment") == null ? new CallStateFragment()
				: (CallStateFragment) getSupportFragmentManager().findFragmentByTag("CallStateFragment");

		callStateFragment.setNumber(number);
		if (getIntent().hasExtra("free_call")) {
			showFreeCall = getIntent().getBooleanExtra("free_call", false);
			callStateFragment.showFreeCall(showFreeCall);

		}
		dialpadFragment = getSupportFragmentManager().findFragmentByTag("DialpadFragment") == null ? new DialpadFragment()
				: (DialpadFragment) getSupportFragmentManager().findFragmentByTag("DialpadFragment");

	}

	/**
	 * Begin fragment transaction
	 */
	private void biginFragmentTransaction() {
		// The transaction is kept in a field, so callers must begin, replace and commit in that
		// order, with no other transaction started in between.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
	}

	/**
	 * Commit fragment transaction
	 */
	private void commitFragmentTransaction() {
		Logger.i("here in commitFragmentTransaction --------" + currentState);
		try {
			// Any failure on commit, such as one after the state has been saved, is printed and
			// dropped, so the change is lost and the screen does not crash.
			fragmentTransaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replace fragment
	 * 
	 * @param fragment
	 *            fragment to replace
	 * @param containerId
	 *            container id to replace in
	 */
	private void replaceFragment(Fragment fragment, int containerId) {
		// Retained fragments keep their instance when the activity is recreated for a
		// configuration change.
		fragment.setRetainInstance(true);
		fragmentTransaction.replace(containerId, fragment, fragment.getTag());
	}

	/**
	 * Method to set top fragments
	 */
	private void setTopFragment() {

	}

	/**
	 * set fragment according to current call state
	 */
	private void setCallFragment() {
		Logger.i("here in setFragment --------" + currentState);
		biginFragmentTransaction();
		// The in-call layout shows the top and bottom containers and the end button; the incoming
		// layout shows only its own container.
		if (currentState == SIP_CALL_CONTROL_STATE) {
			((FrameLayout) findViewById(R.id.sip_call_top_container)).setVisibility(View.VISIBLE);
			((FrameLayout) findViewById(R.id.sip_call_bottom_container)).setVisibility(View.VISIBLE);
			((FrameLayout) findViewById(R.id.sip_incoming_call_container)).setVisibility(View.GONE);
			btnEndCall.setVisibility(View.VISIBLE);
			replaceFragment(callStateFragment, R.id.sip_call_top_container);
			replaceFragment(sipCallControlFragment, R.id.sip_call_bottom_container);

		} else {
			((FrameLayout) findViewById(R.id.sip_call_top_container)).setVisibility(View.GONE);
			((FrameLayout) findViewById(R.id.sip_call_bottom_container)).setVisibility(View.GONE);
			((FrameLayout) findViewById(R.id.sip_incoming_call_container)).setVisibility(View.VISIBLE);
			btnEndCall.setVisibility(View.GONE);
			replaceFragment(incomingSipCallControlFragment, R.id.sip_incoming_call_container);
		}
		commitFragmentTransaction();

	}

	/**
	 * if dialpad boolean is true then show dialpad else {@link #callStateFragment}
	 * for show call information
	 * 
	 * @param isDialPadOn
	 *            true or false
	 */
	@Override
	public void onSipCallDialpadEvent(boolean isDialPadOn) {
		biginFragmentTransaction();
		if (isDialPadOn) {
			replaceFragment(dialpadFragment, R.id.sip_call_top_container);
			Logger.i("here in onSipCallDialpad --------" + currentState);
			commitFragmentTransaction();
		} else {
			replaceFragment(callStateFragment, R.id.sip_call_top_container);
			commitFragmentTransaction();
			// After the call-info fragment is put back, a new Timer refreshes it 100 ms later on
			// the UI thread, so that it shows the call's current state.
			new Timer().schedule(

			new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateUIFromCall();
						}
					});
				}
			}, 100);

		}

	}

	/**
	 * Finish activity
	 */
	@Override
	public void onFinishActivityEvent() {
		finish();
	}

	/**
	 * Update UI with call status.
	 */
	private synchronized void updateUIFromCall() {

		if (currentCall != null) {

			try {
				// A failure while updating the call info is printed and ignored, so the state
				// switch below still runs.
				callStateFragment.updateCallInfo(currentCall);
			} catch (Exception e) {

				e.printStackTrace();
			}
			VSipCall.VInviteState callState = currentCall.getState();
			Log.v("SipCallScreen updateUIFromCall", "InviteStateName=" + callState.name());
			switch (callState) {
				// Remote ringing means an outgoing call, so the in-call controls are shown.
				case REMOTE_RINGING: {
					currentState = SIP_CALL_CONTROL_STATE;
					setCallFragment();

					break;
				}
				case INCOMING: {
					// With autoAnswer set, the call is answered without showing the incoming
					// controls.
					if (!autoAnswer) {
						onIncomingCallControlMenu();
					} else {
						currentCall.answer();
					}

					break;
				}

				case INCALL: {
					// While the incoming controls are showing, the switch to in-call is left to
					// onSipCallControlMenu.
					if (currentState != INCOMING_SIP_CALL_CONTROL_STATE) {
						onSipCallControlMenu();
					}
					iscallStateConfirmed = true;
					break;
				}
				case TERMINATED: {
					// Speaker mode is turned off when the call ends, so it does not carry over to
					// the next call.
					if (VSipManager.getInstance().isSpeakerModeOn()) {
						VSipManager.getInstance().toggleSpeakerMode();
					}
					delayedQuit();

					break;
				}
				default: {
					break;
				}
			}
		} else {

			// Finish current activity
			delayedQuit();
		}
		Logger.d("we leave the update ui function");
	}

	private synchronized void updateUIFromMedia() {

	}

	/**
	 * End call activity regarding call state
	 */
	private synchronized void delayedQuit() {

		// Release wake up
		if ((wakeLock != null) && wakeLock.isHeld()) {
			Logger.d("delayed quit called: Releasing wake up lock");
			wakeLock.release();
		}

		// Schedule release of SipCallActivity
		Logger.d("Start quit timer");
		if (quitTimer != null) {
			// Each call schedules another task 2000 ms later; each task checks isFinishing, so
			// repeated quits finish only once.
			quitTimer.schedule(new QuitTimerTask(), 2000);
		} else if (!isFinishing()) {
			// With no timer, for example after onDestroy, the screen finishes at once unless it is
			// already finishing.
			finish();
		}

	}

	/**
	 * Timer task release SipCallActivity
	 */
	private class QuitTimerTask extends TimerTask {
		@Override
		public void run() {
			Logger.d("Run quit timer");
			if (!isFinishing()) {
				finish();
			}
		}
	}

	@Override
	public void onCallEndClicked(boolean rejected) {
		stopRingingTimeoutHandler();
		Log.v("onCallEnded: endedByUser", "" + callEndedByUser);
		// The flag is logged before and after it is set, so the log shows whether an earlier call
		// had already marked it.
		callEndedByUser = true;
		Log.v("onCallEnded: endedByUser", "" + callEndedByUser);
		Logger.d("hanging up call");

		// Hangup and the disconnecting notification need a bound service; the screen quits in any
		// case.
		if ((currentCall != null) && (sipService != null) && serviceConnected) {
        	sipService.hangup(currentCall);
        	sipService.notificationManager.showNotificationForDisconnecting(currentCall);
        }
		delayedQuit();
	}

	/**
	 * Toggle mic mute call
	 */
	@Override
	public void onMicMuteToggle() {
		// The mute state is read and flipped on VSipManager's executor, off the UI thread.
		VSipManager.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				if (currentCall != null) {
					currentCall.setMicrophoneMute(!currentCall.isMicrophoneMute());
				}

			}
		});
	}

	/**
	 * Method to increase or decrease volume when volume keys pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.d("Key down : " + keyCode);
		switch (keyCode) {
			// Increase / decrease volume
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				Logger.d("onKeyDown: Volume button pressed");
				// Each press moves the call volume by one step, and returning true keeps the
				// system from handling the key as well.
				int direction = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE
						: AudioManager.ADJUST_LOWER;
				try {
					if (currentCall != null) {
						currentCall.adjustVolume(direction, 1);
					}

				} catch (Exception e) {
					Logger.e("Can't adjust volume", e);
				}

				return true;

			}
			// The search key is consumed so that it does nothing during a call.
			case KeyEvent.KEYCODE_SEARCH: {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Logger.d("Key up : " + keyCode);
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CALL:
			// Key-ups for these keys are consumed as well, matching onKeyDown.
			case KeyEvent.KEYCODE_SEARCH: {
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (manageKeyguard) {
			keyguardLock.reenableKeyguard();
		}
	}

	@Override
	public void onHoldToggle() {
		if (currentCall != null) {
			currentCall.toggleHold();
		}
	}

	@Override
	public void onToggleSpeaker() {
		try {
			VSipManager.getInstance().toggleSpeakerMode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSendDtmf(int keyCode) {
		if (serviceConnected && sipService != null && currentCall != null) {
			try {
				// The long call id is narrowed to int, so an id above Integer.MAX_VALUE wraps
				// around.
				sipService.sendDtmf(currentCall, (int) currentCallId, keyCode);
			} catch (RemoteException e) {
				Logger.e(e.getMessage(), e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public VSipCall getActiveCall() {
		return currentCall;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	/* Here to manage configuration (rotation of phone) */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void launchTransparentActivity() {
		Intent bubbleIntent = new Intent(SipCallScreen.this, TransparentActivity.class);
		startActivity(bubbleIntent);
	}

	private void dimDisplayOnSipCallScreen() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Zero is the lowest window brightness; it applies to this window only.
		lp.screenBrightness = 0;
		getWindow().setAttributes(lp);
	}

	private void restoreBrightnessOnSipCallScreen() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Clearing the override returns this window to the user brightness setting.
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onCallState() {
		// The call is fetched again on every state callback, because VSipManager may hold a
		// different call than the one cached here.
		currentCall = VSipManager.getInstance().getCurrentCall();
		if (currentCall != null) {
			number = currentCall.getRemoteContactNumber();
		}
		// Posting to the handler moves the UI work onto the handler's thread, whatever thread
		// called this.
		handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CALL));
	}

	@Override
	public void onHeadsetChanged(final boolean toggle) {
		// The speaker toggle is redrawn on the UI thread, because this callback can arrive from
		// another thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (sipCallControlFragment != null) {
					Logger.i("SipCallControlFragment is Null");
					sipCallControlFragment.updateSpeakerUiToogle(toggle);
				} else {
					Logger.i("SipCallControlFragment is Null");
				}

			}
		});

	}
}
