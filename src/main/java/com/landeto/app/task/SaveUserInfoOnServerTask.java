/*
 * Uploads a user's first name, last name and email together with the phone number and password
 * held in the supplied SharedPreferences, and on success copies the names and email into those
 * same preferences. doInBackground posts the fields to the given url and returns the raw reply or
 * null. onPostExecute takes the text before the first | as a status code, writes the profile keys
 * only when that code is 200, then passes the code to the listener. The listener uses the nested
 * interface rather than ITaskListener and receives no exception.
 */
package com.landeto.app.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Used to store user's entered info on server.
 * 
 */
public class SaveUserInfoOnServerTask extends
		AsyncTask<Void, Void, String> {

	/**
	 * Read for PhoneNo and password in the background, then written with firstName, lastName and
	 * email after a 200 reply.
	 */
	private SharedPreferences sharedPreferences;
	private String url;
	private String firstName;
	private String lastName;
	private String email;
	private String userAgent;
	private SaveUserInfoOnServerTaskListener listener;

	public SaveUserInfoOnServerTask(SharedPreferences sharedPreferences,
			String url, String firstName, String lastName, String email,
			String userAgent) {
		this.sharedPreferences = sharedPreferences;
		this.url = url;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.userAgent = userAgent;
	}

	/**
	 * Use the name and email setters before execute: doInBackground sends the values current at
	 * that point, while onPostExecute saves the values current at completion.
	 */
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Missing keys fall back to empty strings, so the post still goes out with blank phone and
		// password fields.
		String phoneNo = sharedPreferences.getString("PhoneNo", "");
		String password = sharedPreferences.getString("password", "");
		List<NameValuePair> resendRegCodeparams = new ArrayList<NameValuePair>();

		NameValuePair nameValuePair = new BasicNameValuePair("phone", phoneNo);
		resendRegCodeparams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("password", password);
		resendRegCodeparams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("fname", firstName);
		resendRegCodeparams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("lname", lastName);
		resendRegCodeparams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("email", email);
		resendRegCodeparams.add(nameValuePair);

		nameValuePair = new BasicNameValuePair("useragent", userAgent);
		resendRegCodeparams.add(nameValuePair);

		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		String response = null;

		// Timeouts are IOException subtypes and land in the last clause. Every failure leaves
		// response null, which onPostExecute treats as no code.
		try {
			response = httpApi.doHttpRequest(httpApi.createHttpPost(this.url,
					resendRegCodeparams));
			Logger.d("SaveUserInfoOnServerTask server response:" + response);
		} catch (ConnectException exception) {
			Logger.e(exception.getMessage(), exception);
		} catch (IllegalArgumentException exception) {
			Logger.e(exception.getMessage(), exception);
		} catch (IOException exception) {
			Logger.e(exception.getMessage(), exception);
		}

		return response;
	}

	@Override
	protected void onPostExecute(String serverResponse) {
		String code = null;
		StringTokenizer stringTokenizer;
		super.onPostExecute(serverResponse);

		if (!TextUtils.isEmpty(serverResponse)) {

			// StringTokenizer skips leading delimiters, so both 200|Saved and |200|Saved yield
			// 200.
			stringTokenizer = new StringTokenizer(serverResponse, "|");
			code = stringTokenizer.nextToken();
			if (code.equals("200")) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("firstName", firstName);
				editor.putString("lastName", lastName);
				editor.putString("email", email);
				// commit writes synchronously, and here it runs on the main thread because
				// onPostExecute does.
				editor.commit();
			}
		}

		// The listener gets null for an empty or failed reply, and otherwise the first token
		// whether or not it is 200. Unlike the other tasks, it is not cleared afterwards.
		if (listener != null) {
			listener.onResult(code);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onPreExecute();
		}
	}

	public void setTaskListener(SaveUserInfoOnServerTaskListener serverSaveUserInfoListener) {
		this.listener = serverSaveUserInfoListener;
	}

	public interface SaveUserInfoOnServerTaskListener {

		public void onResult(String serverResult);

		public void onPreExecute();

	}
}
