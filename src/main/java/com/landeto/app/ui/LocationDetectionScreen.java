package com.landeto.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.landeto.app.location.GetConfigTask;
import com.landeto.app.location.UserLocationManager;

/**
 * Screen with no layout that runs location source detection once and then finishes or moves on.
 */
public class LocationDetectionScreen extends Activity implements 
		GetConfigTask.LocationTaskListener<String> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("LocationDetectionScreen","launched");
		
		UserLocationManager.getInstance().init(this);
		UserLocationManager.getInstance().setLocationTaskListener(this);
		
			// A result of 0 or any other value except -1 finishes at once; -1 forwards to
			// EnableGPSRequest only on devices with GPS, otherwise the screen finishes below.
			switch(UserLocationManager.getInstance().uploadAvailableLocationSources()){
				case 0:
					finish();
					break;
				case -1:
					// if the device has gps, ask the user to enable it
					if(getPackageManager().hasSystemFeature(
		                    PackageManager.FEATURE_LOCATION_GPS)){
						Intent i = new Intent(getApplicationContext(),EnableGPSRequest.class);
						startActivity(i);
						finish();
		            } 
					break;
				default:
					finish();
					break;
			}
		if(!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_LOCATION_GPS)){
			finish();
		}
		
	}
	

	@Override
	public void onPreExecute() {
	}


	@Override
	public void onTaskResult(String result, Exception caughtException) {
	}

	
}
