package com.landeto.app.im.muc;

/**
 * A group chat room as the server lists it: its name and its room JID.
 */
public class MUCRoom {
	private String name;
	private String jid;

	public MUCRoom(String name, String jid) {
		this.name = name;
		this.jid = jid;
	}

	public String getName() {
		return name;
	}

	public String getJid() {
		return jid;
	}
}
