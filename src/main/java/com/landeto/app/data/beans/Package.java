/*
 * Holds one purchasable package read from a JSON object, with getters for display. The constructor
 * copies each field with optString or optLong, so a missing key gives an empty string or 0 rather
 * than an error. packageId comes from the itunesId key and the expiry from the expiry key.
 * getExpiryDate converts the stored year-month-day text into day/month/year each time it is read.
 */
package com.landeto.app.data.beans;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Package {
	private String packageId;
	private String price;
	private String isRenewable;
	private String packageName;
	private String description;
	private String isAlreadySubscribed;
	private long currencySymbol;
	private String taxable;
	private String currencyShortName;
	private String expiryDate;
	//Date format passed in API response
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public String getPackagePrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getIsAlreadySubscribed() {
		return isAlreadySubscribed;
	}

	public void setIsAlreadySubscribed(String isAlreadySubscribed) {
		this.isAlreadySubscribed = isAlreadySubscribed;
	}

	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packName) {
		this.packageName = packName;
	}
	
	public String getCurrencyShortName() {
		return currencyShortName;
	}	
	
	
	public final String getIsRenewable() {
		return isRenewable;
	}

	public final void setIsRenewable(String isRenewable) {
		this.isRenewable = isRenewable;
	}

	public Package(JSONObject pkgJSon) {
		try {
			this.packageId = pkgJSon.optString("itunesId");
			this.price = pkgJSon.optString("price");
			// isRenewable, subscribed and currencyShortName name an explicit empty default, and
			// the other string keys also yield an empty string when they are absent.
			this.isRenewable = pkgJSon.optString("isRenewable", "");
			this.packageName = pkgJSon.optString("packageName");
			this.description = pkgJSon.optString("description");
			this.isAlreadySubscribed = pkgJSon.optString("subscribed",  "");
			this.currencySymbol = pkgJSon.optLong("currencySymbol");
			this.taxable = pkgJSon.optString("taxable");
			this.currencyShortName = pkgJSon.optString("currencyShortName", "");
			this.expiryDate = pkgJSon.optString("expiry");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public long getCurrencySymbol() {
		return currencySymbol;
	}
	public String getTaxable() {
		return taxable;
	}
	/**
	 * Parses expiryDate with yyyy-MM-dd and reformats it as dd/MM/yyyy. An empty or unparsable
	 * value, as from a missing expiry key, has its stack trace printed and gives an empty string.
	 */
	public String getExpiryDate() {
		String expDate = "";
		try{
			Date dt = dateFormat.parse(expiryDate);
			//Date format used for UI purpose
			expDate = DateFormat.format("dd/MM/yyyy", dt).toString();
		}catch (ParseException e) {
			e.printStackTrace();
		}
		return expDate;
	}
	public void setCurrencySymbol(long currencySymbol) {
		this.currencySymbol = currencySymbol;
	}
	
	public String getPackageId() {
		return packageId;
	}
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
}
