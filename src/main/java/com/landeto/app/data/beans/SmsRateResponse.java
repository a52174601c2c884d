/*
 * Parses a pipe-separated SMS rate reply into a bean whose responseCode says whether the rate
 * fields are filled. parseResponseString switches to SUCCESS only when the first field is 00 and
 * there are at least seven fields. The rate, currency and small-unit values then come from
 * positions 1 to 5, and the package values from positions 6 and 7. getRateInfoForDisplay picks
 * either the small rate or the package text.
 */
package com.landeto.app.data.beans;

import android.text.TextUtils;

import com.landeto.app.log.Logger;

public class SmsRateResponse {

    public enum SmsRateResponseCode {
        SUCCESS, ERROR
    }

    private SmsRateResponseCode responseCode;

    private String fullRate;
    private String currencySymbol;
    private String currencyIsoLatters;
    private String smallRate;
    private String smallSymbol;
    private String packageInfo;
    private String numFreeSms;

    /**
     * The constructor is private, so instances come only from parseResponseString.
     */
    private SmsRateResponse() {
    }

    /*
       Examples:
       00|0.11|$|USD|9.0|¢| | |c
       10|No rate information for ioio available|c
       00|1.0|د.ب|BHD|33.0|fils|3/250|2|c
          00|10.50|'|PGK|9.0|toea|null|null|c
     */

    public static SmsRateResponse parseResponseString(String strResponse) {
        SmsRateResponse responseCodeBean = new SmsRateResponse();
        // ERROR is the default, so any reply that fails the checks below returns a bean with all
        // rate fields null.
        responseCodeBean.responseCode = SmsRateResponseCode.ERROR;

        try {
            // The bar is bracketed because split takes a regular expression. A reply of 10, a
            // message and c gives three fields and a code other than 00, so it stays ERROR.
            String[] split = strResponse.split("[|]");
            //split[0] - response code
            if (split.length >= 7 && split[0].equalsIgnoreCase("00")) {
                //sms rate response code means success
                responseCodeBean.responseCode = SmsRateResponseCode.SUCCESS;
                // For 00|0.11|$|USD|9.0|¢| | |c this sets fullRate to 0.11, currencySymbol to $,
                // currencyIsoLatters to USD, smallRate to 9.0 and smallSymbol to ¢. Field 6 is a
                // single space, so the package fields become null.
                responseCodeBean.fullRate = split[1];
                responseCodeBean.currencySymbol = split[2];
                responseCodeBean.currencyIsoLatters = split[3];
                responseCodeBean.smallRate = split[4];
                responseCodeBean.smallSymbol = split[5];

                // A literal "null" or a blank value clears the package fields. Any other package
                // value needs an eighth field, or both fields stay null.
                if (split[6].trim().isEmpty() || split[6].equalsIgnoreCase("null")) {
                    responseCodeBean.packageInfo = null;
                    responseCodeBean.numFreeSms = null;
                } else if(split.length >= 8) {
                    responseCodeBean.packageInfo = split[6];
                    responseCodeBean.numFreeSms = split[7];
                }
            }
        } catch(ArrayIndexOutOfBoundsException ex) {
            Logger.e(ex.getMessage(), ex);
            responseCodeBean.responseCode = SmsRateResponseCode.ERROR;
        }

        return responseCodeBean;
    }

    public SmsRateResponseCode getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(SmsRateResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * With no package info, joins the small rate and its symbol, giving 9.0 ¢. Otherwise it joins
     * the package info and the free SMS count with a slash, so 3/250 and 2 give 3/250/2.
     */
    public String getRateInfoForDisplay() {
        if (TextUtils.isEmpty(packageInfo)) {
            String rateInfo = smallRate + " " + smallSymbol;
            return rateInfo;
        } else {
            String rateInfo = packageInfo + "/" + numFreeSms;
            return rateInfo;
        }
    }

    public String getFullRate() {
        return fullRate;
    }

    public void setFullRate(String fullRate) {
        this.fullRate = fullRate;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getCurrencyIsoLatters() {
        return currencyIsoLatters;
    }

    public void setCurrencyIsoLatters(String currencyIsoLatters) {
        this.currencyIsoLatters = currencyIsoLatters;
    }

    public String getSmallRate() {
        return smallRate;
    }

    public void setSmallRate(String smallRate) {
        this.smallRate = smallRate;
    }

    public String getSmallSymbol() {
        return smallSymbol;
    }

    public void setSmallSymbol(String smallSymbol) {
        this.smallSymbol = smallSymbol;
    }

    public String getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(String packageInfo) {
        this.packageInfo = packageInfo;
    }

    public String getNumFreeSms() {
        return numFreeSms;
    }

    public void setNumFreeSms(String numFreeSms) {
        this.numFreeSms = numFreeSms;
    }
}
