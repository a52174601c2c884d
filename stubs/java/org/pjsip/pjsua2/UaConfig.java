// Stand-in for pjsua2's UaConfig (pjsip SIP library): the user agent settings.
package org.pjsip.pjsua2;

/**
 * Holds user agent settings, but only userAgent is read (by Endpoint.libInit), whereas pjsua
 * applies the others too.
 */
public class UaConfig {
	String userAgent = "";
	private long maxCalls = 4;
	private int natTypeInSdp = 1;
	private boolean stunIgnoreFailure = true;
	private long threadCnt = 1;

	public void setUserAgent(String value) {
		userAgent = value;
	}

	public void setMaxCalls(long value) {
		maxCalls = value;
	}

	public void setNatTypeInSdp(int value) {
		natTypeInSdp = value;
	}

	public void setStunIgnoreFailure(boolean value) {
		stunIgnoreFailure = value;
	}

	public void setThreadCnt(long value) {
		threadCnt = value;
	}
}
