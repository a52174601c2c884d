/*
 * Tells the server that the user skipped a prompt. It posts the stored phone number, password and
 * session id, plus the user agent, to a URL built from the skip_epr resource with the domain
 * filled in. Unlike the BaseTask subclasses, it extends AsyncTask directly and catches every
 * exception in one block. The raw reply or the caught exception goes to the listener once.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Task to notify server that user has skipped EPR popup.
 */
public class SkipEPRTask extends AsyncTask<Void, Void, String>{

	private ITaskListener<String> listener;
	private Context invokercontext;
	private Exception exception;
	
	public SkipEPRTask(ITaskListener<String> listener, Context context ){
		this.listener = listener;
		invokercontext = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onPreExecute();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		
		// getString with a format argument puts the domain resource into the skip_epr string to
		// build the full URL.
		String url = invokercontext.getString( 
				AppVenderResource.string.skip_epr,invokercontext.getString(AppVenderResource.string.domain));
		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// All three values come from stored preferences with "" as the default, so a missing key
		// sends an empty field.
		nameValuePairs.add(new BasicNameValuePair("username", ZaldatiaPreference.getString(
				"PhoneNo", "")));
		nameValuePairs.add(new BasicNameValuePair("password", ZaldatiaPreference.getString(
				"password", "")));
		nameValuePairs.add(new BasicNameValuePair("sessionid", ZaldatiaPreference.getString(
				"session_id", "")));
		nameValuePairs.add(new BasicNameValuePair("useragent", ZaldatiaUtil.getUserAgent(invokercontext)));

		String serviceResponse = "";
		try {
			HttpPost httpPost = httpApi.createHttpPost(url, nameValuePairs);
			serviceResponse = httpApi.doHttpRequest(httpPost);

		} catch (Exception e) {
			e.printStackTrace();
			exception  = e;
		}
		return serviceResponse;
	}
	@Override
	public void onPostExecute(String serviceResponse) {
		super.onPostExecute(serviceResponse);		
		if (listener != null) {
			listener.onTaskResult(serviceResponse, exception);
			listener = null;
		}
	}

}
