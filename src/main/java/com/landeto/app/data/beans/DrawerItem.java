package com.landeto.app.data.beans;

/**
 * One row of the navigation drawer: a label and its icon.
 */
public class DrawerItem {

	private String itemName;
	private int imgResID;

	public DrawerItem(String itemName, int imgResID) {
		this.itemName = itemName;
		this.imgResID = imgResID;
	}

	public String getItemName() {
		return itemName;
	}

	public int getImgResID() {
		return imgResID;
	}
}
