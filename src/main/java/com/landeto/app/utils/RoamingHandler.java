package com.landeto.app.utils;

/**
 * Checks whether the EU roaming rules apply by looking up fixed MCC and country code lists.
 */
public  class RoamingHandler {

	public static boolean isEURoamingAvailable(String userDialedNumber, String subscriberImeiId, 
			String mcc, String cidCountryCode, String serverCountryCode) {
		// userDialedNumber and cidCountryCode are not read; all three lookups must pass. Any null
		// argument that is read throws.
		return (isIMSIExistInMccList(subscriberImeiId)
						&& (isCurrentMccExistInMccList(mcc))	
							&& (isDialledCCExistInCCList(serverCountryCode))) 
												? true : false;
	}

	/**
	 * This method Get the First three characters(MCC) of the subscriber IMSI
	 * and searches for the existance of MCC in MCC list
	 * 
	 * @param subscriberIMEI
	 * @return true if the MCC is in the list, false otherwise
	 */
	public static boolean isIMSIExistInMccList(String subscriberIMEI) {
		// this is the MCC list in string ready for comparison
		String[] mcc = { "232","206","284","230","280","238","248","244","208","262","202","216","272","222","247","295","246","270","278","204","242","260","268","226","231","293","214","240","228","234","235"

		};
		boolean isExist = false;
		// we take MCC from IMSI

		String iMSI = subscriberIMEI.substring(0, 3);

		for (int i = 0; i < mcc.length; i++) {
			if (iMSI.equalsIgnoreCase(mcc[i])) {
				isExist = true;
				break;

			} else {
				isExist = false;
			}

		}
		return isExist;
	}

	/**
	 * The current MCC must match an entry exactly, so surrounding spaces or extra digits make it
	 * fail.
	 */
	public static boolean isCurrentMccExistInMccList(String cMcc) {
		String[] mcc = { "232","206","284","230","280","238","248","244","208","262","202","216","272","222","247","295","246","270","278","204","242","260","268","226","231","293","214","240","228","234","235"

		};
		boolean isExist = false;

		for (int i = 0; i < mcc.length; i++) {
			if (cMcc.equalsIgnoreCase(mcc[i])) {
				isExist = true;
				break;

			} else {
				isExist = false;
			}

		}
		return isExist;
	}
	
	
	/**
	 * Compares whole country codes, so a full dialled number will not match; pass just the code.
	 */
	public static boolean isDialledCCExistInCCList(String dialledCC) {
		String[] cc = { "43","32","359","420","357","45","372","358","33","49","30","36","353","39","371","423","370","352","356","31","47","48","351","40","421","386","34","46","41","44"

		};
		boolean isExist = false;
		for (int i = 0; i < cc.length; i++) {
			if (dialledCC.equalsIgnoreCase(cc[i])) {
				isExist = true;
				break;

			} else {
				isExist = false;
			}

		}
		return isExist;
	}
	
}
