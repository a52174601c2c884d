/*
 * Location request for a GPS fix. It adds the latitude and longitude, passed in as strings, as lat
 * and long after the base parameters, sending the values exactly as given.
 */
package com.landeto.app.location;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GpsLocationRequest extends LocationRequest
{

	private String	latitude;
	private String	longitude;

	public GpsLocationRequest(final String username, final String wid, final String sessionId, final String api, final String requestType, final String format,
			final String latitude, final String longitude)
	{
		super(username, wid, sessionId, api, requestType, format);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public List<NameValuePair> toHttpParams()
	{
		final List<NameValuePair> requestParams = super.toHttpParams();
		requestParams.add(new BasicNameValuePair("lat", this.latitude));
		requestParams.add(new BasicNameValuePair("long", this.longitude));
		return requestParams;
	}

}
