/*
 * Sends call feedback to the server and reduces the reply to a status code. doInBackground takes
 * the request's URL and parameters and appends the partner id, the fixed api/appfeedback/json
 * fields and the vendor language. It posts them and returns SUCCESS_RESPONSE_WITH_SLIDER_NO when
 * the JSON reply reports success, and FAILURE_RESPONSE otherwise.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.landeto.app.data.beans.CallFeedbackRequest;
import com.landeto.app.http.PhoenixHttpApi;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class CallFeedbackTask extends AsyncTask<Void, Void, Integer> {

	private Context context;
	private CallFeedbackRequest callFeedbackRequest;
	private final int FAILURE_RESPONSE = 1;
	private final int SUCCESS_RESPONSE_WITH_SLIDER_NO = 2;
	private final int SUCCESS_RESPONSE_WITH_SLIDER_YES = 3;
	private boolean needToStartActivity;

	@Override
	protected Integer doInBackground(Void... params) {
		String url = callFeedbackRequest.getFeedbackUrl();
		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		List<NameValuePair> listParams;
		try {
			// The list from toHttpParams is appended to, so it must be mutable.
			listParams = callFeedbackRequest.toHttpParams();

			listParams.add(new BasicNameValuePair("wid", context
					.getString(AppVenderResource.string.partner_id)));

			listParams.add(new BasicNameValuePair("m", "api"));

			listParams.add(new BasicNameValuePair("a", "appfeedback"));

			listParams.add(new BasicNameValuePair("format", "json"));

			listParams.add(new BasicNameValuePair("translation", context
					.getString(AppVenderResource.string.language)));

			String responseString = httpApi.doHttpRequest(httpApi
					.createHttpPost(url, listParams));

			if (responseString != null) {
				// Success needs a ResponseCode of 200 in the JSON reply.
				JSONObject obj = new JSONObject(responseString);
				if (obj.getInt("ResponseCode") == 200) {
					return SUCCESS_RESPONSE_WITH_SLIDER_NO;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on a null reply, a code other than 200, or any exception, including malformed
		// JSON or a missing ResponseCode; e.g. ResponseCode 500 gives 1.
		return FAILURE_RESPONSE;
	}
	
	public CallFeedbackTask(Context context,
			CallFeedbackRequest callFeedbackRequest, boolean needToStartActivity) {
		this.context = context;
		this.callFeedbackRequest = callFeedbackRequest;
		this.needToStartActivity = needToStartActivity;
	}
}
