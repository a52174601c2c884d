/*
 * Declares a remote call that sends credentials, a session and a country code, and returns the
 * server reply as text.
 */
package com.landeto.app.service.interfaces;

import java.io.IOException;
import java.net.ConnectException;

public interface ICountryService {

	public abstract String updatCountryList(String userName,String password,String sessionId,String countryCode,String valueOf) throws IllegalArgumentException, ConnectException, IOException;

}
