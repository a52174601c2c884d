// Stand-in for pjsua2's SipHeader (pjsip SIP library): a header added to an outgoing request.
package org.pjsip.pjsua2;

public class SipHeader {
	String hName;
	String hValue;

	public void setHName(String value) {
		hName = value;
	}

	public void setHValue(String value) {
		hValue = value;
	}
}
