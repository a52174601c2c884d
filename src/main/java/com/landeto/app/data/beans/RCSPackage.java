/*
 * Holds one shop package as plain fields filled one by one through setters; nothing is checked or
 * derived, so any field not set stays null, 0 or false.
 */
package com.landeto.app.data.beans;

/**
 * A rich-media package (sticker, mink, gift or ring-back tone) offered in the shop.
 */
public class RCSPackage {

	private String id;
	private String name;
	private int size;
	/**
	 * Kept as a float, so an amount such as 0.1 is held only approximately; the currency symbol is
	 * stored apart from it.
	 */
	private float price;
	/**
	 * Free text; no set of allowed values is enforced here.
	 */
	private String type;
	/**
	 * Three separate image addresses, each null until its own setter runs.
	 */
	private String iconImageURL;
	private String previewImageURL;
	private String coverImageURL;
	private boolean featured;
	private String currencySymbol;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIconImageURL() {
		return iconImageURL;
	}

	public void setIconImageURL(String iconImageURL) {
		this.iconImageURL = iconImageURL;
	}

	public String getPreviewImageURL() {
		return previewImageURL;
	}

	public void setPreviewImageURL(String previewImageURL) {
		this.previewImageURL = previewImageURL;
	}

	public String getCoverImageURL() {
		return coverImageURL;
	}

	public void setCoverImageURL(String coverImageURL) {
		this.coverImageURL = coverImageURL;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}
}
