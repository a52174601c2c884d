/*
 * Fetches the user's package subscription history as raw text. doInBackground POSTs the user name,
 * session id, language and a fixed start date to the subscription history URL. onPostExecute
 * passes the unparsed response and any exception straight to the listener. Unlike the consumption
 * and list tasks, no JSON parsing happens here, so the listener's type is String.
 */
package com.landeto.app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landeto.app.data.beans.Package;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

public class PackageHistoryGetterTask extends AsyncTask<Void, Void, String> {

	private ITaskListener<String> listener;
	private String userName;
	ArrayList<Package> packages;
	private Exception exception;
	private Context context;
	private String response;

	public PackageHistoryGetterTask(Context pInvokerContext,
			ITaskListener<String> listener, String pUserName) {
		this.context = pInvokerContext;
		this.userName = pUserName;
		this.listener = listener;
		packages = new ArrayList<Package>();

	}

	@Override
	protected String doInBackground(Void... params) {
		String serverResponse = "";

		if (context != null) {
			// The URL resource is a format string whose placeholder is filled with the domain
			// resource.
			String url = context
					.getString(AppVenderResource.string.subscription_history_url, context.getString(AppVenderResource.string.domain));

			List<NameValuePair> postvalues = new ArrayList<NameValuePair>();
			/* the server expects the user name without a leading '+' */
			if (userName.startsWith("+"))
				userName = userName.substring(1);

			// A user name of "+4912345" is posted as "4912345", and names without a leading '+'
			// are sent unchanged. userName must not be null, or startsWith throws.
			postvalues.add(new BasicNameValuePair("username", userName));

			final SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			// An empty string is sent when no session id is stored.
			String sessionId = sharedPreferences.getString("session_id", "");

			postvalues.add(new BasicNameValuePair("sessionid", sessionId));
			postvalues.add(new BasicNameValuePair("language", context
					.getString(AppVenderResource.string.language)));
			// The start date is a fixed constant; it is not taken from the caller.
			postvalues.add(new BasicNameValuePair("startdate", "1980-12-12"));

			PhoenixHttpApi httpApi = new PhoenixHttpApi();

			try {
				serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(
						url, postvalues));
				response=serverResponse;
				Logger.d("Package history List response: " + serverResponse);
			} catch (ConnectException ce) {
				exception = ce;
				Logger.e(ce.getMessage(), ce);

			} catch (IllegalArgumentException e) {
				exception = e;
				Logger.e(e.getMessage(), e);
			} catch (IOException e) {
				exception = e;
				Logger.e(e.getMessage(), e);
			} catch (Exception ex) {
				exception = ex;
				ex.printStackTrace();
			}
		}

		else {
			Log.e("null", "context is null");

		}

		return serverResponse;
	}

	@Override
	protected void onPostExecute(String result) {
		// The listener gets the raw response, or "" after any failure or when the context was
		// null, together with the stored exception.
		listener.onTaskResult(result, exception);
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		listener.onPreExecute();
		super.onPreExecute();
	}

}
