/*
 * Gathers the device's position from cell tower IDs, GPS or network fixes and visible Wi-Fi access
 * points, builds location requests for a server, and reads the server's JSON reply to decide
 * whether to fall back to another source. One shared instance holds the context, the stored fix,
 * the last access point data and the result listener; init must run before any upload method, and
 * setLocationTaskListener before any path that reports a result. The static tryNext and
 * resolutionType fields carry the fallback plan between calls: a failed or empty reply goes
 * through tryNextStep to GPS, then Wi-Fi, then a final empty result. When no recent fix exists,
 * GPS and network updates race a one-minute timer, and whichever finishes first calls
 * uploadAvailableLocationSources again.
 */
package com.landeto.app.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.List;

import org.json.JSONObject;

public class UserLocationManager implements GetConfigTask.LocationTaskListener<String> {

	public static final int LOCATION_CHANGED = 1;

	public static final int LOCATION_UNCHANGED = 0;

	public static final int NEXT_TRY_NOTHING = 0;

	private static final int NEXT_TRY_GPS = 1;

	private static final int NEXT_TRY_BSSID = 2;

	public static final int CELL_LOCATION_IS_SAME_TO_PREVIOUS = 1;

	public static final int CELL_LOCATION_UNKNOWN = -1;

	public static final int CELL_LOCATOIN_AVAILABLE_TOUPDATE = 0;

	/**
	 * Fallback step read by tryNextStep: NEXT_TRY_GPS, NEXT_TRY_BSSID, or 0 for none. It is
	 * static, so every caller shares one plan.
	 */
	public static int tryNext = 0;

	/**
	 * Source the current round relies on: "", "cellid", "gps" or "mac". Empty means no round is
	 * running, and onTaskResult resets it to empty when the server still cannot place the client.
	 */
	public static String resolutionType = "";

	/**
	 * Holds either a comma-joined list of scanned BSSIDs or the single connected BSSID, whichever
	 * was stored last; isMACChanged compares against that value.
	 */
	private String lastknownApMAC = "";

	/**
	 * Volatile so the double-checked locking in getInstance sees a fully built instance.
	 */
	private static volatile UserLocationManager instance = null;

	private static final long countDownInterval = 5000;

	private Context context;

	private GetConfigTask.LocationTaskListener<String> locationTaskListener;

	private GpsTimeOutTimer gpsTimeOutTimer;

	private LocationManager locManager;

	private PackageManager pkgManager;

	private Location previousLocation;

	private NetworkLocation networkLocation;

	private String partnerId;

	private String requestType;

	private String api;

	private String format;

	private String url;

	/**
	 * Fifteen minutes in milliseconds (900000), the age limit getLastBestLocation uses to rank
	 * fixes by accuracy.
	 */
	private final long MIN_TIME = 15 * 60 * 1000;

	private final int TIME_TO_WAIT = 60 * 1000;

	private ZaldatiaLocationListener zaldatiaLocationListener;

	/**
	 * Fix delivered by the location listener; the next uploadAvailableLocationSources uses it once
	 * and clears it.
	 */
	Location currentLocation = null;

	private UserLocationManager() {
		networkLocation = NetworkLocation.getInstance();
	}

	public static UserLocationManager getInstance() {
		if (instance == null) {
			synchronized (UserLocationManager.class) {
				if (instance == null) {
					instance = new UserLocationManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Must be called before any upload method, because those methods read the context, the
	 * managers, the request parameters and the timer set here.
	 */
	public void init(Context context) {
		this.context = context;
		locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		pkgManager = context.getPackageManager();
		partnerId = context.getString(com.landeto.app.R.string.partner_id);
		requestType = "assigntempmdn";
		api = context.getString(com.landeto.app.R.string.api_method);
		format = context.getString(com.landeto.app.R.string.api_response_format);
		url = context.getString(com.landeto.app.R.string.base_url, context.getString(com.landeto.app.R.string.domain));
		// Runs for sixty seconds with five-second ticks; only onFinish does anything.
		gpsTimeOutTimer = new GpsTimeOutTimer(TIME_TO_WAIT, countDownInterval);
		zaldatiaLocationListener = new ZaldatiaLocationListener();
	}

	/**
	 * Returns CELL_LOCATION_UNKNOWN with no operator or in airplane mode,
	 * CELL_LOCATION_IS_SAME_TO_PREVIOUS when NetworkLocation reports no change for the current
	 * radio type, and otherwise builds a CDMA or GSM request and sets GPS as the next fallback.
	 */
	public int uploadCellLocation() {
		if (!NetworkUtils.isOperatorAvailable() || NetworkUtils.isAirplaneModeOn(context)) {
			return CELL_LOCATION_UNKNOWN;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String sessionId = preferences.getString("session_id", "");
		String mcc = com.landeto.app.utils.CallUtil.getCurrentOperatorMcc();
		// The MNC is what follows the three-digit MCC in the operator string, so "310260" gives
		// "260".
		String mnc = com.landeto.app.utils.CallUtil.getNetworkOperator().substring(3);
		String msisdn = com.landeto.app.utils.ZaldatiaPreference.getUserName(context);
		if (NetworkUtils.isNetworkCDMA()) {
			if (!networkLocation.isCDMAInfoChanged()) {
				return CELL_LOCATION_IS_SAME_TO_PREVIOUS;
			} else {
				String bsid = String.valueOf(networkLocation.getCdmaCellLocation().getBaseStationId());
				String nid = String.valueOf(networkLocation.getCdmaCellLocation().getNetworkId());
				String sid = String.valueOf(networkLocation.getCdmaCellLocation().getSystemId());
				CdmaCellLocationRequest cdmaCellLocationRequest = new CdmaCellLocationRequest(msisdn, partnerId,
						sessionId, api, requestType, format, mcc, "cdma", bsid, nid, sid);
			}
			tryNext = NEXT_TRY_GPS;
		} else {
			if (!networkLocation.isGSMInfoChanged()) {
				return CELL_LOCATION_IS_SAME_TO_PREVIOUS;
			} else {
				String cellId = String.valueOf(networkLocation.getGsmCellLocation().getCid());
				String locac = String.valueOf(networkLocation.getGsmCellLocation().getLac());
				GsmCellLocationRequest gsmCellLocationRequest = new GsmCellLocationRequest(msisdn, partnerId, sessionId,
						api, requestType, format, mcc, "gsm", mnc, cellId, locac);
			}
			tryNext = NEXT_TRY_GPS;
		}
		return CELL_LOCATOIN_AVAILABLE_TOUPDATE;
	}

	/**
	 * Builds one request from every source it can read. It returns LOCATION_UNCHANGED when the
	 * cell is unchanged or a GPS wait has started, -1 for a GPS round with GPS off, and
	 * LOCATION_CHANGED otherwise.
	 */
	public int uploadAvailableLocationSources() {
		String msisdn = ZaldatiaPreference.getUserName(context);
		String sessionId = PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "");
		AllLocationSourcedRequest.Builder allLocationSourcedRequestBuilder = new AllLocationSourcedRequest.Builder(
				msisdn, partnerId, sessionId, api, requestType, format);
		// getGPSLocation may return null and start the location listeners. Clearing the field
		// afterwards means each delivered fix is used only once.
		Location location = currentLocation != null ? currentLocation : getGPSLocation();
		currentLocation = null;
		if (NetworkUtils.isOperatorAvailable() && !NetworkUtils.isAirplaneModeOn(context)) {
			String mcc = CallUtil.getCurrentOperatorMcc();
			String mnc = CallUtil.getNetworkOperator().substring(3);
			if (NetworkUtils.isNetworkCDMA()) {
				// An unchanged cell ends the round early unless the server last reported the
				// location as unknown; in that case even the same cell is sent again.
				if (!networkLocation.isCDMAInfoChanged() && !ZaldatiaPreference.getLastLocationUnknowOnServer(context)) {
					return LOCATION_UNCHANGED;
				} else {
					String bsid = String.valueOf(networkLocation.getCdmaCellLocation().getBaseStationId());
					String nid = String.valueOf(networkLocation.getCdmaCellLocation().getNetworkId());
					String sid = String.valueOf(networkLocation.getCdmaCellLocation().getSystemId());
					allLocationSourcedRequestBuilder.baseStationId(bsid);
					allLocationSourcedRequestBuilder.networkId(nid);
					allLocationSourcedRequestBuilder.systemId(sid);
					allLocationSourcedRequestBuilder.radio("cdma");
					allLocationSourcedRequestBuilder.mcc(mcc);
					// The type is set only when no round is running, so a "gps" or "mac" round
					// keeps its type.
					if (resolutionType.length() <= 0) {
						resolutionType = "cellid";
					}
				}
			} else {
				if (!networkLocation.isGSMInfoChanged() && !ZaldatiaPreference.getLastLocationUnknowOnServer(context)) {
					return LOCATION_UNCHANGED;
				} else {
					String cellId = String.valueOf(networkLocation.getGsmCellLocation().getCid());
					String locac = String.valueOf(networkLocation.getGsmCellLocation().getLac());
					allLocationSourcedRequestBuilder.cellId(cellId);
					allLocationSourcedRequestBuilder.radio("gsm");
					allLocationSourcedRequestBuilder.mcc(mcc);
					allLocationSourcedRequestBuilder.mnc(mnc);
					Toast.makeText(context, "CELLID: " + cellId + "  LAC: " + locac, Toast.LENGTH_LONG);
					allLocationSourcedRequestBuilder.locationAreaCode(locac);
					if (resolutionType.length() <= 0) {
						resolutionType = "cellid";
					}
				}
			}
		} else if (!resolutionType.equals("mac")) {
			resolutionType = "gps";
		}
		// Add the BSSIDs of all visible access points as a comma separated list
		if (NetworkUtils.isWifiConnected()) {
			try {
				WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				mWifiManager.startScan();
				List<ScanResult> results = mWifiManager.getScanResults();
				// Three results A, B and C give "A,B,C"; a comma goes only between entries.
				if (results != null && results.size() > 0) {
					lastknownApMAC = "";
					for (int i = 0; i < results.size(); i++) {
						lastknownApMAC = lastknownApMAC + results.get(i).BSSID;
						if ((i + 1) < results.size()) {
							lastknownApMAC = lastknownApMAC + ",";
						}
					}
					allLocationSourcedRequestBuilder.mac(lastknownApMAC);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (getInstance().isGPSEnabled()
				&& (resolutionType.equalsIgnoreCase("gps") || resolutionType
						.equalsIgnoreCase("cellid"))) {
			// With no fix, the round switches to mac and starts the timer. The timer's call then
			// skips this GPS branch because the type is no longer gps or cellid.
			if (location == null) {
				resolutionType = "mac";
				gpsTimeOutTimer.start();
				return LOCATION_UNCHANGED;
			} else {
				// isGPSLocationChanged stores the new fix in previousLocation when it returns
				// true, so previousLocation holds the coordinates to send. If only the unknown
				// flag is set, the earlier stored fix is sent.
				if (isGPSLocationChanged(location) || ZaldatiaPreference.getLastLocationUnknowOnServer(context)) {
					String lng = String.valueOf(previousLocation.getLongitude());
					String lat = String.valueOf(previousLocation.getLatitude());
					allLocationSourcedRequestBuilder.longitude(lng);
					allLocationSourcedRequestBuilder.latitude(lat);
				}
			}
		} else if (resolutionType.equals("gps") && !getInstance().isGPSEnabled()) {
			return -1;
		}
		if (resolutionType.length() > 0) {
			allLocationSourcedRequestBuilder.build();
		}
		// With no cell, airplane mode on, no Wi-Fi and no fix: a data plan leads to a no-location
		// request; otherwise the listener gets an empty result and the user sees a message.
		if (!NetworkUtils.isOperatorAvailable() && NetworkUtils.isAirplaneModeOn(context)
				&& !NetworkUtils.isWifiConnected() && NetworkUtils.isDataPlanAvailable() && location == null) {
			NoLocationFoundRequest noLocationFoundRequest = new NoLocationFoundRequest(msisdn, partnerId, sessionId,
					api, requestType, format);
		} else if (!NetworkUtils.isOperatorAvailable() && NetworkUtils.isAirplaneModeOn(context)
				&& !NetworkUtils.isWifiConnected() && !NetworkUtils.isDataPlanAvailable() && location == null) {
			locationTaskListener.onTaskResult("", null);
			ToastNotificationUtil.showMessageToast(context,
					context.getString(com.landeto.app.R.string.message_unable_to_update_location));
		}
		return LOCATION_CHANGED;
	}

	/**
	 * Last step of the fallback chain. tryNext is cleared first, so a failed reply to this request
	 * ends at the last branch of tryNextStep.
	 */
	public void uploadMacAddress() {
		tryNext = 0;
		boolean isWifiConnected = NetworkUtils.isWifiConnected();
		String sessionId = PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "");
		String msisdn = ZaldatiaPreference.getUserName(context);
		if (isWifiConnected) {
			// The same access point as last time gives an empty result instead of a request.
			if (isMACChanged()) {
				MacLocationRequest macLocationRequest = new MacLocationRequest(msisdn, partnerId, sessionId, api,
						requestType, format, lastknownApMAC);
			} else {
				locationTaskListener.onTaskResult("", null);
			}
		} else if (NetworkUtils.isDataPlanAvailable()) {
			NoLocationFoundRequest noLocationFoundRequest = new NoLocationFoundRequest(msisdn, partnerId, sessionId,
					api, requestType, format);
		} else {
			locationTaskListener.onTaskResult("", null);
			ToastNotificationUtil.showMessageToast(context,
					context.getString(com.landeto.app.R.string.message_unable_to_update_location));
		}
	}

	/**
	 * Same as uploadMacAddress but without the no-Wi-Fi branches: when Wi-Fi is off, nothing is
	 * reported to the listener.
	 */
	public void uploadOnlyMacAddress() {
		tryNext = 0;
		boolean isWifiConnected = NetworkUtils.isWifiConnected();
		String sessionId = PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "");
		String msisdn = ZaldatiaPreference.getUserName(context);
		if (isWifiConnected) {
			if (isMACChanged()) {
				MacLocationRequest macLocationRequest = new MacLocationRequest(msisdn, partnerId, sessionId, api,
						requestType, format, lastknownApMAC);
			} else {
				locationTaskListener.onTaskResult("", null);
			}
		}
	}

	/**
	 * Compares case-insensitively with the stored value and stores the new BSSID on a change, so a
	 * second call on the same access point returns false. A null BSSID counts as changed and is
	 * stored as null.
	 */
	private boolean isMACChanged() {
		WifiInfo info = NetworkUtils.getWifiInfo();
		if (lastknownApMAC != null && info.getBSSID() != null && lastknownApMAC.equalsIgnoreCase(info.getBSSID())) {
			return false;
		}
		lastknownApMAC = info.getBSSID();
		return true;
	}

	/**
	 * True only when the device has GPS hardware and the GPS provider is on; false before init.
	 */
	public boolean isGPSEnabled() {
		if (locManager != null && pkgManager != null) {
			if (pkgManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
					&& locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Example with the current time T: a fix 5 minutes old with 20 m accuracy beats one 2 minutes
	 * old with 50 m, since 20 < 50. With only 20- and 40-minute-old fixes, the 20-minute one wins.
	 * A fix timed exactly at the cutoff matches neither branch.
	 */
	public Location getLastBestLocation() {
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;
		long minTime = System.currentTimeMillis() - MIN_TIME;
		List<String> matchingProviders = locManager.getAllProviders();
		for (String provider : matchingProviders) {
			Location location = locManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				// Fixes newer than MIN_TIME ago are ranked by accuracy. Older ones only win on
				// recency, and only while no fix has been picked by accuracy.
				if (time > minTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}
		return bestResult;
	}

	/**
	 * Tells the listener work has started, then sends a fix already known or starts the timer
	 * while the listeners registered by getGPSLocation wait for a fix.
	 */
	public void uploadGpsLocation() {
		locationTaskListener.onPreExecute();
		Location currentLocation = getGPSLocation();
		if (currentLocation != null) {
			uploadGpsLocation(currentLocation);
		} else {
			gpsTimeOutTimer.start();
		}
	}

	/**
	 * On a changed fix, sets Wi-Fi as the next fallback; otherwise the listener gets an empty
	 * result at once.
	 */
	private void uploadGpsLocation(Location currentLocation) {
		if (isGPSLocationChanged(currentLocation)) {
			String sessionId = PreferenceManager.getDefaultSharedPreferences(context).getString("session_id",
					"");
			String msisdn = ZaldatiaPreference.getUserName(context);
			String latitude = String.valueOf(previousLocation.getLatitude());
			String longitude = String.valueOf(previousLocation.getLongitude());
			GpsLocationRequest gpsLocationRequest = new GpsLocationRequest(msisdn, partnerId, sessionId, api,
					requestType, format, latitude, longitude);
			tryNext = NEXT_TRY_BSSID;
		} else {
			locationTaskListener.onTaskResult("", null);
		}
	}

	/**
	 * distanceTo gives metres, so a fix 3 km from the stored one counts as unchanged and leaves
	 * previousLocation as it was, while one 6 km away replaces it. Small moves are measured from
	 * the last stored anchor, not from the last fix seen.
	 */
	private boolean isGPSLocationChanged(Location currentLocation) {
		if (previousLocation != null
				&& ((currentLocation.getLatitude() == previousLocation.getLatitude() && currentLocation.getLongitude() == previousLocation
						.getLongitude()) || previousLocation.distanceTo(currentLocation) < 5000.0)) {
			return false;
		} else {
			previousLocation = currentLocation;
			return true;
		}
	}

	/**
	 * Registers the listener on each enabled provider with zero time and distance limits and
	 * returns null. The listener removes itself after the first fix.
	 */
	private Location getGPSLocation() {
		Location currentLocation = getLastBestLocation();
		if (currentLocation == null) {
			if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locManager
						.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, zaldatiaLocationListener);
			}
			if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
						zaldatiaLocationListener);
			}
			return null;
		} else {
			return currentLocation;
		}
	}

	@Override
	public void onPreExecute() {
		locationTaskListener.onPreExecute();
	}

	/**
	 * Reads the server's JSON reply. Success or a final failure goes to the outer listener; other
	 * outcomes start the next fallback step.
	 */
	@Override
	public void onTaskResult(String result, Exception exception) {
		try {
			if (result != null && result.length() > 0) {
				JSONObject object = new JSONObject(result.trim());
				int resultCode = object.optInt("ResponseCode");
				if (resultCode == 200) {
					// A 200 reply carries a Response object whose fullnumber is saved as the
					// temporary number.
					object = object.getJSONObject("Response");
					int status = object.optInt("status");
					String fullNumber = object.optString("fullnumber");
					ZaldatiaPreference.saveTempMdn(context, fullNumber);
					// Setting the unknown flag makes the next round resend even an unchanged cell
					// or GPS position.
					if (status == 240) {// client location unknown
						ZaldatiaPreference.setLastLocationUnknowOnServer(context, true);
					}
					if (status != 240) {
						ZaldatiaPreference.setLastLocationUnknowOnServer(context, false);// known location
						locationTaskListener.onTaskResult(result, exception);
					} else {
						// In a cellid round, an unknown location moves to a gps round by calling
						// uploadAvailableLocationSources again. In other rounds the chain stops
						// and both static fields reset.
						if (resolutionType.equals("cellid")) {
							resolutionType = "gps";
							uploadAvailableLocationSources();
						} else {// location still unknown
							tryNext = 0;
							resolutionType = "";
							locationTaskListener.onTaskResult(result, exception);
						}
					}
				} else if (resultCode == 20103) {
					// This code goes straight to the listener with no fallback.
					locationTaskListener.onTaskResult(result, exception);
				} else {
					// Any other code tries the next source and clears the unknown flag.
					tryNextStep();
					ZaldatiaPreference.setLastLocationUnknowOnServer(context, false);
				}
			} else {
				// An empty or null reply is handled like a failure.
				tryNextStep();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A parse error also moves on to the next source instead of reaching the listener.
			tryNextStep();
		}
	}

	private void tryNextStep() {
		if (tryNext == NEXT_TRY_GPS) {
			uploadGpsLocation();
		} else if (tryNext == NEXT_TRY_BSSID) {
			uploadMacAddress();
		} else {
			locationTaskListener.onTaskResult("", null);
		}
	}

	/**
	 * Limits how long a round waits for a first GPS or network fix.
	 */
	class GpsTimeOutTimer extends CountDownTimer {

		GpsTimeOutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			resolutionType = "mac";
			uploadAvailableLocationSources();
			locManager.removeUpdates(zaldatiaLocationListener);
		}
	}

	public class ZaldatiaLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location newLocation) {
			resolutionType = "gps";
			currentLocation = newLocation;
			uploadAvailableLocationSources();
			gpsTimeOutTimer.cancel();
			locManager.removeUpdates(this);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	public GetConfigTask.LocationTaskListener<String> getLocationTaskListener() {
		return locationTaskListener;
	}

	/**
	 * The upload and reply paths call this listener directly, so set it before any of them run.
	 */
	public void setLocationTaskListener(GetConfigTask.LocationTaskListener<String> locationTaskListener) {
		this.locationTaskListener = locationTaskListener;
	}
}
