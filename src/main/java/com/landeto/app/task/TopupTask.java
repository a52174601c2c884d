/*
 * Runs a top-up request off the main thread and reports its outcome to a listener. The constructor
 * stores the credentials, session id and code. doInBackground posts them, with the language
 * resource, to a URL built from string resources. onPostExecute then passes the reply, or null
 * plus the caught exception, to the listener exactly once.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.landeto.app.R;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class TopupTask extends AsyncTask<Void, Void, String> {

	private String password;
	private String username;
	private String sessionId;
	private String vNumber;
	/**
	 * Written only in doInBackground's catch blocks and read in onPostExecute, which AsyncTask
	 * runs after doInBackground returns.
	 */
	private Exception exception;
	private ITaskListener<String> taskListener;
	private Context invokercontext;
	/**
	 * Rebuilt from resources at the start of each request rather than in the constructor.
	 */
	private String RESEND_URL;

	/**
	 * @param taskListener
	 *            the listener which get the notifications from this
	 *            async-operation
	 * @param username
	 *            the userName for account
	 * @param password
	 *            the password for account
	 */
	public TopupTask(Context context,ITaskListener<String> taskListener, String username, String password, String sessionId, String vNumber) {
		this.taskListener = taskListener;
		this.username = username;
		this.password = password;
		invokercontext = context;
		this.sessionId = sessionId;
		this.vNumber = vNumber;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A null listener is allowed; every callback is then skipped.
		if (taskListener != null)
			taskListener.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		String topupResult;

		// Form fields posted to the top-up URL, in this order: password, sessionid, vcode,
		// username, language.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("sessionid", sessionId));
		nameValuePairs.add(new BasicNameValuePair("vcode", vNumber));
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("language",invokercontext.getString(R.string.language)));

		PhoenixHttpApi api = new PhoenixHttpApi();
		try {
            // The top-up URL resource is a format string whose single argument is the domain
            // resource.
            RESEND_URL = invokercontext.getString(R.string.topup_url, invokercontext.getString(R.string.domain));

			HttpPost httpPost = api.createHttpPost(RESEND_URL, nameValuePairs);
			topupResult = api.doHttpRequest(httpPost);
			return topupResult;

		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (ConnectTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			topupResult = "408 " + e.getMessage();
		} catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			topupResult = "408 " + e.getMessage();
		} catch (IOException e) {
			exception = e;
			Logger.e(e.getMessage(), e);
		}

		// Reached only after one of the caught exceptions, because the success path returns inside
		// the try; the listener then receives a null result together with the exception.
		return null;
	}

	@Override
	public void onPostExecute(String serverResponse) {
		super.onPostExecute(serverResponse);
		if (taskListener != null) {
			taskListener.onTaskResult(serverResponse, exception);
			// Clearing the reference keeps the listener from being held by the finished task and
			// limits it to one result.
			taskListener = null;
		}
	}

}
