/*
 * Posts a login request to the URL supplied by BaseTask and hands the raw response text to a
 * listener. The form carries the partner id, the login action and API method from resources, the
 * full user agent and the app version. On a timeout the response becomes the request-timeout
 * status code followed by the exception message, so the listener can detect it from the text.
 * Other caught failures leave the response empty. The exception from any caught failure reaches
 * the listener with the response, and the listener is dropped after that single call.
 */
package com.landeto.app.task;

import android.content.Context;
import android.preference.PreferenceManager;

import com.landeto.app.R;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class GetUserLocationTask extends BaseTask {

	private ITaskListener<String> taskListener = null;
	/**
	 * Written in doInBackground and read in onPostExecute; null when the request succeeded.
	 */
	private Exception exception;
	private Context invokerContext;

	public GetUserLocationTask(ITaskListener<String> taskListener,
			Context ctx) {
		super(ctx);
		this.taskListener = taskListener;
		this.invokerContext = ctx;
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
		PreferenceManager.getDefaultSharedPreferences(invokerContext);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		String partnerId = invokerContext.getString(R.string.partner_id);
		nameValuePairs.add(new BasicNameValuePair("wid", partnerId));

		String loginAction = invokerContext
				.getString(R.string.login_url_action);
		nameValuePairs.add(new BasicNameValuePair("a", loginAction));

		String method = invokerContext.getString(R.string.api_method);
		nameValuePairs.add(new BasicNameValuePair("m", method));

		String fulluseragent = ZaldatiaUtil
				.getUserAgent(invokerContext);
		nameValuePairs.add(new BasicNameValuePair("fulluseragent",
				fulluseragent));

		String av = invokerContext.getString(R.string.app_version);
		nameValuePairs.add(new BasicNameValuePair("av", av));

		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		// Empty by default; only the two timeout branches give it text when the request fails.
		String response = "";
		try {
			response = httpApi.doHttpRequest(httpApi.createHttpPost(getUrl(),
					nameValuePairs));
			Logger.d("login service response: " + response);

		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (ConnectTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			response = HttpStatus.SC_REQUEST_TIMEOUT + " " + e.getMessage();
		} catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			response = HttpStatus.SC_REQUEST_TIMEOUT + " " + e.getMessage();
		} catch (IOException e) {
			exception = e;
			Logger.e(e.getMessage(), e);
		}

		return response;
	}

	@Override
	public void onPostExecute(String serverResponse) {
		super.onPostExecute(serverResponse);
		if (taskListener != null) {
			taskListener.onTaskResult(serverResponse, exception);
			taskListener = null;
		}
	}

}
