/*
 * Places phone calls by firing ACTION_CALL intents and posts DTMF routing requests to a server.
 * Local and gateway calls both dial the given number directly; the DTMF variant dials an access
 * span, then the destination after pauses.
 */
package com.landeto.app.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.landeto.app.http.IHttpApi;
import com.landeto.app.service.interfaces.IGsmCallService;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class GsmCallService implements IGsmCallService {
	private IHttpApi httpApi;

	public GsmCallService(IHttpApi httpApi) {
		this.httpApi = httpApi;
	}

	@Override
	public void callViaLocalOperator(Context context, String dstNumber) {
		routeCall(context, dstNumber);
	}

	@Override
	public void callViaZaldatiaGsm(Context context, String accessNum) {
		routeCall(context, accessNum);
	}

	@Override
	public void callViaZaldatiaGsmWithDtfm(Context context, String span,
			String dest) {
		ZaldatiaPreference.saveLastDialedNumber(context, dest);
		// Each comma in a dial string is a pause, and "#" is encoded as "%23" so the URI parser
		// does not take it as a fragment marker; span "123" and dest "456" give "tel:123,,456%23".
		String phoneNumber = "tel:" + span + ",," + dest
				+ URLEncoder.encode("#");
		Intent DialIntent = new Intent("android.intent.action.CALL",
				Uri.parse(phoneNumber));
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		DialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(DialIntent);
	}

	private void routeCall(Context context, String dstNumber) {
		String phoneNumber = "tel:" + dstNumber;
		Intent DialIntent = new Intent("android.intent.action.CALL",
				Uri.parse(phoneNumber));
		DialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(DialIntent);
	}

	@Override
	public String sendDtmf(String serviceUrl, String span, String dest,
			String userAgent) throws IllegalArgumentException,
			ConnectException, IOException {
		// The span and destination go as the src and dst form fields; the response body is
		// returned as a string and exceptions reach the caller.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("src", span));
		nameValuePairs.add(new BasicNameValuePair("dst", dest));
		nameValuePairs.add(new BasicNameValuePair("useragent", userAgent));

		HttpPost httpPost = this.httpApi.createHttpPost(serviceUrl,
				nameValuePairs);

		return this.httpApi.doHttpRequest(httpPost);

	}
}
