/*
 * Receives broadcasts and does nothing, since onReceive has an empty body.
 */
package com.landeto.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnPauseNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
