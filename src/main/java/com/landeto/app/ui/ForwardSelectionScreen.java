/*
 * Presents a two-tab pager for choosing a forwarding target, with the toolbar title following the
 * current tab. onCreate sets up the toolbar and wires the tab strip to the pager. It also
 * registers this activity as the strip's tab-change listener, so onTabChanged rewrites the title,
 * and onResume reapplies the stored title.
 */
package com.landeto.app.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.widget.Spinner;

import com.landeto.app.interfaces.TabChangeListener;
import com.landeto.app.ui.adapter.ForwardSelectionAdapter;
import com.landeto.app.utils.TypefaceSpan;
import com.landeto.app.widget.PagerSlidingTabStrip;

import resource.whitelabel.vender.AppVenderResource;

public class ForwardSelectionScreen extends ActionBarActivity implements TabChangeListener{
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
    /**
     * The array length sets the adapter's page count, and the entry at index 1 becomes the title
     * when the second tab is selected.
     */
    private final String[] TITLES = { "Contacts", "IM Chats"};
	private ForwardSelectionAdapter adapter;
	Toolbar toolbar;
	String currentTab = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppVenderResource.layout.forward_selection_layout);
        initializeToolbar();
        tabs = (PagerSlidingTabStrip) findViewById(AppVenderResource.id.tabs);
        // Registers this activity so the strip reports tab changes to onTabChanged.
        tabs.setListener(this);
        tabs.setForwardFlowEnabled(true);
        pager = (ViewPager) findViewById(AppVenderResource.id.pager);
        adapter = new ForwardSelectionAdapter(getSupportFragmentManager(), getApplicationContext(), TITLES.length);

        pager.setAdapter(adapter);

        // Converts 4 dp to pixels for the current screen density; at density 2.0 this gives 8 px
        // between pages.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabs.setViewPager(pager);
        // The first tab's title comes from a string resource rather than TITLES[0].
        currentTab = getString(AppVenderResource.string.lbl_select_contact);
        
       
    }
    
	void initializeToolbar() {
		toolbar = (Toolbar) findViewById(AppVenderResource.id.toolbar);
		Spinner spinnerNav = (Spinner) findViewById(AppVenderResource.id.spinner_nav);
		// The navigation spinner is hidden so that only the title text shows.
		spinnerNav.setVisibility(View.GONE);
		setSupportActionBar(toolbar);
	}
    
    /**
     * Reapplies the heading color and the custom typeface span to currentTab, so the last selected
     * tab's title is restored when the screen comes back.
     */
    @Override
	protected void onResume() {
		super.onResume();
		toolbar.setTitleTextColor(getResources().getColor(AppVenderResource.color.app_heading_color));
		SpannableString s = new SpannableString(currentTab);        
        s.setSpan(new TypefaceSpan(this, "Signika-Regular.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(currentTab!=null)
        toolbar.setTitle(s);
        
	}
    
    

	@Override
	public void onTabChanged(int currentTabID) {
		// Tab 0 uses the select-contact resource; any other id indexes TITLES, so id 1 gives "IM
		// Chats".
		currentTab = currentTabID == 0 ? getString(AppVenderResource.string.lbl_select_contact) : TITLES[currentTabID];
		toolbar.setTitleTextColor(getResources().getColor(AppVenderResource.color.app_heading_color));
		SpannableString s = new SpannableString(currentTab);        
        s.setSpan(new TypefaceSpan(this, "Signika-Regular.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        toolbar.setTitle(s);
	}

}
