/*
 * Loads the list of available packages. doInBackground POSTs the user name, the session id and
 * sourcetype=android to the packages list URL. onPostExecute parses the reply as a JSON array of
 * Package objects and hands the list, with any exception, to the listener. Parsing runs on the UI
 * thread and yields null whenever the reply is not a JSON array, including the empty string
 * returned after a failed request.
 */
package com.landeto.app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.landeto.app.data.beans.Package;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import resource.whitelabel.vender.AppVenderResource;

public class PackagesListGetterTask extends AsyncTask<Void, Void, String> {

	private ITaskListener<ArrayList<Package>> listener;
	private String userName;
	/**
	 * Created empty in the constructor; populatePackages appends to it and returns this same list.
	 */
	ArrayList<Package> packages;
	private Exception exception;
	private Context context;
	private String response;

	public PackagesListGetterTask(Context pInvokerContext,
			ITaskListener<ArrayList<Package>> listener, String pUserName) {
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
					.getString(AppVenderResource.string.packages_list_url,  context.getString(AppVenderResource.string.domain));

			List<NameValuePair> postvalues = new ArrayList<NameValuePair>();

			postvalues.add(new BasicNameValuePair("username", userName));
			// The session id comes from ZaldatiaPreference's prefs, not the default shared
			// preferences used by the other tasks.
			final SharedPreferences sharedPreferences = ZaldatiaPreference
					.getAppPrefs();

			// An empty string is sent when no session id is stored.
			postvalues.add(new BasicNameValuePair("sessionid", sharedPreferences
					.getString("session_id", "")));
			postvalues.add(new BasicNameValuePair("sourcetype", "android"));

			PhoenixHttpApi httpApi = new PhoenixHttpApi();

			try {
				serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(
						url, postvalues));
				response=serverResponse;
				Logger.d("PackagesList response: " + serverResponse);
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
				// This last catch keeps any remaining exception from the request, so the response
				// stays "" and populatePackages later returns null.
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
		packages = populatePackages(result, context
				.getString(AppVenderResource.string.domain));
		// exception is set only by request failures, not by parsing. So a null list with a null
		// exception means the server answered, but not with a parseable JSON array.
		listener.onTaskResult(packages, exception);

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		listener.onPreExecute();
		super.onPreExecute();
	}

	public ArrayList<Package> populatePackages(String jsonString, String domain) {
		try {
			// Each element must be a JSON object that Package can be built from. The first bad
			// element aborts the loop and the method returns null, though the elements added
			// before it stay in packages.
			JSONArray jArray = new JSONArray(jsonString);
			for (int i = 0; i < jArray.length(); i++) {
				Package pack = new Package(jArray.getJSONObject(i));
				packages.add(pack);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return packages;
	}
}
