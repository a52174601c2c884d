/*
 * Posts an in-app purchase receipt to the server and reports the reply to a listener. The request
 * carries the user name, the session id kept in app preferences and the purchase JSON as
 * "appdata". It also carries the app version, the default locale, a signature field and the
 * amount. The listener is called on the UI thread before the request, and called once afterwards
 * with the response text and any caught exception. On failure the text is empty.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.landeto.app.R;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class IAPPackgeConsumeTask extends AsyncTask<Void,Void,String> {

	private Context context;
	private String userName;
	private String iapOriginalJSON;
	private ITaskListener<String> listener;
	private String response;
	private Exception exception;
	private final String amount;

	ArrayList<com.landeto.app.data.beans.Package> packages;

	/**
	 * The listener must be non-null, since onPreExecute and onPostExecute call it without a check.
	 */
	public IAPPackgeConsumeTask(Context ctx,
									ITaskListener<String> listener,
									String pUserName,
									String iapOriginalJSON,
									String amount) {
		this.context = ctx;
		this.userName=pUserName;
		this.iapOriginalJSON=iapOriginalJSON ;
		this.listener=listener;
		this.amount = amount;
	}

	@Override
	protected String doInBackground(Void... params) {
		String serverReponse = "";
		if (context != null) {
			String url = context.getString(R.string.send_iap_google_receipt_url, context.getString(R.string.domain));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username",userName ));
			// The session id is read from app preferences when the task runs, not when it is
			// built, so it reflects the session current at send time; the default applies when
			// none has been stored.
			nameValuePairs.add(new BasicNameValuePair("sessionid",ZaldatiaPreference.getAppPrefs().getString("session_id", "")));
			nameValuePairs.add(new BasicNameValuePair("appdata",iapOriginalJSON));
			nameValuePairs.add(new BasicNameValuePair("version",context.getString(R.string.app_version)));
			nameValuePairs.add(new BasicNameValuePair("locale",context.getString(R.string.default_language)));
			nameValuePairs.add(new BasicNameValuePair("signature",""));
			nameValuePairs.add(new BasicNameValuePair("amount", amount));
			PhoenixHttpApi httpApi = new PhoenixHttpApi();
			try {
				serverReponse = httpApi.doHttpRequest(httpApi.createHttpPost(url, nameValuePairs));
				response=serverReponse;
				Logger.d("PackagesList response: " + serverReponse);

			} catch (ConnectException e) {
				// Each catch keeps the exception for onPostExecute while serverReponse stays
				// empty.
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
		} else {
			Log.e("null", "context is null");
		}
		return serverReponse;
	}

	@Override
	protected void onPostExecute(String serverReponse) {
		listener.onTaskResult(serverReponse, exception);
		super.onPostExecute(serverReponse);
	}

	@Override
	protected void onPreExecute()
	{
		listener.onPreExecute();
		super.onPreExecute();
	}
}
