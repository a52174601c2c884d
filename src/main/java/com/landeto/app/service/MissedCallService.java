/*
 * Fetches missed calls from the server: the request supplies its URL and form parameters, the
 * shared HTTP API posts them, and the response text is parsed into a MissedCallServiceResponse.
 */
package com.landeto.app.service;

import com.landeto.app.data.beans.MissedCallServiceRequest;
import com.landeto.app.data.beans.MissedCallServiceResponse;
import com.landeto.app.http.IHttpApi;
import com.landeto.app.service.interfaces.IMissedCallService;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.client.methods.HttpPost;

public class MissedCallService implements IMissedCallService {
	private IHttpApi httpApi;
	
	public MissedCallService(IHttpApi aHttpApi){
		httpApi = aHttpApi;
	}

	public MissedCallServiceResponse fetchMissedCalls(MissedCallServiceRequest request)
	throws ConnectException, IllegalArgumentException, IOException {

		//send http request
		HttpPost httpPost = httpApi.createHttpPost(request.getUrl(), request.toHttpParams());
		// Connection and IO errors reach the caller unhandled.
		String strResponse = httpApi.doHttpRequest(httpPost);

		//parse response
		return MissedCallServiceResponse.parseFromString(strResponse);
	}
}
