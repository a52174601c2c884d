// Stand-in for pjsua2's CallSetting (pjsip SIP library): flags and media counts of a call.
package org.pjsip.pjsua2;

public class CallSetting {
	long flag;
	private long audioCount;
	private long videoCount;

	CallSetting(boolean useDefaultValues) {
		if (useDefaultValues)
			audioCount = 1;
	}

	public void setFlag(long value) {
		flag = value;
	}

	public void setAudioCount(long value) {
		audioCount = value;
	}

	public void setVideoCount(long value) {
		videoCount = value;
	}

	/**
	 * An empty setting stands for pjsua's defaults, which have one audio stream.
	 */
	boolean hasAudio() {
		return audioCount > 0 || (flag == 0 && videoCount == 0);
	}
}
