package com.landeto.app.service;

import com.landeto.app.http.IHttpApi;
import com.landeto.app.service.interfaces.ITwitterFacebookPostService;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class TwitterFacebookPostService implements ITwitterFacebookPostService {

	private IHttpApi httpApi;

	public TwitterFacebookPostService(IHttpApi httpApi) {
		this.httpApi = httpApi;
	}

	/**
	 * Posts the given text to Twitter or Facebook through the given API url.
	 * @param apiUrl
	 * @param username
	 * @param password
	 * @param postingData
	 * @return
	 * @throws IllegalArgumentException
	 * @throws ConnectException
	 * @throws IOException
	 */
	@Override
	public String postTwitterOrFacebookText(String apiUrl , String username, String password, String postingData) throws IllegalArgumentException, ConnectException, IOException {
		// The server reads these parameter names as sent; the password goes under the key
		// "passwd".
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("username", username));
		requestParams.add(new BasicNameValuePair("passwd", password));
		requestParams.add(new BasicNameValuePair("text", postingData));
		
		// Any network or argument error from the HTTP layer reaches the caller through the
		// declared exceptions; nothing is caught here.
		HttpPost httpPost = httpApi.createHttpPost(apiUrl, requestParams);
		return httpApi.doHttpRequest(httpPost);
	}

	/**
	 * Fetches the text to post from the given API url.
	 * @param apiUrl
	 * @param username
	 * @param imei
	 * @return
	 * @throws IllegalArgumentException
	 * @throws ConnectException
	 * @throws IOException
	 */
	@Override
	public String getTextToPost(String apiUrl, String username, String imei) throws IllegalArgumentException,
			ConnectException, IOException {
		// The fields sent are the username and the IMEI, with no password.
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("username", username));
		requestParams.add(new BasicNameValuePair("imei", imei));
		HttpPost httpPost = httpApi.createHttpPost(apiUrl, requestParams);
		return httpApi.doHttpRequest(httpPost);
	}
}
