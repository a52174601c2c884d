/*
 * Looks up a contact by phone number and decodes that contact's photo. When there is no match, no
 * photo or an exception, it decodes the bundled avatar drawable instead. The listener gets the
 * bitmap and any exception, but only when the bitmap is non-null.
 */
package com.landeto.app.task;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

import com.landeto.app.R;

import java.io.InputStream;

public class UserImageFetcherTask extends AsyncTask<Void, Void, Bitmap> {

	private String number;
	private ITaskListener<Bitmap> listener;
	private Context context;
	private Exception exception;

	public UserImageFetcherTask(Context context, ITaskListener<Bitmap> listener, String number) {
		this.listener = listener;
		this.context = context;
		this.number = number;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {

		Uri uri;
		Cursor cursor = null;
		try {
			// PhoneLookup matches the encoded number against stored contact numbers; only the
			// contact _ID column is requested.
			uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cursor = context.getContentResolver().query(uri, new String[] { Contacts._ID }, null, null, null);

			// Only the first matching contact is used.
			if (cursor.moveToFirst()) {
				long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
				Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
				if (photoUri != null) {
					// The photo stream is closed after decoding.
					InputStream input = Contacts.openContactPhotoInputStream(context.getContentResolver(), photoUri);
					if (input != null) {
						try {
							return BitmapFactory.decodeStream(input);
						} finally {
							input.close();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure falls through to the default avatar, with the exception kept for the
			// listener.
			exception = e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Reached when no contact matched, the contact has no photo stream, or an exception
		// occurred.
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// decodeStream and decodeResource return null on undecodable data, in which case no
		// callback is made.
		if (result != null) {
			this.listener.onTaskResult(result, exception);
		}
	}
}
