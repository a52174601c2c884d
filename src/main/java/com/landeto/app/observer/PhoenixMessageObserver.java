/*
 * Forwards every change notification for the observed content straight to the message listener,
 * ignoring the selfChange flag.
 */
package com.landeto.app.observer;

import android.database.ContentObserver;
import android.os.Handler;

import com.landeto.app.listeners.MessageStateListner;

public class PhoenixMessageObserver extends ContentObserver {

    private MessageStateListner messageStateListner;

    public PhoenixMessageObserver(MessageStateListner messageStateListner, Handler handler) {
        super(handler);
        this.messageStateListner = messageStateListner;
    }

    @Override
    public void onChange(boolean selfChange) {
        messageStateListner.onMessageReceived();
    }

}
