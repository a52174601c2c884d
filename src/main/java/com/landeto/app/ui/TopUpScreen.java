package com.landeto.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;

import resource.whitelabel.vender.AppVenderResource;

public class TopUpScreen extends Activity {
	/**
	 * Dialog id shared by `showDialog`, `removeDialog` and `onCreateDialog`.
	 */
	private static final int CONNECTING_DIALOG = 1;

	private WebView topUpWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.topup_screen);

		UserInfo userInfo = ZaldatiaPreference.getUserInfo(TopUpScreen.this);
		topUpWebView = (WebView) findViewById(AppVenderResource.id.topUpWebView);
		topUpWebView.getSettings().setJavaScriptEnabled(true);
		topUpWebView.setWebViewClient(new TopUpWebViewClient());
		topUpWebView.setWebChromeClient(new TopUpChromeWebClient());

		// topup_url is a format string whose placeholder is filled with the domain resource.
		String requestURL = getString(AppVenderResource.string.topup_url, getString(AppVenderResource.string.domain));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String userName = userInfo.getUsername();
		nameValuePairs.add(new BasicNameValuePair("username",
				userName));

		// Falls back to an empty session id when none is stored.
		String sessionId = ZaldatiaPreference.getAppPrefs().getString("session_id", "");
		nameValuePairs.add(new BasicNameValuePair("sessionid", sessionId));
		nameValuePairs.add(new BasicNameValuePair("useragent", "android"));
		nameValuePairs.add(new BasicNameValuePair("language", getString(AppVenderResource.string.default_language)));
		// Each value is escaped and the pairs are joined as name=value with '&'. For example,
		// username "ana b" and session "x1" give
		// "username=ana+b&sessionid=x1&useragent=android&language=…".
		String postData = URLEncodedUtils.format(nameValuePairs, "UTF-8");
		Logger.d("topup url:" + requestURL);
		// `postUrl` sends these bytes as the body of a POST request rather than appending them to
		// the URL.
		topUpWebView.postUrl(requestURL, EncodingUtils.getBytes(postData,"UTF-8"));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CONNECTING_DIALOG:
			dialog = ProgressDialog.show(this, getString(AppVenderResource.string.connecting),
					getString(AppVenderResource.string.please_wait));
			break;
		default:
			break;
		}
		return dialog;
	}

	// On the top-up pages, the back key is handed to the page's own script.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// All three conditions must hold; otherwise the default back handling runs and the
		// activity is finished.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && topUpWebView.canGoBack()
				&& topUpWebView.getUrl().contains(getString(AppVenderResource.string.domain) + "/j/")) {
			topUpWebView.loadUrl("javascript:onClickBackBtnForAndroid()");
			// Returning true consumes the key so the activity stays open while the page script
			// handles it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class TopUpWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// Navigation to this exact URL, compared ignoring case, is the page's signal to leave
			// the web flow.
			if (urlString.equalsIgnoreCase("http://backToApp/")) {
				TopUpScreen.this.finish();
			} else {
				view.loadUrl(urlString);
			}
			// Returning true means the `WebView` does not handle the URL itself; loading it
			// explicitly above keeps every link inside this view.
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling aborts the load of any page whose certificate check fails, without asking
			// the user.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showDialog(CONNECTING_DIALOG);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {

				// `removeDialog` also discards the managed dialog, so the next page start builds a
				// fresh one; failures are logged instead of crashing.
				removeDialog(CONNECTING_DIALOG);
			} catch (Exception npe) {
				Logger.e(npe.getMessage(), npe);
			}

		}
	}

	

	private class TopUpChromeWebClient extends WebChromeClient {
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// The page's script stays blocked until `result` is confirmed or cancelled; cancelling
			// the dialog and tapping No both cancel it, and Yes confirms it.
			try {
				new AlertDialog.Builder(TopUpScreen.this)
						.setTitle(getString(AppVenderResource.string.alert))
						.setMessage(message)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						})
						.setNegativeButton(getString(AppVenderResource.string.no),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}
								})
						.setPositiveButton(getString(AppVenderResource.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).show();
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}
			// Returning true tells the `WebView` that this client shows the confirm dialog itself.
			return true;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			try {
				// The dialog cannot be cancelled, so the user must pick yes or no. The third
				// argument of `invoke` is false in both cases, so the decision is not retained.
				new AlertDialog.Builder(TopUpScreen.this)
						.setTitle(getString(AppVenderResource.string.alert))
						.setMessage(origin)
						.setCancelable(false)
						.setNegativeButton(getString(AppVenderResource.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										callback.invoke(origin, false, false);
									}
								})
						.setPositiveButton(getString(AppVenderResource.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										callback.invoke(origin, true, false);
									}
								}).show();
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
				// If the prompt cannot be shown, geolocation is denied so the page is not left
				// waiting for an answer.
				callback.invoke(origin, false, false);
			}

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
