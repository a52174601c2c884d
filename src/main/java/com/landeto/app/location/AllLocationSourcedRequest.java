/*
 * Builds one location request that can carry MAC, CDMA cell, GSM cell and GPS data together, and
 * turns it into HTTP form parameters. Callers create a Builder with the session fields, set
 * whichever location values they have, then call build. Values left unset stay as empty strings
 * rather than null, which the length checks in toHttpParams rely on. toHttpParams appends every
 * location parameter after the base parameters, then picks a single resolution type and also
 * stores it in the shared static UserLocationManager.resolutionType.
 */
package com.landeto.app.location;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AllLocationSourcedRequest extends LocationRequest
{

	private final String	mac;
	private final String	baseStationId;
	private final String	networkId;
	private final String	systemId;
	private final String	mcc;
	private final String	radio;
	private final String	mnc;
	private final String	cellId;
	private final String	locationAreaCode;
	private final String	longitude;
	private final String	latitude;

	/**
	 * Every location field starts as an empty string, so an unset value is sent as an empty
	 * parameter and passes the length() tests in toHttpParams; the six constructor arguments are
	 * later passed unchanged to the LocationRequest constructor.
	 */
	public static class Builder
	{
		private String	mac					= "";
		private String	mcc					= "";
		private String	radio				= "";
		private String	baseStationId		= "";
		private String	networkId			= "";
		private String	systemId			= "";
		private String	mnc					= "";
		private String	cellId				= "";
		private String	locationAreaCode	= "";
		private String	longitude			= "";
		private String	latitude			= "";

		private String	username			= "";
		private String	wid					= "";
		private String	sessionId			= "";
		private String	api					= "";
		private String	requestType			= "";
		private String	format				= "";

		public Builder(final String username, final String wid, final String sessionId, final String api, final String requestType, final String format)
		{
			this.username = username;
			this.wid = wid;
			this.sessionId = sessionId;
			this.api = api;
			this.requestType = requestType;
			this.format = format;
		}

		public Builder mac(final String val)
		{
			this.mac = val;
			return this;
		}

		public Builder mcc(final String val)
		{
			this.mcc = val;
			return this;
		}

		public Builder radio(final String val)
		{
			this.radio = val;
			return this;
		}

		public Builder baseStationId(final String val)
		{
			this.baseStationId = val;
			return this;
		}

		public Builder networkId(final String val)
		{
			this.networkId = val;
			return this;
		}

		public Builder systemId(final String val)
		{
			this.systemId = val;
			return this;
		}

		public Builder mnc(final String val)
		{
			this.mnc = val;
			return this;
		}

		public Builder cellId(final String val)
		{
			this.cellId = val;
			return this;
		}

		public Builder locationAreaCode(final String val)
		{
			this.locationAreaCode = val;
			return this;
		}

		public Builder latitude(final String val)
		{
			this.latitude = val;
			return this;
		}

		public Builder longitude(final String val)
		{
			this.longitude = val;
			return this;
		}

		/**
		 * Hands over the builder for the location fields and its session fields as separate
		 * arguments; the values are copied at this point, so later setter calls on the builder do
		 * not change the built request.
		 */
		public AllLocationSourcedRequest build()
		{
			return new AllLocationSourcedRequest(this, this.username, this.wid, this.sessionId, this.api, this.requestType, this.format);
		}
	}

	/**
	 * Private, so instances are only made through Builder.build.
	 */
	private AllLocationSourcedRequest(final Builder builder, final String username, final String wid, final String sessionId, final String api,
			final String requestType, final String format)
	{
		super(username, wid, sessionId, api, requestType, format);

		this.mac = builder.mac;
		this.mcc = builder.mcc;
		this.radio = builder.radio;
		this.baseStationId = builder.baseStationId;
		this.networkId = builder.networkId;
		this.systemId = builder.systemId;
		this.mnc = builder.mnc;
		this.cellId = builder.cellId;
		this.locationAreaCode = builder.locationAreaCode;
		this.longitude = builder.longitude;

		this.latitude = builder.latitude;
	}

	@Override
	public List<NameValuePair> toHttpParams()
	{
		// Starts from the base list of session and client parameters, so location parameters
		// always follow them.
		final List<NameValuePair> requestParams = super.toHttpParams();

		// All eleven location keys are sent even when their values are empty, so the server sees
		// the same keys for every request.
		requestParams.add(new BasicNameValuePair("mac", this.mac));
		requestParams.add(new BasicNameValuePair("bid", this.baseStationId));
		requestParams.add(new BasicNameValuePair("nid", this.networkId));
		requestParams.add(new BasicNameValuePair("sid", this.systemId));
		requestParams.add(new BasicNameValuePair("mcc", this.mcc));
		requestParams.add(new BasicNameValuePair("radio", this.radio));
		requestParams.add(new BasicNameValuePair("mnc", this.mnc));
		requestParams.add(new BasicNameValuePair("cid", this.cellId));
		requestParams.add(new BasicNameValuePair("lac", this.locationAreaCode));
		requestParams.add(new BasicNameValuePair("lat", this.latitude));
		requestParams.add(new BasicNameValuePair("long", this.longitude));

		// Cell data wins over GPS, GPS over MAC
		String resolutionType = "";
		// Any non-empty radio picks the cell type, even when latitude, longitude and mac are also
		// set.
		if (this.radio.length() > 0)
		{
			// The static UserLocationManager.resolutionType is assigned here as well, so code
			// reading it sees the type of the last request serialized; when no source is set it
			// keeps its previous value.
			UserLocationManager.resolutionType = resolutionType = "cellid";
		}
		else if (this.latitude.length() > 0 && this.longitude.length() > 0)
		{
			UserLocationManager.resolutionType = resolutionType = "gps";
		}
		else if (this.mac.length() > 0)
		{
			UserLocationManager.resolutionType = resolutionType = "mac";
		}

		// When all sources are empty, none of the branches runs, so an empty resolution type is sent.
		requestParams.add(new BasicNameValuePair("resolutiontype", resolutionType));

		return requestParams;
	}
}
