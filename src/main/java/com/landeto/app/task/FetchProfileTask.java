/*
 * Looks up a user's profile by phone number through the presence handler in the background. It
 * gives the result to the listener, always with a null exception.
 */
package com.landeto.app.task;

import android.os.AsyncTask;

import com.landeto.app.data.beans.MyProfileInformation;
import com.landeto.app.data.beans.ProfileInformation;
import com.landeto.app.im.PresenceIMHandler;

public class FetchProfileTask extends
		AsyncTask<Void, Void, ProfileInformation> {

	String fullNumber;
	ITaskListener listener;
	MyProfileInformation info;

	public FetchProfileTask(String fullNumber, ITaskListener listener) {
		this.fullNumber = fullNumber;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected ProfileInformation doInBackground(Void... params) {
		// The lookup key drops a leading "+", so "+4915" is queried as "4915". Numbers without one
		// pass unchanged.
		if (fullNumber.startsWith("+"))
			fullNumber = fullNumber.substring(1).toString();
		ProfileInformation info = PresenceIMHandler.getInstance()
				.getUserProfile(fullNumber);
		return info;
	}

	@Override
	public void onPostExecute(ProfileInformation serverResponse) {
		super.onPostExecute(serverResponse);
		listener.onTaskResult(serverResponse, null);

	}
}
