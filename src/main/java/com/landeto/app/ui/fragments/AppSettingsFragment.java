/*
 * Fragment that shows six on/off switches for message, call and download settings, each kept as a
 * boolean in ZaldatiaPreference. When the view is created, initializeSettings loads each flag and
 * draws its ImageView as slide-on or slide-off. handleClickListners then attaches click handlers
 * that flip the flag, redraw the image and save the flag under the same key. These two steps must
 * run in that order, because both need the inflated view, and the handlers act on the flags that
 * were loaded. The mapping differs by switch: for sound and vibrate a true flag shows the off
 * image, while for the other four a false flag shows the off image.
 */
package com.landeto.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landeto.app.utils.ZaldatiaPreference;

import resource.whitelabel.vender.AppVenderResource;

public class AppSettingsFragment extends Fragment
{
	/**
	 * Shared static field, so every getInstance call returns the same fragment object.
	 */
	private static AppSettingsFragment instance = null;
	
	/**
	 * These starting values are replaced by initializeSettings before any click handler can run.
	 */
	private boolean blVibrateOff = true;
	private boolean blSoundOff = true;
	private boolean blCallUsing3GOff = true;
	private boolean blCallonDataRoamingOff = false;
	private boolean blAllowDownload3GOff = true;
	private boolean blAllowDownloadWiFiOff = true;
	
	private View view = null; 
	
	/**
	 * The outer check skips the lock once the fragment exists. The inner check stops two threads
	 * that both passed the outer check from each creating a fragment.
	 */
	public static AppSettingsFragment getInstance()
	{
		 if (instance == null) 
		 {
			synchronized (AppSettingsFragment.class) 
			{
				if (instance == null) {
					instance = new AppSettingsFragment();
				}
			}
		}

		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Stored in a field because both helper methods look up their ImageViews through it.
		view = inflater.inflate(AppVenderResource.layout.frag_setting_app, null);
		
		initializeSettings();
		handleClickListners();
		return view;
	}

	
	@Override
	public void onResume() 
	{
		super.onResume();
	}

	
	
	
	private void initializeSettings()
	{
		// Default values when a key has not been saved: sound and vibrate false, roaming false,
		// and 3G calls and both download settings true.
		blVibrateOff = ZaldatiaPreference.getBoolean("in-coming-message-vibration", false);
		blSoundOff = ZaldatiaPreference.getBoolean("in-coming-message-sound", false);					
		blCallUsing3GOff = ZaldatiaPreference.getBoolean("call_using_3G", true);
		blCallonDataRoamingOff = ZaldatiaPreference.getBoolean("call_on_data_roaming", false);
		blAllowDownload3GOff = ZaldatiaPreference.getBoolean("allow_download_3g", true);
		blAllowDownloadWiFiOff = ZaldatiaPreference.getBoolean("allow_download_wifi", true);
		
		ImageView iv = (ImageView)view.findViewById(AppVenderResource.id.ivSound);
		// For sound, true means the off image is shown.
		if(blSoundOff)
			iv.setImageResource(AppVenderResource.drawable.button_slide_off);
		else
			iv.setImageResource(AppVenderResource.drawable.button_slide_on);

		iv = (ImageView)view.findViewById(AppVenderResource.id.ivVibrate);
		if(blVibrateOff)
			iv.setImageResource(AppVenderResource.drawable.button_slide_off);
		else
			iv.setImageResource(AppVenderResource.drawable.button_slide_on);

		iv = (ImageView)view.findViewById(AppVenderResource.id.ivCallusing3G);
		// Reversed mapping: a stored true for call_using_3G shows the on image, and false shows
		// the off image.
		if(!blCallUsing3GOff)
			iv.setImageResource(AppVenderResource.drawable.button_slide_off);
		else
			iv.setImageResource(AppVenderResource.drawable.button_slide_on);

		iv = (ImageView)view.findViewById(AppVenderResource.id.ivCallonDataRoaming);
		if(!blCallonDataRoamingOff)
			iv.setImageResource(AppVenderResource.drawable.button_slide_off);
		else
			iv.setImageResource(AppVenderResource.drawable.button_slide_on);

		iv = (ImageView)view.findViewById(AppVenderResource.id.ivAllowDownload3G);
		if(!blAllowDownload3GOff)
			iv.setImageResource(AppVenderResource.drawable.button_slide_off);
		else
			iv.setImageResource(AppVenderResource.drawable.button_slide_on);
		
		iv = (ImageView)view.findViewById(AppVenderResource.id.ivAllowDownloadWiFi);
		if(!blAllowDownloadWiFiOff)
			iv.setImageResource(AppVenderResource.drawable.button_slide_off);
		else
			iv.setImageResource(AppVenderResource.drawable.button_slide_on);
	}
	
	
	
	
	private void handleClickListners()
	{
		ImageView iv = (ImageView)view.findViewById(AppVenderResource.id.ivSound);
		iv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView iv = (ImageView)v;
				
				// The flag is flipped before the image is drawn: false becomes true, the off image
				// is shown, and true is saved.
				blSoundOff = !blSoundOff;
				
				if(blSoundOff)
					iv.setImageResource(AppVenderResource.drawable.button_slide_off);
				else
					iv.setImageResource(AppVenderResource.drawable.button_slide_on);
				
				// Saved under the same key that initializeSettings reads, so the state is kept
				// after the screen is closed.
				ZaldatiaPreference.putBoolean("in-coming-message-sound", blSoundOff);
			}
		});
		
		iv = (ImageView)view.findViewById(AppVenderResource.id.ivVibrate);
		iv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView iv = (ImageView)v;
				
				blVibrateOff = !blVibrateOff;
				
				if(blVibrateOff)
					iv.setImageResource(AppVenderResource.drawable.button_slide_off);
				else
					iv.setImageResource(AppVenderResource.drawable.button_slide_on);
				
				ZaldatiaPreference.putBoolean("in-coming-message-vibration", blVibrateOff);
			}
		});
		
		iv = (ImageView)view.findViewById(AppVenderResource.id.ivCallusing3G);
		iv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView iv = (ImageView)v;
				
				
				
				// Here the image is drawn from the old value and then the flag is flipped: if the
				// flag was true, the off image is shown and false is saved, which matches the
				// reversed mapping in initializeSettings.
				if(blCallUsing3GOff)
					iv.setImageResource(AppVenderResource.drawable.button_slide_off);
				else
					iv.setImageResource(AppVenderResource.drawable.button_slide_on);
				
				blCallUsing3GOff = !blCallUsing3GOff;
				
				ZaldatiaPreference.putBoolean("call_using_3G", blCallUsing3GOff);
			}
		});
	
		iv = (ImageView)view.findViewById(AppVenderResource.id.ivCallonDataRoaming);
		iv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView iv = (ImageView)v;
				
				// Same draw-then-flip order as the 3G call switch, so that a saved false later
				// loads with the off image.
				if(blCallonDataRoamingOff)
					iv.setImageResource(AppVenderResource.drawable.button_slide_off);
				else
					iv.setImageResource(AppVenderResource.drawable.button_slide_on);
				
				blCallonDataRoamingOff = !blCallonDataRoamingOff;
				
				ZaldatiaPreference.putBoolean("call_on_data_roaming", blCallonDataRoamingOff);
				}
		});

		iv = (ImageView)view.findViewById(AppVenderResource.id.ivAllowDownload3G);
		iv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView iv = (ImageView)v;
			
				// Draw-then-flip again; if the flag was false, the on image is shown and true is
				// saved.
				if(blAllowDownload3GOff)
					iv.setImageResource(AppVenderResource.drawable.button_slide_off);
				else
					iv.setImageResource(AppVenderResource.drawable.button_slide_on);
				
				blAllowDownload3GOff = !blAllowDownload3GOff;
				
				ZaldatiaPreference.putBoolean("allow_download_3g", blAllowDownload3GOff);
			}
		});

		iv = (ImageView)view.findViewById(AppVenderResource.id.ivAllowDownloadWiFi);
		iv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageView iv = (ImageView)v;
				
				// Same draw-then-flip order, kept consistent with the reversed mapping this switch
				// uses in initializeSettings.
				if(blAllowDownloadWiFiOff)
					iv.setImageResource(AppVenderResource.drawable.button_slide_off);
				else
					iv.setImageResource(AppVenderResource.drawable.button_slide_on);
				
				blAllowDownloadWiFiOff = !blAllowDownloadWiFiOff;
				
				ZaldatiaPreference.putBoolean("allow_download_wifi", blAllowDownloadWiFiOff);
			}
		});
	}
}
