/*
 * Loads a contact photo by id off the main thread, adds it to the app-wide memory cache and shows
 * it in the target ImageView, falling back to the avatar drawable.
 */
package com.landeto.app.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.utils.Imageutils;

import resource.whitelabel.vender.AppVenderResource;

public class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
	String id;
	ImageView iv;
	public BitmapWorkerTask(PhotoToLoad p) {
		id = p.id;
		iv = p.iv;
	}
	@Override
	protected Bitmap doInBackground(Object... params) {
		Bitmap b = null;
		// Any exception or an OutOfMemoryError yields null, which onPostExecute turns into the
		// avatar; the error case asks for garbage collection first.
		try{
	    b = Imageutils.getByteContactPhoto(id);
	    if(b != null)
	     Zaldatia.addBitmapToMemoryCache(id, b);
	    return b;
		}catch (Exception e) {
		}catch(OutOfMemoryError e){
			System.gc();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Bitmap b) {
		
		// The else belongs to the inner if, so a null view gets nothing and a null bitmap gives
		// the avatar.
		if(iv!=null)
			if(b!=null)
				iv.setImageBitmap(b);
			  else
				iv.setImageResource(AppVenderResource.drawable.avatar);
				
		
		
	}
	
	

}
