package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.landeto.app.ui.ZaldatiaMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * ZaldatiaMain's tab strip (PagerSlidingTabStrip): a tapped tab shows its page, and the selected
 * tab and the title follow a page change made on the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	@Test
	public void tabsAndPagesFollowEachOther() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("isLoggedIn", true).putString("fullPhoneNo", "+447700952001").commit();
		ZaldatiaMain main = Robolectric.buildActivity(ZaldatiaMain.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
		assertEquals(pager.getAdapter().getCount(), tabs.getChildCount());

		// Page 3 is IM chats, page 2 recents.
		tabs.getChildAt(3).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(3).isSelected());
		assertEquals(main.getString(R.string.imchats_tab_lbl), toolbar.getTitle().toString());

		pager.setCurrentItem(2, true);
		ShadowLooper.idleMainLooper();
		assertTrue(tabs.getChildAt(2).isSelected());
		assertFalse(tabs.getChildAt(3).isSelected());
		assertEquals(main.getString(R.string.recent_tab_lbl), toolbar.getTitle().toString());
	}
}
