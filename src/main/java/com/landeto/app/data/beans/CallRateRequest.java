/*
 * Carries the parameters of a call rate query and turns them into HTTP form pairs. Wallet id,
 * module, request type, format and session id come from the BtelRequest constructor. Source,
 * destination, SIP state and user agent are set separately, and the source number is normalised to
 * a 00 prefix.
 */
package com.landeto.app.data.beans;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CallRateRequest extends BtelRequest {

	/**
	 * Short for “source”. A leading + or 011 is replaced by 00.
	 */
	private String srcNumber;

	/**
	 * Short for “mobile country code”
	 */
	private String mcc;

	/**
	 * Short for “Mobile network code”
	 */
	private String mnc;

	/**
	 * Partner ID
	 */
	private String partnerId;

	/**
	 * destination number
	 */
	private String destinationNumber;

	/**
	 * SIP state.
	 */
	private String sipState;

	private String url;

	private String userAgent;

	private String currentNetworkType;

	/**
	 * Sent as respsmallcurrecy; it defaults to "y" and has no setter.
	 */
	private String respsmallcurrecyFlag = "y";

	/**
	 * BtelRequest stores the common request fields; the other fields stay null until their setters
	 * run.
	 */
	public CallRateRequest(String wid, String api, String requestType,
			String format, String sessionId) {
		super(wid, api, requestType, format, sessionId);
	}

	/**
	 * Builds the pairs in a fixed order; unset fields go out with null values instead of being
	 * left out.
	 */
	public List<NameValuePair> toHttpParams() {
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		httpParams.add(new BasicNameValuePair("wid", getWid()));
		// The protocol names differ from the field names: the api goes out as "m" and the request
		// type as "a".
		httpParams.add(new BasicNameValuePair("m", getApi()));
		httpParams.add(new BasicNameValuePair("a", getRequestType()));
		httpParams.add(new BasicNameValuePair("sessionid", getSessionId()));
		httpParams.add(new BasicNameValuePair("source", srcNumber));
		httpParams.add(new BasicNameValuePair("destination", destinationNumber));
		httpParams.add(new BasicNameValuePair("sip", sipState));
		httpParams.add(new BasicNameValuePair("useragent", userAgent));
		httpParams
				.add(new BasicNameValuePair("respsmallcurrecy", respsmallcurrecyFlag));
		httpParams.add(new BasicNameValuePair("format", getFormat()));
		httpParams.add(new BasicNameValuePair("respsmallcurrecy", respsmallcurrecyFlag));
		return httpParams;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the srcNumber
	 */
	public String getSrcNumber() {
		return srcNumber;
	}

	/**
	 * Rewrites an international prefix to 00: "+441234" and "011441234" both become "00441234".
	 * Other numbers, such as "441234", are stored unchanged.
	 */
	public void setSrcNumber(String srcNumber) {
		if (srcNumber.startsWith("+")) {
			srcNumber = "00"
					+ srcNumber.substring(1, srcNumber.length());
		} else if (srcNumber.startsWith("011")) {
			srcNumber = "00"
					+ srcNumber.substring(3, srcNumber.length());
		}
		this.srcNumber = srcNumber;
	}

	/**
	 * @return the mcc
	 */
	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	/**
	 * @return the mnc
	 */
	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	/**
	 * @return the partnerId
	 */
	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	/**
	 * @return the destinationNumber
	 */
	public String getDestinationNumber() {
		return destinationNumber;
	}

	/**
	 * Unlike the source, the destination is stored as given, with no prefix rewriting.
	 */
	public void setDestinationNumber(String destinationNumber) {
		this.destinationNumber = destinationNumber;
	}

	/**
	 * @return the sipState
	 */
	public String getSipState() {
		return sipState;
	}

	public void setSipState(String sipState) {
		this.sipState = sipState;
	}

	/**
	 * @param userAgent
	 *            the userAgent to set
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * @return the userAgent
	 */
	public String getUserAgent() {
		return userAgent;
	}

	public void setCurrentNetworkType(String currentNtwrokType) {
		currentNetworkType = currentNtwrokType;
	}
}
