/*
 * Fetches the user's package consumption from the balance service and turns the JSON reply into
 * ConsumedPackage objects for the listener. The constructor reads the full phone number from
 * ZaldatiaPreference, and doInBackground sends it as both username and fromPhone, along with the
 * session id, language, user agent and amountonly=Y. onPostExecute then parses the reply with
 * populatePackages on the UI thread. It passes the resulting list, or null if parsing failed, to
 * the listener together with any network exception. A session-expired status code logs the user
 * out while the reply is being parsed.
 */
package com.landeto.app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landeto.app.data.beans.ConsumedPackage;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class PackageConsumptionGetterTask extends
		AsyncTask<Void, Void, String> {

	private ITaskListener<ArrayList<ConsumedPackage>> listener;
	private String userName;
	/**
	 * Created empty in the constructor; populatePackages appends to it and returns this same list.
	 */
	ArrayList<ConsumedPackage> packages;

	private Exception exception;

	private Context invokerContext;
	private String response;

	public PackageConsumptionGetterTask(Context pInvokerContext,
			ITaskListener<ArrayList<ConsumedPackage>> listener) {
		this.invokerContext = pInvokerContext;
		this.userName = ZaldatiaPreference.getString("fullPhoneNo", "");
		this.listener = listener;
		packages = new ArrayList<ConsumedPackage>();

	}

	@Override
	protected String doInBackground(Void... params) {
		String serverResponse = "";

		// Without a context no request is made, and the empty string is returned as the response.
		if (invokerContext != null) {

			// The URL resource is a format string whose placeholder is filled with the domain
			// resource.
			String url = invokerContext.getString(
					AppVenderResource.string.check_balance_with_package_url,
					invokerContext.getString(AppVenderResource.string.domain));
			
			List<NameValuePair> postvalues = new ArrayList<NameValuePair>();

			postvalues.add(new BasicNameValuePair("username", userName));

			final SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(invokerContext);
			String sessionId = sharedPreferences.getString("session_id", "");

			postvalues.add(new BasicNameValuePair("sessionid", sessionId));
			postvalues.add(new BasicNameValuePair("language", invokerContext.getString(AppVenderResource.string.language)));
			postvalues.add(new BasicNameValuePair("fromPhone", userName));

			String ua = ZaldatiaUtil.getUserAgent(invokerContext);
			postvalues.add(new BasicNameValuePair("fulluseragent", ua));
			postvalues.add(new BasicNameValuePair("amountonly", "Y"));

			PhoenixHttpApi httpApi = new PhoenixHttpApi();

			try {
				serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(
						url, postvalues));
				response=serverResponse;
				Logger.d("Package consumption response: " + serverResponse);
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
			Log.e("null", "invokerContext is null");

		}

		return serverResponse;
	}

	@Override
	protected void onPostExecute(String result) {
		// An empty or non-JSON response makes populatePackages return null, so the listener
		// receives null along with whatever exception was stored.
		packages = populatePackages(result,invokerContext.getString(AppVenderResource.string.domain));
		listener.onTaskResult(packages, exception);
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		listener.onPreExecute();
		super.onPreExecute();
	}

	public ArrayList<ConsumedPackage> populatePackages(String jsonString,String domain) {
		try {
			JSONObject jobj = new JSONObject(jsonString);

			// optInt yields 0 when statusCode is missing or not a number. The code is compared as
			// text, ignoring case, with the OK and session-expired resource strings: a statusCode
			// of 200 matches only if the resource string reads "200".
			int code = jobj.optInt("statusCode");
			
			if (invokerContext.getString(AppVenderResource.string.server_java_ok_resp)
					.equalsIgnoreCase(code+"")) {
				
				// getJSONArray throws if userPackagesList is absent, and the catch below turns
				// that into a null result. So does a ConsumedPackage constructor that throws,
				// though entries already added stay in packages.
				JSONArray myJArray = jobj.getJSONArray("userPackagesList");

				for (int i = 0; i < myJArray.length(); i++) {
					ConsumedPackage pack = new ConsumedPackage(myJArray.getJSONObject(i));
					packages.add(pack);
				}
			}
			
			else if (invokerContext.getString(AppVenderResource.string.server_java_session_expired_resp)
					.equalsIgnoreCase(code+"")) {
				// On an expired session, no packages are added and the list is returned after
				// logging out; any other status code also returns the list unchanged.
				Utils.Logout(invokerContext);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return packages;
	}
}
