/*
 * Abstract base for message list screens. It calls updateListView on every resume and on every
 * onMessageReceived callback. Subclasses may watch a content URI through registerContentObserver,
 * and that observer is unregistered in onDestroy.
 */
package com.landeto.app.ui;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.landeto.app.listeners.MessageStateListner;
import com.landeto.app.observer.PhoenixMessageObserver;

public abstract class MessageListView extends BaseListView implements
		MessageStateListner {
	private PhoenixMessageObserver phoenixMessageObserver;

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	/**
	 * Registers with notifyForDescendants true, so changes under the URI's child paths also reach
	 * the observer.
	 */
	protected void registerContentObserver(Uri contentUri) {
		phoenixMessageObserver = new PhoenixMessageObserver(MessageListView.this, messageHandler);
		getContentResolver().registerContentObserver(contentUri, true,phoenixMessageObserver);
	}

	public abstract void updateListView();

	@Override
	public void onResume() {
		super.onResume();
		updateListView();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when the subclass never called registerContentObserver, in which case there is
		// nothing to unregister.
		if (phoenixMessageObserver != null) {
			getContentResolver().unregisterContentObserver(phoenixMessageObserver);
		}
	}

	@Override
	public void onMessageReceived() {
		updateListView();
	}

}
