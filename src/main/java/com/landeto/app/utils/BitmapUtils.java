package com.landeto.app.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops pictures to squares with rounded corners or to circles, at sizes fitting the screen
 * density, and saves bitmaps to files.
 */
public class BitmapUtils {

	private static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int getResolutionForContactAvatar() {
		return dpToPx(48);
	}

	public static int getResolutionForContactCard() {
		return dpToPx(96);
	}

	public static int getResolutionForContactCardRadius() {
		return dpToPx(12);
	}

	public static int getResolutionForProfileImage() {
		return dpToPx(120);
	}

	public static int getResolutionForProfileImageRadius() {
		return dpToPx(16);
	}

	/**
	 * The centre square of the bitmap scaled to size x size pixels, its corners rounded with the
	 * given radius; null for a null bitmap.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int size, int radius) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		RectF target = new RectF(0, 0, size, size);
		canvas.drawRoundRect(target, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), target, paint);
		return output;
	}

	/**
	 * The centre of the bitmap cut to a circle of size pixels across; null for a null bitmap.
	 */
	public static Bitmap getCircleRoundedBitmap(Bitmap bitmap, int size) {
		return getRoundedCornerBitmap(bitmap, size, size / 2);
	}

	/**
	 * Writes the bitmap to path as PNG.
	 */
	public void save(Bitmap bitmap, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
