/*
 * Mutable holder that pairs a JID with a number, an integer status and a boolean last state. The
 * constructor sets all four, and each field has a plain getter and setter with no validation or
 * defaulting, so null strings are stored as given.
 */
package com.landeto.app.im;

public class PresenceImInfo {

	private String jid;

	private String number;

	private int status;

	// AVAILABLE / UNAVAILABLE
	private boolean lastState;

	public PresenceImInfo(final String jid, final String number,
			final int status, final boolean lastState) {
		this.jid = jid;
		this.number = number;
		this.status = status;
		this.lastState = lastState;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getJid() {
		return jid;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setLastState(boolean lastState) {
		this.lastState = lastState;
	}

	public boolean isLastState() {
		return lastState;
	}
}
