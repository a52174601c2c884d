/*
 * Loads a contact avatar off the UI thread and posts it, cropped to a circle, to the photo's view.
 * In native mode it reads the contact photo by id. Otherwise it looks for a downloaded picture
 * named after the number in E.164 form, falling back to the contact photo. When no such file
 * exists it also asks the presence handler to check the user's status. A found bitmap is cached
 * under the photo's number; when none is found the view gets the default avatar drawable.
 */
package com.landeto.app.task;

import android.graphics.Bitmap;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.Imageutils;

import java.io.File;

public class ImageLoaderWorker implements Runnable {
	private PhotoToLoad photo = null;
	private Bitmap bitmap = null;
	/**
	 * True with the single-argument constructor, so only the contact photo is tried.
	 */
	private boolean blFromNative = true;

	public ImageLoaderWorker(PhotoToLoad photo) {
		this.photo = photo;
	}

	public ImageLoaderWorker(PhotoToLoad photo, boolean fromNative) {
		this.photo = photo;
		this.blFromNative = fromNative;
	}

	@Override
	public void run() {

		try {
			String pathName = null;

			try {
				if (blFromNative) {
					bitmap = Imageutils.getByteContactPhoto(photo.id);
				} else {
					String jid = CallUtil.convertToE164(null, photo.number);
					// The leading plus is stripped, so "+15551234567" maps to the file
					// "15551234567.jpg".
					if(jid.startsWith("+"))
					{
						jid = jid.substring(1);
					}
					pathName = Imageutils.dpImagePathDir + File.separator + jid
							+ ".jpg";

					File file = new File(pathName);
					if (file.exists()) {
						bitmap = Imageutils.getImageBitmapHandlingOOME(pathName, -1, -1);
					} else {
						PresenceIMHandler.getInstance().checkUserStatusAsync(
								jid, null);
					}

					// fall back to the contact's photo
					if (bitmap == null)
						bitmap = Imageutils.getByteContactPhoto(photo.id);

				}

				if (bitmap != null) {
					Zaldatia.addBitmapToMemoryCache(photo.number, bitmap);
				}

			} catch (Exception ex) {

			}

		} catch (OutOfMemoryError e) {
			System.gc();
		}

		photo.iv.post(new Runnable() {

			@Override
			public void run() {
				if (bitmap != null) {
					Bitmap circleBitmap = BitmapUtils.getCircleRoundedBitmap(
							bitmap, BitmapUtils.getResolutionForContactAvatar());

					if (circleBitmap != null) {
						photo.iv.setImageBitmap(circleBitmap);
					}
				} else {
					photo.iv.setImageResource(R.drawable.contact_avatar);
				}

			}
		});
	}
}
