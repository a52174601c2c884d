/*
 * Holds a set of profile fields, text plus an optional bitmap, and maps the text onto profile_*
 * keys for a ContentValues row. getInstance creates one shared object on first use while holding
 * the class lock. The constructor takes the default status from an app string resource. toValues
 * includes name, contact id, number, status, LUT and image path, but not the bitmap or imageType.
 */
package com.landeto.app.data.beans;

import android.content.ContentValues;
import android.graphics.Bitmap;

import com.landeto.app.Zaldatia;

import resource.whitelabel.vender.AppVenderResource;

public class ProfileInformation {

	private Bitmap userImage;
	private String userStatus;
	private String userFullName;
	private String LUT = "";
	private String imagePath = "";
	private String imageType;
	private String userNumber = "";
	private String contactID = "";

	private static ProfileInformation instance;
	
	public static ProfileInformation getInstance() {
		synchronized (ProfileInformation.class) {
			if (instance == null) {
				instance = new ProfileInformation();
			}
		}
		return instance;
	}
	/**
	 * The constructor reads a string resource through Zaldatia.context, which must already be set.
	 */
	public ProfileInformation() {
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
	 * Only a non-empty status replaces the current one; null or "" leaves the resource default or
	 * an earlier value in place.
	 */
	public void setUserStatus(String userStatus) {
		if (userStatus != null && userStatus.length() > 0) {
			this.userStatus = userStatus;
		}

	}

	/**
	 * Stores an empty string in place of null, so userFullName stays non-null, as the constructor
	 * set it.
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
	 * The number is written under profile_contact_jid.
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
