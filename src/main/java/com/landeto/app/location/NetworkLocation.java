/*
 * Keeps one shared record of the last CDMA and GSM cell seen, so callers can ask whether the
 * device is now on a different cell. Each isChanged call reads the current cell from NetworkUtils
 * and stores it only when it differs. A change therefore reports true once, and later calls return
 * false until the cell changes again. The getters return the stored cells.
 */
package com.landeto.app.location;

import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.landeto.app.utils.NetworkUtils;

public class NetworkLocation
{
	private static NetworkLocation		networkLocation;

	private CdmaCellLocation	lastCDMALocation;
	private GsmCellLocation		lastGSMLocation;

	/**
	 * Creates the single instance on first use, checking again inside the lock so two threads
	 * entering together do not each create one.
	 */
	public static NetworkLocation getInstance()
	{
		if (NetworkLocation.networkLocation == null)
		{
			synchronized (NetworkLocation.class)
			{
				if (NetworkLocation.networkLocation == null)
				{
					NetworkLocation.networkLocation = new NetworkLocation();
				}
			}
		}
		return NetworkLocation.networkLocation;
	}

	public boolean isCDMAInfoChanged()
	{
		boolean isChanged = false;

		final CdmaCellLocation currentCDMALocation = NetworkUtils.getCdmaCellLocation();

		// A null current reading returns false and keeps the old cell; the first non-null reading
		// always counts as a change, and after that any difference in system, network or base
		// station id does.
		if (currentCDMALocation != null && (this.lastCDMALocation == null || (currentCDMALocation.getSystemId() != this.lastCDMALocation.getSystemId())
				|| (currentCDMALocation.getNetworkId() != this.lastCDMALocation.getNetworkId())
				|| (currentCDMALocation.getBaseStationId() != this.lastCDMALocation.getBaseStationId())))
		{
			this.lastCDMALocation = currentCDMALocation;
			isChanged = true;
		}
		return isChanged;
	}

	public boolean isGSMInfoChanged()
	{
		boolean isChanged = false;

		final GsmCellLocation currentGSMLocation = NetworkUtils.getGsmCellLocation();

		// Same rule as the CDMA check, comparing only cell id and location area code.
		if (currentGSMLocation != null && (this.lastGSMLocation == null || (currentGSMLocation.getCid() != this.lastGSMLocation.getCid())
				|| (currentGSMLocation.getLac() != this.lastGSMLocation.getLac())))
		{
			this.lastGSMLocation = currentGSMLocation;
			isChanged = true;
		}
		return isChanged;
	}

	public CdmaCellLocation getCdmaCellLocation()
	{
		return this.lastCDMALocation;
	}

	public GsmCellLocation getGsmCellLocation()
	{
		return this.lastGSMLocation;
	}
}
