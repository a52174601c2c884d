/*
 * Displays a terms-and-conditions heading and body, each stored as URL-encoded HTML in the
 * "termsDataArray" string array extra (element 0 heading, element 1 body). An empty heading means
 * the content has not arrived yet. In that case a progress dialog is shown and the screen waits
 * for a local "terms_data_received" broadcast carrying an array of the same shape. The receiver
 * fills the views, dismisses the dialog and stores the array in `data`. The receiver is registered
 * in `onResume` and unregistered in `onPause`, so broadcasts are only handled while the screen is
 * in the foreground.
 */
package com.landeto.app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import resource.whitelabel.vender.AppVenderResource;

public class TNCScreen extends ActionBarActivity {

	private Toolbar toolbar;
	TextView termsHeading, termsDescription;
	/**
	 * Terms array currently shown; the broadcast receiver checks its heading to decide whether
	 * content is still missing.
	 */
	String[] data = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.tnp_description);
		initializeToolbar();

		// Assumes the launching intent carries extras and an array of at least two elements;
		// otherwise this line or the indexing below throws.
		data = getIntent().getExtras().getStringArray("termsDataArray");

		termsHeading = (TextView) findViewById(AppVenderResource.id.tv_heading);
		termsDescription = (TextView) findViewById(AppVenderResource.id.tv_description_view);
		
		try {
			// Decoding turns %xx escapes and '+' into characters before HTML parsing. For example,
			// "%3Cb%3ETerms%3C%2Fb%3E" decodes to "<b>Terms</b>" and shows a bold "Terms".
			termsHeading.setText(Html.fromHtml(URLDecoder.decode(data[0].toString().trim(), "UTF-8")));
			termsDescription.setText(Html.fromHtml(URLDecoder.decode(data[1].toString().trim(), "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// An empty heading marks content not yet delivered; dialog id 1 is built in
		// `onCreateDialog` and removed by the receiver.
		if(data[0].isEmpty()){
			showDialog(1);
		}

	
	}


	void initializeToolbar() {

		toolbar = (Toolbar) findViewById(AppVenderResource.id.toolbar);
		((TextView) toolbar.findViewById(AppVenderResource.id.toolbar_title)).setText(" " +getString(AppVenderResource.string.action_terms_conditions) );

		toolbar.setTitle(" ");


		setSupportActionBar(toolbar);


		// The up arrow arrives as `android.R.id.home` in `onOptionsItemSelected`, which treats it
		// as a back press.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = ProgressDialog.show(this, getString(AppVenderResource.string.connecting),
					getString(AppVenderResource.string.please_wait));
			// Cancelable, so the user can dismiss the wait with back if no broadcast ever comes.
			dialog.setCancelable(true);
			break;
		

		default:
			break;
		}
		return dialog;
	}
	

	BroadcastReceiver termsDataReceivedListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a broadcast arriving while the heading is empty is applied; once `data` holds a
			// non-empty heading, later broadcasts change nothing.
			if(data == null || data[0].isEmpty()){
				try{
					// Any exception from removing the dialog is ignored so the received content is
					// still applied.
					removeDialog(1);
				}catch(Exception e){

				}
				String terms[] = intent.getExtras().getStringArray("termsDataArray");	            						

				try {
					termsHeading.setText(Html.fromHtml(URLDecoder.decode(terms[0].toString().trim(), "UTF-8")));
					termsDescription.setText(Html.fromHtml(URLDecoder.decode(terms[1].toString().trim(), "UTF-8")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Keeping the received array makes the guard above reject later broadcasts,
				// provided its heading is non-empty.
				data = terms;

			}
		}
	};



	public void onContinueClicked(View v)
	{
		finish();
	}

	@Override
	protected void onPause() {
		if (termsDataReceivedListener != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(termsDataReceivedListener);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver((termsDataReceivedListener),
				new IntentFilter("terms_data_received"));
		
		super.onResume();
	}


}
