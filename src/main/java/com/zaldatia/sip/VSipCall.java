/*
 * Wraps one PJSUA2 call and keeps the app-level view of it: a coarse invite state, a call type
 * (outgoing, incoming or missed), the remote number, and start times. The inner StackSipCall gets
 * the stack's callbacks. onCallState filters out callbacks for calls other than VSipManager's
 * current one, then on VSipManager's executor maps the pjsip invite state onto lastInviteState and
 * callType and notifies the Listener and the manager's state listener. onCallMediaState joins call
 * audio to the sound device, and status codes pick a tone file. User actions such as answer, hold
 * and routing changes are queued on the same executor, while hangUp and mute run on the caller's
 * thread. clearCallStatus deletes the stack call and sets stacksipcall to null, after which the
 * methods that check for null do nothing.
 */
package com.zaldatia.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.zaldatia.log.StackLogger;
import com.zaldatia.utils.SipAccountState;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaPlayer;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnStreamDestroyedParam;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjmedia_aud_dev_route;
import org.pjsip.pjsua2.pjmedia_file_player_option;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class VSipCall {
	/**
	 * Each VSipCall instance keeps its own call type, which its constructor sets.
	 */
	private CallType callType = CallType.Outgoing;
	/**
	 * Also handed to the stack call by setListener. setHeadsetMode calls it directly from its
	 * executor task.
	 */
	private Listener listener = null;

	private boolean isMicroPhoneMute = false;
	private boolean isHeld = false;

	/**
	 * Written only by the executor task queued in StackSipCall.onCallState and read through
	 * getState.
	 */
	VInviteState lastInviteState = VInviteState.NONE;
	long oldVolumn = 3L;

	/**
	 * Holds the stack's call id. onCallState compares it with the manager's current call to decide
	 * whether a callback belongs to this call, then refreshes it from CallInfo.
	 */
	private int cachedCallID = 0;

	/**
	 * Read only when an INCOMING call disconnects, to choose Incoming (true) or Missed (false).
	 */
	private boolean isDisconnectedByUser = false;

	/**
	 * Passes 0 as the call id and leaves cachedCallID at 0, so getId returns 0 until onCallState
	 * copies the stack's id.
	 */
	VSipCall(SipAccountState accstateobj, CallType initstate) {
		callType = initstate;
		lastInviteState = VInviteState.NONE;
		isMicroPhoneMute = false;
		stacksipcall = new StackSipCall(accstateobj, 0);
	}

	/**
	 * Missed is set while an incoming call rings. It becomes Incoming once the call is confirmed,
	 * or once it disconnects after setDisconnectedByUser(true).
	 */
	public static enum CallType {
		Outgoing, Incoming, Missed,
	}

	public static enum VInviteState {
		NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED,
	}

	public interface Listener {
		public void onCallState();

		public void onHeadsetChanged(boolean onSpeakerphone);
	}

	/**
	 * Forwarded because onCallState notifies the stack call's own callListener field, not this
	 * one.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
		stacksipcall.setListener(listener);
	}

	/**
	 * Set to null by clearCallStatus after the native call is deleted.
	 */
	StackSipCall stacksipcall;

	/**
	 * Used for a call the stack already knows by id. If getInfo throws, number stays "",
	 * callRateInfo stays "" and sipTerminated keeps its initial true.
	 */
	public VSipCall(SipAccountState accstateobj, int callid,
			CallType initstate) {

		cachedCallID = callid;
		lastInviteState = VInviteState.NONE;
		callType = initstate;
		isMicroPhoneMute = false;

		stacksipcall = new StackSipCall(accstateobj, callid);
		try {
			CallInfo callinfo = stacksipcall.getInfo();
			StackLogger.i("RemoteUri:" + callinfo.getRemoteUri());
			StackLogger.i("RemoteContact:" + callinfo.getRemoteContact());

			sipTerminated = true;
			// For a remote URI of <sip:1234@host> this stores "1234".
			number = extractNumberFromSipUri(callinfo.getRemoteUri());
			callRateInfo = "Free";

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts on call2's stack call, not this one, ending it with 486 Busy Here. Returns false only
	 * when the stack throws.
	 */
	public boolean sendBusyHereSignaltoRemote(VSipCall call2) {
		boolean result = true;
		CallOpParam prm = new CallOpParam();
		pjsip_status_code code = pjsip_status_code.PJSIP_SC_BUSY_HERE;
		prm.setStatusCode(code);
		try {
			call2.stacksipcall.hangup(prm);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Answering with 180 sends a provisional Ringing response, so the call keeps ringing. Returns
	 * false when the stack throws.
	 */
	boolean sendRingingSignaltoRemote() {
		boolean result = true;
		CallOpParam prm = new CallOpParam();
		pjsip_status_code code = pjsip_status_code.PJSIP_SC_RINGING;
		prm.setStatusCode(code);
		try {
			stacksipcall.answer(prm);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Returns at once; the work runs on the executor. Ring and vibration are stopped first, and a
	 * failure there does not stop the answer.
	 */
	public void answer() {

		VSipManager.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				if (stacksipcall != null) {
					try {
						VSipManager.getInstance().stopRing();
						VSipManager.getInstance().stopVibrate();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						// The 200 here is ignored, because the private answer always uses
						// PJSIP_SC_OK.
						answer(stacksipcall.getId(), 200);
						Log.v("vsip", "answer");
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Returns 0 on success, -1 if the stack throws and -2 when there is no stack call.
	 * callStartTime is set only after a successful answer, and getStartTime relies on it.
	 */
	private int answer(int callId, int status) throws RemoteException {
		int result = -1;
		if (stacksipcall != null) {

			CallOpParam prm = new CallOpParam();
			pjsip_status_code code = pjsip_status_code.PJSIP_SC_OK;
			prm.setStatusCode(code);
			try {
				result = 0;

				stacksipcall.answer(prm);
				callStartTime = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
				result = -1;
				return result;
			}

			Log.v("vsip", " Picked up incoming call.");
		} else
			return -2;

		return result;
	}

	public void setDisconnectedByUser(boolean status) {
		this.isDisconnectedByUser = status;
	}

	/**
	 * Runs on the caller's thread, unlike answer, and declines with 603. It does not set
	 * isDisconnectedByUser, so callers who want the Incoming classification call
	 * setDisconnectedByUser before this.
	 */
	public void hangUp() {
		if (stacksipcall != null) {

			CallOpParam prm = new CallOpParam();
			pjsip_status_code code = (pjsip_status_code.PJSIP_SC_DECLINE);

			prm.setStatusCode(code);

			try {
				VSipManager.getInstance().stopRing();
				VSipManager.getInstance().stopVibrate();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				stacksipcall.hangup(prm);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * isHeld changes only when the queued hold task completes, so a toggle issued before that
	 * still reads the old value.
	 */
	public void toggleHold() {
		if (isHeld) {
			setHold(false);
		} else {
			setHold(true);
		}
	}

	public void adjustHold(boolean isHold) {
		setHold(isHold);
	}

	public boolean isHeld() {
		return isHeld;
	}

	/**
	 * On hold, isHeld becomes true only if holdCall reports success. On unhold, isHeld becomes
	 * false whenever unHoldCall returns, because unHoldCall catches its own stack errors.
	 */
	private void setHold(final boolean hold) {
		VSipManager.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				if (stacksipcall != null) {
					if (hold) {
						if (holdCall()) {
							isHeld = true;
						}
					} else {
						try {
							unHoldCall();
							isHeld = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Returns whether the stack accepted the hold request.
	 */
	public boolean holdCall() {
		// The true argument asks pjsua2 to fill in the default call setting.
		CallOpParam prm = new CallOpParam(true);
		try {
			stacksipcall.setHold(prm);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Unholds by sending a re-INVITE with the PJSUA_CALL_UNHOLD flag in the call setting. Stack
	 * errors are only printed.
	 */
	public void unHoldCall() {

		CallOpParam prm = new CallOpParam(true);
		prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
		try {
			stacksipcall.reinvite(prm);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * callId is ignored. Returns 0 on success and -1 when the stack throws.
	 */
	private int setHold(int callId) {
		int result = -1;
		CallOpParam prm = new CallOpParam();
		prm.setOptions(pjsua_call_flag.PJSUA_CALL_INCLUDE_DISABLED_MEDIA
				.swigValue());
		try {
			result = 0;
			stacksipcall.setHold(prm);
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * callId is ignored. Passes the unhold flag through setHold instead of reinvite, and returns 0
	 * or -1 as the hold variant does.
	 */
	private int setUnHold(int callId) {
		int result = -1;
		CallOpParam prm = new CallOpParam();
		prm.setOptions(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());

		try {
			result = 0;
			stacksipcall.setHold(prm);
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * Mutes the device microphone through Android's AudioManager rather than through the SIP
	 * stack. The flag is updated just before the AudioManager call.
	 */
	public void setMicrophoneMute(boolean mute) {
		try {
			AudioManager mAudiomanager = (AudioManager) VSipManager
					.getInstance().getContext()
					.getSystemService(Context.AUDIO_SERVICE);
			if (mute) {
				StackLogger.d("Muting");
				isMicroPhoneMute = true;
				mAudiomanager.setMicrophoneMute(isMicroPhoneMute);
			} else {
				StackLogger.d("UnMuting");
				isMicroPhoneMute = false;
				mAudiomanager.setMicrophoneMute(isMicroPhoneMute);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isMicrophoneMute() {
		return isMicroPhoneMute;
	}

	/**
	 * Runs on the executor. true routes audio to the earpiece, tells the listener the speakerphone
	 * is off and records that in the manager. false restores the default route without notifying
	 * the listener.
	 */
	public void setHeadsetMode(final boolean headsetOn) throws Exception {
		VSipManager.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				try {
					if (headsetOn) {
						VSipManager
								.getInstance()
								.ep
								.audDevManager()
								.setOutputRoute(
										pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE);
						listener.onHeadsetChanged(false);
						VSipManager.getInstance().setSpeakerBoolean(false);
						StackLogger
								.d("AudioMode: setting for headset.");
					} else {
						VSipManager
								.getInstance()
								.ep
								.audDevManager()
								.setOutputRoute(
										pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_DEFAULT);
						StackLogger
								.d("AudioMode: Restoring to default from headset.");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Runs on the executor and switches between the Bluetooth route and the default route. Errors
	 * are printed, not thrown.
	 */
	public void setBluetoothMode(final boolean bluetoothOn) throws Exception {
		VSipManager.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				try {
					if (bluetoothOn) {
						VSipManager
								.getInstance()
								.ep
								.audDevManager()
								.setOutputRoute(
										pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_BLUETOOTH);
					} else {
						VSipManager
								.getInstance()
								.ep
								.audDevManager()
								.setOutputRoute(
										pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_DEFAULT);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * While the ringtone plays, a volume press only silences it. Otherwise the in-call stream
	 * volume moves by direction. Vibration is stopped in both cases.
	 */
	public void adjustVolume(int direction, int volideFlag) {
		boolean isRinging = VSipManager.getInstance().isRinging();
		if (isRinging) {
			VSipManager.getInstance().stopRing();
		} else {
			VSipManager.getInstance().adjustStreamVolume(
					VSipManager.getInCallStream(), direction, volideFlag);
		}
		VSipManager.getInstance().stopVibrate();
	}

	public boolean isLocalHeld() {
		boolean localhold = false;

		return localhold;
	}

	private boolean isRemoteHeld() {
		boolean remotehold = true;

		return remotehold;
	}

	/**
	 * Blocks the caller for 200 ms, then deletes the given call's native object and clears its
	 * reference. An interrupt during the sleep skips the delete.
	 */
	void clearCallStatus(VSipCall call) {
		try {
			Thread.sleep(200);
			if (call.stacksipcall != null) {
				call.stacksipcall.delete();
				call.stacksipcall = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the overload but for this call. An interrupt is swallowed and also skips the delete.
	 */
	void clearCallStatus() {
		try {
			Thread.sleep(200);
			if (stacksipcall != null) {
				stacksipcall.delete();
				stacksipcall = null;
			}
		} catch (InterruptedException e) {
			// interruption is ignored here
		}
	}

	/**
	 * The argument is not read; the DISCONNECTED constant is used instead.
	 */
	public void setCallState(pjsip_inv_state disconnected) {

		try {
			StackLogger.d("Before: " + stacksipcall.getInfo().getState());
			StackLogger.d("Before: " + stacksipcall.getInfo().getStateText());

			stacksipcall.getInfo().setState(
					pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
			stacksipcall
					.getInfo()
					.setStateText(
							pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
									.toString());
			StackLogger.d("After: " + stacksipcall.getInfo().getState());
			StackLogger.d("After: " + stacksipcall.getInfo().getStateText());
			// Calls the stack callback directly, so the filter and executor task in onCallState
			// run as if the stack had reported a change. The handler ignores prm and rereads
			// getInfo.
			OnCallStateParam prm = new OnCallStateParam();
			stacksipcall.onCallState(prm);

			StackLogger.d("At End: " + stacksipcall.getInfo().getState());
			StackLogger.d("At End: " + stacksipcall.getInfo().getStateText());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public VSipCall getActiveCall() {
		return this;
	}

	private boolean isCallInProgress() {
		VSipCall session = VSipManager.getInstance().getCurrentCall();
		if (session != null && session.stacksipcall.isActive()) {
			return true;
		}
		return false;
	}

	private VSipCall getCall(Long callId) {
		return VSipManager.getInstance().getCurrentCall();
	}

	private Listener getListener() {
		return listener;
	}

	/**
	 * Returns the value onCallState last copied from the stack, or the id given to the constructor
	 * before that.
	 */
	public long getId() {
		return cachedCallID;
	}

	/**
	 * Subclass of the pjsua2 call that receives the stack's callbacks. onCallState hands its work
	 * to the manager's executor, while onCallMediaState works inline.
	 */
	public class StackSipCall extends Call {

		private Listener callListener;

		/**
		 * Stops the looping setup tone from restarting on repeated 100 responses. The
		 * final-failure branches reset it for the next attempt.
		 */
		private boolean isSetupPlayedAlready = false;
		/**
		 * When true, the 487 ring-timeout tone is skipped.
		 */
		private boolean isCallEndedByUser = false;
		/**
		 * Replaced with a new player each time playBeep starts a different file.
		 */
		private AudioMediaPlayer beepPlayer = new AudioMediaPlayer();
		/**
		 * The playback device port, fetched once on the first playBeep and reused.
		 */
		AudioMedia play_med = null;
		/**
		 * "" means nothing is playing. A playBeep call for the file already playing is ignored.
		 */
		private String lastFilePlaying = "";

		private StackSipCall(SipAccountState acc, int call_id) {
			super(acc, call_id);
			isSetupPlayedAlready = false;
			isCallEndedByUser = false;

		}

		public void setListener(Listener listener) {
			this.callListener = listener;

		}

		@Override
		public void onStreamDestroyed(OnStreamDestroyedParam prm) {
			super.onStreamDestroyed(prm);
			StackLogger.d("Steam is distroyed.");
		}

		/**
		 * Picks a tone from a SIP status code. For example, 486 with rbtStatus equal to the
		 * MEDIA_NONE value plays busy_603_486.wav once and resets isSetupPlayedAlready, so the
		 * next 100 plays setup.wav again. The same 486 with any other rbtStatus does nothing. 180
		 * and 183 only stop the current tone.
		 */
		public void onStatusCodeReceivedLocal(int statusCode, int rbtStatus) {
			Log.e("SipService", "Code=" + statusCode + ",Media=" + rbtStatus
					+ " ,isSetupPlayedAlready=" + isSetupPlayedAlready);

			if (statusCode == 100 && isSetupPlayedAlready == false) {
				// Setup
				playBeep("setup.wav", true);
				isSetupPlayedAlready = true;
			} else if (statusCode == 487
					&& rbtStatus == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE
							.swigValue()) {

				if (isCallEndedByUser == false) {
					playBeep("ringtimeout487.wav", false);
				}
				isSetupPlayedAlready = false;

			} else if ((statusCode == 603 || statusCode == 486)
					&& rbtStatus == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE
							.swigValue()) {

				playBeep("busy_603_486.wav", false);
				isSetupPlayedAlready = false;

			} else if ((statusCode == 480 || statusCode == 408)
					&& rbtStatus == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE
							.swigValue()) {

				playBeep("unavailable_408_480.wav", false);
				isSetupPlayedAlready = false;

			} else if (statusCode == 180 || statusCode == 183) {
				stopBeep();
			}
		}

		/**
		 * The filter passes when the manager has no current call, or when the current call's id
		 * equals cachedCallID. Callbacks for other calls are dropped before any state changes.
		 */
		@Override
		public void onCallState(OnCallStateParam prm) {
			try {
				final CallInfo ci = getInfo();

				StackLogger.d("Call ID" + ci.getId());
				StackLogger.d("Call ID String" + ci.getCallIdString());

				StackLogger.d("Existing Call ID:: " + stacksipcall.getId());
				if (VSipManager.getInstance().getCurrentCall() != null) {
					StackLogger.d("Existing Call ID VSipManager.getInstance().getCurrentCall().getId():: "
							+ VSipManager.getInstance().getCurrentCall()
									.getId());
				}

				boolean isValidCallToContinue = false;

				if (VSipManager.getInstance().getCurrentCall() == null) {
					isValidCallToContinue = true;
				} else if (cachedCallID == VSipManager.getInstance()
						.getCurrentCall().getId()) {
					isValidCallToContinue = true;
				}

				if (ci != null && isValidCallToContinue) {
					// Adopts the stack's id so later comparisons and getId use it.
					cachedCallID = (int) ci.getId();

					StackLogger.d("OnCallState is called");
					// The task uses the CallInfo captured here, so it sees the state as of this
					// callback even if it runs later.
					VSipManager.getInstance().getExecutor()
							.execute(new Runnable() {

								@Override
								public void run() {

									pjsip_inv_state invstate = ci.getState();
									// For an outgoing call both CALLING and EARLY report
									// onMakeCallSuccess, so one call can report it more than once.
									if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
										if (invstate == pjsip_inv_state.PJSIP_INV_STATE_EARLY
												|| invstate == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
											VSipManager
													.getVSipManagerStateListner()
													.onMakeCallSuccess();
										}

										if (invstate == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
											StackLogger
													.d("endpoint: Call state changed to CONNECTING");
										}

									} else if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
										// For an incoming call, confirming or disconnecting stops
										// ring and vibration and switches audio to the earpiece.
										if (invstate.toString()
												.equalsIgnoreCase(
														pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
																.toString())
												|| invstate
														.toString()
														.equalsIgnoreCase(
																pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
																		.toString())) {
											VSipManager.getInstance()
													.stopRing();
											VSipManager.getInstance()
													.stopVibrate();
											VSipManager
													.getInstance()
													.adjustEarpeiceMode();
										}

									}

									// States are matched by comparing their toString names,
									// ignoring case.
									if (invstate
											.toString()
											.equalsIgnoreCase(
													pjsip_inv_state.PJSIP_INV_STATE_NULL
															.toString())) {

										lastInviteState = VInviteState.TERMINATED;

									} else if (invstate
											.toString()
											.equalsIgnoreCase(
													pjsip_inv_state.PJSIP_INV_STATE_INCOMING
															.toString())) {

										// An incoming call counts as Missed until it is confirmed,
										// or until it disconnects after
										// setDisconnectedByUser(true).
										callType = CallType.Missed;
										lastInviteState = VInviteState.INCOMING;
									} else if (invstate
											.toString()
											.equalsIgnoreCase(
													pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
															.toString())) {
										lastInviteState = VInviteState.INPROGRESS;
									} else if (invstate
											.toString()
											.equalsIgnoreCase(
													pjsip_inv_state.PJSIP_INV_STATE_CALLING
															.toString())) {
										lastInviteState = VInviteState.REMOTE_RINGING;
									} else if (invstate
											.toString()
											.equalsIgnoreCase(
													pjsip_inv_state.PJSIP_INV_STATE_EARLY
															.toString())) {

										// EARLY means early media only for a call we placed. For
										// an incoming call it still means ringing.
										if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
											lastInviteState = VInviteState.EARLY_MEDIA;
										} else {
											lastInviteState = VInviteState.INCOMING;
										}

									} else if (invstate
											.toString()
											.equalsIgnoreCase(
													pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
															.toString())) {

										// A confirmed call that was Missed or Incoming becomes
										// Incoming. Any other call becomes Outgoing.
										if (callType == CallType.Missed
												|| callType == CallType.Incoming) {
											callType = CallType.Incoming;
										} else {
											callType = CallType.Outgoing;
										}

										TimeVal duration = ci
												.getConnectDuration();
										// Back-dates the connect time by the stack's connect
										// duration. Connected for 2 s 500 ms at elapsedRealtime
										// 100000 gives 97500. This is on the elapsedRealtime
										// clock, unlike callStartTime, which is wall-clock time.
										connectStartTime = SystemClock
												.elapsedRealtime()
												- (duration.getSec() * 1000 + duration
														.getMsec());
										lastInviteState = VInviteState.INCALL;

									} else if (invstate
											.toString()
											.equalsIgnoreCase(
													pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
															.toString())) {

										// Only a call that never left INCOMING is reclassified. A
										// call that reached INCALL keeps the type set on confirm.
										if (lastInviteState == VInviteState.INCOMING) {
											if (isDisconnectedByUser) {
												callType = CallType.Incoming;
											} else {
												callType = CallType.Missed;
											}

										}

										lastInviteState = VInviteState.TERMINATED;

									}

									// Runs after the fields above are updated, so the listener
									// reads the new state and type.
									if (callListener != null) {
										callListener.onCallState();
									}

									if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
										VSipManager
												.getVSipManagerStateListner()
												.onCallEnd();
									}

									try {
										// Reports the last status code, 1 for an incoming (UAS)
										// call and 0 otherwise, and whether the state is
										// CONFIRMED. Errors in the listener are printed.
										VSipManager
												.getVSipManagerStateListner()
												.onStatusCodeReceived(
														ci.getLastStatusCode()
																.swigValue(),
														(ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) ? 1
																: 0,
														ci.getState()
																.toString()
																.equalsIgnoreCase(
																		pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
																				.toString()));
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							});
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		/**
		 * For each audio stream that is active or held by the remote side, mic capture is sent
		 * into the call and call audio is sent to the speaker. A stream whose connection throws is
		 * skipped, and nothing is connected while the endpoint is null.
		 */
		@Override
		public void onCallMediaState(OnCallMediaStateParam prm) {

			CallInfo ci = null;
			try {
				ci = getInfo();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}

			StackLogger.d("onCallMediaState: Call state changed");

			CallMediaInfoVector cmiv = ci.getMedia();
			for (int i = 0; i < cmiv.size(); i++) {
				CallMediaInfo cmi = cmiv.get(i);
				if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO
						&& (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || cmi
								.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
					Media m = getMedia(i);
					AudioMedia am = AudioMedia.typecastFromMedia(m);

					Endpoint ep = VSipManager.getInstance().ep;

					// This will connect the sound device/mic to the call audio
					if (ep != null) {
						try {
							ep.audDevManager().getCaptureDevMedia()
									.startTransmit(am);
							// This will connect the call
							// audio to the sound device/speaker
							am.startTransmit(ep.audDevManager()
									.getPlaybackDevMedia());
						} catch (Exception e) {
							continue;
						}
					}

				}
			}
		}

		/**
		 * Plays a beep audio file to notify current call events.
		 * 
		 * @param doLoop
		 *            whether the file is played in a loop
		 */
		public void playBeep(String filename, final boolean doLoop) {
			// Files come from the app's private files directory via getFileStreamPath. Without
			// doLoop the player is created with the no-loop option; otherwise the default looping
			// player is used.
			try {
				if (!lastFilePlaying.equals(filename)) {
					stopBeep();
					beepPlayer = new AudioMediaPlayer();
					if (play_med == null) {
						play_med = VSipManager.getInstance().ep
								.audDevManager().getPlaybackDevMedia();
					}
					if (doLoop) {
						beepPlayer.createPlayer(VSipManager.getInstance()
								.getContext().getFileStreamPath(filename)
								.getAbsolutePath());
					} else {
						beepPlayer.createPlayer(
								VSipManager.getInstance().getContext()
										.getFileStreamPath(filename)
										.getAbsolutePath(),
								pjmedia_file_player_option.PJMEDIA_FILE_NO_LOOP
										.swigValue());
					}

					if (beepPlayer != null) {
						beepPlayer.startTransmit(play_med);

						lastFilePlaying = filename;
					} else
						StackLogger.d("Play is null");

					// The executor task calls onPlaybackEnd repeatedly while beepPlayer.onEof()
					// returns false. It reads the field each time, so a later playBeep that
					// replaces beepPlayer changes which player it polls.
					VSipManager.getInstance().getExecutor()
							.execute(new Runnable() {

								@Override
								public void run() {
									while (!beepPlayer.onEof()) {
										onPlaybackEnd(doLoop);
									}

								}
							});
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * isContinous is not read; every call just stops the tone.
		 */
		private void onPlaybackEnd(boolean isContinous) {

			stopBeep();

		}

		/**
		 * Disconnects the player from the playback port and clears lastFilePlaying so the same
		 * file can start again. The player object itself stays until playBeep replaces it.
		 */
		public void stopBeep() {
			try {

				if (beepPlayer != null && play_med != null) {
					beepPlayer.stopTransmit(play_med);
				}

				lastFilePlaying = "";

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * callStartTime is set only by a successful answer. Until then the current wall-clock time is
	 * returned.
	 */
	public long getStartTime() {
		long startTime = System.currentTimeMillis();
		if (callStartTime > 0) {
			startTime = callStartTime;
		}
		return startTime;
	}

	/**
	 * Uses the elapsedRealtime clock and stays 0 until the call is confirmed.
	 */
	public long getConnectStart() {
		return this.connectStartTime;
	}

	public VInviteState getState() {
		return this.lastInviteState;
	}

	private VInviteState getStateOld() {
		return this.lastInviteState;
	}

	public boolean isSipTerminated() {
		return sipTerminated;
	}

	public void setSipTerminated(boolean sipTerminated) {
		this.sipTerminated = sipTerminated;
	}

	/**
	 * Incoming calls always report "Free". Other calls report the stored text, or "" when it has
	 * been set to null.
	 */
	public String getCallRateInfo() {

		if (callType == CallType.Incoming) {
			return "Free";
		} else if (callRateInfo != null) {
			return callRateInfo;
		}
		return "";
	}

	/**
	 * callId is ignored and the digit goes out as its decimal text: 5 sends "5", while 12 sends
	 * "12", which is two DTMF digits.
	 */
	public void sendDtmf(int callId, int digit) {
		try {
			stacksipcall.dialDtmf(String.valueOf(digit));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void setCallRateInfo(String callRateInfo) {
		this.callRateInfo = callRateInfo;
	}

	/**
	 * Not stored anywhere; each call returns the current time.
	 */
	public long getCallEndTime() {
		long endTime = System.currentTimeMillis();
		return endTime;
	}

	public CallType getCallType() {
		Log.v("vsipcall", "" + callType);
		return callType;
	}

	private void setCallType(CallType type) {
		this.callType = type;
	}

	private String number = "";

	public String getRemoteContactNumber() {
		return number;
	}

	public void setRemoteContactNumber(String contactNumber) {
		this.number = contactNumber;
	}

	private String name = "";

	public void setRemoteContactName(String str) {
		this.name = str;
	}

	public String getRemoteContactName() {
		return this.name;
	}

	String extractNumberFromSipUri(String inputUri) {
		String tmp = "";
		if (!TextUtils.isEmpty(inputUri)) {
			final String initialMarker = "<sip:";
			final String finalMarker = "@";
			// For a URI such as "Bob" <sip:1234@host>, the text between "<sip:" and the first "@"
			// after it is returned, which here is "1234". If no "@" follows, endIndex is -1 and
			// the whole input is returned. Empty or null input gives "". Without "<", startIndex is 4,
			// which skips a bare "sip:" prefix.
			int startIndex = TextUtils.indexOf(inputUri, initialMarker)
					+ initialMarker.length();
			int endIndex = TextUtils.indexOf(inputUri, finalMarker, startIndex);

			// A startIndex of 5 or more means "<sip:" was found. For "sip:1234@host", startIndex
			// is 4, the "sip:" prefix passes, and endIndex is 8, giving "1234". For "1234@host"
			// the test fails and the whole input is returned.
			if ((startIndex >= initialMarker.length() || inputUri.startsWith("sip:")) && endIndex > 0) {
				tmp = TextUtils.substring(inputUri, startIndex, endIndex);
			} else {
				tmp = inputUri;
			}
		}
		return tmp;
	}

	/**
	 * Starts true; the constructor that takes a call id sets it true again.
	 */
	private boolean sipTerminated = true;

	/**
	 * The constructor that takes a call id sets this to "Free" once it has read CallInfo.
	 */
	String callRateInfo = "";
	private long callStartTime = 0;
	/**
	 * Volatile because the executor task in onCallState writes it while other threads read it
	 * through getConnectStart.
	 */
	volatile long connectStartTime = 0;

}
