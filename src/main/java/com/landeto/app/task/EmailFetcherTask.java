/*
 * Reads the first phone number from the user's profile in the background and gives it, or the
 * exception raised, to the listener.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.landeto.app.utils.AccountUtils;

public class EmailFetcherTask extends AsyncTask<Void, Void, String> {
	private ITaskListener listener;
	private Exception exception;
	private Context context;

	public EmailFetcherTask(ITaskListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = "";
		try {
			// An empty number list makes get(0) throw, so the result stays "" and the exception is
			// passed on.
			result = AccountUtils.getUserProfile(context)
					.possiblePhoneNumbers().get(0).toString();
		} catch (Exception e) {
			exception = e;
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		listener.onTaskResult(result, exception);
		super.onPostExecute(result);
	}

}
