package com.landeto.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * Static helpers for connectivity and telephony state. All methods except the two Wi-Fi ones that
 * take a Context go through SystemServicesUtil, so init must have run first or getInstance returns
 * null and these calls throw.
 */
public abstract class NetworkUtils {
	public static int getWifiSignalLevel(final Context pContext) {
		WifiManager lWifiManager=(WifiManager)pContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = lWifiManager.getConnectionInfo();
		// Buckets the RSSI into five levels, so the result is always 0 to 4.
		int lSignalLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
		return lSignalLevel;
	}

	/**
	 * Getter for the wifi rssi value
	 * @param pContext a context
	 * @return rssi of the current wifi connection.
	 */
	public static int getWifiRssiValue(final Context pContext) {
		WifiManager wifiManager;

		// Get wifi manager
		wifiManager = (WifiManager) pContext.getSystemService(Context.WIFI_SERVICE);

		// Get wifi info
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// Get rssi
		return wifiInfo.getRssi();
	}
	
	/**
	 * This method checks if High Speed Mobile Network Available or not like
	 * 3G/4G network
	 * 
	 * @return true if available false otherwise
	 */
	public static boolean isHighSpeedMobileNetworkAvailable() {
		boolean lIsAvailable = false;
		ConnectivityManager lConnectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
		if (lConnectivityManager != null) {
			NetworkInfo lNetInfo = lConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Relies on the numeric order of the TelephonyManager network type constants, so any
			// subtype at or above UMTS counts as high speed, apart from the slow 2G types, including
			// values added later.
			if (lNetInfo != null && isHighSpeedSubtype(lNetInfo.getSubtype())) {
				// A matching subtype alone is not enough; the mobile network must also be
				// connected.
				lIsAvailable = lNetInfo.isConnected();
			}
		}
		return lIsAvailable;
	}

	public static boolean isHighSpeedSubtype(final int pSubtype) {
		return pSubtype >= TelephonyManager.NETWORK_TYPE_UMTS
				&& pSubtype != TelephonyManager.NETWORK_TYPE_1xRTT
				&& pSubtype != TelephonyManager.NETWORK_TYPE_IDEN;
	}

	/**
	 * This method checks if EDGE Mobile Network is Available or not like EDGE network
	 * 
	 * @return true if available false otherwise
	 */
	public static boolean isEdgeConnected() {
		boolean lIsAvailable = false;
		ConnectivityManager lConnectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
		if (lConnectivityManager != null) {
			NetworkInfo lNetInfo = lConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Only exact EDGE matches; GPRS and faster types return false.
			if (lNetInfo != null && lNetInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
				lIsAvailable = lNetInfo.isConnected();
			}
		}
		return lIsAvailable;
	}
	
	/**
	 * Get information about active network
	 * @return the active network info, or null if there is no connectivity manager
	 */
	public static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager lConnectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
		if (lConnectivityManager != null) {
			// May still return null when there is no active network, so callers must check for
			// null either way.
			return lConnectivityManager.getActiveNetworkInfo();
		}
		return null;
	}

	/**
	 * This method checks if Connected Network is Roaming or not
	 * 
	 * @return true if roaming false otherwise
	 */
	public static boolean isNetworkRoaming() {
		boolean isNetworkRoaming = false;

		NetworkInfo networkInfo = getActiveNetworkInfo();

		if (networkInfo != null) {
			isNetworkRoaming = networkInfo.isRoaming();
		}

		return isNetworkRoaming;
	}

	/**
	 * Checks if data plan is activated (only data activation)
	 * 
	 * @return true if it's ready or wifi is connected, false otherwise
	 */
	public static boolean isDataPlanAvailable() {
		// Starts true so that a Wi-Fi connection short-circuits every mobile check below.
		boolean lDataPlanAvailable = true;
		if (!isWifiConnected()) {
			lDataPlanAvailable = false;
			ConnectivityManager lConnectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
			// With no SIM operator the answer is false even if some other active network is
			// connected.
			if (isOperatorAvailable() && lConnectivityManager != null) {
				NetworkInfo lNetworkInfo = lConnectivityManager.getActiveNetworkInfo();
				if (lNetworkInfo != null) {
					NetworkInfo.State lState = lNetworkInfo.getState();

					if (lState != null) {
						// Only CONNECTED counts; CONNECTING and other transient states give false.
						lDataPlanAvailable = lState == NetworkInfo.State.CONNECTED ? true : false;
					}
				}
			}
		}
		return lDataPlanAvailable;
	}

	/**
	 * Checks if Mobile Data is connected (only mobile data connected)
	 * 
	 * @return true if it's ready false otherwise
	 */
	public static boolean isMobileDataConnected() {
		boolean lDataPlanAvailable = false;

		ConnectivityManager lConnectivityManager = SystemServicesUtil.getInstance().getConnectivityManager();
		if (isOperatorAvailable() && lConnectivityManager != null) {
			NetworkInfo lNetworkInfo = lConnectivityManager.getActiveNetworkInfo();
			if (lNetworkInfo != null) {
				NetworkInfo.State lState = lConnectivityManager.getActiveNetworkInfo().getState();
				// The active network is not checked to be mobile, so a connected Wi-Fi network
				// also passes if its subtype value counts as a high speed subtype.
				if (lState != null && lState == NetworkInfo.State.CONNECTED
						&& isHighSpeedSubtype(lNetworkInfo.getSubtype())) {
					lDataPlanAvailable = true;
				}
			}
		}

		return lDataPlanAvailable;
	}

	/**
	 * check if Wifi connected or not
	 * @return boolean true if wifi connected 
	 */
	public static boolean isWifiConnected(){
		boolean lIsWifiConnected=false;
		ConnectivityManager connec=SystemServicesUtil.getInstance().getConnectivityManager();
		// Unlike the other checks there is no null test on the manager here, so a missing manager
		// throws.
		NetworkInfo netinfo=connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netinfo !=null) {
			lIsWifiConnected=netinfo.getState() == NetworkInfo.State.CONNECTED;
		}
		return lIsWifiConnected;
	}

	/*
	 * Check if operator is available
	 * 
	 * @return true if available false otherwise
	 */
	public static boolean isOperatorAvailable() {
		boolean isOperatorAvailable = false;
		TelephonyManager lTelephonyManager = SystemServicesUtil.getInstance().getTelephonyManager();

		if (lTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			// A GSM operator string is MCC plus MNC, at least 3 plus 2 digits, so anything shorter
			// means no usable SIM.
			if (lTelephonyManager.getSimOperator() != null && lTelephonyManager.getSimOperator().length() >= 5) {
				isOperatorAvailable = true;
			} else {
				isOperatorAvailable = false;
			}

		} else if (lTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			// CDMA phones are judged by a known network type instead of the SIM operator.
			if (lTelephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
				isOperatorAvailable = true;

			} else {
				isOperatorAvailable = false;
			}
		}
		// Phone types other than GSM and CDMA, such as SIP or none, always give false.
		return isOperatorAvailable;
	}

	/**
	 * Check if the device is in airplane mode
	 * 
	 * @return true if device is in airplane mode, false otherwise
	 */
	public static boolean isAirplaneModeOn(final Context pContext) {
		// Reads Settings.System with a default of 0, so a missing setting counts as airplane mode
		// off.
		return Settings.System.getInt(pContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}



	/**
	 * Checks if the currently attached network is CDMA or not
	 * Returns true if CDMA otherwise false
	 */
	public static boolean isNetworkCDMA()
	{
		TelephonyManager lTelephonyManager=SystemServicesUtil.getInstance().getTelephonyManager();
		int phoneType = lTelephonyManager.getPhoneType();

		if(phoneType == TelephonyManager.PHONE_TYPE_CDMA)
		{

			return true;
		}
		else
			return false;

	}
	/**
	 * Checks if the currently attached network is GSM or not
	 * 
	 */
	private boolean isNetworkGSM()
	{
		TelephonyManager lTelephonyManager=SystemServicesUtil.getInstance().getTelephonyManager();
		int phoneType = lTelephonyManager.getPhoneType();

		if(phoneType == TelephonyManager.PHONE_TYPE_GSM)
		{

			return true;
		}
		else
			return false;

	}
	
	/**
	 * Getter for the cdma cell location
	 */
	public static CdmaCellLocation getCdmaCellLocation() {
		
		CdmaCellLocation lCdmaCellLocation = null;
		
		try {
			
			TelephonyManager lTelephonyManager=SystemServicesUtil.getInstance().getTelephonyManager();
			// The cast throws when the phone reports a GSM location; the catch turns that into a
			// null result.
			lCdmaCellLocation = (CdmaCellLocation) lTelephonyManager.getCellLocation();
			
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		return lCdmaCellLocation;
	}
	
	/**
	 * Getter for the gsm cell location
	 */
	public static GsmCellLocation getGsmCellLocation() {
		
		TelephonyManager lTelephonyManager=SystemServicesUtil.getInstance().getTelephonyManager();
		// No try here, so on a CDMA phone this cast throws ClassCastException to the caller, and a
		// null location is returned as null.
		GsmCellLocation lGsmCellLocation = (GsmCellLocation) lTelephonyManager.getCellLocation();

		return lGsmCellLocation;
	}

	public static WifiInfo getWifiInfo() {
		WifiManager lWifiManager = SystemServicesUtil.getInstance().getWifiManager();
		return lWifiManager.getConnectionInfo();
	}
}
