/*
 * Activity that only inflates the CPU details layout when it is created; it keeps no state and
 * handles no input.
 */
package com.landeto.app.ui.cpu;

import android.app.Activity;
import android.os.Bundle;

import resource.whitelabel.vender.AppVenderResource;

public class CPUDetailsActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.cpu_details);
	}
}
