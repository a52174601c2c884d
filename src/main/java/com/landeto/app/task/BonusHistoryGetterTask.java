/*
 * Fetches the bonus history by posting the stored phone number, password, session id and vendor
 * language to bonus_history_url, then hands the raw reply and any caught exception to the
 * listener. Credentials are read from ZaldatiaPreference in the constructor, while the session id
 * is read from the default shared preferences when the request runs. A session change between
 * construction and execution is therefore picked up, but a credential change is not.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

public class BonusHistoryGetterTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private String userName;
	private String password;
	private String response;
	private Exception e;
	private ITaskListener<String> listener;

	/**
	 * The listener is required: onPreExecute and onPostExecute call it without a null check.
	 */
	public BonusHistoryGetterTask(Context ctx,ITaskListener<String> listener) {
		context = ctx;
		userName = ZaldatiaPreference.getString("PhoneNo", "");
		password = ZaldatiaPreference.getString("password", "");
		this.listener = listener; 
	}

	@Override
	protected String doInBackground(Void... arg0) {

		// Stays empty when the context is null or the request throws.
		String response = "";
		if (context != null) {
			String url = context.getString(AppVenderResource.string.bonus_history_url,
					context.getString(AppVenderResource.string.domain));

			List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
			valuePairs.add(new BasicNameValuePair("username", userName));
			valuePairs.add(new BasicNameValuePair("password", password));
			valuePairs.add(new BasicNameValuePair("sessionid",
					PreferenceManager.getDefaultSharedPreferences(context).getString("session_id",
							"")));
			String language = context.getString(AppVenderResource.string.language);
			valuePairs.add(new BasicNameValuePair("language", language));
			PhoenixHttpApi api = new PhoenixHttpApi();
			// ConnectException must precede IOException because it is a subclass; any other
			// exception is caught last and is also stored for the listener.
			try {
				response = api.doHttpRequest(api.createHttpPost(url, valuePairs));
				// Also kept in the response field, which stays null rather than empty when the
				// request fails.
				this.response = response;
				Logger.d("Package consumption response: " + response);

			} catch (ConnectException e) {
				this.e = e;
				Logger.e(e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				this.e = e;
				Logger.e(e.getMessage(), e);
			} catch (IOException e) {
				this.e = e;
				Logger.e(e.getMessage(), e);
			} catch (Exception e) {
				this.e = e;
				e.printStackTrace();
			}
		} else {
			Log.e("null", "context is null");
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		listener.onTaskResult(result, e);
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		listener.onPreExecute();
		super.onPreExecute();
	}
}
