/*
 * Plain holder for a country's name, calling code, mobile country code and two-letter ISO code,
 * with a validity check and value-based equality over all four fields.
 */
package com.landeto.app.data.beans.country;

import android.util.Log;

public class CountrySimple {
	public static final String THIS_FILE = "CountrySimple";
	public String name = "";// name of the country
	public int cc = -1;// country calling code
	public int mcc = -1;// mobile country code
	public String twoCharISOCode = "";// two character ISO country code

	public String getName() {
		return name;
	}

	/**
	 * Valid means a name of at least two characters, cc and mcc each in 1..9999, and an ISO code
	 * of exactly two characters. The -1 defaults fail, and a failing object is logged through
	 * toString. For example cc 44, mcc 234 and "GB" pass, but cc 10000 does not.
	 */
	public boolean isValid() {
		boolean isValidSoFar = false;
		if (name == null || name.length() <= 1
				|| cc <= 0 || cc >= 10000
				|| mcc <= 0 || mcc >= 10000
				|| twoCharISOCode == null
				|| twoCharISOCode.length() != 2) {
			Log.e(THIS_FILE, toString());
		} else {
			isValidSoFar = true;
		}
		return isValidSoFar;
	}

	public String toString() {
		String result = "Name: " + name + " CC : " + cc + " MCC : " + mcc
				+ " twoDigitISOCode : " + twoCharISOCode;
		return result;
	}

	/**
	 * Combines the same four fields that equals compares, so equal objects share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + cc;
		result = prime * result + mcc;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime
				* result
				+ ((twoCharISOCode == null) ? 0 : twoCharISOCode
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (!(obj instanceof CountrySimple))
			return false;
		CountrySimple other = (CountrySimple) obj;
		if (cc != other.cc)
			return false;
		if (mcc != other.mcc)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (twoCharISOCode == null) {
			if (other.twoCharISOCode != null)
				return false;
		} else if (!twoCharISOCode.equals(other.twoCharISOCode))
			return false;
		return true;
	}
}
