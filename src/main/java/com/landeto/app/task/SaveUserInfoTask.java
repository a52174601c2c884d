/*
 * Posts the user's first name, last name and email to a profile-save endpoint, identifying the
 * user by the stored full phone number and session id from ZaldatiaPreference. It hands the raw
 * reply, with any captured exception, to a listener. The endpoint is built from string resources
 * in doInBackground. Failures are logged, recorded in exception and turned into either an empty
 * reply or, for timeouts, a 408 reply.
 */
package com.landeto.app.task;

import android.content.Context;

import com.landeto.app.R;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class SaveUserInfoTask extends BaseTask {

	private Context invokerContext;
	private ITaskListener<String> taskListener;
	/**
	 * Written in doInBackground on failure and read in onPostExecute; null when the post succeeds.
	 */
	private Exception exception;

	private String firstName;
	private String lastName;
	private String email;

	public SaveUserInfoTask(ITaskListener<String> taskListener, String firstName,
			String lastName, String email, Context context) {
		super(context);
		this.taskListener = taskListener;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.invokerContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (taskListener != null) {
			taskListener.onPreExecute();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		String response = "";
		List<NameValuePair> saveUserParams = new ArrayList<NameValuePair>();

		String phoneNumber = ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo",
				"");
		// A leading + is dropped, so +441234567 is sent as 441234567; a missing preference gives
		// an empty username.
		if (phoneNumber.startsWith("+")) {
			phoneNumber = phoneNumber.substring(1);
		}
		NameValuePair nameValuePair = new BasicNameValuePair("username",
				phoneNumber);
		saveUserParams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("sessionid", ZaldatiaPreference
				.getAppPrefs().getString("session_id", ""));
		saveUserParams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("firstname", firstName);
		saveUserParams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("lastname", lastName);
		saveUserParams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("email", email);
		saveUserParams.add(nameValuePair);

		PhoenixHttpApi httpApi = new PhoenixHttpApi();

		try {
			// The save_user_info_url resource is formatted with the domain resource as its
			// argument, the same pattern RequestPasswordTask uses for its resend endpoint.
			String url = invokerContext.getString(R.string.save_user_info_url,
					invokerContext.getString(R.string.domain));
			String responseToReuse = httpApi.doHttpRequest(httpApi
					.createHttpPost(url, saveUserParams));
			Logger.d("signup service response: " + responseToReuse);
			response = responseToReuse;
		} catch (ConnectException exception) {
			Logger.e(exception.getMessage(), exception);
			this.exception = exception;
		} catch (IllegalArgumentException exception) {
			Logger.e(exception.getMessage(), exception);
			this.exception = exception;
		} catch (ConnectTimeoutException exception) {
			Logger.e(exception.getMessage(), exception);
			this.exception = exception;
			response = "408 " + exception.getMessage();
		} catch (SocketTimeoutException exception) {
			Logger.e(exception.getMessage(), exception);
			this.exception = exception;
			response = "408 " + exception.getMessage();
		} catch (IOException exception) {
			this.exception = exception;
			Logger.e(exception.getMessage(), exception);
		}

		return response;

	}

	@Override
	public void onPostExecute(String response) {
		super.onPostExecute(response);
		if (taskListener != null) {
			taskListener.onTaskResult(response, exception);
			// Cleared so that one result is delivered per listener.
			taskListener = null;
		}
	}

}
