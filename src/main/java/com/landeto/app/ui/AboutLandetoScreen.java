package com.landeto.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.utils.ZaldatiaUtil;

/**
 * About the app: its name, version and build, in the same text as the main screen's about dialog.
 */
public class AboutLandetoScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_landeto_screen);
		TextView tvAbout = (TextView) findViewById(R.id.tv_about_text);
		tvAbout.setText(getString(R.string.about_landeto, getString(R.string.app_name),
				ZaldatiaUtil.getAppVersion(this), ZaldatiaUtil.getAppBuildStamp(this)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Zaldatia.activityResumed();
	}
}
