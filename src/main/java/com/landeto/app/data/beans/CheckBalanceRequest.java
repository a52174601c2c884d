/*
 * Holds the values for a balance-check call and turns them into HTTP form parameters through
 * toHttpParams. The url travels with the object but is never one of the parameters. Callers set
 * userName, sessionId, multilang and language before converting, because any field left unset is
 * sent with a null value.
 */
package com.landeto.app.data.beans;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckBalanceRequest {
	private String url;
	private String userName;
	private String sessionId;
	private String multilang;
	private String language;
	/**
	 * Defaults to "N", so the richmediaonly parameter goes out as "N" unless setIsRichMedia
	 * changes it first.
	 */
	private String isRichMedia = "N";
	
	public CheckBalanceRequest()
	{
	}
	
	public void setLanguage(final String value)
	{
		this.language = value;
	}
	
	public void setMultilang(final String value)
	{
		this.multilang = value;
	}
	
	public String getIsRichMedia() {
		return isRichMedia;
	}

	public void setIsRichMedia(final String isRichMedia) {
		this.isRichMedia = isRichMedia;
	}

	/**
	 * Convert instance data to http request parameters
	 */
	public List<NameValuePair> toHttpParams()
	{
		// Builds a new list on every call, always in the same order: username, sessionid,
		// amountonly (always "Y"), multilang, language, richmediaonly.
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
	
		requestParams.add(new BasicNameValuePair("username", this.userName));
		requestParams.add(new BasicNameValuePair("sessionid", this.sessionId));
		requestParams.add(new BasicNameValuePair("amountonly", "Y"));
		requestParams.add(new BasicNameValuePair("multilang", this.multilang));
		requestParams.add(new BasicNameValuePair("language", this.language));
		requestParams.add(new BasicNameValuePair("richmediaonly", isRichMedia));	
		
		return requestParams;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
