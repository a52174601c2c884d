/*
 * Sends the user's yes/no consent as sendviralsms Y or N to a consent URL built from resources.
 * The stored phone number and the session id go with it. The listener receives the reply and any
 * exception. The phone number is read from preferences when the task is constructed, not when it
 * runs. On any failure, or with a null context, the result passed on is "".
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.landeto.app.R;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class UserConsentTask extends AsyncTask<Void, Void, String> {

	private ITaskListener<String> listener;
	private Exception exception;
	private String response;
	private String userName, password;
	private Context context;
	private String userConsent;
	
	public UserConsentTask(Context context , ITaskListener<String> listener, boolean isAllowed) {
		this.context = context;
		this.userName = ZaldatiaPreference.getString("PhoneNo","");
		this.password = ZaldatiaPreference.getString("password","");
		this.listener = listener;
		// true becomes "Y" and false "N".
		userConsent = isAllowed? "Y" : "N";
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// Stays empty when the context is null or the request throws.
		String userConsentResult = "";
		// Without a context no resource can be read, so the request is skipped and the listener
		// gets "" with a null exception.
		if (context != null) {
            // The consent URL resource is a format string filled with the domain resource.
            String USER_CONSENT_URL = context.getString(R.string.user_consent_url, context.getString(R.string.domain));

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("mdn", userName));
			nameValuePairs.add(new BasicNameValuePair("sendviralsms", userConsent));
			// Session id from default preferences, sent as "" when absent.
			nameValuePairs.add(new BasicNameValuePair("sessionid", PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "")));
			
			PhoenixHttpApi api = new PhoenixHttpApi();
			try {
				HttpPost httpPost = api.createHttpPost(USER_CONSENT_URL, nameValuePairs);
				userConsentResult = api.doHttpRequest(httpPost);
				response = userConsentResult;
				Logger.d("User consent response: " + userConsentResult);

			} catch (ConnectException e) {
				exception = e;
				Logger.e(e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				exception = e;
				Logger.e(e.getMessage(), e);
			} catch (IOException e) {
				exception = e;
				Logger.e(e.getMessage(), e);
			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
			}
		}
		else {
			Logger.e("context is null");
		}
		return userConsentResult;
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null) {
			// Unlike the top-up task, the listener reference is kept after the callback.
			listener.onTaskResult(result, exception);
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onPreExecute();
		}
		super.onPreExecute();
	}

}
