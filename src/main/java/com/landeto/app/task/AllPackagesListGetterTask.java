/*
 * Fetches the package list for the signed-in phone number by posting a form to the vendor base URL
 * on a background thread and handing the raw reply to an ITaskListener. onPreExecute notifies the
 * listener before the request, doInBackground builds and sends the POST, and onPostExecute passes
 * the response with any exception caught during the request. If the context is null or the request
 * fails, the result is an empty string, so a listener should check the exception rather than the
 * text.
 */
package com.landeto.app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

public class AllPackagesListGetterTask extends AsyncTask<Void, Void, String> {
	private Context invokerContext;
private String packageGroup;
private ITaskListener<String> listener;
/**
 * Set on the background thread when the request throws and read in onPostExecute; it stays null on
 * success.
 */
private Exception e;
	private SharedPreferences settings;
	public AllPackagesListGetterTask(Context ctx,ITaskListener<String> listener) {
	invokerContext = ctx;
	this.listener = listener;
	settings = PreferenceManager.getDefaultSharedPreferences(invokerContext);
	}

@Override
	protected String doInBackground(Void... arg0) {
	

	String response = "";
		if (invokerContext != null) {

			// base_url is a format string that takes the domain as its argument.
			String url = invokerContext.getString(AppVenderResource.string.base_url,
					invokerContext.getString(AppVenderResource.string.domain));
			String username = ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo",
					"");
			
			
			
			// The number is sent without a leading plus, e.g. "+441234" is sent as "441234".
			if (username.startsWith("+")) {
				username = username.substring(1);
			}

			List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
			String wid = invokerContext.getString(AppVenderResource.string.partner_id);
			valuePairs.add(new BasicNameValuePair("wid", wid));
			String session_id = ZaldatiaPreference.getAppPrefs().getString("session_id", "");
			valuePairs.add(new BasicNameValuePair("sessionid", session_id));
			valuePairs.add(new BasicNameValuePair("phoneno", username));
			String action = invokerContext
					.getString(AppVenderResource.string.rcs_main_packagelist_url_action);
			valuePairs.add(new BasicNameValuePair("a", action));
			String method = invokerContext
					.getString(AppVenderResource.string.rcs_api_method);
			valuePairs.add(new BasicNameValuePair("m", method));
			String userAgent = ZaldatiaUtil.getUserAgent(invokerContext);
			valuePairs.add(new BasicNameValuePair("fulluseragent", userAgent));
			String av = invokerContext.getString(AppVenderResource.string.app_version);
			valuePairs.add(new BasicNameValuePair("av", av));

			PhoenixHttpApi api = new PhoenixHttpApi();
			// ConnectException is a subclass of IOException, so it must be caught before the
			// IOException clause or that catch would be unreachable and not compile.
			try {
				response = api.doHttpRequest(api.createHttpPost(url, valuePairs));
				Logger.d("PackagesList response: " + response);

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
		
		// The listener is optional; without it the result is dropped.
		if(listener != null){
			listener.onTaskResult(result, e);
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(listener != null){
			listener.onPreExecute();
		}
	}

}
