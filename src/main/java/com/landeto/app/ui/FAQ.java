/*
 * Shows a help page in an embedded web view. The shared top header is set up for this screen, and
 * the address from a string resource is loaded with JavaScript, plugins and script-opened windows
 * allowed. The header's back button closes the activity; its search button does nothing here.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landeto.app.utils.HeaderUtils;

import resource.whitelabel.vender.AppVenderResource;

public class FAQ extends Activity  {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.faq);
		final View view = (View) findViewById(AppVenderResource.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(HeaderUtils.HeaderTypes.E_FAQ_SCREEN, view);
		final String webLinkUrl=getString(AppVenderResource.string.url_faq);
		final WebView webview = (WebView) findViewById(AppVenderResource.id.wvFAQ);
		// A plain WebViewClient keeps link navigation inside this web view instead of handing it
		// to an external browser.
		webview.setWebViewClient(new WebViewClient());
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(webLinkUrl);
	}

	
	public void onTopBarBackClicked(View view) {
		finish();
	}
	
	public void onTopBarSearchClicked(View view) {
		
	}

}
