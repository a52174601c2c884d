package com.landeto.app.ui;

import android.preference.PreferenceActivity;

/**
 * BasePreferenceActivity to be sub-classed by all mVoIP activities
 */
public class MVoIPBasePreferenceActivity extends PreferenceActivity {
}
