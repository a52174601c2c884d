/*
 * Describes a consumed package as a list of PackageUnit entries and totals their units by kind.
 * The three query methods share one matching rule: TYPE_PACKAGE_CALL selects units whose type is
 * VOICE and TYPE_PACKAGE_SMS selects SMS, ignoring case. Any other code matches nothing.
 */
package com.landeto.app.data.beans;

import java.util.ArrayList;
import java.util.List;

public class MyConsumedPackage {

	public String packageName = "";
	public String packageExpiry = "";
	public String packageID = "";
	/**
	 * Sums unitsRemaining over the matching units. For example, VOICE with 30 left, voice with 20
	 * left and SMS with 5 left give 50 for TYPE_PACKAGE_CALL, and 0 for an unknown code.
	 */
	public int getRemainingUnits(int typePackage){
		int remainUnit = 0;
		for(int inx=0;inx < lsUnits.size() ; inx++){
			PackageUnit unit = lsUnits.get(inx);
			if(typePackage == TYPE_PACKAGE_CALL && unit.type.equalsIgnoreCase(PACKAGE_CALL)) {
				remainUnit += unit.unitsRemaining;
			}else if(typePackage == TYPE_PACKAGE_SMS && unit.type.equalsIgnoreCase(PACKAGE_SMS)){
				remainUnit += unit.unitsRemaining;
			}
		}
		return remainUnit;
	}
	public int getTotalUnits(int typePackage){
		int totalUnits = 0;
		for(int inx=0;inx < lsUnits.size() ; inx++){
			PackageUnit unit = lsUnits.get(inx);
			if(typePackage == TYPE_PACKAGE_CALL && unit.type.equalsIgnoreCase(PACKAGE_CALL)) {
				totalUnits += unit.totalUnits;
			} else if(typePackage == TYPE_PACKAGE_SMS && unit.type.equalsIgnoreCase(PACKAGE_SMS)){
				totalUnits += unit.totalUnits;
			}
		}
		return totalUnits;
	}
	public List<PackageUnit> lsUnits = new ArrayList<PackageUnit>();
	/**
	 * Returns true at the first matching unit; an empty list gives false.
	 */
	public boolean hasPackage(int typePackage)
	{
		boolean isHas = false;

		for(int inx = 0 ; inx < lsUnits.size() ; inx ++){
			PackageUnit unit = lsUnits.get(inx);
			if( (typePackage == TYPE_PACKAGE_CALL && unit.type.equalsIgnoreCase(PACKAGE_CALL)) ||
				(typePackage == TYPE_PACKAGE_SMS && unit.type.equalsIgnoreCase(PACKAGE_SMS)) )
				return true;
		}
		return isHas;
	}

	private static final String PACKAGE_CALL = "VOICE";
	private static final String PACKAGE_SMS = "SMS";
	
	public static final int TYPE_PACKAGE_CALL = 9202;
	public static final int TYPE_PACKAGE_SMS = 9201;
}
