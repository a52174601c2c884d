/*
 * Requests a password reset for a user name as a form POST and passes the reply and any exception
 * to the listener. onPreExecute lets the listener react first. doInBackground builds the fields
 * from vendor resources and posts them to the URL from getUrl. onPostExecute delivers the result
 * once and then drops the listener.
 */
package com.landeto.app.task;

import android.content.Context;
import android.preference.PreferenceManager;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

public class ForgotPassTask extends BaseTask {

	private Exception exception;
	private ITaskListener<String> taskListener;
	private String username;
	private Context invokercontext;
	private String RESEND_URL;

	public ForgotPassTask(ITaskListener<String> listener, String userName,
			Context context) {
		super(context);
		this.taskListener = listener;
		this.username = userName;
		this.invokercontext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (taskListener != null) {
			taskListener.onPreExecute();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		PreferenceManager
				.getDefaultSharedPreferences(invokercontext);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("wid", invokercontext
				.getString(AppVenderResource.string.partner_id)));
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("a", invokercontext
				.getString(AppVenderResource.string.forgotpass_url_action)));
		nameValuePairs.add(new BasicNameValuePair("m", invokercontext
				.getString(AppVenderResource.string.api_method)));
		nameValuePairs.add(new BasicNameValuePair("format", invokercontext
				.getString(AppVenderResource.string.api_response_format)));
		nameValuePairs.add(new BasicNameValuePair("translation", invokercontext
				.getString(AppVenderResource.string.language)));

		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		String serverResponse = "";
		try {
			// The specific catches below must come before IOException. That is a supertype of each
			// of them except IllegalArgumentException, and reordering them would not compile.
			serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(
					getUrl(), nameValuePairs));
			Logger.d("forgot password service response: "
					+ serverResponse);
		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (ConnectTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			// Timeouts return "408 " followed by the exception message, so the caller can tell
			// them from other failures, which return "".
			serverResponse = "408 " + e.getMessage();
		} catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			serverResponse = "408 " + e.getMessage();
		} catch (IOException e) {
			exception = e;
			Logger.e(e.getMessage(), e);
		}
		return serverResponse;

	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		if (taskListener != null) {
			taskListener.onTaskResult(result, exception);
			// Clearing the reference after the one delivery stops the task from holding the
			// listener, and a repeat call would notify nobody.
			taskListener = null;
		}
	}
}
