package com.zaldatia.sip;

/**
 * Where the far end of an outgoing call is terminated; the value is sent as the
 * P-Termination-Type header and passed between screens as an intent extra.
 */
public enum SipCallTerminationType {
	SIP, GSM, BOTH;

	public String getValue() {
		return name();
	}
}
