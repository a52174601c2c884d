/*
 * Button listener that dismisses the ZaldatiaDialog given to its constructor, whichever dialog or
 * button fired. The screen uses it for its OK and verify-later buttons.
 */
package com.landeto.app.ui;

import android.content.DialogInterface;

import com.landeto.app.widget.ZaldatiaDialog;

/**
 * DialogDismissButtonClickListener
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
	final CallSMSPackageDetailScreen screen;
	final ZaldatiaDialog btelDialog;

	DismissDialogListener(CallSMSPackageDetailScreen screen, ZaldatiaDialog btelDialog) {
		this.screen = screen;
		this.btelDialog = btelDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		btelDialog.dismiss();
	}

}
