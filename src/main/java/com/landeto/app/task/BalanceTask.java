/*
 * Fetches the account balance through the rate service from ServiceFactory on a background thread
 * and reports it to an ITaskListener. onPreExecute notifies the listener, doInBackground calls
 * getBalance with the request given at construction, and onPostExecute delivers the response with
 * any exception.
 */
package com.landeto.app.task;

import android.os.AsyncTask;

import com.landeto.app.data.beans.CheckBalanceRequest;
import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.service.ServiceFactory;

public class BalanceTask extends AsyncTask<Void, Void, CheckBalanceResponse>{

	CheckBalanceRequest checkBalanceRequest;
	private Exception e;
	private ITaskListener<CheckBalanceResponse> listener;
	
	public BalanceTask(ITaskListener<CheckBalanceResponse> balanceTaskListener,
			CheckBalanceRequest checkBalanceRequest) {
		listener = balanceTaskListener;
		this.checkBalanceRequest = checkBalanceRequest;
	}

	@Override
	protected void onPostExecute(CheckBalanceResponse result) {
		
		super.onPostExecute(result);
		if(listener != null){
			listener.onTaskResult(result, e);
			// Clearing the listener after delivery means the result goes out at most once and the
			// reference is released.
			listener = null;
		}
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(listener != null){
			listener.onPreExecute();
		}
	}
	@Override
	protected CheckBalanceResponse doInBackground(Void... arg0) {
		CheckBalanceResponse checkBalanceResponse = null;
		try {
			checkBalanceResponse = ServiceFactory.getInstance().getRateService().getBalance(checkBalanceRequest);
		} catch (Exception e) {
			this.e = e;
			e.printStackTrace();
		}
		return checkBalanceResponse;
	}
	
	/**
	 * Lets a caller swap the listener before the task finishes; a null listener suppresses
	 * delivery.
	 */
	public void setTaskListener(ITaskListener<CheckBalanceResponse> listener) {
		this.listener = listener;
	}

}
