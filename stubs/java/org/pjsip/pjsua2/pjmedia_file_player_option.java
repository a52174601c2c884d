// Stand-in for pjsua2's pjmedia_file_player_option (pjsip SIP library, SWIG enum).
package org.pjsip.pjsua2;

public enum pjmedia_file_player_option {
	PJMEDIA_FILE_NO_LOOP(1);

	private final int value;

	pjmedia_file_player_option(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}
}
