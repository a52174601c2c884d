// Stand-in for aSmack's SmackAndroid (Smack 4.0 on Android; not in smack-core/tcp/extensions 4.0.7):
// gets Smack ready before the first connection.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
	private static SmackAndroid instance;

	/**
	 * Loading SmackConfiguration reads smack-config.xml, which runs Smack's initializers and
	 * registers the providers of smack-extensions (MUC, data forms, disco...).
	 */
	private SmackAndroid() {
		SmackConfiguration.getVersion();
	}

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null)
			instance = new SmackAndroid();
		return instance;
	}
}
