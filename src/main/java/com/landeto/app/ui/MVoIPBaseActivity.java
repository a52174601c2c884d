package com.landeto.app.ui;

import android.app.Activity;

/**
 * BaseActivity to be sub-classed by all mVoIP activities
 */
public class MVoIPBaseActivity extends Activity {
}
