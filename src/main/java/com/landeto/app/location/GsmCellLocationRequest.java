/*
 * Extends the cell request with GSM identifiers: mobile network code, cell id and location area
 * code. These are sent as mnc, cid and lac after the mcc and radio parameters the parent adds,
 * each value exactly as passed in.
 */
package com.landeto.app.location;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GsmCellLocationRequest extends CellLocationRequest
{

	private String	mnc;
	private String	cellId;
	private String	locationAreaCode;

	public GsmCellLocationRequest(final String username, final String wid, final String sessionId, final String api, final String requestType, final String format,
			final String mcc, final String radio, final String mnc, final String cid, final String lac)
	{
		super(username, wid, sessionId, api, requestType, format, mcc, radio);
		this.mnc = mnc;
		this.cellId = cid;
		this.locationAreaCode = lac;
	}

	@Override
	public List<NameValuePair> toHttpParams()
	{
		final List<NameValuePair> requestParams = super.toHttpParams();
		requestParams.add(new BasicNameValuePair("mnc", this.mnc));
		requestParams.add(new BasicNameValuePair("cid", this.cellId));
		requestParams.add(new BasicNameValuePair("lac", this.locationAreaCode));

		return requestParams;
	}
}
