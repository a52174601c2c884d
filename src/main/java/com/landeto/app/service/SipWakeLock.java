/*
 * Wraps one partial wake lock for each instance, created lazily on the first acquire, and pairs it
 * with a hold counter. acquire takes the lock and counts it only when the lock is not already
 * held. release decrements the counter and frees the lock once the count is zero. reset zeroes the
 * count and releases until the lock is no longer held. Each instance takes a log-only lockID from
 * a static counter.
 */
package com.landeto.app.service;

import android.os.PowerManager;

import com.landeto.app.log.Logger;
import com.landeto.app.utils.SystemServicesUtil;

public class SipWakeLock {
	private static long staticWakeLockID = Long.MIN_VALUE + 5;
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	private volatile int aquiredWakeLockCount = 0;
	private long lockID = 0;

	public SipWakeLock() {
		mPowerManager = SystemServicesUtil.getInstance().getPowerManager();
		// The counter wraps from MAX_VALUE - 5 back to MIN_VALUE + 5.
		if (staticWakeLockID < Long.MAX_VALUE - 5)
			staticWakeLockID++;
		else
			staticWakeLockID = Long.MIN_VALUE + 5;
		lockID = staticWakeLockID;
	}

	public synchronized void reset() {
		aquiredWakeLockCount = 0;
		release();
		if (mWakeLock != null) {
			while (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			Logger.v("~~~ hard reset wakelock :: still held : "+ mWakeLock.isHeld());
			Logger.v("reset wakelock: holder count=" + aquiredWakeLockCount + "   lockID:" + lockID);
		}
	}

	public synchronized void acquire() {
		if (mWakeLock == null) {
			mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SipWakeLock");
		}

		if (mWakeLock.isHeld() == false) {
			mWakeLock.acquire();
			aquiredWakeLockCount++;
			Logger.v("acquire wakelock: holder count=" + aquiredWakeLockCount + "   lockID:" + lockID);
		}
	}

	public synchronized void release() {
		String message = "";
		if (aquiredWakeLockCount > 0) {
			aquiredWakeLockCount--;
			message = " count updated";
		}

		if (mWakeLock == null || aquiredWakeLockCount > 0) {
			/* skip */
		} else {

			/* release only when we have zero acquires outstanding */
			if (mWakeLock.isHeld() == true) {
				mWakeLock.release();
				message += "  tried to release";
			}
		}

		Logger.v("release wakelock: holder count=" + aquiredWakeLockCount + "   lockID:" + lockID + message);
	}
}
