/*
 * Asks the server to place a verification call by posting the user name, country code, IMEI and
 * user agent to a caller-supplied URL on a background thread.
 */
package com.landeto.app.task;

import android.os.AsyncTask;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CallMeForVerificationTask extends AsyncTask<Void, Void, String> {

	private String url;
private String userName;
	private String countryCode;

	private String imei;
	
	private String userAgent;

	/**
	 * Values are sent exactly as given, with no plus stripping or encoding in this class.
	 */
	public CallMeForVerificationTask(String url, String userName,
			String countryCode,String imei, String userAgent) {

		this.url = url;
		this.userName = userName;
		this.countryCode = countryCode;
		this.imei = imei;
		this.userAgent = userAgent;
	}

	@Override
	protected String doInBackground(Void... params) {

		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();

		valuePairs.add(new BasicNameValuePair("username", userName));
		valuePairs.add(new BasicNameValuePair("ccode", countryCode));
		valuePairs.add(new BasicNameValuePair("imei", imei));
		valuePairs.add(new BasicNameValuePair("useragent", userAgent));
		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		String serverResponse;
		// The reply is only logged, and the task returns null whether the request succeeds or
		// fails; exceptions other than IllegalArgumentException and IOException are not caught.
		try {

			serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(url, valuePairs));
			Logger.d("reponse from call me server: " + serverResponse);
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
		} catch (IOException e) {
			Logger.e(e.getMessage(), e);
		}

		return null;
	}

}
