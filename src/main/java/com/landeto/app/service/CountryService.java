/*
 * Requests an updated country list by posting the current version, language settings and user
 * agent as form fields, returning the raw response body from the shared HTTP helper.
 */
package com.landeto.app.service;

import com.landeto.app.http.IHttpApi;
import com.landeto.app.service.interfaces.ICountryService;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class CountryService implements ICountryService {
	private IHttpApi httpApi;
	/**
	 * Sent as the fileformat field of every country list request.
	 */
	public static final int ROUTING_FILE_FORMAT = 5;

	public CountryService(IHttpApi httpApi) {
		this.httpApi = httpApi;
	}

	@Override
	public String updatCountryList(String serviceurl, String curversion,
			String userAgent, String multiLang, String language)
			throws IllegalArgumentException, ConnectException, IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("version", curversion));
		nameValuePairs.add(new BasicNameValuePair("fileformat",
				ROUTING_FILE_FORMAT + ""));
		nameValuePairs.add(new BasicNameValuePair("language", language));
		nameValuePairs.add(new BasicNameValuePair("multilang", multiLang));
		nameValuePairs.add(new BasicNameValuePair("useragent", userAgent));

		HttpPost httpPost = this.httpApi.createHttpPost(serviceurl,
				nameValuePairs);

		// Argument and network exceptions from the helper are not caught here and reach the caller
		// unchanged.
		return this.httpApi.doHttpRequest(httpPost);
	} 

}
