/*
 * Asks the IM server to remove a user from a group by POSTing the user's jid, the group name and
 * the stored session id to the leave endpoint. The request runs in doInBackground. The listener,
 * if there is one, is called in onPreExecute before the request and once in onPostExecute with the
 * response text and any exception. Connect and read timeouts turn into a response starting with
 * "408 ", so callers can spot them from the text alone.
 */
package com.landeto.app.task;

import android.content.Context;
import android.content.SharedPreferences;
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

public class LeaveGroupTask extends BaseTask {

	private String RESEND_URL;
	private ITaskListener<String> taskListener;
	private Exception exception;

	private Context invokercontext;

	private String userjid;
	private String groupname;

	public LeaveGroupTask(ITaskListener<String> taskListener, String userjid,
			String groupname, Context context) {
		super(context);
		this.taskListener = taskListener;
		this.userjid = userjid;
		this.groupname = groupname;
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
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(invokercontext);

		// The session id comes from the default shared preferences; if none is stored, an empty
		// string is sent.
		String sessionId = sharedPreferences.getString("session_id", "");

		postvalues.add(new BasicNameValuePair("userjid", userjid));
		postvalues.add(new BasicNameValuePair("groupname", groupname));
		postvalues.add(new BasicNameValuePair("sessionid", sessionId));
		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		String serverResponse = "";
		try {
			// The endpoint is the im_domain_url string resource with "/leave" appended.
			serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(
					invokercontext.getString(AppVenderResource.string.im_domain_url)+"/"+ "leave",
					postvalues));
			Logger.d("leave group service response: " + serverResponse);

		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (ConnectTimeoutException e) {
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
