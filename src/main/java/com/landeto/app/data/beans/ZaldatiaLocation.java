/*
 * Bundles a GSM cell location, a CDMA cell location, a BSSID string, a GPS Location and a location
 * type label. Each is set once in the constructor and has no setter, and each may be whatever the
 * caller passed, including null.
 */
package com.landeto.app.data.beans;

import android.location.Location;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public class ZaldatiaLocation {

	private GsmCellLocation GSMlocation;
	private CdmaCellLocation CDMALocation;
	private String BSSID;
	private Location gpsLocation;
	private String locationType;

	public ZaldatiaLocation(GsmCellLocation gSMlocation,
			CdmaCellLocation cDMALocation, String bssid, Location gpsLocation,
			String locationType) {
		super();
		GSMlocation = gSMlocation;
		CDMALocation = cDMALocation;
		BSSID = bssid;
		this.locationType = locationType;
		this.gpsLocation = gpsLocation;
	}

	public GsmCellLocation getGSMlocation() {
		return GSMlocation;
	}

	public CdmaCellLocation getCDMALocation() {
		return CDMALocation;
	}

	public String getBSSID() {
		return BSSID;
	}

	public String getLocationType() {
		return locationType;
	}

	public Location getGpsLocation() {
		return gpsLocation;
	}

}
