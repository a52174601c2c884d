// Stand-in for pjsua2's Call (pjsip SIP library): callbacks come synchronously from the method that
// causes them; the far end answers an outgoing call at once.
package org.pjsip.pjsua2;

import java.util.UUID;

public class Call {
	private int id;
	private String remoteUri;
	private String callIdString;
	private pjsip_role_e role;
	private pjsip_inv_state state;
	private pjsip_status_code lastStatusCode;
	private long connectedAt;
	private pjsua_call_media_status mediaStatus;
	private AudioMedia audio;
	private CallInfo info;

	/**
	 * With the id of a call offered to acc (Endpoint.receiveCall) this is that incoming call;
	 * otherwise the call exists once makeCall places it.
	 */
	public Call(Account acc, int call_id) {
		id = call_id;
		remoteUri = acc.offered.remove(call_id);
		if (remoteUri != null) {
			callIdString = UUID.randomUUID().toString();
			role = pjsip_role_e.PJSIP_ROLE_UAS;
			state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
			update();
		}
	}

	public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
		Endpoint lib = Endpoint.lib;
		if (lib == null || !lib.started)
			throw new Exception("makeCall: pjsua is not started");
		id = lib.nextCallId++;
		remoteUri = dst_uri;
		callIdString = UUID.randomUUID().toString();
		role = pjsip_role_e.PJSIP_ROLE_UAC;
		StringBuilder invite = new StringBuilder("INVITE " + dst_uri);
		for (SipHeader header : prm.getTxOption().getHeaders().headers)
			invite.append("\n").append(header.hName).append(": ").append(header.hValue);
		Endpoint.log(3, invite.toString());
		setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_status_code.PJSIP_SC_TRYING);
		setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING);
		connect(prm.getOpt());
	}

	/**
	 * A 1xx code rings, a 2xx code takes the call and a higher one rejects it.
	 */
	public void answer(CallOpParam prm) throws Exception {
		if (role != pjsip_role_e.PJSIP_ROLE_UAS || prm.statusCode == null
				|| (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY))
			throw new Exception("answer: call " + id + " is no unanswered incoming call");
		int code = prm.statusCode.swigValue();
		if (code < 200)
			setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, prm.statusCode);
		else if (code < 300)
			connect(prm.getOpt());
		else
			disconnect(prm.statusCode);
	}

	/**
	 * A confirmed call ends with a BYE and keeps its last status; an unanswered one is refused with
	 * the code given, 603 by default.
	 */
	public void hangup(CallOpParam prm) throws Exception {
		if (!isActive())
			throw new Exception("hangup: call " + id + " is not active");
		if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
			disconnect(lastStatusCode);
		else
			disconnect(prm.statusCode != null ? prm.statusCode : pjsip_status_code.PJSIP_SC_DECLINE);
	}

	public void setHold(CallOpParam prm) throws Exception {
		requireAudio("setHold");
		mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD;
		mediaChanged();
	}

	/**
	 * Only the UNHOLD flag takes a held call back; otherwise the media stays as it is.
	 */
	public void reinvite(CallOpParam prm) throws Exception {
		requireAudio("reinvite");
		if ((prm.getOpt().flag & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0)
			mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
		mediaChanged();
	}

	public void dialDtmf(String digits) throws Exception {
		if (mediaStatus != pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)
			throw new Exception("dialDtmf: call " + id + " has no active audio");
		if (!digits.matches("[0-9*#A-Da-d]+"))
			throw new Exception("dialDtmf: no DTMF digits: " + digits);
		Endpoint.log(4, "Call " + id + " sends DTMF " + digits);
	}

	/**
	 * The state as of the last change; a change made to it stays until the next one.
	 */
	public CallInfo getInfo() throws Exception {
		if (info == null)
			throw new Exception("getInfo: call " + id + " does not exist");
		return info;
	}

	public int getId() {
		return id;
	}

	public Media getMedia(long med_idx) {
		return med_idx == 0 ? audio : null;
	}

	public boolean isActive() {
		return info != null && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
	}

	/**
	 * As pjsua2's destructor: the call is dropped with no further callbacks.
	 */
	public void delete() {
		state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
		audio = null;
		info = null;
	}

	public void onCallState(OnCallStateParam prm) {
	}

	public void onCallMediaState(OnCallMediaStateParam prm) {
	}

	public void onStreamDestroyed(OnStreamDestroyedParam prm) {
	}

	/**
	 * CONNECTING with the audio stream set up from the SDP, then CONFIRMED with the ACK.
	 */
	private void connect(CallSetting opt) {
		setState(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_status_code.PJSIP_SC_OK);
		if (opt.hasAudio() && state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
			audio = new AudioMedia("call " + id);
			mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
			mediaChanged();
		}
		connectedAt = System.currentTimeMillis();
		setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK);
	}

	private void disconnect(pjsip_status_code code) {
		if (audio != null) {
			audio = null;
			mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
			onStreamDestroyed(new OnStreamDestroyedParam());
		}
		setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
	}

	private void requireAudio(String operation) throws Exception {
		if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || audio == null)
			throw new Exception(operation + ": call " + id + " has no audio session");
	}

	/**
	 * A call that has ended changes no more.
	 */
	private void setState(pjsip_inv_state newState, pjsip_status_code code) {
		if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
			return;
		state = newState;
		lastStatusCode = code;
		update();
		Endpoint.log(4, "Call " + id + " " + info.getStateText() + " (" + code.swigValue() + ")");
		onCallState(new OnCallStateParam());
	}

	private void mediaChanged() {
		update();
		onCallMediaState(new OnCallMediaStateParam());
	}

	private void update() {
		info = new CallInfo();
		info.id = id;
		info.callIdString = callIdString;
		info.remoteUri = remoteUri;
		info.role = role;
		info.setState(state);
		info.setStateText(state.name().substring("PJSIP_INV_STATE_".length()));
		info.lastStatusCode = lastStatusCode;
		long connected = connectedAt > 0 ? System.currentTimeMillis() - connectedAt : 0;
		info.connectDuration = new TimeVal((int) (connected / 1000), (int) (connected % 1000));
		if (mediaStatus != null)
			info.media.items.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, mediaStatus));
	}
}
