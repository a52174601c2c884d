/*
 * Button listener that subscribes to a package without auto-renewal and then closes its dialog.
 * When a package id is present, it starts SubscribeaPackageTask with the session id from the
 * default preferences, the id, "N" and an empty last argument. The result goes to the screen's
 * subscriptionListener, and the dialog is dismissed in either case.
 */
package com.landeto.app.ui;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.landeto.app.task.SubscribeaPackageTask;
import com.landeto.app.widget.ZaldatiaDialog;

/**
 * DialogSubscribeButtonClickListener
 */
class SubscribeNoRenewListener implements DialogInterface.OnClickListener {
	final CallSMSPackageDetailScreen screen;
	final String packageId;
	final ZaldatiaDialog btelDialog;

	SubscribeNoRenewListener(CallSMSPackageDetailScreen screen, String packageId, ZaldatiaDialog btelDialog) {
		this.screen = screen;
		this.packageId = packageId;
		this.btelDialog = btelDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (packageId != null)
			new SubscribeaPackageTask(screen.getApplicationContext(), screen.subscriptionListener, PreferenceManager.getDefaultSharedPreferences(screen.getApplicationContext()).getString("session_id", ""), packageId,"N","").execute();

		btelDialog.dismiss();
	}

}
