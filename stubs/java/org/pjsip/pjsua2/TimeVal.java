// Stand-in for pjsua2's TimeVal (pjsip SIP library): seconds and milliseconds.
package org.pjsip.pjsua2;

public class TimeVal {
	private final int sec;
	private final int msec;

	TimeVal(int sec, int msec) {
		this.sec = sec;
		this.msec = msec;
	}

	public int getSec() {
		return sec;
	}

	public int getMsec() {
		return msec;
	}
}
