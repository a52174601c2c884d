// Stand-in for pjsua2's CodecInfo (pjsip SIP library): a codec id ("name/clock rate/channels") and its
// priority, 0 meaning disabled.
package org.pjsip.pjsua2;

public class CodecInfo {
	private final String codecId;
	private short priority;

	CodecInfo(String codecId, short priority) {
		this.codecId = codecId;
		this.priority = priority;
	}

	public String getCodecId() {
		return codecId;
	}

	/**
	 * pjsip gives most codecs no description.
	 */
	public String getDesc() {
		return "";
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short value) {
		priority = value;
	}
}
