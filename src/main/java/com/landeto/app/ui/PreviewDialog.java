/*
 * Activity that only shows the preview_dialog layout and adds no behaviour of its own.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.landeto.app.R;

public class PreviewDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_dialog);
	}
	
}
