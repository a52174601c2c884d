/*
 * Shows a web-based call quality feedback page. onCreate builds a URL-encoded form body from the
 * OS release, app version name, device identifier, call id and user agent, then POSTs it to the
 * feedback URL supplied by VMUtilsImp in a JavaScript-enabled WebView. The inner WebViewClient
 * keeps navigation inside the view and shows a connecting progress dialog while each page loads.
 * When the page navigates to either marker URL, the activity saves whether the prompt should
 * appear again and closes.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landeto.app.log.Logger;
import com.landeto.app.template.IVMUtils;
import com.landeto.app.template.VMUtilsImp;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;

import resource.whitelabel.vender.AppVenderResource;

public class CallQualityFeedbackOptions extends Activity {

	/**
	 * Both markers are matched with contains, so any URL that includes one of them ends the screen
	 * instead of loading.
	 */
	public static final String URL_LATER = "http://doitlater:";
	public static final String URL_FEEDBACK_SENT = "http://feedbacksent:";
	public static final String CALL_ID = "call_id";
	/**
	 * One id is shared by showDialog, removeDialog and onCreateDialog so they all refer to the
	 * same managed dialog.
	 */
	private static final int CONNECTING_DIALOG = 1;
	private WebView feedbackWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.call_quality_feedback_screen);
		feedbackWebView = (WebView) findViewById(AppVenderResource.id.callQualityFeedBackWebView);
		feedbackWebView.getSettings().setJavaScriptEnabled(true);
		feedbackWebView.setWebViewClient(new CallQualityFeedbackWebViewClient());

		Intent intent = getIntent();
		String callId = intent.getStringExtra(CALL_ID);

		IVMUtils vmUtils = new VMUtilsImp();
		String feedBackUrl = vmUtils.getCallFeedBackUrl(this);

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("osv", Build.VERSION.RELEASE));

		// This placeholder is sent as apv when the package lookup fails.
		String appVersion = "[apv]";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		parameters.add(new BasicNameValuePair("apv", appVersion));
		// The identifier is wrapped in brackets before encoding, so a value abc is sent as [abc].
		parameters.add(new BasicNameValuePair("imei", "[" + getId() + "]"));
		parameters.add(new BasicNameValuePair("callid", callId));
		parameters.add(new BasicNameValuePair("useragent", ZaldatiaUtil.getUserAgent(this)));

		// URLEncodedUtils joins the pairs as key=value separated by & and percent-encodes them,
		// giving a body such as osv=...&apv=...&imei=...; the same UTF-8 charset is used again to
		// turn it into bytes.
		String postData = URLEncodedUtils.format(parameters, "UTF-8");

		Logger.d("feedback url:" + feedBackUrl);
		feedbackWebView.postUrl(feedBackUrl, EncodingUtils.getBytes(postData, "UTF-8"));
	}

	public String getId() {
		String androidId = Settings.System.getString(super.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId;
	}

	private class CallQualityFeedbackWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.d("feedback_url" + url);
			// The feedback page signals completion through these marker URLs
			if (url.contains(URL_LATER) || url.contains(URL_FEEDBACK_SENT)) {
				boolean showAgain = url.contains("dontshowagain") ? false : true;
				ZaldatiaPreference.setCallQualityFeedbackOptionShowAgain(CallQualityFeedbackOptions.this, showAgain);
				finish();
			} else {
				// Loading every other URL here and returning true keeps links inside this WebView
				// rather than handing them to another app.
				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load rather than letting it proceed.
			handler.cancel();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				// A failure to remove the dialog is logged and not rethrown, so the page-finished
				// callback cannot crash the screen.
				removeDialog(CONNECTING_DIALOG);
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// This runs for every page start, including the initial POST and each followed link.
			showDialog(CONNECTING_DIALOG);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CONNECTING_DIALOG:
			// ProgressDialog.show creates and displays the dialog in one call; any other id leaves
			// the result null.
			dialog = ProgressDialog.show(this, getString(AppVenderResource.string.connecting), getString(AppVenderResource.string.please_wait));
			break;
		}

		return dialog;
	}

}
