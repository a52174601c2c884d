// Stand-in for pjsua2's AudioMedia (pjsip SIP library): a port of the conference bridge; connections
// are logged, no sound flows.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
	String name;

	AudioMedia(String name) {
		this.name = name;
	}

	public static AudioMedia typecastFromMedia(Media media) {
		return (AudioMedia) media;
	}

	public void startTransmit(AudioMedia sink) throws Exception {
		Endpoint.log(5, name + " transmits to " + sink.name);
	}

	public void stopTransmit(AudioMedia sink) throws Exception {
		Endpoint.log(5, name + " stops transmitting to " + sink.name);
	}
}
