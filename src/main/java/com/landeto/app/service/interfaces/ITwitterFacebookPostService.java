/*
 * Declares fetching post text for a named social service from a call or SMS count, and posting a
 * message there for a user.
 */
package com.landeto.app.service.interfaces;

import java.io.IOException;
import java.net.ConnectException;

public interface ITwitterFacebookPostService {

	String postTwitterOrFacebookText(String userID, String serviceName,String message,String loginReference)throws IllegalArgumentException, ConnectException, IOException;

	String getTextToPost(String serviceName, String loginReference, String numCallsOrSms)
			throws IllegalArgumentException, ConnectException, IOException;

}
