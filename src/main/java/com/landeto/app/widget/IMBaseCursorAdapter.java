/*
 * Loads photos from the user cache directory on a pool of three worker threads and hands them back
 * to the handler's thread to show in ImageViews. Each view carries a PhotoInfo tag.
 * processMissingImageItems sends one fetch per waiting view, and the worker decodes the file and
 * stores a SoftReference in mBitmapCache under the photo id. It then posts FETCH_IMAGE_MSG with
 * the view, and the handler sets the bitmap only if the view's tag still names that id.
 * mBitmapCache is shared across threads behind its own lock, and the pool is created and torn down
 * under the activity's lock.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.landeto.app.Zaldatia;
import com.landeto.app.utils.ZaldatiaUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IMBaseCursorAdapter {

/**
 * One fetch job per view: it decodes a single cached photo file and reports back through mHandler.
 */
private class ImageDbFetcher implements Runnable {
	String mPhotoId;
	private ImageView mImageView;
	public ImageDbFetcher(String id, ImageView imageView) {
		mPhotoId=id;
		mImageView=imageView;
	}
	public void run() {
		// Stops before decoding once the activity is finishing, so no work is done for a screen
		// that is closing.
		if(activity.isFinishing()) {
			return;
		}
		if(Thread.currentThread().interrupted()){ 
		    return;
		}
		Bitmap bitmap = null;
		try {
			// The file path is the cache directory string with the photo id appended directly,
			// with no separator added here.
			String imageFile=ZaldatiaUtil.getUserCacheDir(Zaldatia.getMainApplciationContext())+mPhotoId;
			bitmap = BitmapFactory.decodeFile(imageFile);
		} catch (OutOfMemoryError e) { 
			//donothing						
		}
		// If the decode fails or runs out of memory, no message is sent, so the view stays in
		// mItemsMissingImages and is sent again on the next processMissingImageItems call.
		if(bitmap != null) {
			synchronized (mBitmapCache) { mBitmapCache.put(mPhotoId, new SoftReference<Bitmap>(bitmap)); }
			if(Thread.currentThread().interrupted()){ 
				return;
			}
			// The message carries only the view; the handler finds the bitmap through the view's
			// current tag.
			Message msg = new Message();
	        msg.what = FETCH_IMAGE_MSG;
	        msg.obj = mImageView;
	        mHandler.sendMessage(msg);
		}
	}
};


/**
 * Created in the constructor with no looper given, so messages run on the thread that built the
 * adapter.
 */
private class ImageFetchHandler extends Handler {
	public void handleMessage(Message message) {  
		if (activity.isFinishing()) {
			return;
		}
		switch (message.what) {
		case FETCH_IMAGE_MSG: {
			ImageView imageView = (ImageView) message.obj;
			if (imageView != null) {
				Object objTag=imageView.getTag();
				if(objTag != null) {
					PhotoInfo info = (PhotoInfo) imageView.getTag();
					if(info != null) {
						String id = info.photoId;
						SoftReference<Bitmap> bitmapRef;
						synchronized (mBitmapCache) { bitmapRef = mBitmapCache.get(id); }
						if(bitmapRef != null) {
							Bitmap bitmap = bitmapRef.get();
							// The soft reference was cleared by the garbage collector, so the
							// stale entry is dropped and the view keeps waiting.
							if (bitmap == null) {
								synchronized (mBitmapCache) { mBitmapCache.remove(id); }
							} else {
								synchronized (imageView) {
									PhotoInfo infoSync = (PhotoInfo) imageView.getTag();
									String idSync = infoSync.photoId;
									// A recycled row may have been rebound to another photo since
									// the lookup, so the tag is read again under the view's lock
									// before setting the image.
									if(idSync.equals(id)) {
										imageView.setImageBitmap(bitmap);
										mItemsMissingImages.remove(imageView);
									}
								}
							}
						}
					}
				}
			}
			break;
		} //end of FETCH_IMAGE_MSG
		}
	}

	/**
	 * Drops results that are queued but not yet delivered.
	 */
	public  void clearImageFecthing() {
		removeMessages(FETCH_IMAGE_MSG);
	}
};
public HashMap<String, SoftReference<Bitmap>> mBitmapCache = null;
protected HashSet<ImageView> mItemsMissingImages = null;
private Activity activity;
private ImageDbFetcher mImageFetcher; 
private ImageFetchHandler mHandler;
private static final int FETCH_IMAGE_MSG = 1;
private ExecutorService sImageFetchThreadPool;

public IMBaseCursorAdapter(Activity ctxt, Cursor c, boolean autoRequery) { 
	this.activity=ctxt;
	mHandler = new ImageFetchHandler();
	mBitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	mItemsMissingImages = new HashSet<ImageView>();
}

static final class PhotoInfo {
    public PhotoInfo(int pos, String id) {
        position = pos;
        photoId = id;
    }
    
    public int position;
    public String photoId;
}

 public void processMissingImageItems(AbsListView listView) {
    for(ImageView img : mItemsMissingImages)
        sendFetchImageMessage(img);         
}
    
 /**
  * Views without a PhotoInfo tag are skipped, and the pool is created lazily on the first send.
  */
 protected  void sendFetchImageMessage(ImageView view) {
    PhotoInfo info = (PhotoInfo) view.getTag();
    if (info != null) {
        String id = info.photoId;
        mImageFetcher = new ImageDbFetcher(id, view);
        synchronized (activity) {
        	if(sImageFetchThreadPool == null) {
        		sImageFetchThreadPool = Executors.newFixedThreadPool(3);
        	}
        	sImageFetchThreadPool.execute(mImageFetcher);
        }
    }
}

/**
 * shutdownNow interrupts running jobs, which check for interruption before posting. Nulling the
 * pool lets a later send create a fresh one.
 */
public void  clearImageFetching() {
	synchronized (activity) {
    	if(sImageFetchThreadPool != null) {
    		sImageFetchThreadPool.shutdownNow();
    		sImageFetchThreadPool = null;
    	}
	}
	if(mHandler != null) {
		mHandler.clearImageFecthing();
	}
}

}
