/*
 * Holds one country's dialing configuration, filled in through setters and add methods:
 * identifying strings, mobile country codes, inland and abroad RE rules, optional Region entries,
 * exit codes, prefixes and a few flags. Once loaded, isInit checks that every required value is
 * present and that each nested RE and Region passes its own isInit. Lookups such as getREByType
 * and getSelectedRegion search those collections by type or by region name and return the first
 * match or null.
 */
package com.landeto.app.data.beans.country;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class Country {
	private static final String THIS_FILE = "Country";
	private String countryName;
	private String countryAN;
	private String countrySN;
	private String countrySC;
	private String countryCC;
	/**
	 * Created lazily by addCountryMCC, so it stays null until the first MCC is added, and hasMCC
	 * depends on that having happened.
	 */
	private ArrayList<String> countryMCCs;
	/**
	 * Neither RE vector is created here; both stay null until setCountryInLandREs and
	 * setCountryAbroadREs are called, and resString and getREByType need them set, while isInit
	 * treats null as not initialised.
	 */
	private Vector<RE> inLandREVector;
	private Vector<RE> abroadREVector;
	private Vector<Region> countryRegions;
	private boolean isCarabian;
	private boolean isDataRoamingAllowed;
	private int minLength;
	private String[] exitCodes;
	private String[] localExitCodes;
	private String[] prefixes;
	/**
	 * Defaults to on, and only the setter changes it.
	 */
	private boolean allowedGsmTerminationOverDataNetwork = true;

	/**
	 * Only the region list is created up front, so addCountryRegion works straight away; data
	 * roaming defaults to allowed.
	 */
	public Country() {
		countryRegions = new Vector<Region>();
		this.isDataRoamingAllowed = true;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getCountryAN() {
		return countryAN;
	}

	public String getCountrySN() {
		return countrySN;
	}

	public String getCountrySC() {
		return countrySC;
	}

	public String getCountryCC() {
		return countryCC;
	}

	public ArrayList<String> getCountryMCCs() {
		return countryMCCs;
	}

	public boolean isCarabian() {
		return isCarabian;
	}

	public boolean isDataRoamingAllowed() {
		return isDataRoamingAllowed;
	}

	public Vector<RE> getCountryInLandREs() {
		return inLandREVector;
	}

	public Vector<RE> getCountryAbroadREs() {
		return abroadREVector;
	}

	public Vector<Region> getCountryRegions() {
		return countryRegions;
	}

	public void addCountryRegion(Region region) {
		countryRegions.add(region);
	}

	public int getMinLength() {
		return minLength;
	}

	/**
	 * Any failure, including a null or non-numeric string, falls back to 5: " 12 " becomes 12
	 * after trimming, while "abc" or null gives 5.
	 */
	public void setMinLength(String length) {
		try {
			minLength = Integer.parseInt(length.trim());
		} catch (Exception e) {
			minLength = 5;
		}
	}

	public void setIsCarabian(boolean carabian) {
		isCarabian = carabian;
	}

	public void setIsDataRoamingAllowed(boolean dataRoamingAllowed) {
		isDataRoamingAllowed = dataRoamingAllowed;
	}

	public void setCountryCC(String cc) {
		countryCC = cc;
	}

	public void addCountryMCC(String mcc) {
		if (countryMCCs == null) {
			countryMCCs = new ArrayList<>();
		}
		countryMCCs.add(mcc);
	}

	public void setCountryName(String Name) {
		countryName = Name;
	}

	public void setCountryAN(String an) {
		countryAN = an;
	}

	public void setCountrySN(String sn) {
		countrySN = sn;
	}

	public void setCountrySC(String sc) {
		countrySC = sc;
	}

	public void setCountryInLandREs(Vector<RE> vector) {
		inLandREVector = vector;
	}

	public void setCountryAbroadREs(Vector<RE> vector) {
		abroadREVector = vector;
	}

	/**
	 * One name per region, in the order the regions were added.
	 */
	public String[] getRegionNames() {
		String[] regionNames = new String[countryRegions.size()];
		for (int i = 0; i < countryRegions.size(); i++) {
			regionNames[i] = countryRegions.get(i).getRegionName();
		}
		return regionNames;
	}

	/**
	 * Each RE goes on its own line, inland ones first and then abroad ones; both vectors must
	 * already be set or this throws.
	 */
	public String resString() {
		RE re;
		String output = "";
		for (int i = 0; i < inLandREVector.size(); i++) {
			re = inLandREVector.get(i);
			output += "\n" + re.toString();
		}
		for (int i = 0; i < abroadREVector.size(); i++) {
			re = abroadREVector.get(i);
			output += "\n" + re.toString();
		}
		return output;
	}

	/**
	 * Compares region names case-insensitively and returns the first match. It returns null when
	 * nothing matches or when regionName is null, since equalsIgnoreCase(null) is false.
	 */
	public Region getSelectedRegion(String regionName) {
		Region region = null;
		for (int i = 0; i < countryRegions.size(); i++) {
			Region temp = countryRegions.get(i);
			if (temp.getRegionName().equalsIgnoreCase(regionName)) {
				region = temp;
				break;
			}
		}

		return region;
	}

	public void setPrefixes(String[] prefixes) {
		this.prefixes = prefixes;
	}

	public String[] getPrefixes() {
		return prefixes;
	}

	public void setExitCodes(String[] exitCodes) {
		this.exitCodes = exitCodes;
	}

	public String[] getExitCodes() {
		return exitCodes;
	}

	public String toString() {
		String output = "Country Name = " + countryName + "\nCountry AN = "
				+ countryAN + "\nCountry Support Number = " + countrySN
				+ "\nCountry SC = " + countrySC + "\nCountry CC = "
				+ countryCC + "\nIs Carabian = " + isCarabian
				+ "\nMinimum length allowed = " + minLength + "\n" + resString();
		return output;
	}

	public boolean hasMCC(String mcc) {
		// Needs at least one addCountryMCC call beforehand, because the list is only created
		// there.
		return countryMCCs.contains(mcc);
	}

	/**
	 * Returns true only when the five identifying strings are non-empty, there is at least one MCC
	 * and none of them is empty, and both RE vectors are non-empty with every entry passing
	 * RE.isInit. Every region present must also pass Region.isInit. The first failed check returns
	 * false at once.
	 */
	public boolean isInit() {
		boolean result = false;
		if (countryName != null && countryName.length() > 0 && countryAN != null
				&& countryAN.length() > 0 && countrySN != null && countrySN.length() > 0
				&& countrySC != null && countrySC.length() > 0 && countryCC != null
				&& countryCC.length() > 0) {
			int mccSize = countryMCCs != null ? countryMCCs.size() : 0;
			String tmpMCC;
			if (countryMCCs != null && mccSize > 0) {
				for (Iterator iterator = countryMCCs.iterator(); iterator.hasNext();) {
					tmpMCC = (String) iterator.next();
					if (tmpMCC.length() > 0) {
					} else {
						return result;
					}
				}
			} else {
				return result;
			}
			RE inLandRe;
			RE abroadRe;
			int vectorSize = inLandREVector != null ? inLandREVector.size() : 0;
			if (inLandREVector != null && vectorSize > 0) {
				for (Iterator iterator1 = inLandREVector.iterator(); iterator1.hasNext();) {
					inLandRe = (RE) iterator1.next();
					if (inLandRe.isInit()) {
					} else {
						return result;
					}
				}

			} else {
				return result;
			}
			vectorSize = abroadREVector != null ? abroadREVector.size() : 0;
			if (abroadREVector != null && vectorSize > 0) {
				for (Iterator iterator2 = abroadREVector.iterator(); iterator2.hasNext();) {
					abroadRe = (RE) iterator2.next();
					if (abroadRe.isInit()) {
					} else {
						return result;
					}
				}

			} else {
				return result;
			}
			// regions are optional, but any present must be valid
			Region region;
			if (countryRegions != null && countryRegions.size() > 0) {
				for (Iterator iterator3 = countryRegions.iterator(); iterator3.hasNext();) {
					region = (Region) iterator3.next();
					if (region.isInit()) {
					} else {
						return result;
					}
				}

			}

			return true;
		} else {
			return result;
		}
	}

	/**
	 * Matches the type exactly and case-sensitively against the chosen vector and returns the
	 * first hit. A null type gives null without touching the vector, but a non-null type needs the
	 * chosen vector to be set.
	 */
	public RE getREByType(String reType, boolean isInLand) {
		if (reType != null) {
			Vector<RE> reVector;
			if (isInLand) {
				reVector = inLandREVector;
			} else {
				reVector = abroadREVector;
			}

			for (Iterator<RE> iterator = reVector.iterator(); iterator.hasNext();) {
				RE re = iterator.next();
				if (reType.equals(re.getType())) {
					return re;
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Indicates whether allowed gsm call termination over data network is on or
	 * off
	 **/
	public boolean isAllowedGsmTerminationOverDataNetwork() {
		return allowedGsmTerminationOverDataNetwork;
	}

	/**
	 * Set allowed gsm call termination over data network to on or off
	 **/
	public void setAllowedGsmTerminationOverDataNetwork(boolean allowedGsmTerminationOverDataNetwork) {
		this.allowedGsmTerminationOverDataNetwork = allowedGsmTerminationOverDataNetwork;
	}

	/**
	 * @return the localExitCodes
	 */
	public String[] getLocalExitCodes() {
		return localExitCodes;
	}

	/**
	 * @param localExitCodes the localExitCodes to set
	 */
	public void setLocalExitCodes(String[] localExitCodes) {
		this.localExitCodes = localExitCodes;
	}

}
