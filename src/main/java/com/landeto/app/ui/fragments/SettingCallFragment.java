/*
 * Shows and edits the call sound settings: a ringtone on/off switch, a missed-call notification
 * switch and the chosen ringtone name, all stored through ZaldatiaPreference. onCreateView
 * inflates the layout, initializeSettings copies the stored values into the views and the two flag
 * fields, and handleClickListners wires the taps. Each switch tap flips its field, swaps the slide
 * image and saves the new value at once, so field and stored value stay equal. Tapping the name
 * opens RingtoneSelector, and onResume re-reads the name when the fragment comes back.
 */
package com.landeto.app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.ui.RingtoneSelector;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import resource.whitelabel.vender.AppVenderResource;

public class SettingCallFragment extends Fragment {
	/**
	 * Both flags start true to match the defaults read in initializeSettings; view holds the
	 * inflated layout that every lookup below goes through.
	 */
	private static SettingCallFragment instance=null;private boolean blRingtone=true,blNotification=true;private View view = null;

	/**
	 * view must be set before the two helper calls, since both find their children through it.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		this.view = inflater.inflate(AppVenderResource.layout.frag_setting_call, null);
		initializeSettings();
		handleClickListners();
		return view;
    }
	/**
	 * Builds one shared fragment on first call; the second null check inside the class lock stops
	 * two threads that both saw null from each creating one.
	 */
	public static SettingCallFragment getInstance()
    {
        if (instance == null) 
        {
            synchronized (SettingCallFragment.class) 
            {
                if (instance == null)
                    instance = new SettingCallFragment();
            }
        }
        return instance;
    }
	/**
	 * Runs after onCreateView, so view is set; re-reading here shows a name stored while another
	 * screen, such as the selector, was in front.
	 */
	public void onResume()
	{
		super.onResume();
		String ringtoneName = ZaldatiaPreference.getString("call-ringtone-name", "Default");
		((TextView)view.findViewById(AppVenderResource.id.tvCallRingtoneName)).setText(ringtoneName);
	}
    private void initializeSettings()
    {
		String ringtoneName= ZaldatiaPreference.getString("call-ringtone-name", "Default");
		((TextView)view.findViewById(AppVenderResource.id.tvCallRingtoneName)).setText(ringtoneName);
		blNotification = ZaldatiaPreference.getBoolean("call-notification",true);
		blRingtone=ZaldatiaPreference.getBoolean("call-ringtone-enable",true);
		((ImageView)view.findViewById(AppVenderResource.id.ivMissedCallNotificationEnable)).setImageResource(blNotification ? AppVenderResource.drawable.button_slide_on : AppVenderResource.drawable.button_slide_off);
 		TextView tvRingtoneName = (TextView)view.findViewById(AppVenderResource.id.tvCallRingtoneName);
 		ImageView iv  = (ImageView)view.findViewById(AppVenderResource.id.ivRingtoneEnable);
 		// With the ringtone off the name is drawn at half opacity and disabled, and a disabled
 		// view does not fire its click, so the selector cannot be opened.
 		if(blRingtone)
 		{
 			iv.setImageResource(AppVenderResource.drawable.button_slide_on);
 	 		ZaldatiaUtil.setAlpha(tvRingtoneName, 1f);
 		}else
 		{
 			iv.setImageResource(AppVenderResource.drawable.button_slide_off);
 	 		ZaldatiaUtil.setAlpha(tvRingtoneName, 0.5f);

 		}
 		tvRingtoneName.setEnabled(blRingtone);
    }
 
	private void handleClickListners() 
	{
 		ImageView iv  = (ImageView)view.findViewById(AppVenderResource.id.ivRingtoneEnable);
        iv.setOnClickListener(new View.OnClickListener()
        {
			// Image and alpha are picked from the value before the flip; for example, with
			// blRingtone true a tap shows the off image, dims the name to 0.5, sets the flag
			// false, disables the name and stores false.
			public void onClick(View v) 
			{
				ImageView iv=(ImageView)v;
				TextView tvRingtoneName = (TextView)view.findViewById(AppVenderResource.id.tvCallRingtoneName);
				if(blRingtone)
				{
					iv.setImageResource(AppVenderResource.drawable.button_slide_off);
					ZaldatiaUtil.setAlpha(tvRingtoneName, 0.5f);
				}else
				{
					iv.setImageResource(AppVenderResource.drawable.button_slide_on);
					ZaldatiaUtil.setAlpha(tvRingtoneName, 1f);
				}
				blRingtone = !blRingtone;
				tvRingtoneName.setEnabled(blRingtone);
				ZaldatiaPreference.putBoolean("call-ringtone-enable", blRingtone);
			}
        });
 		ImageView notificationIv =(ImageView)view.findViewById(AppVenderResource.id.ivMissedCallNotificationEnable);
 		notificationIv.setOnClickListener(new View.OnClickListener()
 		{
			// Same flip-and-save steps as the ringtone switch, but no other view depends on this
			// flag.
			public void onClick(View v) 
			{
				ImageView iv=(ImageView)v;
				if(blNotification)
				{
					iv.setImageResource(AppVenderResource.drawable.button_slide_off);
				}else
				{
					iv.setImageResource(AppVenderResource.drawable.button_slide_on);
				}
				blNotification=!blNotification;
				ZaldatiaPreference.putBoolean("call-notification", blNotification);
			}
        });
		TextView tvRingtoneName = (TextView)view.findViewById(AppVenderResource.id.tvCallRingtoneName);
		tvRingtoneName.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Bundle b = new Bundle();
				// The "type" extra is "type-call" here, while the message screen sends
				// "type-new-message" to the same activity.
				b.putString("type", "type-call");
				Intent intent = new Intent(getActivity().getApplicationContext(), RingtoneSelector.class);
				intent.putExtras(b); 
				startActivity(intent);				
			}
		});
	}
}
