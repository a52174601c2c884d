package com.landeto.app.data.beans;

/**
 * A group chat participant: a contact plus whether it owns the room.
 */
public class ParticipantsContactData extends ContactData {

	private boolean owner;

	public boolean isOwner() {
		return owner;
	}

	public void setOwner(boolean owner) {
		this.owner = owner;
	}
}
