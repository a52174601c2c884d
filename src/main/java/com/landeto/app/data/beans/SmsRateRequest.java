/*
 * Holds an SMS rate lookup and turns it into phone, tophone and useragent form parameters. Both
 * number setters normalise their input as it is stored, so the getters and the parameters see the
 * stripped form. The url is kept apart from the parameters.
 */
package com.landeto.app.data.beans;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SmsRateRequest {

	private String url;
    private String fromNumber;
    private String toNumber;
    private String userAgent;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFromNumber() {
        return fromNumber;
    }

    public void setFromNumber(String fromNumber) {
        // Drops one leading plus. The number must not be null, because startsWith is called on it.
        if (fromNumber.startsWith("+")) {
            fromNumber = fromNumber.substring(1, fromNumber.length());
        }
        this.fromNumber = fromNumber;
    }

    public String getToNumber() {
        return toNumber;
    }

    /**
     * Removes only the first matching international prefix. For example, +4412 and 004412 both
     * become 4412, and 0114412 also becomes 4412.
     */
    public void setToNumber(String toNumber) {
        if (toNumber.startsWith("+")) {
            toNumber = toNumber.substring(1, toNumber.length());
        } else if (toNumber.startsWith("011")) {
            toNumber = toNumber.substring(3, toNumber.length());
        } else if (toNumber.startsWith("00")) {
            toNumber = toNumber.substring(2, toNumber.length());
        }
        this.toNumber = toNumber;
    }

    public List<NameValuePair> toHttpRequestParameters() {
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        result.add(new BasicNameValuePair("phone", this.fromNumber));
        result.add(new BasicNameValuePair("tophone", this.toNumber));
        result.add(new BasicNameValuePair("useragent", this.userAgent));
        return result;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
