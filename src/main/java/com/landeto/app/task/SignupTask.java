/*
 * Sends a signup request for a phone number and dialling code, then passes the raw server reply
 * and any network exception to a listener. doInBackground builds the form fields from the
 * constructor arguments, app resources, the user agent and the OS release, and posts them to the
 * URL from getUrl. Failures are logged and stored, and timeouts are turned into a "408 …" response
 * string. onPostExecute hands the reply on unparsed and drops the listener reference after calling
 * it.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.Build;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaUtil;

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

public class SignupTask extends BaseTask {

	private ITaskListener<String> taskListener;
	private Context invokerContext;
	private Exception exception;
	private String countryCode;
	private String username;

	public SignupTask(ITaskListener<String> taskListener, String mdn,
			String countryCode, Context c) {
		super(c);
		this.taskListener = taskListener;
		// The mdn argument is stored as the username and is sent as the "phoneno" field.
		this.username = mdn;
		this.countryCode = countryCode;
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
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("phoneno", username));
		// Removes a single leading plus, so "+44" is sent as "44"; "++44" would become "+44". The
		// field itself is changed, and countryCode must not be null.
		if(this.countryCode.startsWith("+"))this.countryCode=this.countryCode.substring(1);
		nameValuePairs.add(new BasicNameValuePair("phonecode", countryCode));
		nameValuePairs.add(new BasicNameValuePair("wid", invokerContext
				.getString(AppVenderResource.string.partner_id)));
		nameValuePairs.add(new BasicNameValuePair("a", invokerContext
				.getString(AppVenderResource.string.signup_url_action)));
		nameValuePairs.add(new BasicNameValuePair("m", invokerContext
				.getString(AppVenderResource.string.api_method)));
		String fullUserAgent = ZaldatiaUtil.getUserAgent(invokerContext);
		nameValuePairs
				.add(new BasicNameValuePair("fulluseragent", fullUserAgent));

		final String appversion =invokerContext
				.getString(AppVenderResource.string.app_version);
		// The same app version is sent twice, under "av" and again under "appVersion".
		nameValuePairs.add(new BasicNameValuePair("av",appversion
				));
		nameValuePairs.add(new BasicNameValuePair("appVersion",invokerContext
				.getString(AppVenderResource.string.app_version)
				));
		// The platform's user-visible release string is sent as the OS version.
		nameValuePairs.add(new BasicNameValuePair("osv",Build.VERSION.RELEASE
				));
		nameValuePairs.add(new BasicNameValuePair("appName",invokerContext
				.getString(AppVenderResource.string.app_name)
				));

		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		String serviceResponse = "";
		try {
			HttpPost httpPost = httpApi.createHttpPost(getUrl(),
					nameValuePairs);
			serviceResponse = httpApi.doHttpRequest(httpPost);
			Logger.d("signup service response: "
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
			// Both timeout kinds give "408 " plus the exception message instead of an empty reply.
			serviceResponse = HttpURLConnection.HTTP_CLIENT_TIMEOUT + " "
					+ e.getMessage();
		} catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			serviceResponse = HttpURLConnection.HTTP_CLIENT_TIMEOUT + " "
					+ e.getMessage();
		} catch (IOException e) {
			// Connection and other I/O failures return "" with the exception set, so the listener
			// must check the exception to tell them from an empty reply.
			exception = e;
			Logger.e(e.getMessage(), e);
		}

		return serviceResponse;
	}

	@Override
	public void onPostExecute(String serviceResponse) {
		super.onPostExecute(serviceResponse);
		if (this.taskListener != null) {
			// The reply is passed on raw. The listener does any parsing.
			this.taskListener.onTaskResult(serviceResponse, exception);
			this.taskListener = null;
		}
	}

}
