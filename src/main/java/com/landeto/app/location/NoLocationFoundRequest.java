/*
 * Request sent when no location source is available: the base parameters plus a location parameter
 * with the fixed value NO.
 */
package com.landeto.app.location;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NoLocationFoundRequest extends LocationRequest
{

	/**
	 * Never reassigned, so every instance sends the same value.
	 */
	private String	location	= "NO";

	public NoLocationFoundRequest(final String username, final String wid, final String sessionId, final String api, final String requestType, final String format)
	{
		super(username, wid, sessionId, api, requestType, format);
	}

	@Override
	public List<NameValuePair> toHttpParams()
	{
		final List<NameValuePair> requestParams = super.toHttpParams();
		requestParams.add(new BasicNameValuePair("location", this.location));
		return requestParams;
	}

}
