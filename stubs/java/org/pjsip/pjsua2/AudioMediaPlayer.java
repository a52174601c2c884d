// Stand-in for pjsua2's AudioMediaPlayer (pjsip SIP library): a file player port; the file must exist,
// no sound is played.
package org.pjsip.pjsua2;

import java.io.File;

public class AudioMediaPlayer extends AudioMedia {

	public AudioMediaPlayer() {
		super("player");
	}

	public void createPlayer(String file_name) throws Exception {
		createPlayer(file_name, 0);
	}

	public void createPlayer(String file_name, long options) throws Exception {
		if (!new File(file_name).isFile())
			throw new Exception("createPlayer: no file " + file_name);
		name = "player " + file_name;
	}

	/**
	 * pjsua2 calls this at the end of the file; true, its default, keeps the player going.
	 */
	public boolean onEof() {
		return true;
	}
}
