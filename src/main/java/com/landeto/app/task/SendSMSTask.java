/*
 * Sends an SMS text to one or more numbers through the message service from ServiceFactory, then
 * passes the trimmed server reply, or null with the captured exception, to a listener. The sender
 * identity comes from the default SharedPreferences, with fullPhoneNo as the user name and
 * session_id as the session, plus the device user agent.
 */
package com.landeto.app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.landeto.app.service.ServiceFactory;
import com.landeto.app.utils.ZaldatiaUtil;

import java.util.HashMap;
import java.util.Map;

public class SendSMSTask extends AsyncTask<Void, Void, String> {

	private ITaskListener<String> listener;
	private String smsText;
	private String toNumbers;
	private Exception exception;
	private Context context;
	private String url;
	private String dialedNumber;
	private Map<String, String> numberList = new HashMap<String, String>();
	private int sessionExpire;
	private int successReponse;
	private String language;
	private String multilang;

	public SendSMSTask(Context context, ITaskListener<String> smsTaskListener,
			String url, String smsText, String toNumbers, String multilang,
			String language) {
		this.listener = smsTaskListener;
		this.smsText = smsText;
		this.toNumbers = toNumbers;
		this.context = context;
		this.url = url;
		this.multilang = multilang;
		this.language = language;
	}

	@Override
	protected void onPreExecute() {
		// The listener is notified before super.onPreExecute, the reverse of the order used by the
		// other tasks here.
		if (listener != null) {
			listener.onPreExecute();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String resultValue) {
		super.onPostExecute(resultValue);
		if (listener != null) {
			listener.onTaskResult(resultValue, exception);
			listener = null;
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		String response = null;
		try {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			String userName = preferences.getString("fullPhoneNo", "");
			String sessionId = preferences.getString("session_id", "");
			String userAgent = ZaldatiaUtil.getUserAgent(context);
			// The reply is trimmed, so surrounding whitespace or a trailing newline is dropped. A
			// null reply makes trim throw, and the catch turns that into a null result with
			// exception set. Missing preferences are sent as empty strings.
			response = ServiceFactory
					.getInstance()
					.getMessageService()
					.sendSMS(url, userName, sessionId, toNumbers, smsText,
							userAgent, multilang, language).trim();
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Must be called before completion, because onPostExecute clears the listener after one
	 * delivery.
	 */
	public void setTaskListener(ITaskListener<String> listener) {
		this.listener = listener;
	}
}
