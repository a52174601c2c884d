/*
 * Loads share and invite texts from the server and stores them in static fields of Utils for other
 * screens to read. doInBackground posts fixed fields (m=api, a=text, sm=all) plus partner id,
 * format and language, and returns the raw body. onPostExecute parses it and copies the texts only
 * when ResponseCode matches the OK code. It then notifies the listener whether parsing worked or
 * not.
 */
package com.landeto.app.task;

import android.content.Context;
import android.util.Log;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.Utils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class SocialTextGetterTask extends BaseTask {

	private ITaskListener<String> taskListener;

	private Context invokerContext;

	private Exception exception;

	public SocialTextGetterTask(ITaskListener<String> taskListener, Context c) {
		super(c);

		this.taskListener = taskListener;
		this.invokerContext = c;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (this.taskListener != null) {
			this.taskListener.onPreExecute();
		}
	}

	@Override
	protected String doInBackground(Void... params) {

		String responseBody = "";

		// With no context the request is skipped and "" is returned, but the exception stays null.
		if (invokerContext != null) {
			String base_url = invokerContext.getString(
					AppVenderResource.string.base_url,
					invokerContext.getString(AppVenderResource.string.domain));
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();

			nvp.add(new BasicNameValuePair("wid", invokerContext
					.getString(AppVenderResource.string.partner_id)));
			nvp.add(new BasicNameValuePair("m", "api"));
			nvp.add(new BasicNameValuePair("a", "text"));
			// The same language resource is sent both as "translation" and as "language".
			nvp.add(new BasicNameValuePair("translation", invokerContext
					.getString(AppVenderResource.string.language)));
			nvp.add(new BasicNameValuePair("format", invokerContext
					.getString(AppVenderResource.string.api_response_format)));
			nvp.add(new BasicNameValuePair("sm", "all"));
			nvp.add(new BasicNameValuePair("language", invokerContext
					.getString(AppVenderResource.string.language)));

			PhoenixHttpApi httpApi = new PhoenixHttpApi();

			try {
				HttpPost httpPost = httpApi.createHttpPost(base_url, nvp);
				responseBody = httpApi.doHttpRequest(httpPost);
				Logger.d("PackagesList response: "
						+ responseBody);
			} catch (ConnectException e) {
				exception = e;
				Logger.e(e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				exception = e;
				Logger.e(e.getMessage(), e);

			} catch (IOException e) {
				exception = e;
				Logger.e(e.getMessage(), e);
			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
			}
		} else {
			Log.e("null", "context is null");
		}
		return responseBody;

	}

	/**
	 * Stores the social texts from the server response in {@link Utils}
	 * and reports the response to the listener.
	 * 
	 * @param responseBody
	 *            returned by the server.
	 */
	@Override
	public void onPostExecute(String responseBody) {
		super.onPostExecute(responseBody);

		try {
			// An empty or non-JSON body, or a missing ResponseCode or Response key, throws here.
			// The catch below swallows it, and the Utils texts keep their earlier values.
			JSONObject jsonObject = new JSONObject(responseBody);

			String responseCode = jsonObject.getString("ResponseCode");
			// The match ignores case, so "ok" and "OK" are treated the same. Any other code leaves
			// the Utils texts unchanged.
			if (responseCode
					.equalsIgnoreCase(invokerContext
							.getString(AppVenderResource.string.srvr_code_ok))) {
				final JSONObject responseJSONObject = jsonObject
						.getJSONObject("Response");

				// optString returns "" for a missing key, so a reply without facebookText still
				// overwrites the stored text with an empty string. The same holds for each field
				// below.
				Utils.facebookText = responseJSONObject
						.optString("facebookText");
				Utils.twitterText = responseJSONObject.optString("twitterText");
				Utils.suppportText = responseJSONObject
						.optString("supportText");
				Utils.inviteSMSText = responseJSONObject
						.optString("inviteSMS");
				Utils.inviteEmailText = responseJSONObject
						.optString("inviteEmail");
				// The server keys are short forms: tafSMS and tafEmail fill the tell-a-friend
				// texts.
				Utils.tellAFriendSMSText = responseJSONObject
						.optString("tafSMS");
				Utils.tellAFriendEmailText = responseJSONObject
						.optString("tafEmail");
				Utils.inviteEmailShortText = responseJSONObject
						.optString("inviteEmailShort");

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

		// The listener runs after the Utils fields are updated, so it can read the new texts. It
		// gets the raw body and the network exception, not any parse error.
		if (this.taskListener != null) {
			this.taskListener.onTaskResult(responseBody, exception);
			this.taskListener = null;
		}
	}
}
