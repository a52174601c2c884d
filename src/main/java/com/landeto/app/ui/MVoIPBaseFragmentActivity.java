package com.landeto.app.ui;

import android.support.v4.app.FragmentActivity;

/**
 * BaseFragmentActivity to be sub-classed by all mVoIP activities
 */
public class MVoIPBaseFragmentActivity extends FragmentActivity {
}
