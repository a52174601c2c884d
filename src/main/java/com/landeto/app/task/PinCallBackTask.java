/*
 * POSTs only the username to the address returned by getUrl() on a background thread and reports
 * the server's text reply to the listener once. Errors are caught and stored rather than thrown.
 * Connect and read timeouts produce a response starting with "408 ".
 */
package com.landeto.app.task;

import android.content.Context;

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

public class PinCallBackTask extends BaseTask {

	private ITaskListener<String> taskListener;
	private Exception exception;

	private Context invokercontext;

	private String username;

	public PinCallBackTask(ITaskListener<String> taskListener, String username,
			Context context) {
		super(context);
		this.taskListener = taskListener;
		this.username = username;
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

		List<NameValuePair> postvalues = new ArrayList<NameValuePair>();

		postvalues.add(new BasicNameValuePair("username", username));
		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		String serverResponse = "";
		try {
			// getUrl() is inherited from BaseTask, which the constructor sets up with the same
			// context.
			serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(
					getUrl(), postvalues));

			Logger.d("forgot password service response: " + serverResponse);

		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (ConnectTimeoutException e) {
			// A timeout replaces the empty response with "408 " plus the message, e.g. "408 Read
			// timed out". Both timeout catches must stay above the IOException catch.
			Logger.e(e.getMessage(), e);
			exception = e;
			serverResponse = "408 " + e.getMessage();
		} catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			serverResponse = "408 " + e.getMessage();
		} catch (IOException e) {
			// Any other I/O failure leaves the response as "", so the listener sees an empty
			// string together with the exception.
			exception = e;
			Logger.e(e.getMessage(), e);
		}

		return serverResponse;
	}

	@Override
	public void onPostExecute(String serverResponse) {
		super.onPostExecute(serverResponse);
		if (taskListener != null) {
			// On a timeout, both the "408 ..." response and the exception are set at once.
			taskListener.onTaskResult(serverResponse, exception);

			/* prevent repeated results */
			taskListener = null;
		}
	}

}
