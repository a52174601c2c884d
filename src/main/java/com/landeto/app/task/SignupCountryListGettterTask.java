/*
 * Fetches the signup country list from the server on a background thread and hands it to a
 * listener on the main thread, together with the country the server detected for this user.
 * doInBackground posts the partner id, user agent, app version, action and method as form fields,
 * and stores any network failure in the exception field. onPostExecute turns the JSON reply into
 * an ordered map from country name to country code. It then clears the listener, so the result is
 * delivered only once.
 */
package com.landeto.app.task;

import android.content.Context;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class SignupCountryListGettterTask extends BaseTask {

	private CountryITaskListener<LinkedHashMap<String, String>> taskListener;
	private Context invokerContext;
	private Exception exception;
	/**
	 * Created on first use and returned to the listener. Keys are country names kept in insertion
	 * order, so a repeated name keeps its first position but takes the later code.
	 */
	private LinkedHashMap<String, String> countryList;
	/**
	 * Start as empty strings, so the listener gets "" rather than null when the reply cannot be
	 * parsed or has no detected country.
	 */
	private String myCountryCode="";
	private String myCountryName="";

	public SignupCountryListGettterTask(
			CountryITaskListener<LinkedHashMap<String, String>> taskListener,
			Context c) {
		super(c);
		this.taskListener = taskListener;
		this.invokerContext = c;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (this.taskListener != null) {
			this.taskListener.onPreExecute();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("wid", invokerContext
				.getString(AppVenderResource.string.partner_id)));
		String fullUserAgent = ZaldatiaUtil.getUserAgent(invokerContext);
		nameValuePairs
				.add(new BasicNameValuePair("fulluseragent", fullUserAgent));

		String appVersion = invokerContext.getString(AppVenderResource.string.app_version);
		nameValuePairs.add(new BasicNameValuePair("av", appVersion));

		nameValuePairs.add(new BasicNameValuePair("a", invokerContext
				.getString(AppVenderResource.string.get_countries_url_action)));

		nameValuePairs.add(new BasicNameValuePair("m", invokerContext
				.getString(AppVenderResource.string.api_method)));

		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		String serviceResponse = "";
		try {
			HttpPost httpPost = httpApi.createHttpPost(getUrl(),
					nameValuePairs);
			serviceResponse = httpApi.doHttpRequest(httpPost);
			Logger.d("city service response: "
					+ serviceResponse);

		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (ConnectTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			// A timeout still yields a non-empty response: "408 " followed by the exception
			// message. The exception field is set as well.
			serviceResponse = HttpURLConnection.HTTP_CLIENT_TIMEOUT + " "
					+ e.getMessage();
		} catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			serviceResponse = HttpURLConnection.HTTP_CLIENT_TIMEOUT + " "
					+ e.getMessage();
		} catch (IOException e) {
			// Other I/O failures leave the response as the empty string it started with.
			exception = e;
			Logger.e(e.getMessage(), e);
		}

		return serviceResponse;
	}

	@Override
	public void onPostExecute(String serviceResponse) {
		super.onPostExecute(serviceResponse);
		if (this.taskListener != null) {
			// Java evaluates arguments left to right, so the extraction runs first and fills the
			// detected name and code fields before they are read here.
			this.taskListener.onTaskResult(extractCountryListFromResponse(serviceResponse),myCountryName,myCountryCode, exception);
			this.taskListener = null;
		}
	}

	private LinkedHashMap<String, String> extractCountryListFromResponse(
			String serviceResponse) {
		if (countryList == null) {
			countryList = new LinkedHashMap<String, String>();
		}
		// When this yields null, the map is returned without new entries, and it is empty if this
		// is the first parse.
		JSONObject jsonTopObject = ZaldatiaUtil.extractValidResponse(null,
				serviceResponse, invokerContext);
		if(jsonTopObject!=null){
			JSONObject jsonmyCountry = jsonTopObject.optJSONObject("detectedCountry");
			// A missing detectedCountry object is replaced by an empty one, so both optString
			// calls below return "".
			if (jsonmyCountry == null) {
				jsonmyCountry = new JSONObject();
			}
			final String myCountryName = jsonmyCountry.optString("countryName");
			final String myCountryCode = jsonmyCountry.optString("countryCode");
			this.myCountryCode= ""+myCountryCode;
			this.myCountryName = myCountryName;

			final JSONArray jsonArray = jsonTopObject
					.optJSONArray("countryList");
			// Each element's name and code are read with optString, which gives "" for a missing
			// key.
			for (int i = 0; i < jsonArray.length(); i++) {

				String countryName = jsonArray.optJSONObject(i).optString(
						"countryName");
				String countryCode = jsonArray.optJSONObject(i).optString(
						"countryCode");

				// the detected country is reported separately
				if(!countryCode.equalsIgnoreCase(myCountryCode)){
					countryList.put(countryName, countryCode);
				}
			}
		}

		return countryList;

	}
}
