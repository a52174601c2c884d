/*
 * Asks the GSM call service to send DTMF for a call between a source and a destination number,
 * then reports the outcome to a listener. A short service reply is passed through unchanged. It is
 * replaced by RESULT_DTMF_NOT_SENT when it is 20 characters or longer, or when the call throws.
 */
package com.landeto.app.task;

import android.os.AsyncTask;

import com.landeto.app.service.ServiceFactory;

public class SendDtmfTask extends AsyncTask<Void, Void, String> {

	public static final String RESULT_SUCCESS = "SUCCESS";
	public static final String RESULT_DTMF_NOT_SENT = "dtmfNotSent";

	private String url;
	private String userAgent;
	private String destinationNumber;
	private ITaskListener<String> listener;
	private Exception exception;
	private String srcNumber;

	public SendDtmfTask(ITaskListener<String> taskListener, String url,
			String srcNumber, String destinationNumber, String userAgent) {
		this.listener = taskListener;
		this.destinationNumber = destinationNumber;
		this.srcNumber = srcNumber;
		this.url = url;
		this.userAgent = userAgent;
	}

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
		String response = null;

		try {
			response = ServiceFactory.getInstance().getGsmCallService()
					.sendDtmf(url, srcNumber, destinationNumber, userAgent);
			// SUCCESS, at 7 characters, passes through, while any reply of 20 or more characters
			// becomes dtmfNotSent. A null reply throws here, and the catch below handles it with
			// the same result.
			if (response.length() >= 20) {
				response = RESULT_DTMF_NOT_SENT;
			}
		} catch (Exception exception) {
			this.exception = exception;
			exception.printStackTrace();
			response = RESULT_DTMF_NOT_SENT;
		}
		return response;
	}

	public void setTaskListener(ITaskListener<String> listener) {
		this.listener = listener;
	}
}
