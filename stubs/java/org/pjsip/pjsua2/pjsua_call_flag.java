// Stand-in for pjsua2's pjsua_call_flag (pjsip SIP library, SWIG enum).
package org.pjsip.pjsua2;

public enum pjsua_call_flag {
	PJSUA_CALL_UNHOLD(1), PJSUA_CALL_INCLUDE_DISABLED_MEDIA(4);

	private final int value;

	pjsua_call_flag(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}
}
