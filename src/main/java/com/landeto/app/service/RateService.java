/*
 * Queries the server for call rates, SMS rates, account balance and reward values. Each method
 * turns its request into a POST to the request's own URL through the shared HTTP API, then hands
 * the raw reply to the matching response class's parser; nothing is cached and errors from the
 * HTTP layer propagate.
 */
package com.landeto.app.service;

import com.landeto.app.data.beans.CallRateRequest;
import com.landeto.app.data.beans.CallRateResponse;
import com.landeto.app.data.beans.CheckBalanceRequest;
import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.data.beans.RewardValuesRequest;
import com.landeto.app.data.beans.RewardValuesResponse;
import com.landeto.app.data.beans.SmsRateRequest;
import com.landeto.app.data.beans.SmsRateResponse;
import com.landeto.app.http.IHttpApi;
import com.landeto.app.service.interfaces.IRateService;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.client.methods.HttpPost;

public class RateService implements IRateService {
	private IHttpApi httpApi;
	
	public RateService(IHttpApi aHttpApi){
		httpApi = aHttpApi;
	}

	/**
	 * Returns an array, so one reply can carry several call rates; the SMS, balance and reward
	 * calls return a single object.
	 */
	public CallRateResponse[] getCallRate(CallRateRequest request)
			throws IllegalArgumentException, ConnectException, IOException {
		HttpPost httpPost = httpApi.createHttpPost(request.getUrl(), request.toHttpParams());
		String strResponse = httpApi.doHttpRequest(httpPost);
		return CallRateResponse.parseFromString(strResponse);
	}

	/**
	 * SMS requests build parameters with toHttpRequestParameters and are parsed by
	 * parseResponseString, unlike the other three methods.
	 */
	public SmsRateResponse getSmsRate(SmsRateRequest request)
			throws IllegalArgumentException, ConnectException, IOException {
		HttpPost httpPost = httpApi.createHttpPost(request.getUrl(),
				request.toHttpRequestParameters());
		String strResponse = httpApi.doHttpRequest(httpPost);
		return SmsRateResponse.parseResponseString(strResponse);
	}

	public CheckBalanceResponse getBalance(CheckBalanceRequest request)
			throws IllegalArgumentException, ConnectException, IOException {
		HttpPost httpPost = httpApi.createHttpPost(request.getUrl(), request.toHttpParams());
		String strResponse = httpApi.doHttpRequest(httpPost);
		return CheckBalanceResponse.parseFromString(strResponse);
	}
	
	public RewardValuesResponse getRewardRate(RewardValuesRequest request) 
	throws IllegalArgumentException, ConnectException, IOException {
		
		HttpPost httpPost = httpApi.createHttpPost(request.getUrl(), request.toHttpParams());
		String strResponse = httpApi.doHttpRequest(httpPost);
		
		return RewardValuesResponse.parseFromString(strResponse);
	}
}
