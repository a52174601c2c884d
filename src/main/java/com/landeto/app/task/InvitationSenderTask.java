/*
 * Sends an invitation as a form POST to a caller-supplied URL on a background thread and hands the
 * raw server reply to an ITaskListener. The listener is called in onPreExecute before the request
 * starts, and again in onPostExecute with the reply and any failure once it ends.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.http.PhoenixHttpApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

public class InvitationSenderTask extends AsyncTask<Void, Void, String> {
	private ITaskListener<String> listener;
	private Context context;
	/**
	 * Holds the failure caught in doInBackground so onPostExecute can pass it on; it stays null
	 * when the request succeeds.
	 */
	private Exception exception;
	private String toNumber;
	private String userAgent;
	private String dailednumbers;
	private UserInfo userInfo;
	private String inviteUrl;
	private String sessionId;

	private String text;

	public InvitationSenderTask(Context context,
			ITaskListener<String> listener, UserInfo userInfo,
			String inviteUrl, String toNumber, String dailednumbers,
			String userAgent, String sessionId, String text) {
		super();
		this.context = context;
		this.listener = listener;
		this.toNumber = toNumber;
		this.userAgent = userAgent;
		this.dailednumbers = dailednumbers;
		this.userInfo = userInfo;
		this.inviteUrl = inviteUrl;
		this.sessionId = sessionId;
		this.text = text;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		listener.onPreExecute();

	}

	@Override
	protected String doInBackground(Void... params) {

		/* the invitation is sent as a POST request */
		List<NameValuePair> postvalues = new ArrayList<NameValuePair>();

		String username = userInfo.getUsername();
		postvalues.add(new BasicNameValuePair("username", username));

		String password = userInfo.getPassword();
		postvalues.add(new BasicNameValuePair("password", password));

		postvalues.add(new BasicNameValuePair("tophone", toNumber));
		// The language value is read from the app's string resources, so the context must be
		// non-null by the time the task runs.
		String lang = context.getString(AppVenderResource.string.language);
		postvalues.add(new BasicNameValuePair("language", lang));
		postvalues.add(new BasicNameValuePair("useragent", userAgent));
		postvalues.add(new BasicNameValuePair("dailednumber", dailednumbers));
		postvalues.add(new BasicNameValuePair("text", text));
		postvalues.add(new BasicNameValuePair("sessionid", sessionId));

		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		String result = null;
		// Any exception from building the POST or sending it is stored rather than thrown, so
		// result stays null and the listener receives (null, exception).
		try {
			result = httpApi.doHttpRequest(httpApi.createHttpPost(inviteUrl,
					postvalues));
		} catch (Exception e) {
			exception = e;
		}
		return result;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Runs on the UI thread after doInBackground; the listener tells success from failure by
		// checking whether the exception is null.
		listener.onTaskResult(result, exception);
	}

}
