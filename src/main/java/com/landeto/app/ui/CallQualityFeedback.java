/*
 * Opens a hosted feedback survey in a WebView with JavaScript enabled and default caching. The mdn
 * value from the default shared preferences is appended as the survey's c query parameter.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.landeto.app.R;

public class CallQualityFeedback extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_quality_feedback_main);
		SharedPreferences settings = PreferenceManager
		.getDefaultSharedPreferences(getApplicationContext());
		WebView feedbackWebView = (WebView) findViewById(R.id.feedbackWebView);
		feedbackWebView.getSettings().setJavaScriptEnabled(true);
		feedbackWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		feedbackWebView.loadUrl("https://www.surveymonkey.com/s/SURVEY_ID?c=" + settings.getString("mdn",""));
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
