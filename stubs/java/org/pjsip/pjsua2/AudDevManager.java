// Stand-in for pjsua2's AudDevManager (pjsip SIP library): the sound device, one port for capture and
// playback as in pjsua's bridge.
package org.pjsip.pjsua2;

public class AudDevManager {
	private final AudioMedia device = new AudioMedia("sound device");

	AudDevManager() {
	}

	public AudioMedia getCaptureDevMedia() throws Exception {
		return device;
	}

	public AudioMedia getPlaybackDevMedia() throws Exception {
		return device;
	}

	public void setOutputRoute(pjmedia_aud_dev_route route) throws Exception {
		Endpoint.log(4, "Audio output route " + route);
	}
}
