/*
 * Reads a package confirmation from JSON and records whether it carries a package id. isInit is
 * computed once, in the constructor, and is true only when pld is non-empty. A missing pld or
 * isRenewable key falls back to an empty id or false.
 */
package com.landeto.app.data.beans;

import com.landeto.app.log.Logger;

import org.json.JSONObject;

public class PackageConfirmation {

	private String pld; // package numerical ID
	private boolean renewable; // package is renewable or not..
	private boolean isInit = false;

	public PackageConfirmation(JSONObject pkgJSon) {
		try {
			this.pld = pkgJSon.optString("pld", "");
            this.renewable = pkgJSon.optBoolean("isRenewable", false);
		} catch (Exception e) {
			Logger.e(e.getMessage(), e);
			
		}
		isInit = isInitProper();
	}

	private boolean isInitProper() {
		return this.pld != null && this.pld.length() > 0;
	}

	public String getPld() {
		return pld;
	}

	public boolean isInit() {
		return isInit;
	}

    public boolean isRenewable() {
        return renewable;
    }
}
