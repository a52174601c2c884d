/*
 * Forwards every received broadcast intent, with its action and extras, to C2dmService by
 * retargeting the intent at that service class and starting it.
 */
package com.landeto.app.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landeto.app.log.Logger;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("C2DMBroadcastReceiver-->onReceive");
        String className = C2dmService.class.getName();

        intent.setClassName(context, className);

        context.startService(intent);
    }
}
