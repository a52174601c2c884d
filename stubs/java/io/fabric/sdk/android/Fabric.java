// Stand-in for Fabric's SDK entry point (crash-reporting service): takes the kits and sends nothing
// anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

	public static void with(Context context, Crashlytics kit) {
	}
}
