// Stand-in for pjsua2's AccountMediaConfig (pjsip SIP library).
package org.pjsip.pjsua2;

public class AccountMediaConfig {
	private boolean lockCodecEnabled = true;

	public void setLockCodecEnabled(boolean value) {
		lockCodecEnabled = value;
	}
}
