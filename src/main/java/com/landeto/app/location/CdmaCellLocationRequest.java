/*
 * Extends the cell request with CDMA identifiers: base station, network and system ids. These are
 * sent as bid, nid and sid after the mcc and radio parameters that the parent adds.
 */
package com.landeto.app.location;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CdmaCellLocationRequest extends CellLocationRequest
{

	private String	baseStationId;
	private String	networkId;
	private String	systemId;

	public CdmaCellLocationRequest(final String username, final String wid, final String sessionId, final String api, final String requestType, final String format,
			final String mcc, final String radio, final String bid, final String nid, final String sid)
	{
		super(username, wid, sessionId, api, requestType, format, mcc, radio);
		this.baseStationId = bid;
		this.networkId = nid;
		this.systemId = sid;
	}

	@Override
	public List<NameValuePair> toHttpParams()
	{
		final List<NameValuePair> requestParams = super.toHttpParams();
		// Each level appends to its parent's list, so the final order is base parameters, then mcc
		// and radio, then these three CDMA fields.
		requestParams.add(new BasicNameValuePair("bid", this.baseStationId));
		requestParams.add(new BasicNameValuePair("nid", this.networkId));
		requestParams.add(new BasicNameValuePair("sid", this.systemId));

		return requestParams;
	}

}
