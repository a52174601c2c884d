package com.landeto.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.Imageutils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaPreferencesKeys;

/**
 * The user's own profile: photo, name and number, with a way to edit them in EditProfileScreen.
 */
public class MyZaldatiaProfileScreen extends Activity {

	private ImageView ivProfileImg;
	private TextView tvProfileName;
	private TextView tvProfileNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_zaldatia_profile_screen);
		ivProfileImg = (ImageView) findViewById(R.id.iv_profile_img);
		tvProfileName = (TextView) findViewById(R.id.tv_profile_name);
		tvProfileNumber = (TextView) findViewById(R.id.tv_profile_number);
	}

	/**
	 * Read again on every resume, so edits made in EditProfileScreen show on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Zaldatia.activityResumed();
		tvProfileName.setText(ZaldatiaPreference.getString(ZaldatiaPreferencesKeys.PREF_USER_FULL_NAME, ""));
		tvProfileNumber.setText(ZaldatiaPreference.getShowableMdn(this));
		String path = ZaldatiaPreference.getString(ZaldatiaPreferencesKeys.PROFILE_IMAGE_PATH, "");
		if (path.length() > 0) {
			ivProfileImg.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(
					Imageutils.getImageBitmapHandlingOOME(path, -1, -1),
					BitmapUtils.getResolutionForProfileImage(),
					BitmapUtils.getResolutionForProfileImageRadius()));
		}
	}

	public void onEditProfileClicked(View view) {
		Intent intent = new Intent(this, EditProfileScreen.class);
		intent.putExtra(EnterPINScreen.KEY_isFromRegistration, false);
		startActivity(intent);
	}
}
