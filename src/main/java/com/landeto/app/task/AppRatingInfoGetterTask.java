/*
 * Asks the server whether the user should be prompted to rate the app and stores the yes/no answer
 * in preferences. doInBackground posts the user name as phonenumber to the
 * should_rate_app_on_market_url address, reads the rateapp field from the JSON reply and saves it;
 * the task takes no listener, so the stored preference is its outward effect.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;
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
import org.json.JSONException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class AppRatingInfoGetterTask extends AsyncTask<Void, Void, String> {
	
	/**
	 * Public mutable holder for the rating-prompt state; DORMANCY_PERIOD works out as 30 * 24 * 60
	 * * 60 * 1000 = 2,592,000,000 ms.
	 */
	public static class AppRatingInfo{
		
		// 30 days in milliseconds
		public static final long DORMANCY_PERIOD = 2592000000L;
		public boolean isRatingCriteriaMet;
		public Long nextPromptDate;
		public boolean willUserRateApp;
	}

	AppRatingInfo appRatingInfo;
	private Context context;

	public AppRatingInfoGetterTask(Context ctx) {
		context = ctx;
	}

	@Override
	protected String doInBackground(Void... arg0) {
		String response = "";
		if (context != null) {

			String url = context.getString(AppVenderResource.string.should_rate_app_on_market_url, context
					.getString(AppVenderResource.string.domain));

			List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();

			String uname = ZaldatiaPreference.getUserName(context);
			valuePairs.add(new BasicNameValuePair("phonenumber", uname));

			PhoenixHttpApi api = new PhoenixHttpApi();
			try {
				response = api.doHttpRequest(api.createHttpPost(url, valuePairs));
				JSONObject rate_app_response = new JSONObject(response);
				// YES in any casing counts as true and any other value as false; a missing rateapp
				// key throws JSONException, so the preference is left unchanged.
				boolean willUserRateApp = rate_app_response
						.getString("rateapp")
						.equalsIgnoreCase("YES") ? true : false;
				ZaldatiaPreference.setUserWillRateAppCriteria(context, willUserRateApp);
			} catch (ConnectException e) {
				Logger.e(e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				Logger.e(e.getMessage(), e);
			} catch (IOException e) {
				Logger.e(e.getMessage(), e);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("null", "context is null");
		}

		return response;
	}

}
