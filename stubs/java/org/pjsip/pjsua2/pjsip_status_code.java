// Stand-in for pjsua2's pjsip_status_code (pjsip SIP library, SWIG enum): the SIP status codes used.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
	PJSIP_SC_TRYING(100), PJSIP_SC_RINGING(180), PJSIP_SC_OK(200), PJSIP_SC_BUSY_HERE(486), PJSIP_SC_DECLINE(603);

	private final int value;

	pjsip_status_code(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}
}
