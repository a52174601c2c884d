/*
 * Loads four font typefaces from assets on first use and keeps them in static fields shared by all
 * callers. Also provides small input checks and decodes images into Drawables whose longest side
 * is sampled down toward f_maxImageDimension, retrying after OutOfMemoryError; the file-path
 * overload also applies the EXIF rotation. getImagePathForSamsungPhones reads the newest
 * MediaStore image path on two device manufacturers.
 */
package com.landeto.app.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.landeto.app.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Methods
{
	private static Typeface tf_SignikaRegular = null;
	private static Typeface tf_SignikaLight = null;
	private static Typeface tf_SignikaSemiBold = null;
	private static Typeface tf_SignikaBold = null;
	/**
	 * Target longest side, in pixels, used by both getScaledDrawableHandlingOOME overloads to
	 * derive the sample size.
	 */
	private static float f_maxImageDimension = 150;

	/**
	 * The first call creates the typeface from the asset, and later calls return that same
	 * instance whatever context they pass; the other three getters follow the same pattern.
	 */
	public static Typeface Get_tf_SignikaRegular(Context context)
	{
		if (tf_SignikaRegular == null)
		{
			tf_SignikaRegular = Typeface.createFromAsset(context.getAssets(),"Signika-Regular.otf");
		}
		return(tf_SignikaRegular);
	}

	public static Typeface Get_tf_SignikaLight(Context context)
	{
		if (tf_SignikaLight == null)
		{
			tf_SignikaLight = Typeface.createFromAsset(context.getAssets(),"Signika-Light.otf");
		}
		return(tf_SignikaLight);
	}

	public static Typeface Get_tf_Signika_semi_bold(Context context)
	{
		if (tf_SignikaSemiBold == null)
		{
			tf_SignikaSemiBold = Typeface.createFromAsset(context.getAssets(),"Signika-Semibold.otf");
		}
		return(tf_SignikaSemiBold);
	}

	public static Typeface Get_tf_Signika_bold(Context context)
	{
		if (tf_SignikaBold == null)
		{
			tf_SignikaBold = Typeface.createFromAsset(context.getAssets(),"Signika-Bold.otf");
		}
		return(tf_SignikaBold);
	}

	/**
	 * Any non-empty string passes, including one made only of spaces; a non-null argument is
	 * expected.
	 */
	public static boolean VarifyName(String name)
	{
		if (name.length() > 0)
		{
			return(true);

		}
		else
		{
			return(false);
		}
	}
	public static boolean VarifyEmail(String str)
	{
		final String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
		if ((str.length() > 0) && (str.matches(emailPattern)))
		{
			return(true);

		}
		else
		{
			return(false);
		}
	}

	public static boolean VarifyAddress(String str)
	{
		if (str.length() > 0)
		{
			return(true);

		}
		else
		{
			return(false);
		}
	}

	/**
	 * Checks only the length, so any four characters pass, "12a4" included.
	 */
	public static boolean VarifyZip(String str)
	{
		if (str.length() == 4)
		{
			return(true);

		}
		else
		{
			return(false);
		}
	}

	/**
	 * Sample = longer side / 150 + 1, truncated; for a 3000x2000 image that is 21. The photo is
	 * rotated to match its EXIF orientation. After an OutOfMemoryError the decode is retried with
	 * double the sample size.
	 */
	public static Drawable getScaledDrawableHandlingOOME(Context context,Uri uri,String filePath,int thumb)
	{

		Drawable scaledDrawabale = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Reads the dimensions without allocating pixels; they feed the sample computation below.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath,opt);
		float bwidth = opt.outWidth;
		float bheight = opt.outHeight;
		Logger.d("w,h::"+bwidth+","+bheight);
		opt.inJustDecodeBounds = false;

		float scale_width;
		if (bwidth > bheight)
		{
			scale_width = bwidth/f_maxImageDimension;
		}
		else
		{
			scale_width = bheight/f_maxImageDimension;
		}
		int sample_size = (int) (scale_width+1);
		// The EXIF rotation is read once, before the loop, and applied after every decode attempt.
		int rotate = getCameraPhotoOrientation(context,uri,filePath);
		boolean OOM = true;
		Bitmap temp;
		while (OOM)
		{
			try
			{
				opt.inSampleSize = sample_size;
				temp = BitmapFactory.decodeFile(filePath,opt);
				Logger.d("bitmap::"+temp);
				if (rotate != 0)
				{
					Matrix matrix = new Matrix();
					matrix.postRotate(rotate);
					// Makes a rotated copy; for 90 or 270 degrees the width and height swap.
					temp = Bitmap.createBitmap(temp,0,0,temp.getWidth(),temp.getHeight(),matrix,true);
				}
				scaledDrawabale = new BitmapDrawable(context.getResources(),temp);
				OOM = false;
			}
			catch (OutOfMemoryError e)
			{
				Logger.e("OOME-sample::"+sample_size);
				sample_size = sample_size*2;
				System.gc();
				OOM = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				OOM = false;
			}
		}
		return(scaledDrawabale);
	}

	/**
	 * Opens the uri through the content resolver and falls back to a URL stream when the resolver
	 * returns null. A new stream is opened for the bounds pass and for each decode attempt,
	 * because a read stream cannot be rewound. No EXIF rotation is applied here. Exceptions in the
	 * bounds pass propagate, while exceptions in the loop end it and return null.
	 */
	public static Drawable getScaledDrawableHandlingOOME(Context context,Uri uri) throws MalformedURLException,IOException
	{

		Drawable scaledDrawabale = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		InputStream is = context.getContentResolver().openInputStream(uri);
		if (is == null)
		{
			is = new URL(uri.toString()).openStream();
		}
		BitmapFactory.decodeStream(is,null,opt);
		is.close();
		float bwidth = opt.outWidth;
		float bheight = opt.outHeight;
		opt.inJustDecodeBounds = false;

		float scale_width;
		if (bwidth > bheight)
		{
			scale_width = bwidth/f_maxImageDimension;
		}
		else
		{
			scale_width = bheight/f_maxImageDimension;
		}
		// For a 1200x800 image: 1200 / 150 = 8, plus 1, gives a sample size of 9.
		int sample_size = (int) (scale_width+1);
		boolean OOM = true;
		Bitmap temp;
		while (OOM)
		{
			try
			{
				opt.inSampleSize = sample_size;
				is = context.getContentResolver().openInputStream(uri);
				if (is == null)
				{
					is = new URL(uri.toString()).openStream();
				}
				try
				{
					temp = BitmapFactory.decodeStream(is,null,opt);
				}
				finally
				{
					is.close();
				}
				scaledDrawabale = new BitmapDrawable(context.getResources(),temp);
				OOM = false;
			}
			catch (OutOfMemoryError e)
			{
				Logger.e("OOME-sample::"+sample_size);
				sample_size = sample_size*2;
				System.gc();
				OOM = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				OOM = false;
			}
		}
		return(scaledDrawabale);
	}


	/**
	 * Maps the EXIF orientation of the file at photoPath to 90, 180 or 270 degrees. Any other
	 * value, including mirrored orientations, gives 0, and so does any exception. It first posts a
	 * change notification for imageUri.
	 */
	private static int getCameraPhotoOrientation(Context context,Uri imageUri,String photoPath)
	{

		int rotate = 0;
		try
		{
			context.getContentResolver().notifyChange(imageUri,null);
			File imageFile = new File(photoPath);

			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return rotate;
	}


	/**
	 * On the two manufacturers named below, this reads the newest mini thumbnail row, then the
	 * newest full-size image row (both sorted by _ID descending), and returns that image's DATA
	 * path. Any other device gets "".
	 */
	public static String getImagePathForSamsungPhones(Activity contextt)
	{
		String captured_images = "";

		String manufacturer = Build.MANUFACTURER;
		if ((manufacturer.equalsIgnoreCase("samsung")) || (manufacturer.equalsIgnoreCase("sony")))
		{

			String[] projection = {MediaStore.Images.Thumbnails._ID,MediaStore.Images.Thumbnails.IMAGE_ID,MediaStore.Images.Thumbnails.KIND,MediaStore.Images.Thumbnails.DATA};
			String selection = MediaStore.Images.Thumbnails.KIND+"="+MediaStore.Images.Thumbnails.MINI_KIND;
			String sort = MediaStore.Images.Thumbnails._ID+" DESC";
			Cursor myCursor = contextt.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,projection,selection,null,sort);
			String thumbnailPath = "";
			try
			{

				myCursor.moveToFirst();
				// These two reads are discarded; from this cursor only the thumbnail path is used,
				// and it is only logged.
				myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
				myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
				thumbnailPath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
				Log.e("Captured File","File="+thumbnailPath);
			}
			finally
			{
				myCursor.close();
			}
			String[] largeFileProjection = {MediaStore.Images.ImageColumns._ID,MediaStore.Images.ImageColumns.DATA};
			String largeFileSort = MediaStore.Images.ImageColumns._ID+" DESC";
			myCursor = contextt.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,largeFileProjection,null,null,largeFileSort);
			String largeImagePath = "";
			try
			{
				myCursor.moveToFirst();

				//	This will be the path for the file saved in SDCard for full size Image
				largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				Log.e("Captured File","File="+largeImagePath);
			}
			finally
			{
				myCursor.close();
			}

			// Only the full-size path is returned; the thumbnail path never leaves this method.
			captured_images = largeImagePath;
		}
		return(captured_images);
	}

}
