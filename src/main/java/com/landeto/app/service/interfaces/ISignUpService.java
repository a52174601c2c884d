/*
 * Declares sign-up from a user ID and server key, returning a string result.
 */
package com.landeto.app.service.interfaces;

public interface ISignUpService {

	public String signUp(String userID, String keyServer);
}
