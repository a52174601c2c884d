/*
 * Carries the values given to the constructor into a single form POST on a background thread and
 * reports the server's text reply to the listener. Eleven fields come straight from constructor
 * arguments, and language comes from the app's string resources. The URL is the profile
 * registration format resource filled with the domain. Failures are caught and stored, timeouts
 * are reported as a reply starting with "408 ", and the listener is notified at most once.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Submits the user's profile registration (EPR) data to the server.
 */
public class ProfileRegisterationSubmitter extends
		AsyncTask<Void, Void, String> {

	/**
	 * May be null; every call on it is guarded by a null check.
	 */
	private ITaskListener<String> taskListener;
	private Exception exception;
	private String fullName;
	private String address;
	private String occupation;
	private String dob;
	private String idNumber;
	private String gender;
	private String idType;
	private String sessionId;

	private String mdn;
	private String password;
	private String username;

	private Context invokercontext;

	/**
	 * Values are stored exactly as given; nothing is checked or trimmed here, so the server
	 * receives each one unchanged.
	 */
	public ProfileRegisterationSubmitter(ITaskListener<String> taskListener,
			String username, String mdn, String password, String fullName,
			String address, String occupation, String dob, String idNumber,
			String gender, String idType, String sessionId, Context context) {

		this.taskListener = taskListener;

		this.fullName = fullName;
		this.address = address;
		this.occupation = occupation;
		this.dob = dob;
		this.idNumber = idNumber;
		this.gender = gender;
		this.idType = idType;
		this.sessionId = sessionId;
		// The context is used later for the language and URL resources, so it must not be null
		// when the task runs.
		this.invokercontext = context;
		this.password = password;
		this.mdn = mdn;
		this.username = username;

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

		// The form keys are the server's field names and differ from some Java names: idNumber is
		// sent as identityno, idType as identitytype and fullName as fullname.
		List<NameValuePair> postvalues = new ArrayList<NameValuePair>();

		postvalues.add(new BasicNameValuePair("username", username));
		postvalues.add(new BasicNameValuePair("mdn", mdn));
		postvalues.add(new BasicNameValuePair("password", password));
		postvalues.add(new BasicNameValuePair("occupation", occupation));

		postvalues.add(new BasicNameValuePair("address", address));
		postvalues.add(new BasicNameValuePair("gender", gender));
		postvalues.add(new BasicNameValuePair("identityno", idNumber));
		postvalues.add(new BasicNameValuePair("identitytype", idType));
		postvalues.add(new BasicNameValuePair("sessionid", sessionId));
		postvalues.add(new BasicNameValuePair("fullname", fullName));
		postvalues.add(new BasicNameValuePair("language", invokercontext
				.getString(AppVenderResource.string.language)));

		postvalues.add(new BasicNameValuePair("dob", dob));

		PhoenixHttpApi httpApi = new PhoenixHttpApi();

		String serverResponse = "";
		try {
			// The URL is resolved from the resources inside the try block, so if it is not a valid
			// URL, the IllegalArgumentException catch below reports it as a failure.
			serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(invokercontext
					.getString(AppVenderResource.string.profile_registeration__url, invokercontext.getString(AppVenderResource.string.domain)), postvalues));

			Logger.d("epr service response: " + serverResponse);

		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			exception = e;

		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (ConnectTimeoutException e) {
			// A timeout replaces the empty response with "408 " plus the message, e.g. "408 Read
			// timed out". Both timeout catches must stay above the IOException catch.
			Logger.e(e.getMessage(), e);
			exception = e;
			serverResponse = "408 " + e.getMessage();
		} catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			serverResponse = "408 " + e.getMessage();
		} catch (IOException e) {
			// Any other I/O failure leaves the response as "", so the listener sees an empty
			// string together with the exception.
			exception = e;
			Logger.e(e.getMessage(), e);
		}

		return serverResponse;
	}

	@Override
	public void onPostExecute(String serverResponse) {
		super.onPostExecute(serverResponse);
		if (taskListener != null) {
			// On a timeout, both the "408 ..." response and the exception are set at once.
			taskListener.onTaskResult(serverResponse, exception);

			/* prevent repeated results */
			taskListener = null;
		}
	}

}
