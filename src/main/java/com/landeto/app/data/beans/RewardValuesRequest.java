/*
 * Holds the endpoint and the caller's identity; toHttpParams turns the identity into form
 * parameters, while the url is read apart through getUrl.
 */
package com.landeto.app.data.beans;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks the server for the reward values (see RewardValuesResponse).
 */
public class RewardValuesRequest {

	private String url;
	private String userName;
	private String sessionId;

	public RewardValuesRequest(String url, String userName, String sessionId) {
		this.url = url;
		this.userName = userName;
		this.sessionId = sessionId;
	}

	public List<NameValuePair> toHttpParams() {
		// A new list on each call, username first, then sessionid; a null field still gives a
		// pair, with a null value.
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("username", userName));
		requestParams.add(new BasicNameValuePair("sessionid", sessionId));
		return requestParams;
	}

	public String getUrl() {
		return url;
	}
}
