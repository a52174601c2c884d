/*
 * Asks the server for the user's verification status and stores the home country MCC that a valid
 * reply contains. The constructor reads the credentials from preferences on the calling thread.
 * doInBackground posts them together with device and app details. onPostExecute splits the
 * pipe-delimited reply and writes the MCC into the CurrentLocation singleton only when the first
 * field is "200" and at least four fields exist. Failures are only logged, so a failed request
 * leaves the stored MCC unchanged, and no listener is notified.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.landeto.app.R;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.utils.country.CurrentLocation;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * @description An asynchronous task that fetches the home country MCC from the server
 */
public class HomeCountryMCCGetterTask extends AsyncTask<Void, Void, String> {

	private String userName;
	private String password;
	public static final String RESPONSE_TOKEN_VERIFIED = "VERIFIED";
	private Context context;

	public HomeCountryMCCGetterTask(Context ctx) {
		this.context = ctx;
		// Captured at construction, so credential changes made after the task is created are not
		// sent.
		userName = ZaldatiaPreference.getUserName(context);
		password = ZaldatiaPreference.getPassword(context);
	}

	@Override
	protected String doInBackground(Void... params) {

		// Stays empty on failure, which onPostExecute treats as nothing to store.
		String serverReponse = "";
		if (context != null) {
			String url = context.getString(R.string.user_verification_status_url,
					context.getString(R.string.domain));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("uname", userName));
			nameValuePairs.add(new BasicNameValuePair("passwd", password));
			nameValuePairs.add(new BasicNameValuePair("imei", CallUtil
					.getDeviceId()));
			nameValuePairs.add(new BasicNameValuePair("osv",
					Build.VERSION.RELEASE));
			nameValuePairs.add(new BasicNameValuePair("apv", ZaldatiaUtil
					.getAppVersion(context)));
			nameValuePairs.add(new BasicNameValuePair("useragent",
					ZaldatiaUtil.getUserAgent(context)));

			PhoenixHttpApi httpApi = new PhoenixHttpApi();
			try {
				serverReponse = httpApi.doHttpRequest(httpApi.createHttpPost(url, nameValuePairs));

			} catch (ConnectException e) {
				Logger.e(e.getMessage(), e);
			} catch (IllegalArgumentException e) {

				Logger.e(e.getMessage(), e);

			} catch (ConnectTimeoutException e) {
				Logger.e(e.getMessage(), e);

			} catch (IOException e) {
				Logger.e(e.getMessage(), e);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			Log.e("null", "context is null");
		}
		return serverReponse;
	}

	@Override
	protected void onPostExecute(String serverResponse) {
		if (serverResponse != null && serverResponse.length() > 0) {
			// split takes a regex, so the pipe is escaped. For example "200|x|y|310" gives four
			// fields, with status "200" and "310" at index 3 as the MCC.
			String[] response = serverResponse.split("\\|");
			if (response.length > 3 && response[0].equals("200")) {
				// Server Response was OK and Valid, so set the home country MCC
				CurrentLocation.getInstance(context).setHomeCountryMCC(response[3]);
			}
		}
		super.onPostExecute(serverResponse);
	}
}
