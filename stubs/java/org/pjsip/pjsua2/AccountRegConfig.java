// Stand-in for pjsua2's AccountRegConfig (pjsip SIP library): where and for how long an account
// registers.
package org.pjsip.pjsua2;

public class AccountRegConfig {
	String registrarUri = "";
	int timeoutSec = 300;
	private int retryIntervalSec;

	public void setRegistrarUri(String value) {
		registrarUri = value;
	}

	public void setTimeoutSec(int value) {
		timeoutSec = value;
	}

	public void setRetryIntervalSec(int value) {
		retryIntervalSec = value;
	}
}
