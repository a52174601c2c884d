// Stand-in for pjsua2's SipTxOption (pjsip SIP library): what an outgoing request carries besides the
// defaults.
package org.pjsip.pjsua2;

public class SipTxOption {
	private final SipHeaderVector headers = new SipHeaderVector();

	public SipHeaderVector getHeaders() {
		return headers;
	}
}
