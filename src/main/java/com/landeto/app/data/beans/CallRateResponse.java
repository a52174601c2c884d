package com.landeto.app.data.beans;

import android.text.Html;
import android.text.TextUtils;

import com.landeto.app.log.Logger;
import com.landeto.app.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One rate entry parsed from the server's JSON; parseFromString also updates the shared
 * Utils.blockSenderSMSIM flag.
 */
public class CallRateResponse 
{
	private String destination;

	private String smsRate;

	private String cnc;

	private String rate;

	private String baseCurrency;

	private Integer freeMinutes;

	private String smsPackageName;

	private String callPackageName;

	private boolean zaldatiaUser;

	private boolean isOnline;

	private boolean isOnPush;

	private boolean signupPackage;

	private boolean routable;

	private String currencySymbol;

	private Integer availableSmsCount;
	
	private boolean blockRecipientSMSIM = false;

	public boolean getRecipientBlockSMSIMStatus()
	{
		return blockRecipientSMSIM;
	}
	
	public void setRecipientBlockSMSIMStatus(boolean status)
	{
		blockRecipientSMSIM = status;
	}
        
	/**
	 * Create an array of CallRateResponse object by parsing json string.
	 * 
	 * @param strobj
	 * @return null if the string is empty, holds an empty array or cannot
	 *         be parsed
	 */

	public static CallRateResponse[] parseFromString(String strobj) 
	{
            CallRateResponse[] array = null;
            try 
            {
                if (!TextUtils.isEmpty(strobj)) 
                {
                    // Strips "</br>" markup before parsing, and wraps a single object in brackets
                    // so one object and a list parse the same way.
                    strobj = strobj.replaceAll("</br>", "");
                    if (!strobj.startsWith("[")) 
                    {
                        strobj = "[" + strobj + "]";
                    }
                    JSONArray jsonArray = new JSONArray(strobj);
                    // An empty list returns null instead of an empty array.
                    if (jsonArray.length() <= 0) 
                    {
                        return null;
                    }
                    array = new CallRateResponse[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); ++i) 
                    {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        // Entries with no destination are skipped, so their array slot stays null;
                        // callers must check for nulls even when the result itself is non-null.
                        if (jsonObj.optString("destination") == null || jsonObj.optString("destination").trim().equals("")) 
                        {
                            continue;
                        }
                        CallRateResponse res = new CallRateResponse();
                        res.destination = jsonObj.optString("destination");
                        res.smsRate = jsonObj.optString("sms_rate", "0");
                        // Flags are true only for "Y" (or "YES" for routable), ignoring case; a
                        // missing key counts as false, except routable, which defaults to true.
                        res.setSignupPackage(jsonObj.optString("is_signup_package", "").equalsIgnoreCase("Y"));
                        res.rate = jsonObj.optString("rate", "0");
                        res.cnc = jsonObj.optString("cnc", "");
                        // The plain currency_symbol goes into baseCurrency, while currencySymbol
                        // below comes from the HTML-decoded html_currency_symbol, for example
                        // "&#36;" becomes "$".
                        res.baseCurrency = jsonObj.optString("currency_symbol", "");
                        // optInt returns 0 when the key is missing or not numeric, so these counts
                        // are never null after parsing.
                        res.freeMinutes = jsonObj.optInt("free_minutes", 0);
                        res.availableSmsCount = jsonObj.optInt("available_sms", 0);
                        res.smsPackageName = jsonObj.optString("sms_package_name", "");
                        res.callPackageName = jsonObj.optString("call_package_name",	"");
                        res.zaldatiaUser = jsonObj.optString("dest_on_net", "").equalsIgnoreCase("Y");
                        res.isOnline = jsonObj.optString("dest_on_sip", "N").equalsIgnoreCase("Y");
                        res.isOnPush = jsonObj.optString("dest_on_push", "N").equalsIgnoreCase("Y");
                        res.routable = jsonObj.optString("routable", "YES").equalsIgnoreCase("YES");
			res.currencySymbol = Html.fromHtml(jsonObj.optString("html_currency_symbol", "$")).toString();
                        if(jsonObj.optString("block_sms_im_src").equalsIgnoreCase("Y"))
                        {
                            // A process-wide flag that each parsed entry overwrites, so with
                            // several entries the last entry with a destination decides.
                            Utils.blockSenderSMSIM = true;
                        }
                        else
                        {
                            Utils.blockSenderSMSIM = false;
                        }
                        res.setRecipientBlockSMSIMStatus(jsonObj.optString("block_sms_im").equalsIgnoreCase("Y"));

                        // Indexed by position in the JSON, so skipped entries leave gaps instead
                        // of compacting the array.
                        array[i] = res;
                    }
                }
            } catch (JSONException e) 
            {
		Logger.e(e.getMessage(), e);
		// Any parse error discards the whole result, including entries already parsed.
		array = null;
            }
            return array;
	}

	/**
	 * @return the cnc
	 */
	public String getCnc() {
		return cnc;
	}

	/**
	 * @param cnc
	 *            the cnc to set
	 */
	public void setCnc(String cnc) {
		this.cnc = cnc;
	}

	/**
	 * @param rate
	 *            the rate to set
	 */
	public void setRate(String rate) {
		this.rate = rate;
	}

	/**
	 * @return the rate
	 */
	public String getRate() {
		return rate;
	}

	/**
	 * @param baseCurrency
	 *            the baseCurrency to set
	 */
	public void setBaseCurrency(String baseCurrency) {
		this.baseCurrency = baseCurrency;
	}

	/**
	 * @return the baseCurrency
	 */
	public String getBaseCurrency() {
		return baseCurrency;
	}

	/**
	 * @param freeMinutes
	 *            the freeMinutes to set
	 */
	public void setFreeMinutes(Integer freeMinutes) {
		this.freeMinutes = freeMinutes;
	}

	/**
	 * @return the freeMinutes
	 */
	public Integer getFreeMinutes() {
		return freeMinutes;
	}

	/**
	 * @param smsPackageName
	 *            the smsPackageName to set
	 */
	public void setSmsPackageName(String smsPackageName) {
		this.smsPackageName = smsPackageName;
	}

	/**
	 * @return the smsPackageName
	 */
	public String getSmsPackageName() {
		return smsPackageName;
	}

	/**
	 * @param callPackageName
	 *            the callPackageName to set
	 */
	public void setCallPackageName(String callPackageName) {
		this.callPackageName = callPackageName;
	}

	/**
	 * @return the callPackageName
	 */
	public String getCallPackageName() {
		return callPackageName;
	}

	/**
	 * @param zaldatiaUser
	 *            the zaldatiaUser to set
	 */
	public void setZaldatiaUser(boolean zaldatiaUser) {
		this.zaldatiaUser = zaldatiaUser;
	}

	/**
	 * @return the zaldatiaUser
	 */
	public boolean isZaldatiaUser() {
		return zaldatiaUser;
	}

	/**
	 * @return the online status
	 */
	public boolean isOnline() {
		return isOnline;
	}

	/**
	 * @return is on push status
	 */
	public boolean isOnPush() {
		return isOnPush;
	}

	/**
	 * @return the routable
	 */
	public boolean isRoutable() {
		return routable;
	}

	/**
	 * @param routable
	 *            the routable to set
	 */
	public void setRoutable(boolean routable) {
		this.routable = routable;
	}

	/**
	 * @return the currencySymbol
	 */
	public String getCurrencySymbol() {
		return currencySymbol;
	}

	/**
	 * @param destination
	 *            the destination to set
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * @return the destination
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * @param smsRate
	 *            the smsRate to set
	 */
	public void setSmsRate(String smsRate) {
		this.smsRate = smsRate;
	}

	/**
	 * @return the smsRate
	 */
	public String getSmsRate() {
		return smsRate;
	}

	/**
	 * @param isSignupPackage
	 *            the isSignupPackage to set
	 */
	public void setSignupPackage(boolean isSignupPackage) {
		this.signupPackage = isSignupPackage;
	}

	/**
	 * @return the isSignupPackage
	 */
	public boolean isSignupPackage() {
		return signupPackage;
	}

	/**
	 * @param availableSmsCount
	 *            the availableSmsCount to set
	 */
	public void setAvailableSmsCount(Integer availableSmsCount) {
		this.availableSmsCount = availableSmsCount;
	}

	/**
	 * @return the availableSmsCount
	 */
	public Integer getAvailableSmsCount() {
		return availableSmsCount;
	}

}
