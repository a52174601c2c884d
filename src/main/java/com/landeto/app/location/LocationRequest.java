/*
 * Base of the location request family: it holds the user and client fields on top of the
 * BtelRequest session data and turns them into the shared HTTP form parameters. Each subclass
 * calls super.toHttpParams and appends its own parameters to the returned list. That works because
 * every call builds a new, modifiable list.
 */
package com.landeto.app.location;

import com.landeto.app.data.beans.BtelRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LocationRequest  extends BtelRequest
{

	private String	username;
	private String	fullUserAgent;
	private String	av;
	private String	appVersion;
	private String	osv;

	/**
	 * This constructor does not store fullUserAgent, av, appVersion or osv, so those
	 * parameters are sent with null values.
	 */
	public LocationRequest(final String username, final String wid, final String sessionId, final String api, final String requestType, final String format)
	{
		// BtelRequest takes the session fields in a different order from this constructor: wid,
		// api, requestType, format, then sessionId.
		super(wid, api, requestType, format, sessionId);
		this.username = username;
	}

	public LocationRequest(final String username, final String wid, final String sessionId, final String api, final String requestType, final String format,
			final String fullUserAgent, final String av, final String appVersion, final String osv)
	{
		super(wid, api, requestType, format, sessionId);

		this.username = username;
		this.fullUserAgent = fullUserAgent;
		this.av = av;
		this.appVersion = appVersion;
		this.osv = osv;
	}

	public List<NameValuePair> toHttpParams()
	{
		// A new ArrayList on each call, since subclasses add to the list they receive.
		final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		requestParams.add(new BasicNameValuePair("wid", this.getWid()));
		requestParams.add(new BasicNameValuePair("m", this.getApi()));
		requestParams.add(new BasicNameValuePair("a", this.getRequestType()));
		requestParams.add(new BasicNameValuePair("sessionid", this.getSessionId()));
		// The username is sent under the phoneno key.
		requestParams.add(new BasicNameValuePair("phoneno", this.username));
		requestParams.add(new BasicNameValuePair("fulluseragent", this.fullUserAgent));
		requestParams.add(new BasicNameValuePair("av", this.av));
		requestParams.add(new BasicNameValuePair("appVersion", this.appVersion));
		requestParams.add(new BasicNameValuePair("osv", this.osv));

		return requestParams;
	}
}
