/*
 * Keeps the user's own profile details and flattens them into ContentValues for storage.
 * getInstance lazily creates one shared object under a class lock. The constructor fills the
 * status from an app string resource, so the status has a default before any setter runs. toValues
 * copies six fields into columns and leaves out the bitmap and the image type.
 */
package com.landeto.app.data.beans;

import android.content.ContentValues;
import android.graphics.Bitmap;

import com.landeto.app.Zaldatia;

import resource.whitelabel.vender.AppVenderResource;

public class MyProfileInformation {

	private Bitmap userImage;
	private String userStatus;
	private String userFullName;
	private String userNumber = "";
	private String contactID = "";
	private String LUT = "";
	private String imagePath = "";
	private String imageType;

	private static MyProfileInformation instance;
	
	public static MyProfileInformation getInstance() {
		synchronized (MyProfileInformation.class) {
			if (instance == null) {
				instance = new MyProfileInformation();
			}
		}
		return instance;
	}
	/**
	 * The constructor reads a string resource through Zaldatia.context, so that context must be set
	 * before the first instance is created.
	 */
	public MyProfileInformation() {
		userStatus = Zaldatia.context
				.getString(AppVenderResource.string.status_msg_using_zaldatia);
		userFullName = "";
		userImage = null;
		this.imageType = "";
	}
	public String getImageType() {
		return imageType;
	}
	public void setUserImageType(String imageType) {
		this.imageType = imageType;
	}
	public String getUserFullName() {
		return this.userFullName;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public Bitmap getUserImage() {
		return userImage;
	}

	public void setUserImage(Bitmap img) {
		this.userImage = img;
	}

	/**
	 * A null or empty status is ignored, so the previous value is kept, which at first is the
	 * resource default.
	 */
	public void setUserStatus(String userStatus) {
		if (userStatus != null && userStatus.length() > 0) {
			this.userStatus = userStatus;
		}

	}

	/**
	 * Null is turned into an empty string, so getUserFullName never returns null.
	 */
	public void setUserFullName(String name) {
		this.userFullName = name;
		if(userFullName == null)
			userFullName = "";
	}

	public void setLUT(String lUT) {
		LUT = lUT;
	}

	public String getUserNumber() {
		return this.userNumber;
	}

	public void setUserNumber(String number) {
		this.userNumber = number;
	}

	public void setImagePath(String path) {
		imagePath = path;
	}

	public void setContactID(String path) {
		contactID = path;
	}

	/**
	 * Builds a new ContentValues on each call; userNumber goes under profile_contact_jid.
	 */
	public ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put("profile_name", userFullName);
		values.put("profile_contact_id", contactID);
		values.put("profile_contact_jid", userNumber);
		values.put("profile_status", userStatus);
		values.put("profile_lut", LUT);
		values.put("profile_image", imagePath);
		return values;
	}
}
