// Stand-in for kbeanie image-chooser's ChosenImage: the chosen picture's file, its small thumbnail file
// and that thumbnail as base64 JPEG.
package com.kbeanie.imagechooser.api;

public class ChosenImage {
	private final String filePathOriginal;
	private final String fileThumbnailSmall;
	private final String base64ThumbnailImage;

	ChosenImage(String filePathOriginal, String fileThumbnailSmall, String base64ThumbnailImage) {
		this.filePathOriginal = filePathOriginal;
		this.fileThumbnailSmall = fileThumbnailSmall;
		this.base64ThumbnailImage = base64ThumbnailImage;
	}

	public String getFilePathOriginal() {
		return filePathOriginal;
	}

	public String getFileThumbnailSmall() {
		return fileThumbnailSmall;
	}

	public String getBase64ThumbnailImage() {
		return base64ThumbnailImage;
	}
}
