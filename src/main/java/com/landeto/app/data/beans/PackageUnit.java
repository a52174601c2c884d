/*
 * Plain holder for one unit allowance, which MyConsumedPackage sums by type.
 */
package com.landeto.app.data.beans;

public class PackageUnit {
	
	public String type = "";
	public String networkType = "";
	public int totalUnits = 0;
	public int unitsRemaining = 0;

}
