package com.landeto.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.log.Logger;
import com.landeto.app.providers.CallLog;
import com.landeto.app.service.interfaces.ISipService;
import com.landeto.app.ui.SipCallScreen;
import com.landeto.app.utils.ActionUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.zaldatia.sip.SipCallTerminationType;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;
import com.zaldatia.sip.api.VSipProfile;

/**
 * Runs the app's SIP calls. It registers on demand (for an outgoing call, or when a push announces
 * an incoming one), places or receives the single call, opens SipCallScreen, logs the call when it
 * ends and then stops the stack, which is also the only way VSipManager forgets the ended call.
 * All SIP work runs on VSipManager's executor thread, as do the listener callbacks.
 */
public class SipService extends Service implements VSipManager.VSipListener {

	public static final String ACTION_START_FOR_OUTGOING_CALL = "com.landeto.app.service.SipService.START_FOR_OUTGOING_CALL";
	public static final String ACTION_START_FOR_INCOMMING_CALL = "com.landeto.app.service.SipService.START_FOR_INCOMMING_CALL";

	public SipNotifications notificationManager;
	private final SipBinder binder = new SipBinder();
	private SipWakeLock wakeLock;
	private Zaldatia zaldatia;

	private boolean registering = false;
	private boolean outgoingPending = false;
	private String outgoingNumber;
	private String dialedNumber;
	private SipCallTerminationType terminationType;
	private String rateInfo;
	private boolean autoAnswer = false;
	private boolean callScreenShown = false;
	private long callStartTime;
	private VSipCall endedCall;

	public class SipBinder extends Binder {
		public SipService getService() {
			return SipService.this;
		}
	}

	public static class SameThreadException extends com.zaldatia.utils.SameThreadException {
		private static final long serialVersionUID = 1L;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		zaldatia = (Zaldatia) getApplicationContext();
		notificationManager = new SipNotifications(this);
		wakeLock = new SipWakeLock();
		VSipManager.getInstance().setSipListener(this);
	}

	@Override
	public void onDestroy() {
		VSipManager.getInstance().setSipListener(null);
		wakeLock.reset();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_START_FOR_OUTGOING_CALL.equals(action)) {
			final String number = intent.getStringExtra("outgoingCallNumber");
			final String dialed = intent.getStringExtra("outgoingDialedCallNumber");
			final String type = intent.getStringExtra("outgoingCallTerminationType");
			final String rate = intent.getStringExtra("outgoingCallRateInfo");
			execute(new ISipService.SipRunnable() {
				@Override
				protected void doRun() {
					outgoingNumber = number;
					dialedNumber = dialed;
					terminationType = toTerminationType(type);
					rateInfo = rate;
					outgoingPending = true;
					if (zaldatia.isSipRegisterd()) {
						placeOutgoingCall();
					} else {
						register();
					}
				}
			});
		} else if (ACTION_START_FOR_INCOMMING_CALL.equals(action)) {
			final boolean answer = intent.getBooleanExtra("autoAnswerCall", false);
			execute(new ISipService.SipRunnable() {
				@Override
				protected void doRun() {
					autoAnswer = answer;
					if (!zaldatia.isSipRegisterd()) {
						register();
					}
				}
			});
		}
		return START_STICKY;
	}

	/**
	 * Ends the call from the user's side: an unanswered incoming call then counts as received, not
	 * missed.
	 */
	public void hangup(final VSipCall call) {
		execute(new ISipService.SipRunnable() {
			@Override
			protected void doRun() {
				call.setDisconnectedByUser(true);
				call.hangUp();
			}
		});
	}

	/**
	 * keyCode is a KeyEvent code from the in-call dial pad. VSipCall sends DTMF as a number, so
	 * only the digit keys can be sent; star and pound are dropped.
	 */
	public void sendDtmf(final VSipCall call, final int callId, int keyCode) throws RemoteException {
		if (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9) {
			Logger.w("DTMF not sent for key " + keyCode);
			return;
		}
		final int digit = keyCode - KeyEvent.KEYCODE_0;
		execute(new ISipService.SipRunnable() {
			@Override
			protected void doRun() {
				call.sendDtmf(callId, digit);
			}
		});
	}

	private void execute(Runnable task) {
		VSipManager.getInstance().getExecutor().execute(task);
	}

	private static SipCallTerminationType toTerminationType(String value) {
		for (SipCallTerminationType type : SipCallTerminationType.values()) {
			if (type.getValue().equals(value)) {
				return type;
			}
		}
		return SipCallTerminationType.BOTH;
	}

	/**
	 * The account is the user's number (without "+") and SIP password on res:sip_server at the
	 * default SIP port. Only one registration runs at a time; its outcome clears the flag.
	 */
	private void register() {
		if (registering) {
			return;
		}
		registering = true;
		UserInfo userInfo = ZaldatiaPreference.getUserInfo(this);
		boolean edgeEnabled = Boolean.parseBoolean(getString(R.string.should_enable_calling_on_edge));
		VSipProfile profile = new VSipProfile(userInfo.getUsername(), userInfo.getPassword(),
				getString(R.string.sip_server), Integer.parseInt(getString(R.string.DEFAULT_SIP_PORT)),
				edgeEnabled, ZaldatiaPreference.getWifiCalling(this), VSipManager.getInstance().getUserAgent());
		Logger.d("Registering " + profile.getUserName() + "@" + profile.getDomain());
		VSipManager.getInstance().register(getApplicationContext(), profile);
	}

	private void placeOutgoingCall() {
		outgoingPending = false;
		clearLastContactName();
		callScreenShown = false;
		callStartTime = System.currentTimeMillis();
		VSipManager sipManager = VSipManager.getInstance();
		sipManager.setDialedNumber(dialedNumber);
		// makeAudioCall reports a refused call through onMakeCallFail itself, but not a call the
		// stack failed to create, which leaves no current call.
		if (sipManager.makeAudioCall(outgoingNumber, terminationType, rateInfo)) {
			VSipCall call = sipManager.getCurrentCall();
			if (call != null) {
				call.setCallRateInfo(rateInfo);
				startCall(call);
			} else {
				onMakeCallFail();
			}
		}
	}

	private void startCall(VSipCall call) {
		endedCall = null;
		zaldatia.setInCall(true);
		wakeLock.acquire();
		notificationManager.showNotificationForCall(call);
	}

	/**
	 * Both screens read the caller's name from this key before their own lookup, so the last
	 * call's name must not be shown for the next one.
	 */
	private void clearLastContactName() {
		ZaldatiaPreference.getAppPrefEditor().remove("contactName").commit();
	}

	/**
	 * call_state 1 shows the in-call controls at once; 0 lets the screen follow the call's state.
	 */
	private void showCallScreen(VSipCall call, int callState, boolean answer) {
		callScreenShown = true;
		Intent intent = new Intent(this, SipCallScreen.class);
		intent.putExtra(SipCallScreen.EXTRA_CALL_ID, call.getId());
		intent.putExtra("call_state", callState);
		intent.putExtra("free_call", call.isSipTerminated());
		intent.putExtra("autoAnswerCall", answer);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Closes the call splash (and the support call's wait) when no call screen follows.
	 */
	private void endCallSplash() {
		sendBroadcast(new Intent(ActionUtils.ACTION_FINISH_CALL_SPLASH));
		Intent supportIntent = new Intent(ActionUtils.ACTION_FINISH_CALL_SPLASH_SUPPORT);
		supportIntent.putExtra("isSipRegistered", zaldatia.isSipRegisterd());
		sendBroadcast(supportIntent);
	}

	private void failOutgoingCall() {
		outgoingPending = false;
		endCallSplash();
		ToastNotificationUtil.showMessageToast(this, getString(R.string.call_failed));
	}

	private void setRegistered(boolean registered) {
		registering = false;
		zaldatia.setSipRegisterd(registered);
		notificationManager.notifyAccountRegistration(registered);
	}

	/**
	 * Logs the call the way the app logs calls (see C2dmService), with the dialed form of an
	 * outgoing number for display and the duration in seconds from the connect time.
	 */
	private void writeCallLog(VSipCall call) {
		int type;
		if (call.getCallType() == VSipCall.CallType.Outgoing) {
			type = CallLog.OUTGOING_TYPE;
		} else if (call.getCallType() == VSipCall.CallType.Incoming) {
			type = CallLog.INCOMING_TYPE;
		} else {
			type = CallLog.MISSED_TYPE;
		}
		String number = call.getRemoteContactNumber();
		String shownNumber = (type == CallLog.OUTGOING_TYPE && dialedNumber != null) ? dialedNumber : number;
		long duration = call.getConnectStart() > 0 ? (SystemClock.elapsedRealtime() - call.getConnectStart()) / 1000 : 0;
		ServiceFactory.getInstance().getLogContentService().insertCallLog(this, number, shownNumber,
				call.getCallRateInfo(), type, callStartTime, duration, type != CallLog.MISSED_TYPE);
		if (type == CallLog.MISSED_TYPE) {
			notificationManager.showNotificationForMissedCall(number);
			sendBroadcast(new Intent(ActionUtils.ACTION_NOTIFICATION_CALL_EVENT));
		}
	}

	@Override
	public void onRegistering() {
		Logger.d("SIP registering");
	}

	@Override
	public void onRegistrationDone() {
		setRegistered(true);
		if (outgoingPending) {
			placeOutgoingCall();
		}
	}

	@Override
	public void onRegistrationFailed() {
		setRegistered(false);
		if (outgoingPending) {
			failOutgoingCall();
		}
	}

	@Override
	public void onUnregistered() {
		setRegistered(false);
	}

	/**
	 * Called on the stack's thread before VSipManager sends 180 Ringing; the work is queued behind it.
	 */
	@Override
	public void onIncomingCall(final VSipCall call) {
		execute(new ISipService.SipRunnable() {
			@Override
			protected void doRun() {
				clearLastContactName();
				callStartTime = System.currentTimeMillis();
				startCall(call);
				showCallScreen(call, 0, autoAnswer);
				autoAnswer = false;
			}
		});
	}

	@Override
	public void onCallEnd() {
		VSipCall call = VSipManager.getInstance().getCurrentCall();
		if (call == null || call == endedCall) {
			return;
		}
		endedCall = call;
		writeCallLog(call);
		if (!callScreenShown) {
			endCallSplash();
		}
		notificationManager.cancelCalls();
		wakeLock.reset();
		zaldatia.setInCall(false);
		dialedNumber = null;
		// Queued so that the stack finishes reporting this call before it is destroyed.
		execute(new ISipService.SipRunnable() {
			@Override
			protected void doRun() {
				VSipManager.getInstance().unRegisterSip();
				setRegistered(false);
			}
		});
	}

	@Override
	public void onMakeCallSuccess() {
		VSipCall call = VSipManager.getInstance().getCurrentCall();
		if (!callScreenShown && call != null) {
			showCallScreen(call, 1, false);
		}
	}

	@Override
	public void onMakeCallFail() {
		Logger.w("SIP call could not be placed");
		failOutgoingCall();
		if (VSipManager.getInstance().getCurrentCall() == null) {
			zaldatia.setInCall(false);
		}
	}

	@Override
	public void onSipMessageReceived(int callId, String from, String to, String contact, String body) {
		Logger.d("SIP message from " + from + ": " + body);
	}

	@Override
	public void onSipMessageSent() {
	}

	@Override
	public void onStatusCodeReceived(int headerCallId, int userCallId, boolean incomingCall) {
	}
}
