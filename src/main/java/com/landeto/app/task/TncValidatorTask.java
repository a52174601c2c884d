/*
 * Reports a terms-and-policies status for a phone number and session to the server and passes the
 * raw reply to a listener. doInBackground posts the partner id, mdn, status and session id, with
 * action, method, format and language taken from resources, to the URL from getUrl. Network
 * failures are logged and stored. Timeouts become a "408 …" response, and other failures return
 * "". onPostExecute forwards the reply and exception once, then drops the listener.
 */
package com.landeto.app.task;

import android.content.Context;
import android.preference.PreferenceManager;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

public class TncValidatorTask extends BaseTask {

	private ITaskListener<String> taskListener;
	private Context invokercontext;
	private Exception exception;
	private String status;
	private String mdn;
	private String sessionId;

	public TncValidatorTask(ITaskListener<String> taskListener, String mdn,
			String status, String sessionId, Context c) {
		super(c);
		this.taskListener = taskListener;
		this.mdn = mdn;
		this.status = status;
		this.sessionId = sessionId;
		this.invokercontext = c;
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
		PreferenceManager.getDefaultSharedPreferences(invokercontext);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("wid", invokercontext
				.getString(AppVenderResource.string.partner_id)));
		nameValuePairs.add(new BasicNameValuePair("mdn", mdn));
		nameValuePairs.add(new BasicNameValuePair("status", status));
		nameValuePairs.add(new BasicNameValuePair("sessionid", sessionId));
		// The action field takes its value from the terms_policies_url string resource.
		nameValuePairs
				.add(new BasicNameValuePair("a", invokercontext
						.getString(AppVenderResource.string.terms_policies_url)));

		nameValuePairs.add(new BasicNameValuePair("m", invokercontext
				.getString(AppVenderResource.string.api_method)));

		nameValuePairs.add(new BasicNameValuePair("format", invokercontext
				.getString(AppVenderResource.string.api_response_format)));

		nameValuePairs.add(new BasicNameValuePair("translation", invokercontext
				.getString(AppVenderResource.string.language)));

		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		String serviceResponse = "";
		try {
			HttpPost httpPost = httpApi.createHttpPost(getUrl(),
					nameValuePairs);
			serviceResponse = httpApi.doHttpRequest(httpPost);
			Logger.d("TNC validator service response: "
					+ serviceResponse);

		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (ConnectTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			// Both timeout kinds return "408 " followed by the exception message, with the
			// exception stored as well.
			serviceResponse = HttpURLConnection.HTTP_CLIENT_TIMEOUT + " "
					+ e.getMessage();
		} catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			serviceResponse = HttpURLConnection.HTTP_CLIENT_TIMEOUT + " "
					+ e.getMessage();
		} catch (IOException e) {
			// Connection, argument and other I/O failures leave the response as "", so callers
			// should check the exception first.
			exception = e;
			Logger.e(e.getMessage(), e);
		}

		return serviceResponse;
	}

	@Override
	public void onPostExecute(String serviceResponse) {
		super.onPostExecute(serviceResponse);
		if (this.taskListener != null) {
			// The reply is forwarded unparsed. The listener decides whether the status was
			// accepted.
			this.taskListener.onTaskResult(serviceResponse, exception);
			this.taskListener = null;
		}
	}

}
