// Stand-in for kbeanie image-chooser's MediaProcessorThread, of which the app uses only decodeBase64:
// the bitmap of a base64 thumbnail.
package com.kbeanie.imagechooser.threads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class MediaProcessorThread {

	/**
	 * Null for text that is no base64 image.
	 */
	public static Bitmap decodeBase64(String input) {
		try {
			byte[] bytes = Base64.decode(input, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
