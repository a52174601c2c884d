// Stand-in for pjsua2's pjsua_call_media_status (pjsip SIP library, SWIG enum).
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
	PJSUA_CALL_MEDIA_NONE(0), PJSUA_CALL_MEDIA_ACTIVE(1), PJSUA_CALL_MEDIA_LOCAL_HOLD(2), PJSUA_CALL_MEDIA_REMOTE_HOLD(3);

	private final int value;

	pjsua_call_media_status(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}
}
