// Stand-in for pjsua2's TransportConfig (pjsip SIP library).
package org.pjsip.pjsua2;

public class TransportConfig {
	int port;

	public void setPort(int value) {
		port = value;
	}

	/**
	 * Frees the native object in pjsua2; nothing is native here.
	 */
	public void delete() {
	}
}
