/*
 * Posts a request to resend a registration code for a phone number and reports the raw reply to a
 * listener. The form fields are the phone number given to the constructor plus partner, action,
 * method and version values read from string resources, and the target comes from getUrl in the
 * superclass. The lifecycle callbacks notify the listener before the request and, after it,
 * deliver the reply together with any recorded exception.
 */
package com.landeto.app.task;

import android.content.Context;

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

public class ResendRegCodeTask extends BaseTask {

	private Context invokerContext;
	private ITaskListener<String> listener;
	private String username;
	/**
	 * Written only by the outer catch in doInBackground, so network failures handled by the inner
	 * clauses reach the listener with a null exception.
	 */
	private Exception exception;

	public ResendRegCodeTask(ITaskListener<String> regCodeVerificationListerner,
			String username, Context context) {
		super(context);
		this.listener = regCodeVerificationListerner;
		this.invokerContext = context;
		this.username = username;
	}

	@Override
	protected void onPostExecute(String regcodeResendResp) {
		super.onPostExecute(regcodeResendResp);
		if (listener != null) {
			listener.onTaskResult(regcodeResendResp, exception);
			listener = null;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onPreExecute();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		String responseToReuser = "";

		try {

			List<NameValuePair> resendRegCodeparams = new ArrayList<NameValuePair>();

			NameValuePair nameValuePair = new BasicNameValuePair("phoneno",
					username);
			resendRegCodeparams.add(nameValuePair);

			nameValuePair = new BasicNameValuePair("wid",
					invokerContext.getString(R.string.partner_id));
			resendRegCodeparams.add(nameValuePair);

			nameValuePair = new BasicNameValuePair("a",
					invokerContext.getString(R.string.resend_regcode_url_action));
			resendRegCodeparams.add(nameValuePair);

			nameValuePair = new BasicNameValuePair("m",
					invokerContext.getString(R.string.api_method));
			resendRegCodeparams.add(nameValuePair);

			String fullUserAgent = ZaldatiaUtil.getUserAgent(invokerContext);
			nameValuePair = new BasicNameValuePair("fulluseragent",
					fullUserAgent);
			resendRegCodeparams.add(nameValuePair);

			nameValuePair = new BasicNameValuePair("av",
					invokerContext.getString(R.string.app_version));
			resendRegCodeparams.add(nameValuePair);

			PhoenixHttpApi httpApi = new PhoenixHttpApi();

			// Failures of the post itself are logged without recording exception: the two timeout
			// types return 408 followed by the message, and the other three leave the empty
			// string.
			try {
				String responseToReuse = httpApi.doHttpRequest(httpApi
						.createHttpPost(getUrl(), resendRegCodeparams));
				Logger.d("resend regcode service response: "
						+ responseToReuse);
				responseToReuser = responseToReuse;
			} catch (ConnectException exception) {
				Logger.e(exception.getMessage(), exception);
			} catch (IllegalArgumentException exception) {
				Logger.e(exception.getMessage(), exception);
			} catch (ConnectTimeoutException exception) {
				Logger.e(exception.getMessage(), exception);
				responseToReuser = "408 " + exception.getMessage();
			} catch (SocketTimeoutException exception) {
				Logger.e(exception.getMessage(), exception);
				responseToReuser = "408 " + exception.getMessage();
			} catch (IOException exception) {
				Logger.e(exception.getMessage(), exception);
			}
		} catch (Exception exception) {
			this.exception = exception;
			Logger.e(exception.getMessage(), exception);
			responseToReuser = null;
		}

		return responseToReuser;
	}

	/**
	 * Replaces the listener. It must be called before onPostExecute runs, because that method
	 * clears the listener after delivering one result.
	 */
	public void setTaskListener(ITaskListener<String> regcodeVerificationListener) {
		listener = regcodeVerificationListener;
	}

}
