package com.landeto.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.landeto.app.utils.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * BitmapUtils' rounding, which every avatar goes through: the picture's centre square is kept and
 * its corners become transparent. Real pixels need native graphics, and a second app instance in
 * that sandbox could not load the SIP library again, so this runs without the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class AvatarRoundingTest {

	@Test
	public void cornersAreCutAndTheCentreKept() {
		// A wide picture: red centre square between blue side bands.
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		for (int x = 50; x < 250; x++) {
			for (int y = 0; y < 200; y++) {
				picture.setPixel(x, y, Color.RED);
			}
		}
		for (Bitmap avatar : new Bitmap[] {BitmapUtils.getRoundedCornerBitmap(picture, 120, 16), BitmapUtils.getCircleRoundedBitmap(picture, 120)}) {
			assertEquals(120, avatar.getWidth());
			assertEquals(120, avatar.getHeight());
			assertEquals(0, Color.alpha(avatar.getPixel(0, 0)));
			assertEquals(0, Color.alpha(avatar.getPixel(119, 119)));
			assertEquals(Color.RED, avatar.getPixel(60, 60));
			assertEquals(Color.RED, avatar.getPixel(60, 2));
			assertEquals(Color.RED, avatar.getPixel(2, 60));
		}
	}
}
