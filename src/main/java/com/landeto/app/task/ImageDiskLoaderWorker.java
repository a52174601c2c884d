/*
 * Loads a cached image for a photo on a background thread and shows it in the photo's view. The
 * image path is stored in default preferences under the photo id. It is tried in the image
 * loader's memory cache, then its disc cache, then as a plain file. A found bitmap is cached under
 * the photo id. It is posted to the view only if the view's tag still equals that id, so a reused
 * view does not show a stale image.
 */
package com.landeto.app.task;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ImageDiskLoaderWorker implements Runnable {

	private PhotoToLoad photo = null;
	private Bitmap bitmap = null;

	public ImageDiskLoaderWorker(PhotoToLoad photo) {
		this.photo = photo;
	}

	@Override
	public void run() {
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(Zaldatia
							.getMainApplciationContext());
			String imagePath = sp.getString(photo.id, "");

			bitmap = ImageLoader.getInstance().getMemoryCache().get(imagePath);
			if(bitmap==null)
			{
				File bitmapFile = ImageLoader.getInstance().getDiscCache().get(imagePath);
				if(bitmapFile!=null) {
					bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
				}
				if(bitmap==null)
				{
						File file=new File(imagePath);
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
			}
			if (bitmap != null)
				Zaldatia.addBitmapToMemoryCache(photo.id, bitmap);

		} catch (OutOfMemoryError e) {
			// An out-of-memory decode leaves bitmap null, so nothing is posted to the view.
			System.gc();
		}

		if (bitmap != null) {
			photo.iv.post(new Runnable() {

				@Override
				public void run() {
					if (bitmap != null &&
							photo.iv.getTag().toString().equalsIgnoreCase(photo.id))
						photo.iv.setImageBitmap(bitmap);

				}
			});
		}

	}
}
