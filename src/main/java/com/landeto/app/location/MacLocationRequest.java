/*
 * Location request based on a MAC address: adds one mac parameter after the base parameters, using
 * the value exactly as passed to the constructor.
 */
package com.landeto.app.location;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MacLocationRequest extends LocationRequest
{

	private String	mac;

	public MacLocationRequest(final String username, final String wid, final String sessionId, final String api, final String requestType, final String format,
			final String mac)
	{
		super(username, wid, sessionId, api, requestType, format);
		this.mac = mac;
	}

	@Override
	public List<NameValuePair> toHttpParams()
	{
		final List<NameValuePair> requestParams = super.toHttpParams();
		requestParams.add(new BasicNameValuePair("mac", this.mac));
		return requestParams;
	}

}
