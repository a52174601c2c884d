// Stand-in for kbeanie image-chooser's VideoChooserListener; called on the chooser's own thread.
package com.kbeanie.imagechooser.api;

public interface VideoChooserListener {
	void onVideoChosen(ChosenVideo video);

	void onError(String reason);
}
