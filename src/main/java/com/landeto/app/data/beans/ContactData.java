package com.landeto.app.data.beans;

import android.graphics.Bitmap;

/**
 * One device contact matched to a phone number: its id (-1 when none matched), name, number and
 * photo.
 */
public class ContactData {

	private long id;
	private String contactName;
	private String phoneNumber;
	private Bitmap photo;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
}
