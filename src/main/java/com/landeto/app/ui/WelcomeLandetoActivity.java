/*
 * Shows the phone number saved in the app preferences. Continue opens ZaldatiaMain and finishes
 * this screen, so Back does not return to it.
 */
package com.landeto.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.utils.ZaldatiaPreference;

public class WelcomeLandetoActivity extends FragmentActivity {
	
	private String numberWithoutCC="";
	private String countryCode="";
	private String fullNumber="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_to_landeto);
		
		numberWithoutCC = ZaldatiaPreference.getAppPrefs().getString("PhoneNo", "");
		countryCode = ZaldatiaPreference.getAppPrefs().getString("countryCode", "");
		// The two parts are joined with no separator; for example, "62" and "8123" give "628123".
		// If both are missing, the label is empty.
		fullNumber = countryCode + numberWithoutCC;
		
		final TextView tv_full_number = (TextView) findViewById(R.id.tv_full_number);
		
		tv_full_number.setText(fullNumber);
		
	}
	
	public void onContinueClicked(@SuppressWarnings("unused") View view)
	{
		final Intent myIntent = new Intent(this, ZaldatiaMain.class);
		startActivity(new Intent(myIntent));
		// Finishing after startActivity removes this screen from the back stack.
		finish();
	}

}
