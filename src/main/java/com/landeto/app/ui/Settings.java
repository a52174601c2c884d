/*
 * Hosts AppSettingsFragment and opens RingtoneSelector for the message tone or the call tone,
 * passing the matching TYPE value in the extras. Zaldatia.activityResumed is called once per
 * create.
 */
package com.landeto.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.landeto.app.Zaldatia;
import com.landeto.app.ui.fragments.AppSettingsFragment;

import resource.whitelabel.vender.AppVenderResource;

public class Settings extends FragmentActivity {

	private static final int REQ_C_NEW_MSG_RINGTONE = 50368;

	private static final int REQ_C_CALL_RINGTONE = 50367;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.settings);
		replaceFragment(AppSettingsFragment.getInstance(), false);
		Zaldatia.activityResumed();
	}

	/**
	 * The TYPE extra must be one of RingtoneSelector's constants, since that screen picks its
	 * list, title and preference keys from it.
	 */
	public void onMessageToneSettingClicked(View v) {
		final Bundle b = new Bundle();
		b.putString(RingtoneSelector.TYPE, RingtoneSelector.TYPE_NEW_MESSAGE);
		final Intent i = new Intent(getApplicationContext(),
				RingtoneSelector.class);
		i.putExtras(b);
		startActivity(i);
	}

	public void onCallToneSettingClicked(View v) {
		final Bundle b = new Bundle();
		b.putString(RingtoneSelector.TYPE, RingtoneSelector.TYPE_CALL);
		final Intent i = new Intent(getApplicationContext(),
				RingtoneSelector.class);
		i.putExtras(b);
		startActivity(i);
	}

	/**
	 * Puts the fragment in the settings container; the change goes on the back stack only when
	 * added is true, so the first fragment, passed with false, is not popped by Back.
	 */
	private void replaceFragment(Fragment fragment, boolean added) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(AppVenderResource.id.fl_Settings_FragmentContainer, fragment);
		if (added) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	public void onBackClicked(View v) {
		super.onBackPressed();
	}

}
