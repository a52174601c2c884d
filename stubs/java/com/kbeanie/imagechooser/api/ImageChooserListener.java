// Stand-in for kbeanie image-chooser's ImageChooserListener; called on the chooser's own thread.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
