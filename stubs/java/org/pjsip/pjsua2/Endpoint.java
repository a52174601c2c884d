// Stand-in for pjsua2's Endpoint (pjsip's SIP and media engine, SWIG binding): pure Java, no network;
// a registrar accepts at once and the far end of a call answers at once.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class Endpoint {
	static Endpoint lib;
	final List<Account> accounts = new ArrayList<Account>();
	private final List<CodecInfo> codecs = new ArrayList<CodecInfo>();
	private final AudDevManager audDevManager = new AudDevManager();
	private LogConfig logConfig;
	boolean started;
	int nextCallId;

	public Endpoint() {
		lib = this;
		// The codecs of pjsip's Android build, each at pjmedia's normal priority.
		for (String id : new String[] { "speex/16000/1", "speex/8000/1", "speex/32000/1", "iLBC/8000/1",
				"GSM/8000/1", "PCMU/8000/1", "PCMA/8000/1", "G722/16000/1" })
			codecs.add(new CodecInfo(id, (short) 128));
	}

	/**
	 * pjsua allocates its memory pool here; the stand-in has nothing to set up.
	 */
	public void libCreate() throws Exception {
	}

	public void libInit(EpConfig prmEpConfig) throws Exception {
		logConfig = prmEpConfig.getLogConfig();
		log(4, "pjsua initialized, User-Agent: " + prmEpConfig.getUaConfig().userAgent);
	}

	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		log(4, type + " transport created, port " + cfg.port);
		return 0;
	}

	public void libStart() throws Exception {
		started = true;
		log(4, "pjsua started");
	}

	/**
	 * Copies of the codec table, as pjsua2 gives; changes reach the engine through codecSetPriority.
	 */
	public CodecInfoVector codecEnum() throws Exception {
		CodecInfoVector list = new CodecInfoVector();
		for (CodecInfo codec : codecs)
			list.add(new CodecInfo(codec.getCodecId(), codec.getPriority()));
		return list;
	}

	public void codecSetPriority(String codec_id, short priority) throws Exception {
		for (CodecInfo codec : codecs) {
			if (codec.getCodecId().equalsIgnoreCase(codec_id)) {
				codec.setPriority(priority);
				return;
			}
		}
		throw new Exception("codecSetPriority: no codec " + codec_id);
	}

	public AudDevManager audDevManager() {
		return audDevManager;
	}

	/**
	 * Unregisters every registered account, as pjsua does when it shuts down.
	 */
	public void libDestroy() throws Exception {
		for (Account account : new ArrayList<Account>(accounts)) {
			if (account.registered)
				account.register(0);
		}
		started = false;
		log(4, "pjsua destroyed");
	}

	public void delete() {
		if (lib == this)
			lib = null;
	}

	/**
	 * Host side, no pjsua2 member: an INVITE from remoteUri reaches the first registered account,
	 * which gets onIncomingCall. Returns the call id, or -1 when no account is registered.
	 */
	public static int receiveCall(String remoteUri) {
		for (Account account : lib.accounts) {
			if (account.registered) {
				int id = lib.nextCallId++;
				account.offered.put(id, remoteUri);
				log(3, "Incoming call " + id + " from " + remoteUri);
				OnIncomingCallParam prm = new OnIncomingCallParam();
				prm.callId = id;
				account.onIncomingCall(prm);
				account.offered.remove(id);
				return id;
			}
		}
		return -1;
	}

	/**
	 * Gives the message to the log writer when its level passes both levels of the log config.
	 */
	static void log(int level, String msg) {
		LogConfig cfg = lib == null ? null : lib.logConfig;
		if (cfg != null && cfg.writer != null && level <= cfg.level && level <= cfg.consoleLevel)
			cfg.writer.write(new LogEntry(cfg.decorate(msg)));
	}
}
