// Stand-in for kbeanie image-chooser's BChooser, the base of its chooser managers: starts the pick or
// capture intent and turns the result handed back through submit into a file in the chooser's folder.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

abstract class BChooser {
	static final int REQUEST_PICK_PICTURE = 291;
	static final int REQUEST_CAPTURE_VIDEO = 292;
	static final int REQUEST_CAPTURE_PICTURE = 294;
	static final int REQUEST_PICK_VIDEO = 295;
	/** Longest side of a thumbnail, in pixels. */
	static final int THUMBNAIL_SIZE = 200;

	final Activity activity;
	private final int type;
	final File folder;
	final boolean shouldCreateThumbnails;
	String filePathOriginal;
	Bundle extras;

	/**
	 * folderName is a folder of the app's external files, where captures and copies of picked media
	 * go.
	 */
	BChooser(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
		this.activity = activity;
		this.type = type;
		this.folder = new File(activity.getExternalFilesDir(null), folderName);
		this.shouldCreateThumbnails = shouldCreateThumbnails;
	}

	/**
	 * Starts the pick or capture activity for the request code given as type; returns the file a
	 * capture is written to, null for a pick.
	 */
	public String choose() throws Exception {
		boolean video = type == REQUEST_PICK_VIDEO || type == REQUEST_CAPTURE_VIDEO;
		Intent intent;
		filePathOriginal = null;
		if (type == REQUEST_CAPTURE_PICTURE || type == REQUEST_CAPTURE_VIDEO) {
			File file = newFile(video ? "mp4" : "jpg");
			filePathOriginal = file.getAbsolutePath();
			intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(activity, activity.getPackageName() + ".imagechooser", file));
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT).setType(video ? "video/*" : "image/*");
		}
		if (extras != null)
			intent.putExtras(extras);
		activity.startActivityForResult(intent, type);
		return filePathOriginal;
	}

	public void reinitialize(String path) {
		filePathOriginal = path;
	}

	/**
	 * On a thread of its own, as the library does: takes the captured file at capturedPath, or copies
	 * the content the result points to, and hands it to deliver.
	 */
	void process(final Intent data, final String capturedPath) {
		new Thread() {
			@Override
			public void run() {
				try {
					File file = capturedPath == null ? null : new File(capturedPath);
					// A pick, or a camera that kept the picture in its own store.
					if (file == null || file.length() == 0) {
						if (data == null || data.getData() == null)
							throw new IOException("No media in the result");
						file = copy(data.getData());
					}
					deliver(file);
				} catch (Exception e) {
					error(e.toString());
				}
			}
		}.start();
	}

	abstract void deliver(File file) throws IOException;

	abstract void error(String reason);

	File newFile(String extension) {
		folder.mkdirs();
		return new File(folder, System.currentTimeMillis() + "." + extension);
	}

	private File copy(Uri uri) throws IOException {
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
		File file = newFile(extension != null ? extension : type == REQUEST_PICK_VIDEO ? "mp4" : "jpg");
		FileUtils.copyInputStreamToFile(activity.getContentResolver().openInputStream(uri), file);
		return file;
	}

	/**
	 * The bitmap scaled down to THUMBNAIL_SIZE on its longest side.
	 */
	static Bitmap fit(Bitmap bitmap) {
		float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	static String base64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
