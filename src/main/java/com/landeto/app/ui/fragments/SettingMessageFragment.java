/*
 * Shows and edits the new-message tone settings: an on/off switch and the chosen tone name, both
 * stored through ZaldatiaPreference. onCreateView inflates the layout, initializeSettings loads
 * the stored values into the views and blNewMessage, and handleClickListners wires the switch and
 * the name. The switch saves each change at once, and tapping the name opens RingtoneSelector;
 * onResume re-reads the name on return.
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

public class SettingMessageFragment extends Fragment {
	/**
	 * blNewMessage starts true, matching the default read from "new-message-tone-enable".
	 */
	private static SettingMessageFragment instance = null;private boolean blNewMessage = true;private View view = null;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// view must be assigned before the helpers run, because both look up children through it.
		this.view = inflater.inflate(AppVenderResource.layout.frag_setting_message, null);
		initializeSettings();
		handleClickListners();
		return view;
    }
	/**
	 * Lazily creates one shared fragment, with a second null check under the class lock so
	 * concurrent first calls build only one.
	 */
	public static SettingMessageFragment getInstance()
    {
        if (instance == null) 
        {
            synchronized (SettingMessageFragment.class) 
            {
                if (instance == null)
                    instance = new SettingMessageFragment();
            }
        }
        return instance;
    }
	/**
	 * Refreshes the name after every resume, so a value saved while another screen was in front
	 * appears here.
	 */
	public void onResume()
	{
		super.onResume();
		String ringtoneName = ZaldatiaPreference.getString("new-message-ringtone-name", "Default");
		((TextView)view.findViewById(AppVenderResource.id.tvPrivateMessageRingtoneName)).setText(ringtoneName);
	}
    private void initializeSettings()
    {
		String ringtoneName= ZaldatiaPreference.getString("new-message-ringtone-name", "Default");
		TextView tvRingtoneName = (TextView)view.findViewById(AppVenderResource.id.tvPrivateMessageRingtoneName);
		tvRingtoneName.setText(ringtoneName);
		blNewMessage = ZaldatiaPreference.getBoolean("new-message-tone-enable", true);
		ImageView iv = (ImageView)view.findViewById(AppVenderResource.id.ivPrivateMessageEnable);
 		// When the tone is off the name is dimmed to 0.5 and disabled, which stops its click from
 		// opening the selector.
 		if(blNewMessage)
 		{
 			iv.setImageResource(AppVenderResource.drawable.button_slide_on);
 	 		ZaldatiaUtil.setAlpha(tvRingtoneName, 1f);
 		}else
 		{
 			iv.setImageResource(AppVenderResource.drawable.button_slide_off);
 	 		ZaldatiaUtil.setAlpha(tvRingtoneName, 0.5f);
 		}
 		tvRingtoneName.setEnabled(blNewMessage);
    }
 
	private void handleClickListners() 
	{
		ImageView iv = (ImageView)view.findViewById(AppVenderResource.id.ivPrivateMessageEnable);
        iv.setOnClickListener(new View.OnClickListener()
        {
        	// Chooses image and alpha from the old value, then negates and saves; with
        	// blNewMessage false a tap shows the on image, restores alpha 1, sets true, enables
        	// the name and stores true.
        	public void onClick(View v) 
			{
				ImageView iv=(ImageView)v;
				TextView tvRingtoneName = (TextView)view.findViewById(AppVenderResource.id.tvPrivateMessageRingtoneName);
				if(blNewMessage)
				{
					iv.setImageResource(AppVenderResource.drawable.button_slide_off);
					ZaldatiaUtil.setAlpha(tvRingtoneName, 0.5f);
				}else
				{
					iv.setImageResource(AppVenderResource.drawable.button_slide_on);
					ZaldatiaUtil.setAlpha(tvRingtoneName, 1f);
				}
				blNewMessage = !blNewMessage;
				tvRingtoneName.setEnabled(blNewMessage);
				ZaldatiaPreference.putBoolean("new-message-tone-enable", blNewMessage);
			}
        });

		TextView tvRingtoneName = (TextView)view.findViewById(AppVenderResource.id.tvPrivateMessageRingtoneName);
		tvRingtoneName.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Bundle b = new Bundle();
				// "type-new-message" is the value this screen sends as the "type" extra to
				// RingtoneSelector.
				b.putString("type", "type-new-message");
				Intent intent = new Intent(getActivity().getApplicationContext(), RingtoneSelector.class);
				intent.putExtras(b); 
				startActivity(intent);				
			}
		});
	}
}
