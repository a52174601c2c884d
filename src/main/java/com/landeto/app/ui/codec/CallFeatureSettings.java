/*
 * Activity that shows the call feature settings layout and declares two click handlers,
 * onToggleVAD and onToggleEVQM, whose bodies contain no statements.
 */
package com.landeto.app.ui.codec;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import resource.whitelabel.vender.AppVenderResource;

public class CallFeatureSettings extends Activity {
	ImageView ivVAD;
	ImageView ivEVQM;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.call_feature_settings);
		
	}
	
	/**
	 * Public with a single View parameter, the signature a layout onClick attribute needs to bind
	 * to this method by name.
	 */
	public void onToggleVAD(View v){
		
	}
	
	public void onToggleEVQM(View v){
		
	}
}
