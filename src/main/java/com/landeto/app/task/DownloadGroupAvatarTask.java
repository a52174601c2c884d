/*
 * Turns a group avatar lookup reply into a cached image, acting both as the result listener for
 * the avatar URL request and as the image loader's callback. onTaskResult parses the reply and,
 * when its code matches the success code, starts loading the URL. onLoadingComplete then saves the
 * URL under the group id in default shared preferences, caches the bitmap under the same id and
 * broadcasts a group avatar change event. The id given to the constructor is the key in both
 * stores.
 */
package com.landeto.app.task;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;

import com.landeto.app.Zaldatia;
import com.landeto.app.log.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class DownloadGroupAvatarTask implements ITaskListener<String> , ImageLoadingListener
{
	String jid; 
	public DownloadGroupAvatarTask(String roomid)
	{
		jid=roomid;
	}
	@Override
	public void onPreExecute ()
	{
				
	}
	
	@Override
	public void onTaskResult (String serverResponse, Exception e)
	{
		// A non-null exception means the request failed, so the reply is ignored.
		if(e==null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(serverResponse);
				JSONObject osoMsgData = jsonObject.getJSONObject("Response");
				// ResponseCode is read from the top-level object, while the avatar URL sits inside
				// the Response object.
				String responsecode = jsonObject.optString("ResponseCode");
				// A response without a Response object throws a JSONException above, which is
				// only logged, so nothing is loaded.
				String groupAvatarURL = osoMsgData.optString("group_avatar");
				
				// The code is compared with the srvr_code_ok string resource; a missing
				// ResponseCode reads as an empty string through optString.
				if(responsecode.equals(Zaldatia.getMainApplciationContext().getString(AppVenderResource.string.srvr_code_ok)))
				{
					// Passing this makes the image loader report back through the loading
					// callbacks below.
					ImageLoader.getInstance().loadImage(groupAvatarURL, this);	
				}
			}
			catch (JSONException exception)
			{
				exception.printStackTrace();
			}
			
		}
	}
	@Override
	public void onLoadingStarted (String imageUri, View view)
	{
		Logger.e("group avatar download start = ");
	}
	
	@Override
	public void onLoadingFailed (String imageUri, View view, FailReason failReason)
	{
		Logger.e("group avatar download failed = "+failReason);
		
	}
	
	@Override
	public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage)
	{
		// A null bitmap leaves the preferences, the cache and any receivers untouched.
		if(loadedImage!=null)
		{
			// commit writes synchronously, so the URL is stored before the broadcast goes out.
			PreferenceManager.getDefaultSharedPreferences(Zaldatia.getMainApplciationContext()).edit().putString(jid, imageUri).commit();
			Zaldatia.addBitmapToMemoryCache(jid, loadedImage);
			Intent intent = new Intent("com.landeto.app.notification_group_avatar_change_event");
			Zaldatia.getMainApplciationContext().sendBroadcast(intent, null);
		}
		
	}
	
	@Override
	public void onLoadingCancelled (String imageUri, View view)  
	{
		Logger.e("group avatar download failed =cancelled= " );
	}
}
