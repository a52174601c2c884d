package com.zaldatia.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaldatia.log.StackLogger;

/**
 * Runs SIP tasks one after another on the looper it is given. A failing task is logged so the
 * thread survives for the tasks queued after it.
 */
public class SipServiceExecutor extends Handler {

	public SipServiceExecutor(Looper looper) {
		super(looper);
	}

	public void execute(Runnable task) {
		Message.obtain(this, 0, task).sendToTarget();
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj instanceof Runnable) {
			try {
				((Runnable) msg.obj).run();
			} catch (Throwable t) {
				StackLogger.e("SIP task failed: " + msg.obj, t);
			}
		} else {
			StackLogger.w("can't handle msg: " + msg);
		}
	}
}
