// Stand-in for pjsua2's OnIncomingCallParam (pjsip SIP library): the id of the offered call.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
	int callId;

	public int getCallId() {
		return callId;
	}
}
