/*
 * Loads a scaled drawable for a URI on a background thread and hands it to the listener from
 * onPostExecute.
 */
package com.landeto.app.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.landeto.app.log.Logger;
import com.landeto.app.utils.Methods;

public class DownloadImageTask extends AsyncTask<Void, Void, Drawable> {

	private ITaskListener<Drawable> listener;
	private Exception exception;

	private Uri uri;
	private Context context;

	public DownloadImageTask(Context context,
			ITaskListener<Drawable> drawableITaskListener, Uri uri) {
		Logger.d("fetch image constructor");

		this.listener = drawableITaskListener;
		this.context = context;
		this.uri = uri;
	}

	@Override
	protected Drawable doInBackground(Void... params) {
		Drawable result = null;

		try {
			// An exception from scaling is only printed, so the listener then receives a null
			// drawable.
			result = Methods.getScaledDrawableHandlingOOME(context, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Drawable bitmap) {
		Logger.d("fetch image onPostExecute");
		super.onPostExecute(bitmap);
		// The listener is called after super.onPostExecute, on the thread AsyncTask uses for
		// result delivery.
		listener.onTaskResult(bitmap, exception);

	}
}
