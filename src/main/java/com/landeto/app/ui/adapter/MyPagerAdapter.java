/*
 * Supplies the five main pages of the app's tabbed pager: contacts, dialer, recents, message
 * history and more, in that order by position. For each position, getItem looks in the
 * FragmentManager for a fragment registered under a fixed tag and otherwise creates a new one.
 * getPageIconResId gives the tab strip the icon for the same position. The page count is whatever
 * the constructor receives, so positions, pages and icons must stay in step.
 */
package com.landeto.app.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.landeto.app.R;
import com.landeto.app.ui.ContactsFragment;
import com.landeto.app.ui.DialerFragment;
import com.landeto.app.ui.MessageHistoryFragment;
import com.landeto.app.ui.MoreFragment;
import com.landeto.app.ui.RecentsFragment;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.widget.PagerSlidingTabStrip;

public class MyPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    private Context context;
    private FragmentManager fm;
    private int tabCount;

    private ZaldatiaMain instance;


    private ContactsFragment contactsFragment = null;
    private MessageHistoryFragment messageHistoryFragment = null;
    private MoreFragment moreFragment = null;
    private DialerFragment dialerFragment = null;
    private RecentsFragment recentsFragment = null;
    
    public MyPagerAdapter(FragmentManager fm, Context context, int tabCount) {
        super(fm);
        this.context = context;
        this.fm = fm;


        this.tabCount = tabCount;
    }


    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 4 return null, so a tabCount above 5 would give the pager a null
        // page.
        switch (position) {
            case 0:
                loadContactsFragment();
                return contactsFragment;

            case 1:
                loadDialerFragment();
                return dialerFragment;
                
            case 2:
            	loadRecentsFragment();
            	return recentsFragment;
            	
            case 3:
                loadMessageHistoryFragment();
                return messageHistoryFragment;

            case 4:
                loadMoreFragment();
                return moreFragment;

        }
        return null;
    }


    private void loadContactsFragment() {
        contactsFragment = (ContactsFragment) fm.findFragmentByTag("ContactsFragment");
        // The second findFragmentByTag call returns the fragment already found; a new one is made
        // only when none is registered under the tag.
        contactsFragment = contactsFragment == null ? new ContactsFragment() : (ContactsFragment) fm.findFragmentByTag("ContactsFragment");
    }

    private void loadDialerFragment() {
        
        dialerFragment = (DialerFragment) fm.findFragmentByTag("DialerFragment");
        dialerFragment = dialerFragment == null ? new DialerFragment() : (DialerFragment) fm.findFragmentByTag("DialerFragment");
    }
    
    private void loadRecentsFragment() {
    	
    	recentsFragment = (RecentsFragment) fm.findFragmentByTag("RecentsFragment");
    	recentsFragment = recentsFragment == null ? new RecentsFragment() : (RecentsFragment) fm.findFragmentByTag("RecentsFragment");
    }

    private void loadMessageHistoryFragment() {
        // This page's tag is "MessageFragment", not its class name as with the other pages.
        messageHistoryFragment = (MessageHistoryFragment) fm.findFragmentByTag("MessageFragment");
        messageHistoryFragment = messageHistoryFragment == null ? new MessageHistoryFragment() : (MessageHistoryFragment) fm.findFragmentByTag("MessageFragment");
    }


    private void loadMoreFragment() {

        moreFragment = (MoreFragment) fm.findFragmentByTag("MoreFragment");
        moreFragment = moreFragment == null ? new MoreFragment() : (MoreFragment) fm.findFragmentByTag("MoreFragment");
    }


    @Override
    public int getCount() {
        return tabCount;
    }


    @Override
    public int getPageIconResId(int position) {
        // These cases follow the same order as getItem so each tab shows its own page's icon.
        switch (position) {
            case 0:
                return R.drawable.contacts_selector;
            case 1:
                return R.drawable.keypad_selector;
            case 2:
            	return R.drawable.recents_selector;
            case 3:
                return R.drawable.chat_selector;
            case 4:
                return R.drawable.more_selector;
        }
        // 0 stands for no icon at any other position.
        return 0;
    }
}
