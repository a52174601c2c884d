// Stand-in for pjsua2's OnRegStateParam (pjsip SIP library): the registrar's answer; expiration 0
// means unregistered.
package org.pjsip.pjsua2;

public class OnRegStateParam {
	pjsip_status_code code;
	String reason;
	int expiration;

	public pjsip_status_code getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}

	public int getExpiration() {
		return expiration;
	}
}
