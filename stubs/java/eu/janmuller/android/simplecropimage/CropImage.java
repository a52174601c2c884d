// Stand-in for simplecropimage's CropImage activity: with no crop screen, crops the picture at
// "image-path" around its centre and writes it back there, as the library saves its crop.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
	/** The library reads pictures no larger than this on their longest side. */
	private static final int IMAGE_MAX_SIZE = 1024;

	/**
	 * Crops to the largest centred aspectX:aspectY part, scales it to outputX x outputY when "scale"
	 * is on, and returns RESULT_OK with "image-path"; RESULT_CANCELED if the picture cannot be read.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String path = extras.getString("image-path");
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > IMAGE_MAX_SIZE)
				options.inSampleSize *= 2;
			Bitmap image = BitmapFactory.decodeFile(path, options);
			if (image == null)
				throw new IOException("Not an image: " + path);
			int width = image.getWidth();
			int height = image.getHeight();
			int aspectX = extras.getInt("aspectX");
			int aspectY = extras.getInt("aspectY");
			if (aspectX > 0 && aspectY > 0) {
				if (width * aspectY > height * aspectX)
					width = Math.max(1, height * aspectX / aspectY);
				else
					height = Math.max(1, width * aspectY / aspectX);
			}
			Bitmap crop = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2,
					width, height);
			int outputX = extras.getInt("outputX");
			int outputY = extras.getInt("outputY");
			if (extras.getBoolean("scale", true) && outputX > 0 && outputY > 0)
				crop = Bitmap.createScaledBitmap(crop, outputX, outputY, true);
			FileOutputStream out = new FileOutputStream(path);
			try {
				crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			setResult(RESULT_OK, new Intent().putExtra("image-path", path));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
