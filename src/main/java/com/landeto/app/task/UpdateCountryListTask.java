/*
 * Fetches the country list in the background through the shared country service and reports the
 * outcome to a listener. The service receives the URL, database version, user agent, multilang
 * value and language. The listener is called once, with either the returned string or null plus
 * the exception that stopped the call.
 */
package com.landeto.app.task;

import android.os.AsyncTask;

import com.landeto.app.service.ServiceFactory;

public class UpdateCountryListTask extends AsyncTask<Void, Void, String> {

	private Exception exception;
	private ITaskListener<String> listener;
	private String version;
	private String url;
	private String userAgent;
	private String language;

	/**
	 * @param listener listener to listen AsyncTask phases 
	 * @param url url of country service
	 * @param version version of country db file  
	 * @param userAgent http user-agent
	 */
	public UpdateCountryListTask(ITaskListener<String> listener, String url, String version,
								 String userAgent, String multilang, String language) {
		this.listener = listener;
		this.version = version;
		this.url = url;
		this.userAgent = userAgent;
		this.multilang = multilang;
		this.language = language;
	}

	/**
	 * Set in the constructor like the other fields, although it is declared after it.
	 */
	private String multilang;

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onTaskResult(result, exception);
			listener = null;
		}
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
		String result = null;
		try {

			result = ServiceFactory.getInstance().getCountryService().updatCountryList(url, version, userAgent, multilang, language);

		} catch (Exception e) {
			exception = e;
			e.printStackTrace();

		}
		// Null whenever the service threw, in which case the exception field is non-null.
		return result;
	}

	/**
	 * Replaces the listener; one set after onPostExecute has already run receives no callback.
	 */
	public void setTaskListener(ITaskListener<String> listener) {
		this.listener = listener;
	}

}
