package com.landeto.app.ui;

import android.app.ListActivity;

/**
 * BaseListActivity to be sub-classed by all mVoIP and list activities
 */
public class MVoIPBaseListActivity extends ListActivity {
}
