/*
 * Reacts to a change in the observed content by flagging the app to capture the call and then
 * scheduling call-log work. A background thread only picks the delay and posts a task to a Handler
 * tied to the thread that ran onChange. The delay is 1 ms when log writing is on and 1800 ms
 * otherwise. The task writes a call-log entry when log writing is on, then asks the listener to
 * unregister this observer.
 */
package com.landeto.app.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.landeto.app.Zaldatia;
import com.landeto.app.listeners.ICallStateListener;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.utils.country.CurrentLocation;

public class LogContentObserver extends ContentObserver {

    private Zaldatia zaldatia;
    private ICallStateListener callStateListener;
    private String phoneNumber;
    /**
     * Guards unregistration so that repeated notifications only ask the listener once to remove
     * this observer.
     */
    private boolean unRegisterObserver;

    public LogContentObserver(Context context ,ICallStateListener iCallStateListener, Handler handler, String phoneNumber) {
        super(handler);
        this.zaldatia = (Zaldatia) context.getApplicationContext();
        this.callStateListener = iCallStateListener;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onChange(boolean selfChange) {
        zaldatia.setCaptureCall(true);
        callHistory();
    }

    private void callHistory() {

        // Handler bound to the calling thread; the call log work is posted to it after a short delay
        final Handler uiThreadCallback = new Handler();

        // Runs on the Handler's thread; it reads isWriteLog again, which may differ from the value
        // used to pick the delay.
        final Runnable runInUIThread = new Runnable() {

            @Override
            public void run() {
                if (zaldatia.isWriteLog()) {
                    ServiceFactory.getInstance().getLogContentService().insertCallLog(zaldatia,phoneNumber, zaldatia.getCallInfo(), CurrentLocation.getInstance(zaldatia).getSelectedAN());
                }
                // The observer is removed after the first run whether or not a log entry was
                // written.
                if (!unRegisterObserver) {
                    unRegisterObserver = true;
                    callStateListener.unregisterLogContentObserver(LogContentObserver.this);
                }
            }
        };

        Thread thread = new Thread() {

            @Override
            public void run() {
                long delayMillis = 1;
                if (!zaldatia.isWriteLog()) {
                    delayMillis = 1800;
                }
                uiThreadCallback.postDelayed(runInUIThread, delayMillis);
            }
        };
        thread.start();
    }
}
