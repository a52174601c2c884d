// Stand-in for pjsua2's AccountNatConfig (pjsip SIP library).
package org.pjsip.pjsua2;

public class AccountNatConfig {
	private boolean iceEnabled;

	public void setIceEnabled(boolean value) {
		iceEnabled = value;
	}
}
