package com.landeto.app.data.beans;

/**
 * A category of rich-media (sticker, mink, ring-back tone) packages.
 */
public class RCSCategory {

	private int id;
	private String name;
	private String iconImageURL;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIconImageURL(String iconImageURL) {
		this.iconImageURL = iconImageURL;
	}
}
