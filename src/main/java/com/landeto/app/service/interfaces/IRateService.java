/*
 * Declares four remote lookups: balance, call rates, SMS rate and reward values. Each takes its
 * own request bean and returns a response bean. Call rates come back as an array, so one request
 * can yield several rates. Every method can fail with IllegalArgumentException, ConnectException
 * or IOException.
 */
package com.landeto.app.service.interfaces;

import com.landeto.app.data.beans.CallRateRequest;
import com.landeto.app.data.beans.CallRateResponse;
import com.landeto.app.data.beans.CheckBalanceRequest;
import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.data.beans.RewardValuesRequest;
import com.landeto.app.data.beans.RewardValuesResponse;
import com.landeto.app.data.beans.SmsRateRequest;
import com.landeto.app.data.beans.SmsRateResponse;

import java.io.IOException;
import java.net.ConnectException;

public interface IRateService {

	CheckBalanceResponse getBalance(CheckBalanceRequest request)
			throws IllegalArgumentException, ConnectException, IOException;

	CallRateResponse[] getCallRate(CallRateRequest request)
			throws IllegalArgumentException, ConnectException, IOException;

	SmsRateResponse getSmsRate(SmsRateRequest request)
			throws IllegalArgumentException, ConnectException, IOException;

	RewardValuesResponse getRewardRate(RewardValuesRequest request)
			throws IllegalArgumentException, ConnectException, IOException;

}
