package com.landeto.app.service.interfaces;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Places calls either through a Zaldatia GSM access number or the local operator, and sends DTMF
 * codes.
 */
public interface IGsmCallService {

	public void callViaZaldatiaGsm(Context context, String dailFrom);

	public String sendDtmf(String userName,String password,String sessionId,String code) throws IllegalArgumentException, ConnectException, IOException;

	public void callViaLocalOperator(Context context, String number);

	/**
	 * Dials the Zaldatia number and then plays the given DTMF digits on that call.
	 */
	public void callViaZaldatiaGsmWithDtfm(Context context, String zaldatiaNumber,
			String dtmf);
}
