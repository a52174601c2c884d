/*
 * Sends a password request to a server endpoint off the main thread and hands the raw reply to a
 * listener. The constructor captures device and user details and resolves the resend endpoint from
 * string resources. doInBackground builds form fields from these and posts them, sending either a
 * username field or a normalised destination field depending on whether the target url is that
 * resend endpoint. AsyncTask runs onPreExecute, doInBackground and onPostExecute in that order,
 * and the exception field written in the background step is read in onPostExecute alongside the
 * response.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;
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

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class RequestPasswordTask extends AsyncTask<Void, Void, String> {

	private ITaskListener<String> taskListener;
	private String url;
	private String imei;
	private String osv;
	private String apv;
	private String flash;
	private String username;
	private String language;
	private Context invokercontext;
	/**
	 * Set by doInBackground when the post fails and passed to the listener with the response;
	 * stays null on success.
	 */
	private Exception exception;

	/**
	 * Resolved once in the constructor, and doInBackground compares url against it with equals, so
	 * the caller must pass exactly this string to get the resend form of the request.
	 */
	private String RESEND_URL;

	public RequestPasswordTask(ITaskListener<String> taskListener, String url,
			String username, String flash, String imei, String osv,
			String apv, String language, Context context) {
		super();
		this.taskListener = taskListener;
		this.url = url;
		this.username = username;
		this.flash = flash;
		this.imei = imei;
		this.osv = osv;
		this.apv = apv;
		this.language = language;
		this.invokercontext = context;
		RESEND_URL = context.getString(R.string.request_password_url,
				context.getString(R.string.domain));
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
		String response = "";
		PreferenceManager.getDefaultSharedPreferences(invokercontext);
		List<NameValuePair> requestPasswordParams = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair = new BasicNameValuePair("osv", osv);
		requestPasswordParams.add(nameValuePair);
		nameValuePair = new BasicNameValuePair("apv", apv);
		requestPasswordParams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("flash", flash);
		requestPasswordParams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("imei", imei);
		requestPasswordParams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("language",
				ZaldatiaUtil.getLanguageCode(invokercontext));
		requestPasswordParams.add(nameValuePair);

		String useragent = ZaldatiaUtil.getUserAgent(invokercontext);
		nameValuePair = new BasicNameValuePair("useragent", useragent);
		requestPasswordParams.add(nameValuePair);

		if (url.equals(RESEND_URL)) {
			nameValuePair = new BasicNameValuePair("username", username);
			requestPasswordParams.add(nameValuePair);
		} else {
			String destination = "";
			// Numbers that already start with + or 00 pass through unchanged; otherwise 00 is
			// prepended, so 4412345 becomes 004412345 and 012 becomes 00012. username must be
			// non-null here because startsWith is called on it.
			if (username.startsWith("+") || username.startsWith("00")) {
				destination = username;
			} else {
				destination = "00" + username;
			}
			nameValuePair = new BasicNameValuePair("destination", destination);
			requestPasswordParams.add(nameValuePair);

			String mediaCode = invokercontext
					.getString(R.string.vop_media_code);
			nameValuePair = new BasicNameValuePair("mc", mediaCode);
			requestPasswordParams.add(nameValuePair);
		}

		PhoenixHttpApi httpApi = new PhoenixHttpApi();

		// Each failure is logged and recorded in exception, but only the two timeout types replace
		// the empty response: a read timeout with message Read timed out yields 408 Read timed
		// out, while other failures return an empty string.
		try {
			String responseToReuse = httpApi.doHttpRequest(httpApi
					.createHttpPost(url, requestPasswordParams));
			Logger.d("login service response: " + responseToReuse);
			response = responseToReuse;
		} catch (ConnectException exception) {
			Logger.e(exception.getMessage(), exception);
			this.exception = exception;
		} catch (IllegalArgumentException exception) {
			Logger.e(exception.getMessage(), exception);
			this.exception = exception;
		} catch (ConnectTimeoutException exception) {
			Logger.e(exception.getMessage(), exception);
			this.exception = exception;
			response = "408 " + exception.getMessage();
		} catch (SocketTimeoutException exception) {
			Logger.e(exception.getMessage(), exception);
			this.exception = exception;
			response = "408 " + exception.getMessage();
		} catch (IOException exception) {
			this.exception = exception;
			Logger.e(exception.getMessage(), exception);
		}

		return response;

	}

	@Override
	public void onPostExecute(String response) {
		super.onPostExecute(response);
		if (taskListener != null) {
			taskListener.onTaskResult(response, exception);
			// Clearing the listener means a result reaches it at most once, even if this method is
			// invoked again.
			taskListener = null;
		}
	}
}
