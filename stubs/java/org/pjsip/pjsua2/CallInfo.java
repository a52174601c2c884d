// Stand-in for pjsua2's CallInfo (pjsip SIP library): a snapshot of a call, made by Call at each
// change.
package org.pjsip.pjsua2;

public class CallInfo {
	int id;
	String callIdString;
	String remoteUri;
	pjsip_role_e role;
	private pjsip_inv_state state;
	private String stateText;
	pjsip_status_code lastStatusCode;
	TimeVal connectDuration;
	final CallMediaInfoVector media = new CallMediaInfoVector();

	public int getId() {
		return id;
	}

	public String getCallIdString() {
		return callIdString;
	}

	public String getRemoteUri() {
		return remoteUri;
	}

	/**
	 * With no proxy in between, the far end's contact is its URI.
	 */
	public String getRemoteContact() {
		return remoteUri;
	}

	public pjsip_role_e getRole() {
		return role;
	}

	public pjsip_inv_state getState() {
		return state;
	}

	public void setState(pjsip_inv_state value) {
		state = value;
	}

	public String getStateText() {
		return stateText;
	}

	public void setStateText(String value) {
		stateText = value;
	}

	public pjsip_status_code getLastStatusCode() {
		return lastStatusCode;
	}

	public TimeVal getConnectDuration() {
		return connectDuration;
	}

	public CallMediaInfoVector getMedia() {
		return media;
	}
}
