/*
 * Subscribes the signed-in user to a package, and can send it as a gift to another user.
 * doInBackground reads the full phone number from app preferences and drops a leading plus. It
 * posts it with the session id, package id, auto-renew flag and language, adding giftedusername
 * only when a gift recipient is given. The reply, or null on any caught failure, goes to the
 * listener with the stored exception, and the listener is then released.
 */
package com.landeto.app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaPreference;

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

/**
 * Async task to subscribe for a package, optionally as a gift to another user.
 */
public class SubscribeaPackageTask extends AsyncTask<Void, Void, String> {

	private ITaskListener<String> listener;
	private Context invokercontext;
	private Exception exception;
	private String packageId;
	private String sessionId;
	private String autoRenew;
	/**
	 * The "" default is replaced by the constructor argument, which may be null or empty.
	 */
	private String giftedUserName = "";

	public SubscribeaPackageTask(Context invokerContext,
			ITaskListener<String> listener, String sessionId, String packageId,
			String autoRenew, String giftedUserName) {
		this.listener = listener;
		invokercontext = invokerContext;
		this.sessionId = sessionId;
		this.autoRenew = autoRenew;
		this.packageId = packageId;
		this.giftedUserName = giftedUserName;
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
		final SharedPreferences preferences = ZaldatiaPreference.getAppPrefs();
		String fullPhone = preferences.getString("fullPhoneNo",
				"");
		// "+44123" is sent as "44123", and a number without a plus is sent unchanged. A missing
		// preference gives "".
		if (fullPhone.startsWith("+")) {
			fullPhone = fullPhone.substring(1);
		}

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sessionid", sessionId));
		nameValuePairs.add(new BasicNameValuePair("packageid", packageId));
		nameValuePairs.add(new BasicNameValuePair("username", fullPhone));
		nameValuePairs.add(new BasicNameValuePair("autorenew", autoRenew));
		nameValuePairs.add(new BasicNameValuePair("language", invokercontext
				.getString(AppVenderResource.string.language)));

		// With a null or empty recipient the field is left out, so the request is an ordinary
		// subscription for the user.
		if (giftedUserName != null
				&& !TextUtils.isEmpty(giftedUserName)) {
			nameValuePairs.add(new BasicNameValuePair("giftedusername",
					giftedUserName));
		}

		final PhoenixHttpApi httpApi = new PhoenixHttpApi();
		// Starts as null, not "", so on every caught failure the listener receives a null response
		// next to a non-null exception.
		String serverResponse = null;
		try {
			// The subscribe URL is the subscribe_package_url resource with the domain filled in.
			final String url = invokercontext.getString(
					AppVenderResource.string.subscribe_package_url,
					invokercontext.getString(AppVenderResource.string.domain));
			HttpPost post = httpApi.createHttpPost(url, nameValuePairs);
			serverResponse = httpApi.doHttpRequest(post);
		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (ConnectTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			String timeoutResponse = HttpURLConnection.HTTP_CLIENT_TIMEOUT + " "
					+ e.getMessage();
		} catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			String timeoutResponse = HttpURLConnection.HTTP_CLIENT_TIMEOUT + " "
					+ e.getMessage();
		} catch (IOException e) {
			exception = e;
			Logger.e(e.getMessage(), e);
		}

		return serverResponse;
	}

	@Override
	public void onPostExecute(String serverResponse) {
		super.onPostExecute(serverResponse);

		if (listener != null) {
			// Called at most once: the listener is cleared right after.
			listener.onTaskResult(serverResponse, exception);
			listener = null;
		}
	}
}
