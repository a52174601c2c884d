// Stand-in for kbeanie image-chooser's ChosenVideo: the chosen video's file and a frame of it as base64
// JPEG.
package com.kbeanie.imagechooser.api;

public class ChosenVideo {
	private final String videoFilePath;
	private final String base64ThumbnailImage;

	ChosenVideo(String videoFilePath, String base64ThumbnailImage) {
		this.videoFilePath = videoFilePath;
		this.base64ThumbnailImage = base64ThumbnailImage;
	}

	public String getVideoFilePath() {
		return videoFilePath;
	}

	public String getBase64ThumbnailImage() {
		return base64ThumbnailImage;
	}
}
