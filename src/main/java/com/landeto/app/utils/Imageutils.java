/*
 * Decodes images from app assets, file paths, streams, app-private files and contact photos into
 * Bitmaps, and saves bitmaps as files under a profiles folder on external storage. Most decoders
 * share one pattern: they may first read only the bounds so that calculateInSampleSize can pick a
 * sample size, then decode in a loop that catches OutOfMemoryError, runs a collection and doubles
 * inSampleSize. getDefaultDisplayOptions builds Universal Image Loader options for each
 * AppImageType. Asset and contact reads use Zaldatia.context, and saveImageOnDisk evicts the jid
 * key from Zaldatia.mMemoryCache.
 */
package com.landeto.app.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import com.landeto.app.Zaldatia;
import com.landeto.app.log.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import resource.whitelabel.vender.AppVenderResource;

public class Imageutils
{
	/**
	 * Computed once when the class loads, from the external storage root; saveImageOnDisk creates
	 * this folder if needed and writes every file into it.
	 */
	public static String dpImagePathDir = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Example Phone App"+File.separator+"profiles";

	/**
	 * Avatars are cached in memory and on disc, thumbnails only in memory, and the else branch
	 * (including null) uses both caches with the default_file image. TYPE_CHAT leaves the
	 * placeholder resource at 0.
	 */
	public static DisplayImageOptions getDefaultDisplayOptions(AppImageType imageType)
	{
		int defaultImageResource = 0;
		boolean cacheInMemory;
		boolean cacheOnDisc;
		DisplayImageOptions options;

		if (imageType == AppImageType.TYPE_AVATAR)
		{
			defaultImageResource = AppVenderResource.drawable.avatar;
			cacheInMemory = true;
			cacheOnDisc = true;
		}
		else if (imageType == AppImageType.TYPE_THUMBNAIL)
		{
			defaultImageResource = AppVenderResource.drawable.default_file;
			cacheInMemory = true;
			cacheOnDisc = false;
		}
		else if (imageType == AppImageType.TYPE_CHAT)
		{
			cacheInMemory = true;
			cacheOnDisc = false;
		}
		else
		{
			defaultImageResource = AppVenderResource.drawable.default_file;
			cacheInMemory = true;
			cacheOnDisc = true;
		}
		// RGB_565 stores 2 bytes per pixel instead of the 4 bytes of ARGB_8888. considerExifParams
		// makes the loader apply the EXIF orientation. The same resource is shown for an empty
		// uri, while loading and on failure.
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(cacheInMemory).cacheOnDisc(cacheOnDisc).considerExifParams(true)
			.showImageForEmptyUri(defaultImageResource).showImageOnLoading(defaultImageResource).showImageOnFail(defaultImageResource).build();
		return(options);
	}

	public enum AppImageType {TYPE_AVATAR,TYPE_THUMBNAIL,TYPE_CHAT}

	/**
	 * A non-positive f_imageScale measures the asset and derives the sample from the requested
	 * size. A positive value is rounded and used directly: 2.6 gives 3, and 0.3 gives max(1,0) =
	 * 1. Each attempt reopens the asset, because a stream consumed by a failed decode cannot be
	 * read again.
	 */
	public static Bitmap getAssetImageBitmapHandlingOOME(String fileName,int imageRequestWidth,int imageRequestHeight,float f_imageScale)
	{
		Bitmap bitmap = null;
		if ((fileName == null) || (fileName.length() == 0)) return(bitmap);

		BitmapFactory.Options opt = null;
		opt = new BitmapFactory.Options();

		InputStream is = null;
		int sample = 1;

		if (f_imageScale <= 0)
		{
			is = getStreamFromAssets(fileName);
			// A bounds-only decode fills outWidth and outHeight without allocating pixels, so
			// bitmap stays null here.
			opt.inJustDecodeBounds = true;
			opt.inSampleSize = sample;
			bitmap = BitmapFactory.decodeStream(is,null,opt);
			// Reset so that later decodes allocate real pixels.
			opt.inJustDecodeBounds = false;
			try
			{
				is.close();
			}
			catch (Exception ec)
			{
				ec.printStackTrace();
			}
			sample = calculateInSampleSize(opt,imageRequestWidth,imageRequestHeight);
		}
		else
			sample = Math.max(1,Math.round(f_imageScale));

		boolean OOM = true;

		while (OOM)
		{
			try
			{
				Logger.i("using sample:"+sample);
				opt.inSampleSize = sample;
				is = getStreamFromAssets(fileName);
				bitmap = BitmapFactory.decodeStream(is,null,opt);
				OOM = false;

			}
			catch (Exception e)
			{
			}
			catch (OutOfMemoryError e)
			{
				System.gc();
				// Starting from 1, the tries run 2, 4, 8 and 16. When 16 also fails, the loop ends
				// and the method returns null. A starting sample already at 16 or above gets only
				// one try.
				if (sample >= 16)
				{
					OOM = false;
				}
				sample = sample*2;
			}
			finally
			{
				// Closes the stream opened in this pass whether the decode worked or failed.
				try
				{
					if (is != null) is.close();
				}
				catch (Exception ec)
				{
				}
			}
		}
		return(bitmap);
	}

	/**
	 * Same flow as the asset version, but decodeFile reads the path itself on each attempt, so
	 * there is no stream to close.
	 */
	public static Bitmap geImageBitmapHandlingOOME(String fileName,int imageRequestWidth,int imageRequestHeight,float f_imageScale)
	{
		Bitmap bitmap = null;
		if ((fileName == null) || (fileName.length() == 0)) return(bitmap);
		BitmapFactory.Options opt = null;
		opt = new BitmapFactory.Options();
		int sample = 1;

		if (f_imageScale <= 0)
		{
			opt.inJustDecodeBounds = true;
			opt.inSampleSize = sample;
			bitmap = BitmapFactory.decodeFile(fileName,opt);
			opt.inJustDecodeBounds = false;

			sample = calculateInSampleSize(opt,imageRequestWidth,imageRequestHeight);
		}
		else
			sample = Math.max(1,Math.round(f_imageScale));

		boolean OOM = true;
		while (OOM)
		{
			try
			{
				Logger.i("using sample:"+sample);
				opt.inSampleSize = sample;
				bitmap = BitmapFactory.decodeFile(fileName,opt);
				OOM = false;

			}
			catch (Exception e)
			{
			}
			catch (OutOfMemoryError e)
			{
				System.gc();
				if (sample >= 16)
				{
					OOM = false;
				}
				sample = sample*2;
			}
		}
		return(bitmap);
	}

	/**
	 * Returns null when the asset cannot be opened, after printing the stack trace.
	 */
	private static InputStream getStreamFromAssets(String fileName)
	{
		InputStream istr = null;

		AssetManager assetManager = Zaldatia.context.getAssets();

		try
		{
			istr = assetManager.open(fileName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return istr;
	}

	/**
	 * Decodes the stream, then scales the result by scaleVal percent. The stream is read only
	 * once, so a retry after OutOfMemoryError reads from wherever the failed try stopped. Any
	 * Exception ends the loop with null. The stream is closed before returning.
	 */
	public static Bitmap getImageBitmapHandlingOOME(InputStream in,float scaleVal)
	{
		boolean OOM = true;
		int sample = 1;
		Bitmap bitmapOut = null;
		BitmapFactory.Options opt = null;
		opt = new BitmapFactory.Options();

		while (OOM)
		{
			try
			{
				Logger.i("using sample:"+sample);
				opt.inSampleSize = sample;
				bitmapOut = getScaledBitmap(BitmapFactory.decodeStream(in,null,opt),scaleVal);
				OOM = false;
			}
			catch (Exception e)
			{
				OOM = false;
			}
			catch (OutOfMemoryError e)
			{
				System.gc();
				if (sample >= 16)
				{
					OOM = false;
				}
				sample = sample*2;
			}
		}
		try
		{
			if (in != null) in.close();
		}
		catch (Exception ec)
		{
		}

		return(bitmapOut);
	}

	/**
	 * File-path counterpart of the stream overload, with no bounds pass. A file that will not
	 * decode gives a null bitmap, getScaledBitmap then throws on it, and the catch ends the loop
	 * returning null.
	 */
	public static Bitmap getImageBitmapHandlingOOME(String fileName,float scaleVal)
	{
		boolean OOM = true;
		int sample = 1;
		Bitmap bitmapOut = null;
		BitmapFactory.Options opt = null;
		opt = new BitmapFactory.Options();
		while (OOM)
		{
			try
			{
				Logger.i("using sample:"+sample);
				opt.inSampleSize = sample;
				bitmapOut = getScaledBitmap(BitmapFactory.decodeFile(fileName,opt),scaleVal);
				OOM = false;
			}
			catch (Exception e)
			{
				OOM = false;
			}
			catch (OutOfMemoryError e)
			{
				System.gc();
				if (sample >= 16)
				{
					OOM = false;
				}
				sample = sample*2;
			}
		}
		return(bitmapOut);
	}


	/**
	 * Divides the percentage by 100 and truncates each side; for example 800x600 at 25 becomes
	 * 0.25 and 200x150. Passing true asks for filtered scaling.
	 */
	private static Bitmap getScaledBitmap(Bitmap bitmapOriginal,float scale)
	{
		int origWidth = bitmapOriginal.getWidth();
		int origHeight = bitmapOriginal.getHeight();

		float scaleValue = scale/100;

		int newWidth = (int) (origWidth*scaleValue);
		int newHeight = (int) (origHeight*scaleValue);

		Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmapOriginal,newWidth,newHeight,true);
		return(bitmapScaled);
	}


	/**
	 * Always measures the file first; a request of -1 in either dimension keeps sample 1.
	 */
	public static Bitmap getImageBitmapHandlingOOME(String fileName,int imageRequestWidth,int imageRequestHeight)
	{
		Bitmap bitmap = null;
		if ((fileName == null) || (fileName.length() == 0)) return(bitmap);
		boolean OOM = true;
		BitmapFactory.Options opt = null;
		opt = new BitmapFactory.Options();
		int sample;
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName,opt);
		opt.inJustDecodeBounds = false;
		sample = calculateInSampleSize(opt,imageRequestWidth,imageRequestHeight);

		while (OOM)
		{
			try
			{
				Logger.i("using sample:"+sample);
				opt.inSampleSize = sample;
				bitmap = BitmapFactory.decodeFile(fileName,opt);
				OOM = false;
			}
			catch (Exception e)
			{
			}
			catch (OutOfMemoryError e)
			{
				System.gc();
				if (sample >= 16)
				{
					OOM = false;
				}
				sample = sample*2;
			}
		}
		return(bitmap);
	}

	/**
	 * Divides the longer side by the matching requested side using integer division. For a
	 * 4000x3000 image with a requested width of 1000 the result is 4; for a 1080x1920 image with a
	 * requested height of 800 it is 2; 1900 against 1000 truncates to 1. A side that is not larger
	 * than the request keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options opt,int imageRequestWidth,int imageRequestHeight)
	{
		final int height = opt.outHeight;
		final int width = opt.outWidth;
		int sample = 1;

		if ((imageRequestWidth == -1) || (imageRequestHeight == -1))
		{
			sample = 1;
		}
		else
		{
			if (height > width)
			{
				if (height > imageRequestHeight)
				{
					sample = height/imageRequestHeight;
				}
			}
			else if (width > height)
			{
				if (width > imageRequestWidth)
				{
					sample = width/imageRequestWidth;
				}
			}
			else if (height > imageRequestHeight)
			{
				if (height > imageRequestHeight)
				{
					sample = height/imageRequestHeight;
				}
			}
		}
		return(sample);
	}


	/**
	 * Parses the id as a long and queries the contact's photo sub-directory for the PHOTO blob.
	 * The first row's bytes are decoded. The method returns null when there is no row or no blob,
	 * and the finally block closes the cursor even on the early return.
	 */
	public static Bitmap getByteContactPhoto(String _contactId)
	{
		if ((_contactId == null) || (_contactId.length() == 0)) return(null);
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.parseLong(_contactId));
		if (contactUri != null)
		{
			Uri uriPhoto = Uri.withAppendedPath(contactUri,ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			if (uriPhoto != null)
			{
				Cursor cursor = Zaldatia.context.getContentResolver().query(uriPhoto,new String[] {ContactsContract.Contacts.Photo.PHOTO},null,null,null);
				if (cursor != null)
				{
					try
					{
						if (cursor.moveToFirst())
						{
							byte[] data = cursor.getBlob(0);
							if (data != null)
							{
								return(BitmapFactory.decodeStream(new ByteArrayInputStream(data)));
							}
						}
					}
					finally
					{
						cursor.close();
					}
				}
			}
		}
		return(null);
	}


	/**
	 * Opens the app-private file by name on each attempt. Here sample is doubled before the check,
	 * so the tries are 1, 2, 4, 8 and 16, and the loop stops once 16 fails (32 > 16). Any
	 * Exception, such as a missing file, ends the loop and returns null.
	 */
	public static Bitmap readFromFileHandlingOOME(Context context,String string)
	{

		boolean OOM = true;
		int sample = 1;
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bmap = null;

		while (OOM)
		{
			FileInputStream fis = null;
			try
			{
				options.inSampleSize = sample;
				fis = context.openFileInput(string);
				bmap = BitmapFactory.decodeStream(fis,null,options);
				OOM = false;
			}
			catch (Exception e)
			{
				OOM = false;
			}
			catch (OutOfMemoryError e)
			{
				System.gc();
				sample = sample*2;
				if (sample > 16)
				{
					OOM = false;
				}
			}
			finally
			{
				try
				{
					if (fis != null) fis.close();
				}
				catch (Exception ec)
				{
				}
			}
		}

		return bmap;
	}

	/**
	 * The file is named after jid. A null imageType or one containing "jpeg" saves as JPEG,
	 * anything else as PNG. Returns "" for a null bitmap. Any exception is swallowed, and path stays
	 * "" unless the image was fully written.
	 */
	public static String saveImageOnDisk(Bitmap bitmap,String imageType,String jid)
	{
		String path = "";
		if (bitmap == null) return(path);
		String fileName = jid;
		if ((imageType == null) || (imageType.contains("jpeg")))
		{
			fileName = fileName+".jpg";
		}
		else
		{
			fileName = fileName+".png";
		}

		FileOutputStream fos = null;
		try
		{
			// Creates the missing folder chain before the file is opened for writing.
			File file = new File(dpImagePathDir);
			if (!file.exists())
			{
				file.mkdirs();
			}

			file = new File(dpImagePathDir+File.separator+fileName);
			if (!file.exists())
			{
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			boolean compressed;
			if ((imageType == null) || (imageType.contains("jpeg")))
			{
				// Quality 100 matters for JPEG only, because PNG compression ignores the quality
				// value.
				compressed = bitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
			}
			else
			{
				compressed = bitmap.compress(Bitmap.CompressFormat.PNG,100,fos);
			}
			fos.flush();
			fos.close();
			// path is set only when compress reports success, so callers get "" for a failed
			// encode.
			if (compressed)
			{
				path = file.getAbsolutePath();
			}
			// The cache entry for jid is dropped after writing, whether or not the encode
			// succeeded, so the next lookup by that key reloads it.
			Zaldatia.mMemoryCache.remove(jid);
		}
		catch (Exception e)
		{

		}
		finally
		{
			try
			{
				if (fos != null) fos.close();
			}
			catch (Exception ec)
			{
			}
		}
		return(path);
	}

}
