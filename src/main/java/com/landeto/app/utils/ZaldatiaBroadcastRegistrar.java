/*
 * Records each registered receiver in a shared table, storing true when it went to
 * LocalBroadcastManager and false when it went to the context. unregisterReceiver uses that flag
 * to pick the matching side. A receiver already in the table is ignored, even if it comes with a
 * different filter.
 */
package com.landeto.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.landeto.app.log.Logger;

import java.util.Hashtable;

/**
 * Zaldatia broadcast receiver registrar to manage registered and un-registered
 * broadcast receivers
 * 
 * @see {@link BroadcastReceiver}
 */
public class ZaldatiaBroadcastRegistrar {
	private static ZaldatiaBroadcastRegistrar instance = null;
	private static Hashtable<BroadcastReceiver, Boolean> receivers;
	/**
	 * Fixed by the first getInstance call; contexts passed later are ignored.
	 */
	private static Context context = null;

	public static ZaldatiaBroadcastRegistrar getInstance(Context _context) {
		if (instance == null) {
			instance = new ZaldatiaBroadcastRegistrar(_context);
		}
		return instance;
	}

	private ZaldatiaBroadcastRegistrar(Context _context) {
		receivers = new Hashtable<BroadcastReceiver, Boolean>();
		context = _context;
	}

	/**
	 * Register receiver
	 * 
	 * @param receiver
	 * @param intentFilter
	 * @param localReceiver
	 */
	public void registerReceiver(BroadcastReceiver receiver,
			IntentFilter intentFilter, boolean localReceiver) {
		if (receiver != null) {
			if (localReceiver) {
				if (!receivers.containsKey(receiver)) {
					receivers.put(receiver, true);
					LocalBroadcastManager.getInstance(context)
							.registerReceiver(receiver, intentFilter);
				}
			} else {
				registerReceiver(receiver, intentFilter);
			}
		}
	}

	/**
	 * Register BroadcastReceiver
	 * 
	 * @param receiver
	 * @param intentFilter
	 */
	public void registerReceiver(BroadcastReceiver receiver,
			IntentFilter intentFilter) {
		Logger.d(" ZaldatiaBroadcastRegistrar register: "
				+ receiver);
		if (receiver != null && !receivers.containsKey(receiver)) {
			Logger.d("ZaldatiaBroadcastRegistrar registering: "
					+ receiver.toString() + " size " + receivers.size());
			receivers.put(receiver, false);
			context.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Uses receivers and context directly, so getInstance must have run first or they are still
	 * null.
	 */
	public static void registerReceiver(BroadcastReceiver receiver) {
		Logger.d(" ZaldatiaBroadcastRegistrar register: "
				+ receiver);
		if (receiver != null && !receivers.containsKey(receiver)) {
			receivers.put(receiver, false);
			Logger.d(" ZaldatiaBroadcastRegistrar registering: "
					+ receiver.toString() + " size " + receivers.size());
			context.registerReceiver(receiver, null);
		}
	}

	/**
	 * Unregister registered receiver
	 * 
	 * @param receiver
	 */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		Logger.d(" ZaldatiaBroadcastRegistrar unregister: "
				+ receiver);
		if (receiver != null && receivers.containsKey(receiver)) {
			// Picks the manager the receiver was registered with; unregistering from the other one
			// would not find it.
			if (receivers.get(receiver)) {
				receivers.remove(receiver);
				Logger.d(" ZaldatiaBroadcastRegistrar unregistering: "
						+ receiver.toString() + " size " + receivers.size());
				LocalBroadcastManager.getInstance(context).unregisterReceiver(
						receiver);
			} else {
				try {
					// The entry is removed before unregistering, so it is gone even if the
					// unregister call throws.
					receivers.remove(receiver);
					Logger.d(" ZaldatiaBroadcastRegistrar unregistering: "
							+ receiver.toString() + " size " + receivers.size());
					context.unregisterReceiver(receiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
