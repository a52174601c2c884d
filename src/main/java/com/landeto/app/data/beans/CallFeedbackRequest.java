package com.landeto.app.data.beans;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Call feedback data that round-trips through toString and the String constructor, and is sent
 * with toHttpParams.
 */
public class CallFeedbackRequest 
{
	private String imei;
	private String osv; 
	private String apv; 
	private String of;
	private String cp;
	private String up;
	private String callId; 
	private String useragent; 
	private String scss;
	private String ecss;
	private String rating;
	private String feedbackUrl;
	private String uname;

	public CallFeedbackRequest()
	{
	}
	
	public CallFeedbackRequest(String params)
	{
		// keep trailing empty fields so the format written by toString() parses back
		String[] parameters = params.split("[&]", -1);
		// With fewer than 13 fields nothing is set and every field stays null.
		if (parameters.length >= 13)
		{
			// The first three fields are copied even when empty; the rest become null when empty,
			// matching how toString writes null as "".
			setImei(parameters[0]);
			setOsv(parameters[1]);
			setApv(parameters[2]);
			if (parameters[3].length() > 0)
				setOf(parameters[3]);
			if (parameters[4].length() > 0)
				setCp(parameters[4]);
			if (parameters[5].length() > 0)
				setUp(parameters[5]);
			if (parameters[6].length() > 0)
				setCallId(parameters[6]);
			if (parameters[7].length() > 0)
				setUseragent(parameters[7]);
			if (parameters[8].length() > 0)
				setScss(parameters[8]);
			if (parameters[9].length() > 0)
				setEcss(parameters[9]);
			if (parameters[10].length() > 0)
				setRating(parameters[10]);
			if (parameters[11].length() > 0)
				setFeedbackUrl(parameters[11]);
			if (parameters[12].length() > 0)
				setUName(parameters[12]);
		}	
	}

	/**
	 * Serializes this object to an '&amp;'-separated string
	 * 
	 * @return
	 */
        @Override
	public String toString() {
		StringBuffer strbuf = new StringBuffer();
		// Always 13 fields in constructor order. imei, osv and apv are written without a null
		// check, so null becomes the text "null". Any '&' inside a value shifts the fields when
		// parsed back.
		strbuf.append(imei)
		.append('&').append(osv)
		.append('&').append(apv)
		.append('&').append((of != null) ? of : "")
		.append('&').append((cp != null) ? cp : "")
		.append('&').append((up != null) ? up : "")
		.append('&').append((callId != null) ? callId : "")
		.append('&').append((useragent != null) ? useragent : "")
		.append('&').append((scss != null) ? scss : "")
		.append('&').append((ecss != null) ? ecss : "")
		.append('&').append((rating != null) ? rating : "")
		.append('&').append((feedbackUrl != null) ? feedbackUrl : "")
		.append('&').append((uname != null) ? uname : "");
		return strbuf.toString();
	}
	
	public List<NameValuePair> toHttpParams()
	{
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("imei", getImei()));
		httpParams.add(new BasicNameValuePair("osv", getOsv()));
		httpParams.add(new BasicNameValuePair("apv", getApv()));
		if (of != null)
			httpParams.add(new BasicNameValuePair("of", getOf()));
		if (cp != null)
			httpParams.add(new BasicNameValuePair("cp", getCp()));
		if (up != null)
			httpParams.add(new BasicNameValuePair("up", getUp()));
		if (callId != null)
			httpParams.add(new BasicNameValuePair("callid", getCallId()));
		if (useragent != null)
			httpParams.add(new BasicNameValuePair("useragent", getUseragent()));
		if (scss != null)
			httpParams.add(new BasicNameValuePair("scss", getScss()));
		if (ecss != null)
			httpParams.add(new BasicNameValuePair("ecss", getEcss()));
		if (rating != null)
			httpParams.add(new BasicNameValuePair("rating", getRating()));
		// feedbackUrl is never added, so it only travels through the toString form.
		if (uname != null)
			httpParams.add(new BasicNameValuePair("uname", getUName()));
		return httpParams;
	}

	/**
	 * @param imei
	 *            the imei to set
	 */
	public void setImei(String imei) {
		this.imei = imei;
	}

	/**
	 * @return the imei
	 */
	public String getImei() {
		return imei;
	}

	/**
	 * @param osv
	 *            the osv to set
	 */
	public void setOsv(String osv) {
		this.osv = osv;
	}

	/**
	 * @return the osv
	 */
	public String getOsv() {
		return osv;
	}

	/**
	 * @param apv
	 *            the apv to set
	 */
	public void setApv(String apv) {
		this.apv = apv;
	}

	/**
	 * @return the apv
	 */
	public String getApv() {
		return apv;
	}

	/**
	 * @param operator
	 *            the of to set
	 */
	public void setOf(String operator) {
		this.of = operator;
	}

	/**
	 * @return the of
	 */
	public String getOf() {
		return of;
	}

	/**
	 * @param callPackageName
	 *            the cp to set
	 */
	public void setCp(String callPackageName) {
		this.cp = callPackageName;
	}

	/**
	 * @return the cp
	 */
	public String getCp() {
		return cp;
	}

	/**
	 * @param smsPackageName
	 *            the up to set
	 */
	public void setUp(String smsPackageName) {
		this.up = smsPackageName;
	}

	/**
	 * @return the up
	 */
	public String getUp() {
		return up;
	}

	/**
	 * @param callId
	 *            the callId to set
	 */
	public void setCallId(String callId) {
		this.callId = callId;
	}

	/**
	 * @return the callId
	 */
	public String getCallId() {
		return callId;
	}

	/**
	 * @param useragent
	 *            the useragent to set
	 */
	public void setUseragent(String useragent) {
		this.useragent = useragent;
	}

	/**
	 * @return the useragent
	 */
	public String getUseragent() {
		return useragent;
	}

	/**
	 * @param senderCallSuccessStatus
	 *            the scss to set
	 */
	public void setScss(String senderCallSuccessStatus) {
		this.scss = senderCallSuccessStatus;
	}

	/**
	 * @return the scss
	 */
	public String getScss() {
		return scss;
	}

	/**
	 * @param errorCallSuccessStatus
	 *            the ecss to set
	 */
	public void setEcss(String errorCallSuccessStatus) {
		this.ecss = errorCallSuccessStatus;
	}

	/**
	 * @return the ecss
	 */
	public String getEcss() {
		return ecss;
	}

	/**
	 * @param rating
	 *            the rating to set
	 */
	public void setRating(String rating) {
		this.rating = rating;
	}

	/**
	 * @return the rating
	 */
	public String getRating() {
		return rating;
	}

	/**
	 * @param feedbackUrl
	 *            the feedbackUrl to set
	 */
	public void setFeedbackUrl(String feedbackUrl) {
		this.feedbackUrl = feedbackUrl;
	}

	/**
	 * @return the feedbackUrl
	 */
	public String getFeedbackUrl() {
		return feedbackUrl;
	}
	
	public void setUName(String uname) {
		this.uname = uname;
	}

	public String getUName() {
		return uname;
	}
}
