/*
 * Runs one pjsua2 SIP endpoint for an Android app: it loads the native library, configures and
 * starts the stack, registers one account, places outgoing audio calls and tracks the single
 * active call. Stack events come in through the static SipStateListener, which updates the shared
 * registration flag and current call and then passes each event on to the app's VSipListener, or
 * to a do-nothing listener if none is set. Use the object through getInstance(). Call initialize
 * or register before placing calls, because loadStack creates ep, epConfig and sipTpConfig lazily
 * and register and makeAudioCall depend on them. unRegisterSip tears the whole stack down and
 * nulls ep, so the next register builds it again. The remaining methods handle ringing, vibration,
 * speaker routing and volume, and forward preference reads and writes to PreferencesWrapper.
 */
package com.zaldatia.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zaldatia.listener.ISipStateListener;
import com.zaldatia.log.StackLogger;
import com.zaldatia.sip.api.VSipProfile;
import com.zaldatia.utils.PreferencesWrapper;
import com.zaldatia.utils.Ringer;
import com.zaldatia.utils.SameThreadException;
import com.zaldatia.utils.ServicesUtils;
import com.zaldatia.utils.SipAccountState;
import com.zaldatia.utils.SipServiceExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjmedia_aud_dev_route;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class VSipManager {

	/**
	 * volatile is what makes the double-checked locking in getInstance safe: another thread cannot
	 * see a partly built manager. The static listener reaches the manager through this field.
	 */
	private static volatile VSipManager instance = null;
	/**
	 * The one call in progress, shared by the listener and the manager. While it is non-null, new
	 * incoming calls get a busy reply and makeAudioCall refuses to dial.
	 */
	private static VSipCall currentCall = null;
	/**
	 * Set by the listener callbacks, cleared at the start of register, and read by
	 * isSipRegistered.
	 */
	static boolean isRegistered = false;
	private Context context;
	private PreferencesWrapper preferenceWrapper;
	private VSipProfile profile;
	/**
	 * Created fresh on each register, then deleted and nulled by stopSipStack.
	 */
	private SipAccountState stack_accountstate;
	/**
	 * Created by loadStack, then deleted and nulled by stopSipStack. register dereferences this
	 * and epConfig directly, so they must exist before its configuration steps run.
	 */
	private TransportConfig sipTpConfig;
	private EpConfig epConfig;
	public Endpoint ep;
	public HandlerThread executorThread;
	public boolean isSipCallAllowed = true;
	Vibrator vibrator;
	private AudioManager audioManager;
	public SipServiceExecutor mExecutor;
	private Ringer ringer;
	/**
	 * Created once, together with instance, inside getInstance.
	 */
	static SipStateListener mylistener;
	private VSipListener sipListener;
	/**
	 * The app's codec list. initialize and setCodecsForNextRegistration replace it, and
	 * setCodecPriorities sorts it in place.
	 */
	ArrayList<ZaldatiaCodecs.ZaldatiaCodec> zaldatiaCodecs = new ArrayList<ZaldatiaCodecs.ZaldatiaCodec>();
	public static ArrayList<String> codecs;
	/**
	 * Holds the codec types with a positive priority, in ascending priority order. Rebuilt by
	 * setCodecPriorities.
	 */
	public ArrayList<String> codecsList = new ArrayList<String>();
	private String userAgent = "VP_PJ2.4_VE";
	private boolean isSpeakerModeOn = false;

	public final static String LAST_DIALED_NUMBER = "last_dialed_number";
	public final static String CALL_NETWORK_TYPE_WIFI = "WIFI";
	public final static String CALL_NETWORK_TYPE_MOBILE_DATA = "MOBILE-DATA-NETWORK";

	/**
	 * App-facing callbacks for registration, call and message events. Each one is relayed from
	 * SipStateListener.
	 */
	public interface VSipListener {
		public void onRegistering();

		public void onRegistrationDone();

		public void onRegistrationFailed();

		public void onUnregistered();

		public void onIncomingCall(VSipCall call);

		public void onCallEnd();

		public void onMakeCallSuccess();

		public void onMakeCallFail();

		public void onSipMessageReceived(int callId, final String from, final String to, final String contact, final String body);

		public void onSipMessageSent();

		public void onStatusCodeReceived(int headerCallId, int userCallId, boolean incomingCall);

		/**
		 * Has no behaviour in any method. getSipListener returns this when no listener is set, so
		 * relays never need a null check.
		 */
		public static final VSipListener NULL_OBJECT = new VSipListener() {

			@Override
			public void onRegistering() {

			}

			@Override
			public void onRegistrationDone() {

			}

			@Override
			public void onRegistrationFailed() {

			}

			@Override
			public void onUnregistered() {

			}

			@Override
			public void onIncomingCall(VSipCall call) {

			}

			@Override
			public void onCallEnd() {

			}

			@Override
			public void onMakeCallSuccess() {

			}

			@Override
			public void onMakeCallFail() {

			}

			@Override
			public void onSipMessageReceived(int callId, final String from,
					final String to, final String contact, final String body) {

			}
			
			@Override
			public void onSipMessageSent() {
				
			}

			@Override
			public void onStatusCodeReceived(int headerCallId, int userCallId, boolean incomingCall) {
				
			}
		};
	}

	/**
	 * The relays use the static instance field. getInstance creates this listener in the same
	 * block as the instance, so instance is set before any stack event can use it.
	 */
	public static class SipStateListener implements ISipStateListener {

		@Override
		public void onRegistering() {
			instance.getSipListener().onRegistering();

		}

		@Override
		public void onRegistrationDone() {
			// The flag is set before forwarding, so isSipRegistered already returns true inside
			// the app's onRegistrationDone.
			isRegistered = true;
			instance.getSipListener().onRegistrationDone();

		}

		@Override
		public void onRegistrationFailed() {
			isRegistered = false;
			instance.getSipListener().onRegistrationFailed();
		}

		@Override
		public void onUnregistered() {
			isRegistered = false;
			instance.getSipListener().onUnregistered();
		}

		@Override
		public void onIncomingCall(VSipCall call) {
			
			StackLogger.v("on incomming call"+call.stacksipcall.getId());
			// Only one call is kept at a time. A second incoming call is answered busy and is
			// never stored or reported to the app.
			if(currentCall!=null)
			{
				StackLogger.d("Sending Busy Here");
				call.sendBusyHereSignaltoRemote(call);
				return;
			}
			// Ringing starts before the call becomes current and before the app is told about it.
			getInstance().playRingToneAndVibration();
			currentCall = call;
			StackLogger.d("InComming State=" + currentCall.getState());
			instance.getSipListener().onIncomingCall(call);
			try {
				// Ringing is signalled only when the stack reports the local side as UAS, meaning
				// the call was received. If getInfo throws, the error is just printed; the app has
				// already been notified.
				if(call.stacksipcall.getInfo().getRole()== pjsip_role_e.PJSIP_ROLE_UAS)
				{
					StackLogger.w("ringing commented");
					call.sendRingingSignaltoRemote();
				}	
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onCallEnd() {
			instance.getSipListener().onCallEnd();
		}

		@Override
		public void onMakeCallSuccess() {
			StackLogger.d("VSip listener , make call success");
			
			instance.getSipListener().onMakeCallSuccess();
		}

		@Override
		public void onMakeCallFail() {
			StackLogger.d("VSip listener , make call fail");
			
			instance.getSipListener().onMakeCallFail();
		}

		@Override
		public void onSipMessageReceived(int remote_uid, final String from,
				final String to, final String contact, final String body) {
			StackLogger.d("VSip listener , sip message received from: " + from
					+ " to: " + to + " Contact:" + contact + " Body: " + body);
			instance.getSipListener().onSipMessageReceived(remote_uid, from,
					to, contact, body);
		}

		@Override
		public void onSipMessageSent() {
			StackLogger.d("VSip listener , sip message sent");
			instance.getSipListener().onSipMessageSent();
		}

		@Override
		public void onStatusCodeReceived(int headerCallID, int userCallID, boolean isIncoming) {
			StackLogger.d("VSip listener , onStatusCodeReceived status=" +headerCallID);
			instance.getSipListener().onStatusCodeReceived(headerCallID,userCallID,isIncoming);
			
		}

	}

	/**
	 * Sorts ascending by priority. For example, priorities 3, 1, 2 end up ordered 1, 2, 3, so the
	 * lowest priority comes first.
	 */
	private Comparator<ZaldatiaCodecs.ZaldatiaCodec> comparator = new Comparator<ZaldatiaCodecs.ZaldatiaCodec>() {

		public int compare(ZaldatiaCodecs.ZaldatiaCodec c1, ZaldatiaCodecs.ZaldatiaCodec c2) {

			if (c1.getPriority() > c2.getPriority()) {
				return 1;
			} else if (c1.getPriority() < c2.getPriority())
				return -1;
			else
				return 0;
		}
	};

	/**
	 * Private, so getInstance is the only way to create the manager.
	 */
	private VSipManager() {

	}

	public boolean isIsSipCallAllowed() {
		return isSipCallAllowed;
	}

	public void setIsSipCallAllowed(boolean isSipCallAllowed) {
		this.isSipCallAllowed = isSipCallAllowed;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The executor is built lazily on the looper of one HandlerThread. After setExecutorNull, the
	 * next call builds a new executor on that same thread, because createLooper keeps
	 * executorThread.
	 */
	public SipServiceExecutor getExecutor() {
		if (mExecutor == null) {

			mExecutor = new SipServiceExecutor(createLooper());

		}
		return mExecutor;

	}

	public void setExecutorNull() {
		if (mExecutor != null) {
			mExecutor = null;
		}

	}

	/**
	 * The thread is started once and reused. getLooper waits until the started thread has its
	 * looper ready.
	 */
	private Looper createLooper() {
		if (executorThread == null) {
			StackLogger.w("Creating new handler thread");
			executorThread = new HandlerThread("SipService.Executor");
			executorThread.start();
		}
		return executorThread.getLooper();
	}

	/**
	 * Double-checked locking: the lock is only taken while instance is still null, and the second
	 * check stops two threads from both creating it.
	 */
	public static VSipManager getInstance() {
		if (instance == null) {
			synchronized (VSipManager.class) {
				if (instance == null) {
					instance = new VSipManager();
					mylistener = new SipStateListener();

				}
			}
		}

		return instance;
	}

	public void setLogLevel(int level) {
		StackLogger.setLogLevel(level);

	}

	/**
	 * Calls getInstance first so the singleton exists. currentCall itself is static.
	 */
	public VSipCall getCurrentCall() {
		getInstance();
		return currentCall;
	}

	public Endpoint getEndPoint() {
		return getInstance().ep;
	}

	/**
	 * Synchronized on the manager. Stores the user agent, context and codec list, and creates
	 * preferences. A failure in ServicesUtils.init is printed and ignored. It then loads the stack
	 * objects without starting them (register does that) and builds codecsList.
	 */
	public synchronized void initialize(Context context, String UserAgent,
			ArrayList<ZaldatiaCodecs.ZaldatiaCodec> listcodecs) {

		this.userAgent = UserAgent;
		this.context = context;
		this.zaldatiaCodecs = listcodecs;
		// Preferences must exist before any preference accessor or playRingToneAndVibration runs,
		// since those use preferenceWrapper directly.
		initPrefs(context);
		try {
			ServicesUtils.init(context);
		} catch (ServicesUtils.SystemServicesUtilException e) {

			e.printStackTrace();
		}
		StackLogger.v("VSIPM:Initialze():Current Thread" +Thread.currentThread().getId());
		try {
			startSipStack();
			StackLogger.v("Library is Loaded after StartSipStack");
			setCodecPriorities();
			StackLogger.v("Library is Loaded after setCodecPriorities");

		} catch (SameThreadException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only swaps the list. register reads it the next time it runs, and codecsList stays unchanged
	 * until setCodecPriorities is called again.
	 */
	public synchronized void setCodecsForNextRegistration(
			ArrayList<ZaldatiaCodecs.ZaldatiaCodec> listcodecs) {
		this.zaldatiaCodecs = listcodecs;

	}

	public void initPrefs(Context context) {
		preferenceWrapper = new PreferencesWrapper(context);
	}

	/**
	 * Builds and starts the stack from scratch on every call, in this order: libCreate, account
	 * settings, logging, UA settings, libInit, UDP transport, libStart, codec priorities, then
	 * account creation. A profile must be given, because the URIs here and in makeAudioCall come
	 * from it.
	 */
	public void register(Context context, VSipProfile sipProfile) {
		this.profile = sipProfile;
		// Cleared so isSipRegistered reads false until the listener reports the new outcome.
		isRegistered = false;
		PreferenceManager.getDefaultSharedPreferences(context);

		// ep is null after unRegisterSip. startSipStack then recreates ep, epConfig and
		// sipTpConfig, which the later steps depend on.
		if (ep == null) {

			try {
				startSipStack();
			} catch (SameThreadException e) {

				e.printStackTrace();
				return;
			}

		}
		try {
			// If libCreate fails, the app gets onRegistrationFailed and nothing else is
			// configured.
			ep.libCreate();

		} catch (Exception e1) {
			getSipListener().onRegistrationFailed();
			return;
		}
		initPrefs(context);

		StackLogger.d("Account configurations");
		AccountConfig accountcfg = new AccountConfig();

		String Uri = "sip:" + profile.getUserName() + "@" + profile.getDomain()
				+ ":" + profile.getPort();
		StackLogger.d("URI=" + Uri);
		accountcfg.setIdUri(Uri);

		// A failed registration is retried after 2 seconds, and 300 seconds is requested as the
		// registration lifetime.
		accountcfg.getRegConfig().setRetryIntervalSec(2);
		accountcfg.getRegConfig().setTimeoutSec(300);
		accountcfg.getMediaConfig().setLockCodecEnabled(false);
		accountcfg.getRegConfig().setRegistrarUri(
				"sip:" + profile.getDomain() + ":" + profile.getPort());

		AuthCredInfoVector creds = accountcfg.getSipConfig().getAuthCreds();
		creds.clear();

		// Digest credentials with realm "*" apply to any realm the server challenges with. Data
		// type 0 means the password is stored as plain text.
		creds.add(new AuthCredInfo("Digest", "*", profile.getUserName(), 0,
				profile.getPassword()));

		// The proxy list is cleared, so no outbound proxy carries over into this account.
		StringVector proxies = accountcfg.getSipConfig().getProxies();
		proxies.clear();

		accountcfg.getNatConfig().setIceEnabled(false);
		// Port 0 lets the system pick any free local UDP port for the transport.
		sipTpConfig.setPort(0);

		epConfig.getLogConfig().setLevel(StackLogger.getLogLevel());
		epConfig.getLogConfig().setConsoleLevel(StackLogger.getLogLevel());

		LogConfig logcfg = epConfig.getLogConfig();
		logcfg.setWriter(StackLogger.getInstance());
		// Clears the CR and newline decoration bits, so each line handed to StackLogger arrives
		// without a trailing line break.
		logcfg.setDecor(logcfg.getDecor()
				& ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() | pj_log_decoration.PJ_LOG_HAS_NEWLINE
						.swigValue()));
		logcfg.setLevel(StackLogger.getLogLevel());

		StackLogger.d("UA config");
		UaConfig ua_cfg = epConfig.getUaConfig();
		ua_cfg.setUserAgent(userAgent);
		// The stack accepts up to 5 calls, although this manager tracks only currentCall.
		ua_cfg.setMaxCalls(5);
		
		ua_cfg.setNatTypeInSdp(sipProfile.getNatTypeInSDP());
		// A failed STUN lookup does not stop the library from starting.
		ua_cfg.setStunIgnoreFailure(true);
		
		ua_cfg.setThreadCnt(7);

		StackLogger.d("ep lib initialize");

		try {
			// On failure the method returns without calling the listener, so isRegistered stays
			// false and no account is created.
			ep.libInit(epConfig);
			StackLogger.d("ep lib initialize success");
		} catch (Exception e7) {
			StackLogger.e("ep lib initialize failed");
			return;
		}

		StackLogger.d("creating transport");
		try {

			// A transport failure is only logged, and execution still goes on to libStart.
			ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
					sipTpConfig);
			StackLogger.d("creating transport success");
		} catch (Exception e8) {
			StackLogger.e("creating transport failed");
			System.out.println(e8);
		}

		StackLogger.d("ep lib start");
		try {

			ep.libStart();
			StackLogger.d("ep lib start success");
		} catch (Exception e7) {
			StackLogger.e("ep lib start failed");
			return;
		}

		CodecInfoVector veCodecs = null;
		/* Getting codecs from VE */
		StackLogger.d("Workingo on CodecPriorities");
		try {
			veCodecs = ep.codecEnum();
		} catch (Exception e1) {

			e1.printStackTrace();
		}

		// Three passes. First, every enumerated codec is set to priority 0. Second, each app codec
		// is matched to the stack codec whose id equals its type, ignoring case, and gets its
		// priority, or 0 if it is disabled. Third, each resulting priority is pushed to the
		// endpoint. For example, an enabled app codec pcmu/8000/1 with priority 200 matches
		// PCMU/8000/1 and gets 200, while a codec the app does not list stays at 0.
		if (veCodecs != null) {
			// Disabling all codecs from VE
			long size = veCodecs.size();
			for (int i = 0; i < size; i++) {
				CodecInfo codecInfo = veCodecs.get(i);
				codecInfo.setPriority((short) 0);
				StackLogger.d("After Setting 0 Priority: "
						+ codecInfo.getDesc() + ": ID=" + codecInfo.getCodecId()
						+ "\nPriority:" + codecInfo.getPriority());
			}

			StackLogger.d("Settings Codecs priorities");
			// Setting its own values from codecs priority preference
			int localsize = zaldatiaCodecs.size();
			long size1 = veCodecs.size();

			for (int i = 0; i < localsize; i++) {
				int nn = 0;
				// A linear search that stops at the first matching id. If nothing matches, that
				// app codec is skipped.
				while (nn < size1) {
					
					String localName = zaldatiaCodecs.get(i).getCodecType();
					String veName = veCodecs.get(nn).getCodecId();
					if (localName.equalsIgnoreCase(veName)) {
						StackLogger.d("Settings priority for "
								+ veCodecs.get(nn).getCodecId()
								+ " and value is "
								+ (short) zaldatiaCodecs.get(i).getPriority()
								+ "Enabled="
								+ zaldatiaCodecs.get(i).isEnabled());

						if (zaldatiaCodecs.get(i).isEnabled()) {
							
							// The int priority is cast to short, the type CodecInfo expects.
							veCodecs.get(nn).setPriority(
									(short) zaldatiaCodecs.get(i).getPriority());

						} else {
							
							veCodecs.get(nn).setPriority((short) 0);
						}

						break;
					}
					nn++;

				}

			}

			StackLogger.d("Size of veCodecs List+ " + veCodecs.size());
			// Each codec is sent to the endpoint on its own, so one failure is logged and the rest
			// are still applied.
			for (int j = 0; j < veCodecs.size(); j++) {
				try {
					StackLogger.e("Setting Priority in VE for "
							+ veCodecs.get(j).getCodecId() + " value is "
							+ veCodecs.get(j).getPriority());
					ep.codecSetPriority(veCodecs.get(j).getCodecId(), veCodecs
							.get(j).getPriority());

				} catch (Exception e) {
					StackLogger.e("Error setting codecs priorities");
					e.printStackTrace();
				}
			}
		}else {
			StackLogger.d("codecs is null");
		}

		stack_accountstate = new SipAccountState();
		StackLogger.d("creating acocunt");
		try {
			// If account creation fails, the app gets onRegistrationFailed. Otherwise registration
			// results arrive through the state listener.
			stack_accountstate.create(accountcfg);
			StackLogger.d("account created");

		} catch (Exception e) {

			e.printStackTrace();
			StackLogger.e("account creation is failed.");
			getSipListener().onRegistrationFailed();

		}

		StackLogger.d("Register END");

	}

	/**
	 * Start sip stack if not already done
	 * 
	 * @throws SameThreadException
	 */
	private void startSipStack() throws SameThreadException {

		// Does nothing while ep exists, so repeated initialize or register calls do not reload the
		// library.
		if (ep == null) {
			StackLogger.d("Start was asked and VPSipService in not there");
			if (!loadStack()) {
				StackLogger.e("Unable to load SIP stack !!");
				
			}

		}
	}

	/**
	 * Sort codecs by priority and collect the types of those with a positive priority
	 */
	public void setCodecPriorities() {
		codecsList.clear();
		int size = 0;

		// A null or empty list falls back to every ZaldatiaCodec enum value, in declaration order
		// before sorting.
		if (zaldatiaCodecs == null || zaldatiaCodecs.size() == 0) {
			zaldatiaCodecs = new ArrayList<ZaldatiaCodecs.ZaldatiaCodec>(
					Arrays.asList(ZaldatiaCodecs.ZaldatiaCodec.values())); // Converting array in
															// ArrayList
			size = zaldatiaCodecs.size();
		} else {
			size = zaldatiaCodecs.size();
		}

		// Sorts the field itself in ascending order, so later readers of zaldatiaCodecs see the
		// new order. For example, A=0, B=2, C=1 gives codecsList [C, B]; A is left out because its
		// priority is not positive.
		Collections.sort(zaldatiaCodecs, comparator);
		for (int i = 0; i < size; i++) {
			if (zaldatiaCodecs.get(i).getPriority() > 0) {
				codecsList.add(zaldatiaCodecs.get(i).getCodecType());
			}
		}

	}

	/**
	 * Load the native stack library and create the endpoint and configs
	 * 
	 * @return true if stack loaded with success
	 */
	private boolean loadStack() {
		// The native library has to be loaded before any pjsua2 object is built.
		// System.loadLibrary throws UnsatisfiedLinkError if it cannot be found.
		System.loadLibrary("pjsua2");
		System.out.println("Library loaded");

		ep = new Endpoint();
		epConfig = new EpConfig();
		sipTpConfig = new TransportConfig();

		return true;
	}

	/**
	 * Tears the whole stack down rather than just ending the registration. Returns false only when
	 * stopSipStack throws, and true when there was no endpoint to begin with.
	 */
	public boolean unRegisterSip() {
		
		StackLogger.d("unRegisterSip");
		if (ep != null) {

			try {
				StackLogger.d("unRegisterSip Stoping sip stack.");
				stopSipStack();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}

		return true;
	}

	/**
	 * Releases things in this order: current call, libDestroy, endpoint config, transport config,
	 * account, and finally the endpoint. Exceptions from libDestroy and ep.delete are only logged.
	 */
	private void stopSipStack() {
		StackLogger.d("stopSipStack() 1");
		// Clearing the call lets the next incoming or outgoing call go ahead after the stack is
		// rebuilt.
		if ( currentCall != null) {
			StackLogger.d("stopSipStack() 2");
			currentCall.clearCallStatus();
			currentCall = null;
			
			
		}
		StackLogger.d("stopSipStack() 3");
		Runtime.getRuntime().gc();
		StackLogger.d("stopSipStack() 4");
		
		try {
			ep.libDestroy();
			StackLogger.d("stopSipStack() 5");
		} catch (Exception e1) {
			StackLogger.d("ep is libDestroyed()");
		}
		
		if (epConfig != null) {
			StackLogger.d("stopSipStack() 6");
			epConfig.delete();
			epConfig = null;
		}
		

		if (sipTpConfig != null) {
			StackLogger.d("stopSipStack() 7");
			sipTpConfig.delete();
			sipTpConfig = null;
		}

		if (stack_accountstate != null) {
			StackLogger.d("stopSipStack() 8");
			stack_accountstate.delete();
			stack_accountstate = null;
		}
		try {
			ep.delete();
			StackLogger.d("stopSipStack() 9");
		} catch (Exception e) {
			StackLogger.d("ep is null");
		}
		finally
		{
			// Set in finally, so ep always ends up null and the next register or startSipStack
			// creates a fresh endpoint.
			ep=null;
		}
		
		
		StackLogger.d("stopSipStack() ep is null now.");
	}

	public void setDialedNumber(String mDialedNumber) {
		
	}

	/**
	 * Saves the dialed number first, even if the call is then refused. Returns false only when
	 * there is no endpoint. A call already in progress gets onMakeCallFail and returns false
	 * before anything is dialed.
	 */
	public boolean makeAudioCall(String remoteNumber,
			SipCallTerminationType terminationType, String remoteCallingRate) {
		boolean callstatus = true;
		saveLastDialedNumber(VSipManager.getInstance().getContext(), remoteNumber);
		
		String terminationtypestring;
		
		if (ep != null) {
			if (currentCall != null) {
				VSipManager.getInstance().getSipListener().onMakeCallFail();
				return false;
			}
			StackLogger.v(remoteNumber);
			// Maps the termination type to a header value; any other value, including null,
			// becomes BOTH.
			if (terminationType == SipCallTerminationType.SIP) {
				terminationtypestring = "SIP";
			} else if (terminationType == SipCallTerminationType.GSM) {
				terminationtypestring = "GSM";
			} else
				terminationtypestring = "BOTH" ;
			
			String uri = "<sip:" + remoteNumber + "@" + profile.getDomain() +":"+profile.getPort()+">";
			
			StackLogger.v("RemoteUri"+uri);
			// The audio mode is switched to communication before the call starts.
			adjustEarpeiceMode();
			currentCall = createAudioCall(uri,stack_accountstate, terminationtypestring);
			
		} else {

			getInstance().getSipListener().onMakeCallFail(); // on make call fail
			callstatus = false;
		}
		return callstatus;
	}

	/**
	 * Builds an outgoing call with one audio stream and no video. A P-Termination-Type header
	 * carries SIP, GSM or BOTH. Returns null if makeCall throws.
	 */
	private VSipCall createAudioCall(String destUri,
			SipAccountState accstateobj, String terminationType) {
		VSipCall outgoingsipcall = new VSipCall(accstateobj, VSipCall.CallType.Outgoing);
		String number = outgoingsipcall.extractNumberFromSipUri(destUri);
		outgoingsipcall.setRemoteContactNumber(number);
		// Only SIP marks the call as SIP-terminated; GSM and BOTH do not.
		if (terminationType.equalsIgnoreCase("SIP"))
			outgoingsipcall.setSipTerminated(true);
		else
			outgoingsipcall.setSipTerminated(false);
		CallOpParam prm = new CallOpParam();
		CallSetting opt = prm.getOpt();
		opt.setAudioCount(1);
		opt.setVideoCount(0);

		SipTxOption txopt = prm.getTxOption();
		SipHeader siphead = new SipHeader();
		siphead.setHName("P-Termination-Type");
		siphead.setHValue(terminationType);

		txopt.getHeaders().add(siphead);

		try {
			outgoingsipcall.stacksipcall.makeCall(destUri, prm);
			
		} catch (Exception e) {
			e.printStackTrace();
			outgoingsipcall = null;
		}
		return outgoingsipcall;
	}

	public void sendSipMessage(String dialedNumber, String Body) throws SameThreadException {
		
	}

	public void saveLastDialedNumber(Context ctx, String number) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString(LAST_DIALED_NUMBER, number);
		// commit writes to storage synchronously before returning.
		prefEditor.commit();
	}

	public void unregister(VSipProfile sipProfile) {

	}

	public boolean isSipRegistered() {

		return isRegistered;
	}

	public VSipListener getSipListener() {
		return (sipListener == null) ? VSipListener.NULL_OBJECT : sipListener;
	}

	/**
	 * Returns null until getInstance has run at least once.
	 */
	public static SipStateListener getVSipManagerStateListner() {
		return mylistener;
	}

	public void setSipListener(VSipListener sipListener) {
		this.sipListener = sipListener;
	}

	public void enableICE(boolean enabled) {
		preferenceWrapper.setPreferenceBooleanValue("enable_ice", enabled);
		if (VSipManager.getInstance().isSipRegistered()) {
		}
	}

	public boolean isICEEnabled() {
		return preferenceWrapper.getPreferenceBooleanValue("enable_ice");
	}

	public void setEchoTail(int ms) {
		preferenceWrapper.setPreferenceStringValue("echo_cancellation_tail",
				String.valueOf(ms));
		if (VSipManager.getInstance().isSipRegistered()) {
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException if the stored tail is not a decimal number.
	 */
	public int getEchoTail() {
		return Integer.parseInt(preferenceWrapper
				.getPreferenceStringValue("echo_cancellation_tail"));
	}

	public void enableVad(boolean enabled) {
		preferenceWrapper.setPreferenceBooleanValue("enable_vad", enabled);
		if (VSipManager.getInstance().isSipRegistered()) {
		}
	}

	public void enableStun(boolean enabled) {
		preferenceWrapper.setPreferenceBooleanValue("enable_stun", enabled);
		if (VSipManager.getInstance().isSipRegistered()) {
		}
	}

	public boolean isStunEnabled() {
		return preferenceWrapper.getPreferenceBooleanValue("enable_stun");
	}

	public void setStunServer(String stunServer) {
		preferenceWrapper.addStunServer(stunServer);
		if (VSipManager.getInstance().isSipRegistered()) {

		}
	}
	public String getStunServer()
	{
		return preferenceWrapper.getPreferenceStringValue("stun_server");
	}
	
	/**
	 * Keeps everything up to and including the first colon, then appends the port. For example,
	 * stun.example.org:3478 with port 5000 becomes stun.example.org:5000. With no colon, indexOf
	 * returns -1, so only the port is stored.
	 */
	public void setStunPort(int port) {
		String stunServer = preferenceWrapper.getPreferenceStringValue("stun_server");
		String stunServerDomain = stunServer.substring(0, stunServer.indexOf(":")+1);
		preferenceWrapper.setPreferenceStringValue("stun_server", stunServerDomain+port);
	}
	/**
	 * Parses the text after the first colon. With no colon the whole string is parsed, and
	 * non-numeric text throws NumberFormatException.
	 */
	public int getStunPort()
	{
		String stunServer = preferenceWrapper.getPreferenceStringValue("stun_server");
		String stunPort = stunServer.substring(stunServer.indexOf(":")+1);
		return Integer.parseInt(stunPort);
		
	}
	
	public int getInitialPreDelay()
	{
		return preferenceWrapper.getPreferenceIntegerValue("initial_delay");
	}
	
	public void setInitialPreDelay(String inialpredelay)
	{
		preferenceWrapper.setInitialPreDelay(inialpredelay);	
	}
	
	public int getMaxDelay()
	{
		return preferenceWrapper.getPreferenceIntegerValue("max_delay");
	}
	
	public void setMaxDelay(String maxdelay)
	{
		preferenceWrapper.setMaxDelay(maxdelay);
	}
	
	public int getMaxPrefetchDelay()
	{
		return preferenceWrapper.getPreferenceIntegerValue("max_pre_delay");
	}
	
	public void setMaxPrefetchDelay(String postdelay)
	{
		preferenceWrapper.setMaxPreDelay(postdelay);
	}
	
	public int getMinPrefetchDelay()
	{
		return preferenceWrapper.getPreferenceIntegerValue("min_pre_delay");
	}
	
	

	public void setMinPrefetchDelay(String predlay)
	{
		preferenceWrapper.setMinPreDelay(predlay);
	}
	
	public String getMediaQuality()
	{
		return preferenceWrapper.getPreferenceStringValue("snd_media_quality");
	}

	public void setMediaQuality(String mediaQuality)
	{
		preferenceWrapper.setMediaQuality(mediaQuality);		
	}

	public String getILBCmode()
	{
		return preferenceWrapper.getPreferenceStringValue("ilbc_mode");
	}

	public void setILBCmode(String mode)
	{
		preferenceWrapper.setiLbcMode(mode);
	}

	public String getAudioFramePtime()
	{
		return preferenceWrapper.getPreferenceStringValue("snd_ptime");
	}

	public void setAudioFramePtime(String time)
	{
		preferenceWrapper.setAudioFramePtime(time);
	}

	public String getEchoCancellationTail()
	{
		return preferenceWrapper.getPreferenceStringValue("echo_cancellation_tail");
	}

	public void setEchoCancellationTail(String tail)
	{
		preferenceWrapper.setEchoCancellationTail(tail);
	}

	public String getEchoMode()
	{
		return preferenceWrapper.getPreferenceStringValue("echo_mode");
	}

	public void setEchoMode(String mode)
	{
		preferenceWrapper.setEchoMode(mode);
	}

	public void setPrefIfFirstRun() {

	}

	/**
	 * A true value in either incoming-message preference turns that effect off, because of the
	 * negations. Ringing also needs the ringtone enabled and a URI other than none. Vibration is
	 * decided on its own. preferenceWrapper and context must already be set by initialize.
	 */
	public void playRingToneAndVibration() {
		boolean isringtoneEnable = preferenceWrapper
				.getPreferenceBooleanValue("call-ringtone-enable");

		boolean isincomingmsgSound = !preferenceWrapper
				.getPreferenceBooleanValue("in-coming-message-sound");

		boolean isincomingmsgVibration = !preferenceWrapper
				.getPreferenceBooleanValue("in-coming-message-vibration");

		String notificationUri = preferenceWrapper
				.getPreferenceStringValue("call-ringtone-uri");

		StackLogger.i("ringing enable: " + isringtoneEnable);

		
		if (isringtoneEnable && !notificationUri.equalsIgnoreCase("none")
				&& isincomingmsgSound) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Transient audio focus is requested on the voice-call stream; stopRing gives it up
			// using the same listener.
			audioManager.requestAudioFocus(focusChangedListener,
					AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			ringer = new Ringer(context);
			String ringtoneUri = preferenceWrapper
					.getPreferenceStringValue("call-ringtone-uri");
			// An empty stored URI falls back to the system default ringtone.
			if (ringtoneUri.length() == 0) {
				ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI
						.toString();
			}

			if (!ringer.isRinging()) {
				ringer.ring("", ringtoneUri);
			}

		}

		if (isincomingmsgVibration) {
			startVibrate();
		}

	}

	public void startVibrate() {

		// The pattern is: wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 300 ms. Repeat index 0
		// loops it until stopVibrate cancels it.
		long[] pattern = { 0, 100, 200, 300 }; // OFF/ON/OFF/ON...
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, 0);

	}

	public void stopVibrate() {
		if (vibrator != null) {
			vibrator.cancel();
		}

	}

	/**
	 * Stops only a Ringer that is actually ringing. Audio focus is given up whenever an
	 * AudioManager has been obtained.
	 */
	public void stopRing() {
		if (ringer != null && ringer.isRinging()) {
			ringer.stopRing();
		}

		if (audioManager != null) {
			audioManager.abandonAudioFocus(focusChangedListener);
		}

	}

	public boolean isRinging() {
		if (ringer != null && ringer.isRinging()) {
			return true;
		} else
			return false;

	}

	/**
	 * Flips the flag and sets Android's speakerphone right away. The pjsua2 output route is then
	 * changed on the executor thread, where errors are only logged.
	 */
	public void toggleSpeakerMode() {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		isSpeakerModeOn = !isSpeakerModeOn; // toggole Mode
		audioManager.setSpeakerphoneOn(isSpeakerModeOn);

		getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {

				try {
					if (isSpeakerModeOn) {
						ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_LOUDSPEAKER);
						StackLogger.d("AudioMode: setting loudspeaker.");
					} else {
					
						ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_DEFAULT);
						StackLogger.d("AudioMode: restoring loudspeaker mode to default.");

					}
				} catch (Exception e) {
					StackLogger.d("AudioMode:Error setting audio mode for speaker");
				}

			}
		});

	}

	public boolean isSpeakerModeOn() {
		return isSpeakerModeOn;
	}

	public void setSpeakerBoolean(boolean speakerModeOn) {
		// Changes only the flag; neither the speakerphone nor the output route is touched.
		this.isSpeakerModeOn = speakerModeOn;
	}

	/**
	 * From API level 11 upward the mode is MODE_IN_COMMUNICATION; older releases use MODE_IN_CALL.
	 */
	public void adjustEarpeiceMode() {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else
			audioManager.setMode(AudioManager.MODE_IN_CALL);

	}

	public void setBluetoothMode(boolean b) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setBluetoothScoOn(b);

	}

	/**
	 * Only logs focus changes; losing focus does not stop the ringer.
	 */
	private AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			StackLogger.d("Focus changed");
		}
	};

	/**
	 * Gets AudioManager lazily. After the ring stream changes, the ringer refreshes its mode so it
	 * follows the new level.
	 */
	public void adjustStreamVolume(int stream, int dir, int flags) {
		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		audioManager.adjustStreamVolume(stream, dir, flags);
		if (stream == AudioManager.STREAM_RING && ringer != null) {
			ringer.updateRingerMode();
		}
		int inCallStream = getInCallStream();
		if (stream == inCallStream) {
			float oldVol = audioManager.getStreamMaxVolume(inCallStream);
			float newVol = audioManager.getStreamVolume(inCallStream);
			float ratio = newVol / oldVol * 10.0F;
		}

	}

	/**
	 * One brand and device combination uses the music stream for in-call audio; every other device
	 * uses the voice-call stream.
	 */
	public static int getInCallStream() {
		if (Build.BRAND.equalsIgnoreCase("archos")
				&& Build.DEVICE.equalsIgnoreCase("g7a")) {
			return AudioManager.STREAM_MUSIC;
		} else {
			return AudioManager.STREAM_VOICE_CALL;
		}

	}
	
	public boolean isWiFiModeFullHeigh() {
		return true;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}


}
