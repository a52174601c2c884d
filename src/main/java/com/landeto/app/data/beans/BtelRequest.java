package com.landeto.app.data.beans;

/**
 * Shared fields for request beans; subclasses choose how they are sent.
 */
public class BtelRequest {

	/**
	 * Short for “wallet id”.
	 */
	private String wid;

	/**
	 * Short for “module”.
	 */
	private String api;

	/**
	 * Short for “request type”
	 */
	private String requestType;

	private String format;

	private String sessionId;

	/**
	 * Protected, so only subclasses or classes in this package construct it; every field is set
	 * here, and null values are stored as given.
	 */
	protected BtelRequest(String wid, String api, String requestType,String format, String sessionId) {
		this.setWid(wid);
		this.setApi(api);
		this.setRequestType(requestType);
		this.setFormat(format);
		this.setSessionId(sessionId);
	}

	/**
	 * @param wid
	 *            the wid to set
	 */
	protected void setWid(String wid) {
		this.wid = wid;
	}

	/**
	 * @return the wid
	 */
	protected String getWid() {
		return wid;
	}


	/**
	 * @param api
	 *            the api to set
	 */
	protected void setApi(String api) {
		this.api = api;
	}

	/**
	 * @return the api
	 */
	protected String getApi() {
		return api;
	}

	/**
	 * @param requestType
	 *            the requestType to set
	 */
	protected void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	/**
	 * @return the requestType
	 */
	protected String getRequestType() {
		return requestType;
	}

	/**
	 * @param format
	 *            the format to set
	 */
	protected void setFormat(String format) {
		this.format = format;
	}

	/**
	 * @return the format
	 */
	protected String getFormat() {
		return format;
	}

	/**
	 * @return the sessionId
	 */
	protected String getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId
	 *            the sessionId to set
	 */
	protected void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
