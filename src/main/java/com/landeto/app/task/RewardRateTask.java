/*
 * Fetches reward values for a prepared request off the main thread, using the rate service
 * obtained from ServiceFactory. It notifies the listener first in onPreExecute, then passes it the
 * result or the failure.
 */
package com.landeto.app.task;

import android.os.AsyncTask;

import com.landeto.app.data.beans.RewardValuesRequest;
import com.landeto.app.data.beans.RewardValuesResponse;
import com.landeto.app.service.ServiceFactory;

public class RewardRateTask extends AsyncTask<Void, Void, RewardValuesResponse> {

	private ITaskListener<RewardValuesResponse> listener;
	private RewardValuesRequest request;
	private Exception exception;

	public RewardRateTask(ITaskListener<RewardValuesResponse> balanceTaskListener,
			RewardValuesRequest request) {
		super();
		this.listener = balanceTaskListener;
		this.request = request;
	}

	@Override
	protected void onPostExecute(RewardValuesResponse values) {
		super.onPostExecute(values);
		if (listener != null) {
			listener.onTaskResult(values, exception);
			// Cleared so the listener is called at most once per task.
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
	protected RewardValuesResponse doInBackground(Void... params) {
		// Stays null when the service call throws; the listener then receives null together with
		// the exception captured below.
		RewardValuesResponse rewardRate = null;
		try {
			rewardRate = ServiceFactory.getInstance().getRateService()
					.getRewardRate(request);
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}
		return rewardRate;
	}

	public void setTaskListener(ITaskListener<RewardValuesResponse> rewardTaskListener) {
		listener = rewardTaskListener;
	}
}
