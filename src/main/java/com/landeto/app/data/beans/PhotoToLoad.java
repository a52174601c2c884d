/*
 * Pairs an ImageView with the id and number of the photo to show in it; the two-argument
 * constructor uses the contact number as both.
 */
package com.landeto.app.data.beans;

import android.widget.ImageView;

public class PhotoToLoad {

	public String id;
	public String number;
	public ImageView iv;

	public PhotoToLoad(ImageView iv, String id, String number) {
		this.id = id;
		this.number = number;
		this.iv = iv;
	}
	public PhotoToLoad(ImageView iv, String contactNo) {
		this.id = contactNo;
		this.number = contactNo;
		this.iv = iv;
	}

	

}
