// Stand-in for pjsua2's AccountConfig (pjsip SIP library): the settings of an account.
package org.pjsip.pjsua2;

public class AccountConfig {
	/**
	 * In these stubs only Account's REGISTER log line reads it.
	 */
	String idUri = "";
	private final AccountRegConfig regConfig = new AccountRegConfig();
	private final AccountSipConfig sipConfig = new AccountSipConfig();
	private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
	private final AccountNatConfig natConfig = new AccountNatConfig();

	public void setIdUri(String value) {
		idUri = value;
	}

	public AccountRegConfig getRegConfig() {
		return regConfig;
	}

	public AccountSipConfig getSipConfig() {
		return sipConfig;
	}

	public AccountMediaConfig getMediaConfig() {
		return mediaConfig;
	}

	public AccountNatConfig getNatConfig() {
		return natConfig;
	}
}
