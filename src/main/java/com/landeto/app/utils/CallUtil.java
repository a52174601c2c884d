/*
 * Decides how an outgoing call should be placed. It combines SIM and network identity from
 * TelephonyManager, the country and regex rules held by CurrentLocation, and the user's
 * preferences for Wi-Fi and mobile-data calling. An instance is built for one dialed number, and
 * the constructor takes a snapshot of the selected country's calling code, MCC and Caribbean flag,
 * which the prefix parsing and roaming checks then read. shouldZaldatiaRout matches the number
 * against local, national and international patterns to produce a RoutingDecision, while
 * calculateCallType picks a route or error code from the call state and the active network. Static
 * helpers read device identifiers, rewrite numbers toward E.164 and sign the user out.
 */
package com.landeto.app.utils;

import android.content.Context;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.app.Zaldatia;
import com.landeto.app.c2dm.C2DMessaging;
import com.landeto.app.data.beans.country.Country;
import com.landeto.app.data.beans.country.Region;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.template.VMUtilsImp;
import com.landeto.app.ui.MoreFragment;
import com.landeto.app.utils.country.CountryListParser;
import com.landeto.app.utils.country.CurrentLocation;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resource.whitelabel.vender.AppVenderResource;

public class CallUtil {

	/**
	 * Route codes; calculateCallType returns ROUTE_VIA_OPERATOR, ROUTE_VIA_ZALDATIA_OUT or
	 * ROUTE_VIA_ZALDATIA_MOBILE_DATA_OUT from this set.
	 */
	public static final int ROUTE_VIA_OPERATOR = 1;
	public static final int ROUTE_VIA_ZALDATIA_OUT = 2;
	public static final int ROUTE_VIA_ZALDATIA_MOBILE_DATA_FREE = 3;
	public static final int ROUTE_VIA_ZALDATIA_MOBILE_DATA_OUT = 4;
	public static final int ROUTE_VIA_ZALDATIA_FREE = 5;
	public static final int ROUTE_VIA_ZALDATIA_LOCAL = 6;
	
	public static final int USER_NEED_VERIFICATION = 7;
	public static final int USER_ON_ROAMING = 8;
	public static final int USER_ON_FLIGHT_MODE = 9;
	public static final int OPERATOR_NOT_AVAILABLE = 10;

	// errors
	public static final int CALL_NOT_ALLOWED_WITH_WIFI = 12;
	/**
	 * Errors calculateCallType returns when a connection is present but the user has switched
	 * calling off for that connection type.
	 */
	public static final int CALL_NOT_ALLOWED_WITH_MOBILE_DATA = 13;
	public static final int ZALDATIA_LOCAL_NOT_ALLOWED = 11;
    public static final int NATIONAL_CALL_NOT_ALLOWED_WITH_LOCAL = 14;


	private static final int INVALID_ROUTING_STATE = 0;
	
	/**
	 * Fallback for the subscriber and device ID; it has at least three characters, so the MCC
	 * substring taken from it stays in range.
	 */
	private static final String DEFAULT_IMSI = "000000000000000";
	/**
	 * Fallback for getNetworkOperator, also long enough for getCurrentOperatorMcc to take its
	 * first three characters.
	 */
	private static final String DEFAULT_MCC = "00000";
	
	/**
	 * Return values of getNumberType and getCountryCodePrefixLength: the length of the
	 * international dialing prefix ('+' is 1, '00' is 2, '011' is 3, a bare '1' is 0), or -1 when
	 * no prefix is recognised. Callers test '> INVALID_COUNTRY_CODE' to mean international format.
	 */
	private static final int INVALID_COUNTRY_CODE = -1;
	private static final int COUNTRY_CODE_PREFIX_0_LENGTH = 0;
	private static final int COUNTRY_CODE_PREFIX_1_LENGTH = 1;
	private static final int COUNTRY_CODE_PREFIX_2_LENGTH = 2;
	private static final int COUNTRY_CODE_PREFIX_3_LENGTH = 3;
	
	private Context mContext;
		
	/**
	 * Longer prefixes such as 0011, +11 and 0111 are tested as exclusions next to the shorter
	 * ones, so a number like '0011...' is not classed as starting with '00'.
	 */
	private static final String NUMBER_PREFIX_00 = "00";
	private static final String NUMBER_PREFIX_011 = "011";
	private static final String NUMBER_PREFIX_PLUS = "+";
	private static final String NUMBER_PREFIX_1 = "1";
	private static final String NUMBER_PREFIX_0011 = "0011";
	private static final String NUMBER_PREFIX_11 = "11";
	private static final String NUMBER_PREFIX_PLUS_11 = "+11";
	private static final String NUMBER_PREFIX_0111 = "0111";
	
	/**
	 * Set in the constructor from the selected country; with no country selected, isCarabian stays
	 * false and mCountry stays null.
	 */
	private boolean isCarabian;
	private Country mCountry;
	
	private String mCurrentMcc;
	private String mDefaultMcc;
	/**
	 * Calling code of the selected country, or the string '-1' when none is selected. It is used
	 * to strip national numbers and to size the country code in isInternationalNumber.
	 */
	private String mCurrentCountryCode;
	/**
	 * Set only by isInternationalNumber and passed on by isOnEURoaming, so it is null until
	 * isInternationalNumber has found a prefix.
	 */
	private String mDialedNumberCountryCode;
	
	private CurrentLocation currentLocation;

	// variable used to pass the receiver number for validation proposes
	private String mPhoneNumber;
	/**
	 * Whether mobile-data calling is also allowed on GPRS/EDGE networks. The constructor reads it
	 * from a vendor string resource, and calculateCallType uses it to pick the minimum network
	 * subtype.
	 */
	private boolean edgeEnabled = false;

	/**
	 * The SIM's MCC is read from TelephonyManager on each construction. If CurrentLocation has no
	 * selected country, mCurrentCountryCode stays '-1' and mCurrentMcc stays null.
	 */
	public CallUtil(Zaldatia context, String pPhoneNumber) {
		this.mContext = context;

		this.mCurrentCountryCode = INVALID_COUNTRY_CODE + "";

		this.mDefaultMcc = CallUtil.getDefaultOperatorMcc(context);
		
		currentLocation = CurrentLocation.getInstance(context);
		
		mPhoneNumber = pPhoneNumber;

		if (currentLocation != null) {
			mCountry = currentLocation.getSelectedCountry();

			if (mCountry != null) {
				this.mCurrentCountryCode = mCountry.getCountryCC();
				
				this.mCurrentMcc = currentLocation.getSelectedMCC();
				
				this.isCarabian = mCountry.isCarabian();
			}
		}
		
		// Boolean.parseBoolean yields true only for the text 'true' in any case. If reading the
		// resource throws, the exception is swallowed and edgeEnabled stays false.
		try{
			edgeEnabled = Boolean.parseBoolean(mContext.getString(AppVenderResource.string.should_enable_calling_on_edge));
		} catch (Exception e) {
		}
		
	}   
	

	/**
	 * Serializable so a decision can be passed along with the call. It is routable=false and
	 * sipTerminationOver3g=true until shouldZaldatiaRout sets them.
	 */
	public static class RoutingDecision implements Serializable {

		boolean routable = false; 

		/**
		 * shouldZaldatiaRout seeds this from the dialed country's setting, then forces it to true
		 * for numbers not dialed with that country's code.
		 */
		boolean sipTerminationOver3g = true;

		public boolean isRoutable() {
			return routable;
		}

		public void setRoutable(boolean routable) {
			this.routable = routable;
		}

		public boolean isSipTerminationOver3g() {
			return sipTerminationOver3g;
		}

		public void setSipTerminationOver3g(boolean sipTerminationOver3g) {
			this.sipTerminationOver3g = sipTerminationOver3g;
		}

	}


	/**
	 *  roaming check - using String compare
	 *  
	 *  @return boolean indicate roaming
	 */
	public boolean isOnRoaming() {
	    // mCurrentMcc comes from the selected country, not the network, so this compares the SIM's
	    // home MCC with the chosen location. With no selected country, mCurrentMcc is null, equals
	    // returns false and roaming is reported.
	    boolean isROAM = !mDefaultMcc.equals(mCurrentMcc);
	     return isROAM;
	}
	
	/**
	 *  EUROPE ROAMING BEHAVIOR CHECK
	 *  
	 *  @return boolean indicate EUROPE roaming
	 */
	public boolean isOnEURoaming() {
	 
	   // mDialedNumberCountryCode is filled in only by isInternationalNumber, so call that first
	   // for the dialed code to be passed instead of null.
	   return RoamingHandler.isEURoamingAvailable(mPhoneNumber, mDefaultMcc, mCurrentMcc, mCurrentCountryCode, mDialedNumberCountryCode);
		 
	}

	/**
	 *  roaming check - using TelephonyManager
	 *  
	 *  @return boolean indicate roaming
	 */
	public static boolean isNetworkRoaming() {
		
		boolean roaming = false;

		// A null TelephonyManager is treated as not roaming.
		TelephonyManager phoneInfo = SystemServicesUtil.getInstance().getTelephonyManager();
		if (phoneInfo != null) {
			roaming = phoneInfo.isNetworkRoaming();
		}

		return roaming;
	}

	public static String getDeviceId() {
		String result = DEFAULT_IMSI;
		TelephonyManager phoneInfo = SystemServicesUtil.getInstance().getTelephonyManager();
		// Falls back to DEFAULT_IMSI when the device reports no ID.
		if (phoneInfo.getDeviceId() != null) {
			result = phoneInfo.getDeviceId();
		}
		return result;
	}

	/**
	 *  is DIALER service available
	 * 
	 *  @return boolean indicates if the device has a phone type
	 */
	public static boolean isDialerAvailable() {
		TelephonyManager phoneInfo = SystemServicesUtil.getInstance().getTelephonyManager();

		if (phoneInfo != null) {
			// PHONE_TYPE_NONE marks devices without a telephony radio; any other phone type counts
			// as an available dialer.
			if( phoneInfo.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
				return true;
			else 
				return false;
		}
		return false;
	}

	/**
	 *  make sure we can parse the MCC...
	 *  
	 *  @return String containing the subscriber id, or a default IMSI if unavailable
	 */
	public static String getSubscriberId(Context ctx) {
		// An ID shorter than three characters is rejected, which keeps the MCC extraction in
		// getDefaultOperatorMcc within range.
		String result = DEFAULT_IMSI;

		// get subscriber ID from sim card.
		TelephonyManager phoneInfo = SystemServicesUtil.getInstance().getTelephonyManager();

		// need to make sure we can get at least the country code...
		if (phoneInfo != null
				&& (phoneInfo.getSubscriberId() != null)
				&& (phoneInfo.getSubscriberId().length() >= 3))
			result = phoneInfo.getSubscriberId();

		return result;
	}

	/**
	 *  retrieve the MCC from the SIM
	 *  
	 *  @return String representing the default MCC given by SIM
	 */
	public static String getDefaultOperatorMcc(Context ctx) {
		String imsi = getSubscriberId(ctx);

		// The first three digits of an IMSI are the Mobile Country Code, e.g. '310150123456789'
		// gives '310'.
		String result = imsi.substring(0, 3);

		return result;
	}

	public static String getNetworkOperator() {
		// TelephonyManager.getNetworkOperator returns the registered network's MCC followed by its
		// MNC; values shorter than three characters fall back to DEFAULT_MCC.
		String result = DEFAULT_MCC;

		// get the network operator from the current network.
		TelephonyManager phoneInfo = SystemServicesUtil.getInstance().getTelephonyManager();

		// need to make sure we can get at least the country code...
		if ((phoneInfo.getNetworkOperator() != null)
				&& (phoneInfo.getNetworkOperator().length() >= 3))
			result = phoneInfo.getNetworkOperator();

		return result;
	}

	/**
	 *  retrieve the MCC from the Network
	 *  
	 *  @return String representing the current MCC given by the Operator Network
	 */
	public static String getCurrentOperatorMcc() {
		String imsi = getNetworkOperator();

		// Keeps only the MCC, e.g. network operator '310260' gives '310'.
		String result = imsi.substring(0, 3);

		return result;
	}


	/**
	 * Should call be routed via Zaldatia
	 *  
	 * @return the routing decision for the current phone number
	 */
	public RoutingDecision shouldZaldatiaRout() {

		// Starts as not routable, and the call is reported routable only if a pattern branch below
		// sets shouldLTR.
		RoutingDecision routingDecision = new RoutingDecision();

		// UPDATE COUNTRY LIST IF EXPIRY LAPSED
		if (currentLocation != null) {
			// Refreshes the country list once its expiry timestamp has passed, before the rules
			// below are read from CurrentLocation.
			if (mContext != null && ZaldatiaPreference.getCountryListExpiryTimeStamp(mContext) < System.currentTimeMillis())
				currentLocation.updateCountryList();
		}

		boolean shouldLTR = false;
		Log.i("shouldZaldatiaRout","********************************************************************************************");
		// Without an initialised CurrentLocation there are no patterns to test, so the decision
		// stays not routable.
		if (currentLocation != null && currentLocation.isInit()) {
			Log.i("shouldZaldatiaRout","context is NOT null");
			Country dialedCountry = currentLocation.getSelectedCountry();

			// Default 3G-termination flag taken from the selected country; it may be forced to
			// true further down.
			routingDecision.setSipTerminationOver3g(dialedCountry.isAllowedGsmTerminationOverDataNetwork());

			Region dialedRegion = currentLocation.getSelectedRegion();

			// phone number without international prefix and local country code, used for the length check
			String numberWithoutCountryCode = mPhoneNumber;

			// phone number might be started with + or 00 or 011 
			if (mPhoneNumber.startsWith(NUMBER_PREFIX_00))
				numberWithoutCountryCode = mPhoneNumber.substring(NUMBER_PREFIX_00.length());

			else if (mPhoneNumber.startsWith(NUMBER_PREFIX_PLUS))
				numberWithoutCountryCode = mPhoneNumber.substring(NUMBER_PREFIX_PLUS.length());

			else if (mPhoneNumber.startsWith(NUMBER_PREFIX_011))
				numberWithoutCountryCode = mPhoneNumber.substring(NUMBER_PREFIX_011.length());

			// national number dialed with the local country code: remove the cc
			if (this.mCurrentCountryCode.length() > 0 && numberWithoutCountryCode.startsWith(this.mCurrentCountryCode) && numberWithoutCountryCode.length() > this.mCurrentCountryCode.length())
				numberWithoutCountryCode = numberWithoutCountryCode.substring(this.mCurrentCountryCode.length());


			// Worked example with selected code '44': '0044201234567' loses '00' to give
			// '44201234567', then loses '44' to give '201234567', whose length is compared with
			// the country's minimum. Patterns are tested only if it is longer and VMUtilsImp
			// agrees; otherwise shouldLTR stays false. The patterns themselves are matched against
			// the unstripped mPhoneNumber.
			if (numberWithoutCountryCode != null && numberWithoutCountryCode.length() > dialedCountry.getMinLength() && VMUtilsImp.isCallNeedToRout(mContext, currentLocation.isSupportNumber(mPhoneNumber))) {

				// if the dialed number is shorter than the region's min length
				// it would affect the dialing pattern calculation
				if (dialedRegion != null && mPhoneNumber.length() < dialedRegion.getRegionMinLength()) {
					Log.i("shouldZaldatiaRout","number is less than region's min length");
					shouldLTR = false;  
					Log.i("shouldZaldatiaRout","shouldZaldatiaRout = "+shouldLTR);
				}        	 
				else {
					Log.i("shouldZaldatiaRout","NOT emergency");
					// Numbers with a recognised international prefix take this branch.
					// getNumberType also returns 0 for a leading '1' when the country code is 1 or
					// 61, and that counts here because the test is against -1.
					if (getNumberType(mPhoneNumber) > INVALID_COUNTRY_CODE) {
						Log.i("shouldZaldatiaRout","international format detected");

						// numbers not dialed with the selected country's code may terminate over 3G
						if(!(mPhoneNumber.startsWith(dialedCountry.getCountryCC())
								||mPhoneNumber.startsWith(NUMBER_PREFIX_00+dialedCountry.getCountryCC())
								|| mPhoneNumber.startsWith(NUMBER_PREFIX_PLUS+dialedCountry.getCountryCC())
								|| (mPhoneNumber.startsWith(NUMBER_PREFIX_01+dialedCountry.getCountryCC())
										&& !mPhoneNumber.startsWith(NUMBER_PREFIX_0111)))) { 
							// E.g. with selected code '44', '+33612345678' matches none of the
							// forms and sets the flag, while '+44...' keeps the country's own
							// setting.
							routingDecision.setSipTerminationOver3g(true);
						}

						// Local patterns are tried before national ones, so a number matching both
						// is decided by the Local Fix or Local Mobile rule.
						if (Pattern.matches(currentLocation.getREByType("Local Fix").getPattern(), mPhoneNumber)) {
							Log.i("shouldZaldatiaRout","local fixed matched");
							shouldLTR = currentLocation.getREByType("Local Fix").isAllowed();
							
							Log.i("shouldZaldatiaRout","shouldZaldatiaRout = "+shouldLTR);
						}
						else if (Pattern.matches(currentLocation.getREByType("Local Mobile").getPattern(), mPhoneNumber)) {
							Log.i("shouldZaldatiaRout","local mobile matched");
							shouldLTR = currentLocation.getREByType("Local Mobile").isAllowed();
							
							Log.i("shouldZaldatiaRout","shouldZaldatiaRout = "+shouldLTR);
						}
						else {
							Log.i("shouldZaldatiaRout","local fixed & mobile could NOT matched");
							// The branches with and without regions run the same national checks,
							// and in international format both fall back to
							// isInternationalRoutable.
							if (dialedCountry.getRegionNames().length > 0) {
								Log.i("shouldZaldatiaRout","country has regions");

								if (Pattern.matches(currentLocation.getREByType("National Fix").getPattern(), mPhoneNumber)) {
									Log.i("shouldZaldatiaRout","national fix matched");
									shouldLTR = currentLocation.getREByType("National Fix").isAllowed();
									
									Log.i("shouldZaldatiaRout","is allowed = "+shouldLTR);
								}

								else if (Pattern.matches(currentLocation.getREByType("National Mobile").getPattern(), mPhoneNumber)) {
									Log.i("shouldZaldatiaRout","national mobile matched");
									shouldLTR = currentLocation.getREByType("National Mobile").isAllowed();
									Log.i("shouldZaldatiaRout","is allowed = "+shouldLTR);
								}
								else { 
									Log.i("shouldZaldatiaRout","national fixed & mobile could NOT match");
									// check for the international pattern for the destination country
									shouldLTR = isInternationalRoutable(mPhoneNumber);
								}
							}
							else {
								Log.i("shouldZaldatiaRout","country does NOT has regions");
								// check the national fixed & mobile (country level)
								if (Pattern.matches(currentLocation.getREByType("National Fix").getPattern(), mPhoneNumber)) {
									Log.i("shouldZaldatiaRout","national fix matched");
									shouldLTR = currentLocation.getREByType("National Fix").isAllowed();
									Log.i("shouldZaldatiaRout","shouldZaldatiaRout = "+shouldLTR);
								}
								else if (Pattern.matches(currentLocation.getREByType("National Mobile").getPattern(), mPhoneNumber)) {
									Log.i("shouldZaldatiaRout","national mobile matched");
									shouldLTR = currentLocation.getREByType("National Mobile").isAllowed();
									Log.i("shouldZaldatiaRout","shouldZaldatiaRout = "+shouldLTR);
								}
								else {
									Log.i("shouldZaldatiaRout","national fixed & mobile could NOT match");
									shouldLTR = isInternationalRoutable(mPhoneNumber);
								}
							}
						}
					}
					// not in the international form
					else {

						// Without an international prefix there is no international fallback, so a
						// number that matches nothing stays not routable.
						Log.i("shouldZaldatiaRout","NOT international format");

						// first check the local fixed & mobile
						if (Pattern.matches(currentLocation.getREByType("Local Fix").getPattern(), mPhoneNumber)) {
							Log.i("shouldZaldatiaRout","local fixed matched");
							shouldLTR = currentLocation.getREByType("Local Fix").isAllowed();
							Log.i("shouldZaldatiaRout","shouldZaldatiaRout = "+shouldLTR);
						}
						else if (Pattern.matches(currentLocation.getREByType("Local Mobile").getPattern(), mPhoneNumber)) {
							Log.i("shouldZaldatiaRout","local mobile matched");
							shouldLTR = currentLocation.getREByType("Local Mobile").isAllowed();
							Log.i("shouldZaldatiaRout","shouldZaldatiaRout = "+shouldLTR);
						}
						else {
							// For countries without regions no national check is made in this
							// branch, so shouldLTR stays false.
							Log.i("shouldZaldatiaRout","local fix & mobile could NOT matched");

							// check if the country has regions
							if (dialedCountry.getRegionNames().length > 0) {
								Log.i("shouldZaldatiaRout","country has regions");

								// second ... check the national fixed & mobile
								if (Pattern.matches(currentLocation.getREByType("National Fix").getPattern(), mPhoneNumber)) {
									Log.i("shouldZaldatiaRout","national fix matched");
									shouldLTR = currentLocation.getREByType("National Fix").isAllowed();
									Log.i("shouldZaldatiaRout","is allowed = "+shouldLTR);
								}
								else if (Pattern.matches(currentLocation.getREByType("National Mobile").getPattern(), mPhoneNumber)) {
									Log.i("shouldZaldatiaRout","national mobile matched");
									shouldLTR = currentLocation.getREByType("National Mobile").isAllowed();
									Log.i("shouldZaldatiaRout","is allowed = "+shouldLTR);
								}
								else { 
									Log.i("shouldZaldatiaRout","national fixed & mobile could NOT match");
									shouldLTR = false;
									Log.i("shouldZaldatiaRout","shouldZaldatiaRout = "+shouldLTR);
								}
							}
						}
					}
				}
			}
			Log.i("shouldZaldatiaRout","shouldZaldatiaRout ... Decision = "+shouldLTR);
		}
		else {
			Log.i("shouldZaldatiaRout","currentLocation is not initialized... Operator down or Country UN-Supported");
		}

		Log.i("shouldZaldatiaRout","******************************************END***********************************************");
		// Only the routable flag depends on shouldLTR; the 3G flag was already settled above.
		routingDecision.setRoutable(shouldLTR);

		return routingDecision;
	}


	/**
	 * Decides routing for numbers that fit no local or national rule. If an International Fix or
	 * Mobile pattern matches and is allowed, the result is true except for Caribbean countries. A
	 * match that is not allowed gives false. When neither pattern matches, the result is true only
	 * for Caribbean countries, so the Caribbean flag reverses the allowed and unmatched outcomes.
	 */
	private boolean isInternationalRoutable(CharSequence pPhoneNumber) {
		boolean isInternational = false;
		Log.i("shouldZaldatiaRout","functionB(...)");
		// check for the international pattern for the current country we are in
		if (Pattern.matches(currentLocation.getREByType("International Fix").getPattern(), pPhoneNumber)) {
			Log.i("shouldZaldatiaRout","international fixed matched");
			if (currentLocation.getREByType("International Fix").isAllowed()) {
				Log.i("shouldZaldatiaRout","international fixed is allowed");
				if(currentLocation.getSelectedCountry().isCarabian()) {
					isInternational = false; 
					Log.i("shouldZaldatiaRout","carabian = true");
					Log.i("shouldZaldatiaRout","shouldZaldatiaRout = "+isInternational);
				}
				else {
					isInternational = true;
					Log.i("shouldZaldatiaRout","carabian = false");
					Log.i("shouldZaldatiaRout","is allowed = "+isInternational);
				}
			}
			else { 
				// Matched but not allowed: isInternational stays false and International Mobile is
				// not tried.
				Log.i("shouldZaldatiaRout","international fixed is NOT allowed");
			}
		}
		else if (Pattern.matches(currentLocation.getREByType("International Mobile").getPattern(), pPhoneNumber)) {
			Log.i("shouldZaldatiaRout","international mobile matched");
			if (currentLocation.getREByType("International Mobile").isAllowed()) {
				Log.i("shouldZaldatiaRout","international mobile is allowed");
				if(currentLocation.getSelectedCountry().isCarabian()) {
					isInternational = false;
					Log.i("shouldZaldatiaRout","carabian = true");
					Log.i("shouldZaldatiaRout","shouldZaldatiaRout = "+isInternational);
				}
				else {
					Log.i("shouldZaldatiaRout","carabian = false");
					isInternational = true;
					Log.i("shouldZaldatiaRout","is allowed = "+isInternational);
				}
			}
			else { 
				Log.i("shouldZaldatiaRout","international mobile is NOT allowed");
			}
		}
		else { 
			Log.i("shouldZaldatiaRout","international fixed & mobile could NOT match");
			// no international pattern matched: routable only from a Caribbean country

			if(currentLocation.getSelectedCountry().isCarabian()) {
				Log.i("shouldZaldatiaRout","carabian = true");
				isInternational = true;
				Log.i("shouldZaldatiaRout","is allowed = "+isInternational);
			}
			else {
				Log.i("shouldZaldatiaRout","carabian = false");
				isInternational = false;
				Log.i("shouldZaldatiaRout","shouldZaldatiaRout = "+isInternational);
			}
		}
		return isInternational;
	}

	/**
	 * Used in shouldZaldatiaRout's own-country prefix test, together with the selected country's
	 * code.
	 */
	private static final String NUMBER_PREFIX_01 = "01";
	
	/**
	 * MoreFragment's test and support numbers pass without a format check. Otherwise the whole
	 * string must be 9 to 15 characters of digits, '-' or '+' in any order: '+44-20-1234' (11
	 * characters) passes and '12345678' (8) fails.
	 */
	public static boolean isPhoneValid(String phoneNo) {
		boolean check = false;
		if(phoneNo.equals(MoreFragment.testCall)
				||phoneNo.equals(MoreFragment.supportCall)){
			check=true;
		} else{
			String expression = "^[0-9-+]{9,15}$";
			CharSequence inputStr = phoneNo;
			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(inputStr);
			if (matcher.matches()) {
				check = true;
			} else {
				check = false;
			}
		}
		return check;
	}


	/**
	 * '00' gives 2 and '+' gives 1, unless followed by '11'. '011' gives 3 and a leading '1' gives
	 * 0, but only when the selected country's code is 1 or 61. Everything else, including null or
	 * empty input, gives -1; e.g. '+15551234' gives 1 but '+1155...' gives -1.
	 */
	private int getNumberType(String pPhoneNumber) {

		if (pPhoneNumber !=null && pPhoneNumber.length() > 0) {
			if (pPhoneNumber.startsWith(NUMBER_PREFIX_00) && !pPhoneNumber.startsWith(NUMBER_PREFIX_0011)) {
				return COUNTRY_CODE_PREFIX_2_LENGTH;
			} else if (pPhoneNumber.startsWith(NUMBER_PREFIX_PLUS) && !pPhoneNumber.startsWith(NUMBER_PREFIX_PLUS_11)) {
				return COUNTRY_CODE_PREFIX_1_LENGTH;
			}
			else if (currentLocation != null && currentLocation.isInit()) { 
				Country tempCountry = currentLocation.getSelectedCountry();
				String tempCC = tempCountry.getCountryCC();
				// for country codes 1 and 61 the 011 and 1 prefixes are handled too
				if (tempCC.equalsIgnoreCase(NUMBER_PREFIX_1) || tempCC.equalsIgnoreCase("61")) {
					if (pPhoneNumber.startsWith(NUMBER_PREFIX_011) && !pPhoneNumber.startsWith(NUMBER_PREFIX_0111)) {
						return COUNTRY_CODE_PREFIX_3_LENGTH;
					} else if (pPhoneNumber.startsWith(NUMBER_PREFIX_1) && !pPhoneNumber.startsWith(NUMBER_PREFIX_11)) {
						return COUNTRY_CODE_PREFIX_0_LENGTH;
					}
				} 
			}
		}
		return INVALID_COUNTRY_CODE;
	}
	
	/**
	 *  Convert the dialed string to E.164 format
	 *  
	 */
	public static String convertToE164(Context context, String number) {
		// Examples with a stored code '+44': '*100#' and '+331234' come back unchanged, '0033123'
		// becomes '+33123' and '0201234' becomes '+44201234'. The '00' test must come before the
		// single '0' test, or '00' numbers would be treated as trunk zeros.
		if (number.contains("*") || number.contains("#") || number.startsWith("+")) {
			return number  ;
		} else if (number.startsWith("00")) {
			return "+" + number.substring(2);
		} else if (number.startsWith("0")) {
			// A trunk zero is swapped for the stored country code, which is stored with its
			// leading '+'. If no country code is stored, the zero is simply dropped.
			return ZaldatiaPreference.getAppPrefs().getString("countryCode", "") + number.substring(1);
		} else if (ZaldatiaPreference.getAppPrefs().getString("countryCode", "").length() > 0 && number.startsWith(ZaldatiaPreference.getAppPrefs().getString("countryCode", ""))) {
			// A number beginning with the stored code string gets a '+' in front; anything else is
			// returned as given.
			return ("+" + number);
		}
		return number;
	}

	
	/**
	 * Uses the same prefix lengths as getNumberType, but '011' is accepted for any selected
	 * country and a bare leading '1' only when the current country code is '1'. pPhoneNumber must
	 * be non-null. E.g. '0011...' gives -1, since both the '00' and '011' tests exclude it.
	 */
	private int getCountryCodePrefixLength(String pPhoneNumber) {
		int result = INVALID_COUNTRY_CODE;

		if (pPhoneNumber.startsWith(NUMBER_PREFIX_00) && !pPhoneNumber.startsWith(NUMBER_PREFIX_0011)) {
			result = COUNTRY_CODE_PREFIX_2_LENGTH;
		} else if (pPhoneNumber.startsWith(NUMBER_PREFIX_PLUS) && !pPhoneNumber.startsWith(NUMBER_PREFIX_PLUS_11)) {
			result = COUNTRY_CODE_PREFIX_1_LENGTH;
		} else if (pPhoneNumber.startsWith(NUMBER_PREFIX_011) && !pPhoneNumber.startsWith(NUMBER_PREFIX_0111)) {
			result = COUNTRY_CODE_PREFIX_3_LENGTH;
		} else if (pPhoneNumber.startsWith(NUMBER_PREFIX_1) && mCurrentCountryCode.equals(NUMBER_PREFIX_1) && !pPhoneNumber.startsWith(NUMBER_PREFIX_11)) {
			result = COUNTRY_CODE_PREFIX_0_LENGTH;
		} 
		return result;
	}

	/**
	 * Works on mPhoneNumber from the constructor; the phoneNumber argument is not read. The dialed
	 * code is taken with the same length as the current one: with current code '44',
	 * '+33612345678' has prefix length 1, so characters 1 to 3 give '33' and '612345678' is the
	 * national part. '33' differs from '44', so the result is true. The dialed code is also stored
	 * for isOnEURoaming.
	 */
	public boolean isInternationalNumber(String phoneNumber) {

		boolean result = false;

		// parse the dialed string
		// and check if it's international number - to decide the routability over EU Roaming

		switch (getCountryCodePrefixLength(mPhoneNumber)) {
		case INVALID_COUNTRY_CODE:
			// no country code found
			result = false;
			break;
		case COUNTRY_CODE_PREFIX_0_LENGTH:
		case COUNTRY_CODE_PREFIX_1_LENGTH:
		case COUNTRY_CODE_PREFIX_2_LENGTH:
		case COUNTRY_CODE_PREFIX_3_LENGTH:
			// A number no longer than prefix plus code gives false and leaves
			// mDialedNumberCountryCode unchanged.
			if (mPhoneNumber.length() > mCurrentCountryCode.length() + getCountryCodePrefixLength(mPhoneNumber)) {
				mDialedNumberCountryCode = mPhoneNumber.substring(getCountryCodePrefixLength(mPhoneNumber), mCurrentCountryCode.length() + getCountryCodePrefixLength(mPhoneNumber));
				String nationalDialedNumber = mPhoneNumber.substring(mCurrentCountryCode.length() + getCountryCodePrefixLength(mPhoneNumber), mPhoneNumber.length());

				// if the current country is Caribbean
				// and the dialed number does not start with one of its prefixes
				if (isCarabian && isInternational(nationalDialedNumber)) {
					result = true;
				}
				else if (!mCurrentCountryCode.equalsIgnoreCase(mDialedNumberCountryCode)) {
					result = true;
				}
			}

			break;
		}

		return result;
	}

	/**
	 * Returns false as soon as the number starts with one of the selected country's prefixes and
	 * true otherwise; an empty prefix list also gives true.
	 */
	private boolean isInternational(String pPhoneNumber) {

		String[] prefixes;
		boolean isExist = true;
		// check the selected country prefix
		// if null then assume that it's international
		if (mCountry != null) {
			prefixes = mCountry.getPrefixes();

			for (String s : prefixes) {
				if (pPhoneNumber.startsWith(s)) {
					isExist = false;
					break;
				}
			}

		}

		return isExist;

	}


	/**
	 * Clears stored preferences and the Twitter and Facebook tokens, unregisters push messaging if
	 * registered, and cancels notifications before the IM logout starts. logOutIm runs on a new
	 * thread, so this method returns before the IM session has ended.
	 */
	public static void logout(final Context context) {
		ZaldatiaPreference.clearAllPrefs();
		ZaldatiaPreference.saveTwitterAuthToken(context, null);
		FacebookPreference.saveFacebookAccessToken(null, context);
		if (C2DMessaging.isC2dmRegistered(context)){
			C2DMessaging.unregister(context);
		}
		SystemServicesUtil.getInstance().cancelAllNotifications();
		new Thread(){
			@Override
			public void run() {
				PresenceIMHandler.getInstance().logOutIm(true);
			}
		}.start();
	}

	/**
	 * The shouldZaldatiaRout and byPassIsVerifiedCheck parameters are not read. Wi-Fi takes
	 * precedence over mobile data. Returns 0 when neither network applies.
	 */
	public int calculateCallType(Zaldatia zaldatia, String destinationPhoneNumber, boolean byPassIsVerifiedCheck, boolean shouldZaldatiaRout) {
		boolean mobileDataCallingChecked = ZaldatiaPreference.getMobileDataCalling(zaldatia);
		boolean wifiCallingChecked = ZaldatiaPreference.getWifiCalling(zaldatia);
		
		int networkType;
		// Compared with NetworkInfo.getSubtype, whose values are TelephonyManager network types:
		// GPRS is 1, EDGE is 2 and UMTS is 3. With edgeEnabled false, a GPRS or EDGE connection
		// does not qualify for mobile-data calling.
		if(edgeEnabled)
			networkType = 1; // If it's set to true, you allow GPRS and above.
		else
			networkType = 3; // Otherwise only 3G and above is allowed.
		
		NetworkInfo networkInfo  = NetworkUtils.getActiveNetworkInfo();
		int callType = 0;
		// During an ongoing call, or with no destination, the operator route is used and no
		// network check is made.
		if (zaldatia.isInCall() || TextUtils.isEmpty(destinationPhoneNumber)) {
			callType = ROUTE_VIA_OPERATOR;
		}
		// Calling via Zaldatia service
		else { 
			Log.i("shouldZaldatiaRout","XML version : " +CountryListParser.getInstance(zaldatia).getXmlVersion().toString());
			// Wi-Fi Connection
			if (NetworkUtils.isWifiConnected() && wifiCallingChecked ) {
				callType = ROUTE_VIA_ZALDATIA_OUT;
			}
			// Mobile Data Connection
			else if (networkInfo != null && networkInfo.getSubtype() >= networkType && mobileDataCallingChecked) {
				callType = ROUTE_VIA_ZALDATIA_MOBILE_DATA_OUT;
			}
			else if (NetworkUtils.isWifiConnected() && !wifiCallingChecked ){
				callType = CALL_NOT_ALLOWED_WITH_WIFI;
			}
			else if (networkInfo != null && networkInfo.getSubtype() >= networkType && !mobileDataCallingChecked ){
				callType = CALL_NOT_ALLOWED_WITH_MOBILE_DATA;
			}
		}
		return callType;
	}

}
