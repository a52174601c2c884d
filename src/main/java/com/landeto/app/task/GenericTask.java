/*
 * Sends a form-encoded POST to the base API URL and hands the response text to a listener. Every
 * entry of the request bundle becomes a form field. Fixed fields are appended after them: partner
 * id, method "api", full user agent and app version. User and device fields are added too when the
 * bundle's "a" value names the rate-feedback action. The request runs in doInBackground, while
 * onPreExecute and onPostExecute relay to the listener on the UI thread, and any caught failure is
 * kept in exception so the listener receives it with the response.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.landeto.app.R;
import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GenericTask extends AsyncTask<Void,Void,String> {

	Context invokerContext;
	ITaskListener<String> listner = null;
	/**
	 * Set on the worker thread by doInBackground and read in onPostExecute; it stays null when the
	 * request succeeded.
	 */
	Exception exception = null;
	Bundle bundle = null;

	public GenericTask(Context context,
			ITaskListener<String> taskListener, Bundle request) {

		this.invokerContext = context;
		this.listner = taskListener;
		this.bundle = request;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (this.listner != null) {
			this.listner.onPreExecute();
		}
	}

	@Override
	protected String doInBackground(Void... params) {

		// Starts empty, so a missing context or a failed request still gives the listener ""
		// rather than null.
		String serverReponse = "";
		if (invokerContext != null) {
			// The base_url resource is a format string that is filled with the domain resource.
			String url = invokerContext.getString(R.string.base_url,invokerContext.getString(R.string.domain));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// Bundle.getString returns null for entries whose value is not a String, so such
			// entries are sent as fields with a null value.
			Iterator<String> iterator = bundle.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = bundle.getString(key);
				nameValuePairs.add(new BasicNameValuePair(key, value));
			}

			// The "a" entry was already added as a field by the loop above; here it only decides
			// whether addCustomParams appends extra fields.
			String api = bundle.getString("a");
			addCustomParams(nameValuePairs, api);

			String wid = invokerContext.getString(R.string.partner_id);
			nameValuePairs.add(new BasicNameValuePair("wid", wid));

			String m = "api";
			nameValuePairs.add(new BasicNameValuePair("m", m));

			String fulluseragent = ZaldatiaUtil.getUserAgent(invokerContext);
			nameValuePairs.add(new BasicNameValuePair("fulluseragent",
					fulluseragent));

			String av = invokerContext.getString(R.string.app_version);
			nameValuePairs.add(new BasicNameValuePair("av", av));

			PhoenixHttpApi httpApi = new PhoenixHttpApi();
			try {
				// Each catch below records the exception for the listener, and serverReponse keeps
				// its empty value in those cases.
				serverReponse = httpApi.doHttpRequest(httpApi.createHttpPost(url, nameValuePairs));
				Logger.d("PackagesList response: " + serverReponse);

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

		} else {
			Log.e("null", "context is null");
		}
		return serverReponse;
	}

	private void addCustomParams(List<NameValuePair> nameValuePairs, String api) {
		UserInfo userInfo = ZaldatiaPreference.getUserInfo(invokerContext);
		// Only the rate-feedback action gets username, device id, OS release, app version and user
		// agent; any other action adds nothing. The "useragent" field here is sent in addition to
		// the "fulluseragent" field from doInBackground.
		if (api.equals(invokerContext.getString(R.string.app_rate_feedback))) {
			nameValuePairs.add(new BasicNameValuePair("uname", userInfo
					.getUsername()));

			nameValuePairs.add(new BasicNameValuePair("imei", CallUtil
					.getDeviceId()));

			nameValuePairs.add(new BasicNameValuePair("osv",
					Build.VERSION.RELEASE));

			nameValuePairs.add(new BasicNameValuePair("apv", ZaldatiaUtil
					.getAppVersion(invokerContext)));

			nameValuePairs.add(new BasicNameValuePair("useragent",
					ZaldatiaUtil.getUserAgent(invokerContext)));
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (listner != null) {
			listner.onTaskResult(result, exception);
		}

	}

}
