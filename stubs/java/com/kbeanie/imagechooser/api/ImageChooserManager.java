// Stand-in for kbeanie image-chooser's ImageChooserManager: picks (291) or captures (294) a picture and
// gives the listener the file, a small thumbnail and that thumbnail in base64.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class ImageChooserManager extends BChooser {
	private ImageChooserListener listener;

	public ImageChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
		super(activity, type, folderName, shouldCreateThumbnails);
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	public boolean isSamsung() {
		return Build.MANUFACTURER.equalsIgnoreCase("samsung");
	}

	public boolean isSony() {
		return Build.MANUFACTURER.equalsIgnoreCase("sony");
	}

	public void submit(int requestCode, Intent data) {
		process(data, filePathOriginal);
	}

	/**
	 * For cameras that ignore the output file: path is where the picture was stored.
	 */
	public void submit(int requestCode, Intent data, String path) {
		process(data, path);
	}

	/**
	 * Without thumbnails asked for, the thumbnail path is the original's, as in the library.
	 */
	@Override
	void deliver(File file) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE)
			options.inSampleSize *= 2;
		Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), options);
		if (decoded == null)
			throw new IOException("Not an image: " + file);
		Bitmap thumbnail = fit(decoded);
		String thumbnailSmall = file.getPath();
		if (shouldCreateThumbnails) {
			folder.mkdirs();
			File small = new File(folder, FilenameUtils.getBaseName(file.getName()) + "_thumbnail_small.jpg");
			FileOutputStream out = new FileOutputStream(small);
			try {
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} finally {
				out.close();
			}
			thumbnailSmall = small.getPath();
		}
		listener.onImageChosen(new ChosenImage(file.getPath(), thumbnailSmall, base64(thumbnail)));
	}

	@Override
	void error(String reason) {
		listener.onError(reason);
	}
}
