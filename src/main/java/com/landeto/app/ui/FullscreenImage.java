/*
 * Shows one image full screen. The "uri" extra, with any "Image|" text removed, is parsed and
 * handed to DownloadImageTask, and the drawable it returns is set on the image view.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.landeto.app.task.DownloadImageTask;
import com.landeto.app.task.ITaskListener;

import resource.whitelabel.vender.AppVenderResource;

public class FullscreenImage extends Activity{
	
	private ImageView image;
	private Uri uri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.fullscreen_view);
		image=(ImageView)findViewById(AppVenderResource.id.full_image);
		if(this.getIntent().hasExtra("uri")){
			uri=Uri.parse(this.getIntent().getStringExtra("uri").replace("Image|", ""));
		}
		// Without the extra, uri stays null and is passed to the task that way.
		DownloadImageTask task=new DownloadImageTask(this, new ITaskListener<Drawable>() {
			
			@Override
			public void onTaskResult(Drawable t, Exception e) {
				image.setImageDrawable(t);
			}
			
			@Override
			public void onPreExecute() {
				
			}
		}, uri);
		task.execute();
	}
	

}
