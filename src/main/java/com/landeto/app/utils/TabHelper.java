package com.landeto.app.utils;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

/**
 * Base helper that enables to easily display tabs
 * 
 * @see TabHelperImp
 *
 */
public abstract class TabHelper {

	/**
	 * The host activity; its layout must contain android.R.id.tabhost.
	 */
	FragmentActivity mActivity;

	public TabHelper(FragmentActivity activity) {
		mActivity = activity;
	}

	/** Initialize the tab host before adding any tabs */
	public abstract void setUp();

	/** Add a new tab to the tabhost */
	public abstract void addTab(ZaldatiaTab tabInfo);

	/** Display a count on the tab with the given tag */
	public abstract void setCountOnTab(final String tag, final int count);

	public ZaldatiaTab newTab(String tab) {
		// Every call returns a new tab object; it is not registered until addTab.
		return new ZaldatiaTabImp(tab);
	}

	public abstract FragmentTabHost getTabhost();

	/**
	 * Create tabhost helper
	 * 
	 * @param activity
	 *            The activity
	 * @return tab helper
	 */
	public static TabHelper createInstance(FragmentActivity activity) {
		// Always returns TabHelperImp; there is no choice by platform.
		return new TabHelperImp(activity);
	}
}
