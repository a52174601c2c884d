/*
 * Asks the user, in a title-less activity with a custom dialog, whether to turn on GPS. Cancel
 * sets UserLocationManager.resolutionType to "mac", uploads the available location sources and
 * finishes. Enable opens the system location settings with request code 0. onActivityResult then
 * uses the GPS state to choose between uploading sources and resetting
 * UserLocationManager.tryNext.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.location.UserLocationManager;
import com.landeto.app.widget.ZaldatiaDialog;

public class EnableGPSRequest extends Activity {

	public static final int DIALOG_GPS_LOCATON = 1;
	public static final int DIALOG_UPDATE_LOCATION = 2;
	public static final String DIALOG_GPS = "gps_dlg";
	public static final String DIALOG_UPDATE = "update_dlg";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Shown only on first creation; after recreation the activity restores its managed dialog
		// itself.
		if (savedInstanceState == null) {
			showDialog(DIALOG_GPS_LOCATON);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

			case DIALOG_GPS_LOCATON: {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = vi.inflate(R.layout.dialog_message, null);
	
				final TextView tvMessage = (TextView) v.findViewById(R.id.tv_dialog_message);
				final ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);
				dialog = btelDialog;
	

				btelDialog.setIcon(R.drawable.tick_icon);
				tvMessage.setText(getString(R.string.message_gps_disabled));
				tvMessage.setGravity(Gravity.CENTER);
				btelDialog.setTitle(getString(R.string.lbl_update_location));
				btelDialog.setView(v);
				btelDialog.setLeftButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						btelDialog.dismiss(); 	
		
						// removeDialog drops the cached instance so a later showDialog builds a
						// fresh one.
						removeDialog(DIALOG_GPS_LOCATON);
						
						UserLocationManager.resolutionType = "mac";
						UserLocationManager.getInstance().uploadAvailableLocationSources();
			    		EnableGPSRequest.this.finish();
		    		
					}
				});
	
				btelDialog.setRightButton(getString(R.string.lbl_enable), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						btelDialog.dismiss();
						Intent callGPSSettingIntent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(callGPSSettingIntent, 0);
						removeDialog(DIALOG_GPS_LOCATON);
						
					}
				});
				btelDialog.show();
			}
				break;
			case DIALOG_UPDATE_LOCATION: {

				dialog = ProgressDialog.show(this, getString(R.string.lbl_updating_location),
						getString(R.string.please_wait));
			}
			
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leaving settings with Back reports RESULT_CANCELED. GPS state is then checked directly:
		// if on, sources are uploaded; if still off, tryNext is reset to 0. The activity finishes
		// either way.
		if (requestCode == 0 && resultCode == Activity.RESULT_CANCELED) {
			if (UserLocationManager.getInstance().isGPSEnabled()) {
				UserLocationManager.getInstance().uploadAvailableLocationSources();
			}
			else
			{
				UserLocationManager.tryNext =0;
			}
			EnableGPSRequest.this.finish();
		}
		else
		{
			// Any other result takes the same path as Cancel but leaves the activity open.
			UserLocationManager.resolutionType = "mac";
    		UserLocationManager.getInstance().uploadAvailableLocationSources();
		}
	}

}
