/*
 * Fetches an SMS rate on a background thread through the shared rate service and delivers it to a
 * listener on the UI thread. On any exception the result is null and the exception is passed along
 * with it.
 */
package com.landeto.app.task;

import android.os.AsyncTask;

import com.landeto.app.data.beans.SmsRateRequest;
import com.landeto.app.data.beans.SmsRateResponse;
import com.landeto.app.service.ServiceFactory;

public class GetSMSRateTask extends AsyncTask<Void, Void, SmsRateResponse> {

	private ITaskListener<SmsRateResponse> listener;
	private Exception exception;
	SmsRateRequest request;

	public GetSMSRateTask(ITaskListener<SmsRateResponse> taskListener,
			SmsRateRequest request) {
		this.listener = taskListener;
		this.request = request;
	}

	@Override
	protected void onPostExecute(SmsRateResponse result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onTaskResult(result, exception);
			// Dropped after the single delivery, so a listener set through setTaskListener after
			// the task finishes receives nothing.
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
	protected SmsRateResponse doInBackground(Void... arg0) {
		SmsRateResponse smsRate = null;
		try {
			smsRate = ServiceFactory
					.getInstance().getRateService()
					.getSmsRate(request);

		} catch (Exception e) {
			// Any failure is recorded here for onPostExecute, and smsRate stays null.
			exception = e;
			e.printStackTrace();
		}
		return smsRate;
	}

	public void setTaskListener(ITaskListener<SmsRateResponse> listener) {
		this.listener = listener;
	}

}
