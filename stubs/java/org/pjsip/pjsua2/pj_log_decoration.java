// Stand-in for pjsua2's pj_log_decoration (pjsip SIP library, SWIG enum): the line-end decorations.
package org.pjsip.pjsua2;

public enum pj_log_decoration {
	PJ_LOG_HAS_NEWLINE(128), PJ_LOG_HAS_CR(256);

	private final int value;

	pj_log_decoration(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}
}
