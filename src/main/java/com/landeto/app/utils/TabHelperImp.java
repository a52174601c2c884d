package com.landeto.app.utils;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * Helper that enables to easily display tabs
 */
public class TabHelperImp extends TabHelper {

	FragmentTabHost mTabHost;
	private final HashMap<String, ZaldatiaTab> mTabs = new HashMap<String, ZaldatiaTab>();

	protected TabHelperImp(FragmentActivity activity) {
		super(activity);
	}

	/** Initialize the tab host before adding any tabs */
	@Override
	public void setUp() {
		// Finds the view only once. If it is still null, addTab will throw later.
		if (mTabHost == null) {
			mTabHost = (FragmentTabHost) mActivity.findViewById(android.R.id.tabhost);
		}
	}

	/** Add a new tab to the tabhost */
	@Override
	public void addTab(ZaldatiaTab tabInfo) {
		final String tag = tabInfo.getTag();
		// setUp must have run first or mTabHost is null here.
		final TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(tabInfo.getView());
		// A duplicate tag replaces the earlier map entry, and setCountOnTab then reaches only the
		// newest tab.
		mTabs.put(tag, tabInfo);
		mTabHost.addTab(tabSpec, tabInfo.getClassName(), null);
	}

	/** Display a count on the tab with the given tag */
	@Override
	public void setCountOnTab(final String tag, final int count) {
		ZaldatiaTab tabInfo = mTabs.get(tag);
		// An unknown tag returns null from the map and throws a NullPointerException here.
		tabInfo.setCount(count);
	}

	/** Get fragment tab host */
	@Override
	public FragmentTabHost getTabhost() {
		return mTabHost;
	}
}
