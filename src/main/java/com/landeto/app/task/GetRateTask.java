/*
 * Fetches a call rate on a background thread through the shared rate service. It passes the first
 * returned entry, or null on failure, to a listener together with any caught exception.
 */
package com.landeto.app.task;

import android.os.AsyncTask;

import com.landeto.app.data.beans.CallRateRequest;
import com.landeto.app.data.beans.CallRateResponse;
import com.landeto.app.log.Logger;
import com.landeto.app.service.ServiceFactory;

public class GetRateTask extends AsyncTask<Void, Void, CallRateResponse> {

	private ITaskListener<CallRateResponse> listener;
	private Exception exception;
	private CallRateRequest callRateRequest;

	public GetRateTask(ITaskListener<CallRateResponse> taskListener,
			CallRateRequest callRateRequest) {
		this.listener = taskListener;
		this.callRateRequest = callRateRequest;
	}

	@Override
	protected void onPostExecute(CallRateResponse result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onTaskResult(result, exception);
			// Cleared after delivery so the result reaches the listener only once and the task no
			// longer holds a reference to it.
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
	protected CallRateResponse doInBackground(Void... arg0) {
		CallRateResponse response = null;
		try {
			// getCallRate returns an array and only element 0 is used; an empty array throws an
			// index exception, which the catch turns into a null result plus that exception.
			response = ServiceFactory.getInstance().getRateService()
					.getCallRate(callRateRequest)[0];

		} catch (Exception e) {
			exception = e;
			Logger.e(e.getMessage(), e);

		}
		return response;
	}

	/**
	 * Replaces the listener, for example to reattach one; it must be set before onPostExecute runs
	 * to receive the result.
	 */
	public void setTaskListener(ITaskListener<CallRateResponse> taskListener) {
		listener = taskListener;
	}

}
