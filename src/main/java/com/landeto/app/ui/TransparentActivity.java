package com.landeto.app.ui;

import android.app.Activity;

/**
 * An empty activity that SipCallScreen can put on top of itself; the manifest gives it a
 * translucent theme.
 */
public class TransparentActivity extends Activity {
}
