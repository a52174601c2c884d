/*
 * Loads contact photos for a cursor-backed list away from the UI thread and shows them as circular
 * avatars once they are decoded. A subclass tags each row's ImageView with a PhotoInfo and calls
 * sendFetchImageMessage. That queues an ImageDbFetcher on a three-thread pool created on first
 * use. The fetcher decodes the photo, stores it in mBitmapCache under a soft reference, and posts
 * the view to ImageFetchHandler, which sets the image on the thread that built the adapter.
 * mBitmapCache is shared by pool threads and that thread, and each access locks on the map itself.
 * clearImageFetching shuts the pool down and drops pending messages, and a later send builds a new
 * pool.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.landeto.app.utils.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseCursorAdapter extends CursorAdapter {

	private static final int FETCH_IMAGE_MSG = 1;
	/**
	 * Views whose photo was not cached at bind time. The handler removes a view once its photo is
	 * set, and processMissingImageItems requeues whatever is still here.
	 */
	protected HashSet<ImageView> mItemsMissingImages = null;
	private ExecutorService sImageFetchThreadPool;
	private ImageDbFetcher mImageFetcher;
	private ImageFetchHandler mHandler;
	/**
	 * Keyed by PhotoInfo.photoId. Because the VM may clear soft references under memory pressure,
	 * a cache hit can still yield null, and such entries are removed.
	 */
	public HashMap<Long, SoftReference<Bitmap>> mBitmapCache = null;
	private Activity activity;

	public BaseCursorAdapter(Activity context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.activity = (Activity) context;
		this.mHandler = new ImageFetchHandler();
		mBitmapCache = new HashMap<Long, SoftReference<Bitmap>>();
		mItemsMissingImages = new HashSet<ImageView>();
	}

	public BaseCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.activity = (Activity) context;
		this.mHandler = new ImageFetchHandler();
		mBitmapCache = new HashMap<Long, SoftReference<Bitmap>>();
		mItemsMissingImages = new HashSet<ImageView>();

	}

	/**
	 * Queues a fetch for every view still waiting for its photo, for example after scrolling
	 * settles. The view argument is not read.
	 */
	public void processMissingImageItems(AbsListView view) {

		final Iterator<ImageView> items = mItemsMissingImages.iterator();
		while (items.hasNext()) {
			sendFetchImageMessage(items.next());
		}
	}

	/**
	 * Views with no PhotoInfo tag, or with id 0, are skipped because they have no photo to load.
	 */
	protected void sendFetchImageMessage(ImageView imageView) {

		final PhotoInfo photoInfo = (PhotoInfo) imageView.getTag();
		if (photoInfo != null && photoInfo.photoId != 0) {

			mImageFetcher = new ImageDbFetcher(photoInfo.photoId, imageView);

			// The pool is created and shut down while holding the activity's lock, so this null
			// check and creation do not interleave with clearImageFetching.
			synchronized (activity) {
				if (sImageFetchThreadPool == null) {
					sImageFetchThreadPool = Executors.newFixedThreadPool(3);
				}

				sImageFetchThreadPool.execute(mImageFetcher);
			}
		}
	}

	public void clearImageFetching() {

		synchronized (activity) {
			if (sImageFetchThreadPool != null) {
				// shutdownNow interrupts running fetchers. They check Thread.interrupted before
				// loading and again before posting, and return without touching the view.
				sImageFetchThreadPool.shutdownNow();
				sImageFetchThreadPool = null;
			}
		}
		// Also drops results already posted but not yet handled, so no view is updated after
		// clearing.
		mHandler.clearImageFecthing();

	}

	static final class PhotoInfo {

		public PhotoInfo(int pos, long photoId) {
			this.position = pos;
			this.photoId = photoId;
		}

		public int position;
		public long photoId;

	}

	/**
	 * Runs on a pool thread. It builds a contact URI from mPhotoId, opens the contact photo stream
	 * through the activity's content resolver, decodes it, caches it and hands the view to the
	 * handler.
	 */
	private class ImageDbFetcher implements Runnable {

		long mPhotoId;
		private ImageView mImageView;

		public ImageDbFetcher(long id, ImageView imageView) {
			mPhotoId = id;
			mImageView = imageView;
		}

		@Override
		public void run() {

			if (activity.isFinishing()) {
				return;
			}
			if (Thread.interrupted()) {
				return;
			}

			Bitmap photo = null;

			InputStream photoDataStream = null;
			try {

				Uri photoUri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, mPhotoId);
				if (photoUri != null) {
					photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
							activity.getContentResolver(), photoUri);
					if (photoDataStream != null)
						photo = BitmapFactory.decodeStream(photoDataStream);

				}
			} catch (OutOfMemoryError e) {
				// Not enough memory; ignore the problem
			} finally {
				if (photoDataStream != null) {
					try {
						photoDataStream.close();
					} catch (IOException e) {
						// Nothing more can be done if closing fails
					}
				}
			}

			// A null photo means no stream, a decode failure or out of memory. The view keeps its
			// placeholder and stays in mItemsMissingImages.
			if (photo != null) {
				synchronized (mBitmapCache) {
					mBitmapCache.put(mPhotoId, new SoftReference<Bitmap>(photo));
				}

				if (Thread.interrupted()) {
					return;
				}

				Message msg = new Message();
				msg.what = FETCH_IMAGE_MSG;
				msg.obj = mImageView;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Created in the constructor with no looper argument, so messages run on the looper of the
	 * thread that built the adapter.
	 */
	private class ImageFetchHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case FETCH_IMAGE_MSG: {
				ImageView image = (ImageView) msg.obj;
				if (image != null) {
					final PhotoInfo photoInfo = (PhotoInfo) image.getTag();
					if (photoInfo != null && photoInfo.photoId != 0) {
						SoftReference<Bitmap> photoRef;
						synchronized (mBitmapCache) {
							photoRef = mBitmapCache.get(photoInfo.photoId);
						}
						if (photoRef != null) {
							final Bitmap photo = photoRef.get();
							if (photo == null) {
								synchronized (mBitmapCache) {
									mBitmapCache.remove(photoInfo.photoId);
								}
								break;
							}

							synchronized (image) {
								final PhotoInfo photoInfo2 = (PhotoInfo) image
										.getTag();
								// While the photo loaded, the row may have been recycled for
								// another contact. For example, a result for id 42 that arrives
								// after the view was rebound to id 57 is ignored here.
								if (photoInfo2.photoId == photoInfo.photoId) {
									Bitmap bitmapToSet = BitmapUtils
											.getCircleRoundedBitmap(
													photo,
													BitmapUtils.getResolutionForContactAvatar());
									if (bitmapToSet != null) {
										image.setImageBitmap(bitmapToSet);
									}
									// The view leaves the waiting set only when the ids match, so
									// a view whose result was ignored is fetched again on the next
									// processMissingImageItems.
									mItemsMissingImages.remove(image);
								}
							}
						}
					}
				}
			}
			}
		}

		public void clearImageFecthing() {
			removeMessages(FETCH_IMAGE_MSG);
		}

	}
}
