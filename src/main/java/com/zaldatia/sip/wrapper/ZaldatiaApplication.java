/*
 * Declares the app's Application subclass, which adds no behaviour of its own.
 */
package com.zaldatia.sip.wrapper;

import android.app.Application;

public class ZaldatiaApplication extends Application {
}
