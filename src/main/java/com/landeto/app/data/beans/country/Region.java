/*
 * A named region of a country, carrying its own identifying strings, minimum length, and inland
 * and abroad RE lists. Both lists start empty and grow through the add methods. isInit validates
 * the region together with its rules, and getREByType returns the first rule of a given type from
 * either list.
 */
package com.landeto.app.data.beans.country;

import android.util.Log;

import java.util.Iterator;
import java.util.Vector;

public class Region {
	private static final String THIS_FILE = "Region";
	private String regionName;
	private String regionSN;
	private String regionAN;
	Vector<RE> regionInLandREs;
	Vector<RE> regionAbroadREs;
	private int regionMinLength;

	public Region() {
		regionName = "";
		regionInLandREs = new Vector<RE>();
		regionAbroadREs = new Vector<RE>();
	}

	public String getRegionName() {
		return regionName;
	}

	public String getRegionAN() {
		return regionAN;
	}

	public String getRegionSN() {
		return regionSN;
	}

	public int getRegionMinLength() {
		return regionMinLength;
	}

	public Vector<RE> getRegionInLandREs() {
		return regionInLandREs;
	}

	public Vector<RE> getRegionAbroadREs() {
		return regionAbroadREs;
	}

	/**
	 * Null is stored as "", so getRegionName never returns null and the name comparison in
	 * Country.getSelectedRegion cannot hit a null name.
	 */
	public void setRegionName(String name) {
		if (name != null) {
			regionName = name;
		} else {
			regionName = "";
		}
	}

	public void setRegionAN(String an) {
		regionAN = an;
	}

	public void setRegionSN(String sn) {
		regionSN = sn;
	}

	/**
	 * Unlike Country.setMinLength, the text is not trimmed, so " 7" fails to parse and, like null
	 * or "abc", yields 5.
	 */
	public void setRegionMinLength(String length) {
		try {
			regionMinLength = Integer.parseInt(length);
		} catch (Exception e) {
			regionMinLength = 5;
		}
	}

	public void addRegionInLandRE(RE re) {
		regionInLandREs.add(re);
	}

	public void addRegionAbroadRE(RE re) {
		regionAbroadREs.add(re);
	}

	/**
	 * Needs a non-empty name, AN and SN plus at least one inland RE. The abroad list may be empty,
	 * but every RE in either list must pass RE.isInit.
	 */
	public boolean isInit() {
		boolean result = false;

		if (regionName == null || !(regionName.length() > 0) || regionAN == null
				|| !(regionAN.length() > 0) || regionSN == null || !(regionSN.length() > 0)
				|| !(regionInLandREs.size() > 0)) {
			Log.i(THIS_FILE, "isInit() --- its NOT init");
			return result;
		}
		RE re;
		for (Iterator iterator = regionInLandREs.iterator(); iterator.hasNext();) {
			re = (RE) iterator.next();
			if (!re.isInit()) {
				Log.i(THIS_FILE, "isInit() --- some inland re is invalid");
				return result;
			}
		}

		for (Iterator iterator1 = regionAbroadREs.iterator(); iterator1.hasNext();) {
			re = (RE) iterator1.next();
			if (!re.isInit()) {
				Log.i(THIS_FILE, "isInit() --- some abroad re is invalid");
				return result;
			}
		}

		return true;
	}

	/**
	 * A null or empty type returns null; otherwise this returns the first exact, case-sensitive
	 * type match in the chosen list.
	 */
	public RE getREByType(String reType, boolean isInLand) {
		if (reType != null && reType.length() > 0) {
			RE re;
			Iterator<RE> iterator;
			Vector<RE> reVector;
			if (isInLand) {
				reVector = regionInLandREs;
			} else {
				reVector = regionAbroadREs;
			}
			for (iterator = reVector.iterator(); iterator.hasNext();) {
				re = iterator.next();
				if (reType.equals(re.getType())) {
					return re;
				}
			}

			return null;
		} else {
			return null;
		}
	}

}
