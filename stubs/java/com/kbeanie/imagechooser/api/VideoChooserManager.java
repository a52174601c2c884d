// Stand-in for kbeanie image-chooser's VideoChooserManager: captures (292) or picks (295) a video and
// gives the listener the file and a frame of it as a base64 thumbnail.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

public class VideoChooserManager extends BChooser {
	private VideoChooserListener listener;

	public VideoChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
		super(activity, type, folderName, shouldCreateThumbnails);
	}

	public void setVideoChooserListener(VideoChooserListener listener) {
		this.listener = listener;
	}

	/**
	 * Extras put on the pick or capture intent, such as its size limit or video quality.
	 */
	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public void submit(int requestCode, Intent data) {
		process(data, filePathOriginal);
	}

	/**
	 * The thumbnail is null when no frame can be read from the video.
	 */
	@Override
	void deliver(File file) {
		Bitmap frame = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
		listener.onVideoChosen(new ChosenVideo(file.getPath(), frame == null ? null : base64(fit(frame))));
	}

	@Override
	void error(String reason) {
		listener.onError(reason);
	}
}
