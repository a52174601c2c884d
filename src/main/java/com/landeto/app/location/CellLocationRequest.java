/*
 * Common parent of the GSM and CDMA requests that adds the mobile country code and radio type to
 * the base location parameters; subclasses append their own cell identifiers after these two.
 */
package com.landeto.app.location;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CellLocationRequest extends LocationRequest
{

	private String	mcc;
	private String	radio;

	public CellLocationRequest(final String username, final String wid, final String sessionId, final String api, final String requestType, final String format,
			final String mcc, final String radio)
	{
		super(username, wid, sessionId, api, requestType, format);

		this.mcc = mcc;
		this.radio = radio;
	}

	@Override
	public List<NameValuePair> toHttpParams()
	{
		final List<NameValuePair> requestParams = super.toHttpParams();
		requestParams.add(new BasicNameValuePair("mcc", this.mcc));
		requestParams.add(new BasicNameValuePair("radio", this.radio));
		return requestParams;
	}

}
