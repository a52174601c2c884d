/*
 * Carries the four values for a registration code check, fixed at construction since there are no
 * setters; nothing is validated, so null arguments are kept as given.
 */
package com.landeto.app.data.beans;

/**
 * Credentials and the registration code to verify; RegCodeVerificationTask sends them.
 */
public class RegCodeVerificationRequest {

	private String username;
	private String password;
	private String regCode;
	private String sessionId;

	public RegCodeVerificationRequest(String username, String password, String regCode,
			String sessionId) {
		this.username = username;
		this.password = password;
		this.regCode = regCode;
		this.sessionId = sessionId;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getRegCode() {
		return regCode;
	}

	public String getSessionId() {
		return sessionId;
	}
}
