/*
 * Answers connectivity questions for the SIP layer: WiFi signal, whether mobile data is fast
 * enough, whether any data path or operator is usable, and whether airplane mode is on. The WiFi
 * signal and airplane-mode methods use a Context passed in. The rest get ConnectivityManager and
 * TelephonyManager from the ServicesUtils singleton. isDataPlanAvailable and isMobileDataConnected
 * build on isWifiConnected and isOperatorAvailable. The class is abstract and has only static
 * methods, so it is used without an instance.
 */
package com.zaldatia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public abstract class NetworkUtilsS {

	public static int getWifiSignalLevel(Context ctx) {

		WifiManager wifiManager = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);

		// calculateSignalLevel maps the current RSSI into 5 buckets, so the result runs from 0
		// (weakest) to 4 (strongest).
		int level = WifiManager.calculateSignalLevel(wifiManager
				.getConnectionInfo().getRssi(), 5);

		return level;
	}

	public static int getWifiRssiValue(Context ctx) {

		WifiManager wifiManager = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);

		// The raw RSSI of the current connection in dBm, with no bucketing.
		int rssi = wifiManager.getConnectionInfo().getRssi();

		return rssi;
	}

	public static boolean isHighSpeedMobileNetworkAvailable() {
		ConnectivityManager connManager = ServicesUtils.getInstance()
				.getConnectivityManager();

		boolean isHighSpeedAvaiable = false;
		if (connManager != null) {
			NetworkInfo netInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// Compares subtype constants numerically. UMTS and later-numbered types pass, while
			// GPRS and EDGE, whose constants are lower, do not. The network must also be
			// connected.
			if (netInfo != null && netInfo.getSubtype() >= TelephonyManager.NETWORK_TYPE_UMTS) {
				isHighSpeedAvaiable = netInfo.isConnected();
			}
		}
		return isHighSpeedAvaiable;
	}

	public static boolean isEdgeConnected() {
		ConnectivityManager connManager = ServicesUtils.getInstance()
				.getConnectivityManager();

		boolean isEdgeConnected = false;
		if (connManager != null) {
			NetworkInfo netInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// Only the exact EDGE subtype counts, so a faster mobile link gives false.
			if (netInfo != null && netInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
				isEdgeConnected = netInfo.isConnected();
			}
		}
		return isEdgeConnected;
	}

	public static NetworkInfo getActiveNetworkInfo() {

		ConnectivityManager connManager = ServicesUtils.getInstance()
				.getConnectivityManager();

		NetworkInfo netInfo = null;

		if (connManager != null) {
			// Null when no network is active, as well as when the manager is unavailable.
			netInfo = connManager.getActiveNetworkInfo();
		}

		return netInfo;
	}

	/**
	 * Roaming check; the result of the roaming query is currently ignored.
	 * 
	 * @return always false.
	 */
	public static boolean isNetworkRoaming() {

		NetworkInfo netInfo = getActiveNetworkInfo();

		if (netInfo != null) {
			netInfo.isRoaming();
		}

		return false;
	}

	/**
	 * Check if data plan is available: true when WiFi is connected, otherwise
	 * the local operator must be available and the active network connected.
	 */
	public static boolean isDataPlanAvailable() {
		// Starts true so that a connected WiFi link answers at once, without any operator check.
		boolean dataPlaFlag = true;

		// if WiFi is not connected, then go to mobile data
		if (!isWifiConnected()) {
			dataPlaFlag = false;

			ConnectivityManager connectivity = ServicesUtils.getInstance()
					.getConnectivityManager();
			boolean operatorAvailable = isOperatorAvailable();
			if (operatorAvailable && connectivity != null) {
				NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
				if (netInfo != null) {
					// CONNECTED yields true; any other state, such as CONNECTING, yields false.
					NetworkInfo.State state = connectivity.getActiveNetworkInfo()
							.getState();
					if (state != null) {
						dataPlaFlag = (state == NetworkInfo.State.CONNECTED) ? true
								: false;
					}
				}
			}
		}
		return dataPlaFlag;
	}

	/**
	 * Mobile Data connection on the device is connected or not.
	 */
	public static boolean isMobileDataConnected() {
		boolean connected = false;
		ConnectivityManager connectivity = ServicesUtils.getInstance()
				.getConnectivityManager();
		boolean operatorAvailable = isOperatorAvailable();
		if (operatorAvailable && connectivity != null) {
			NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
			if (netInfo != null) {
				NetworkInfo.State state = connectivity.getActiveNetworkInfo()
						.getState();

				if (state != null) {
					// Requires both the CONNECTED state and a subtype at least UMTS. This is the
					// same speed test as isHighSpeedMobileNetworkAvailable, but applied to the
					// active network.
					connected = (state == NetworkInfo.State.CONNECTED) ? (netInfo
							.getSubtype() >= TelephonyManager.NETWORK_TYPE_UMTS) : false;
				}

			}
		}

		return connected;
	}

	/**
	 * Check Wifi connectivity.
	 * 
	 * @return true if wifi is connected, otherwise false.
	 */
	public static boolean isWifiConnected() {

		ConnectivityManager connector = ServicesUtils.getInstance()
				.getConnectivityManager();

		NetworkInfo readNi = connector.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// True only for a WiFi network reported CONNECTED. A null result, as on a device without
		// WiFi, gives false.
		return (readNi != null && readNi.getState() == NetworkInfo.State.CONNECTED) ? true
				: false;
	}

	/**
	 * Check local gsm/cdma network operator is available for use.
	 */
	public static boolean isOperatorAvailable() {

		boolean isOperator = false;

		TelephonyManager phoneTelephonyManagerUtils = ServicesUtils.getInstance()
				.getTelephonyManager();

		// Phone types other than GSM and CDMA, such as none or SIP, leave the result false.
		if (phoneTelephonyManagerUtils.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

			// A SIM operator code is a three-digit country code plus a two- or three-digit network
			// code, so fewer than five characters means no usable operator.
			isOperator = (phoneTelephonyManagerUtils.getSimOperator() != null)
					&& (phoneTelephonyManagerUtils.getSimOperator().length() >= 5) ? true
					: false;

		} else if (phoneTelephonyManagerUtils.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

			// 0 is TelephonyManager.NETWORK_TYPE_UNKNOWN, so any known network type counts as an
			// available operator.
			isOperator = (0 != phoneTelephonyManagerUtils.getNetworkType()) ? true
					: false;
		}

		return isOperator;
	}

	/**
	 * Whether the airplane mode is enabled
	 */
	public static boolean isAirplaneModeOn(Context context) {

		// Reads the system setting and treats a missing value as 0, meaning off.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
}
