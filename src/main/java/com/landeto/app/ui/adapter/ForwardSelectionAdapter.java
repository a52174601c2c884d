/*
 * Supplies the pages of a tabbed pager used to pick where to forward: position 0 is a
 * ContactsFragment and 1 a MessageHistoryFragment, each with its forward flow switched on. getItem
 * first looks for an existing fragment by tag in the FragmentManager and creates one only if none
 * is found. getPageIconResId gives the tab strip a matching icon for each position. The page count
 * comes from the constructor.
 */
package com.landeto.app.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.landeto.app.R;
import com.landeto.app.ui.ContactsFragment;
import com.landeto.app.ui.MessageHistoryFragment;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.widget.PagerSlidingTabStrip;

public class ForwardSelectionAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    private Context context;
    private FragmentManager fm;
    private int tabCount;

    private ZaldatiaMain instance;


    private ContactsFragment contactsFragment = null;
    private MessageHistoryFragment messageHistoryFragment = null;


    public ForwardSelectionAdapter(FragmentManager fm, Context context, int tabCount) {
        super(fm);
        this.context = context;
        this.fm = fm;


        this.tabCount = tabCount;
    }


    @Override
    public Fragment getItem(int position) {
        // Positions other than 0 and 1 return null, so a tabCount above 2 would give the pager
        // null pages.
        switch (position) {
            case 0:
                loadContactsFragment();
                return contactsFragment;

            case 1:
                loadMessageHistoryFragment();
                return messageHistoryFragment;
        }
        return null;
    }


    private void loadContactsFragment() {
        contactsFragment = (ContactsFragment) fm.findFragmentByTag("ContactsFragment");
        // Reuses the fragment registered under the tag, looking it up a second time, or creates a
        // new one when none is registered.
        contactsFragment = contactsFragment == null ? new ContactsFragment() : (ContactsFragment) fm.findFragmentByTag("ContactsFragment");
        // Runs on both found and new fragments, so a reused contacts page is also switched to
        // forward mode.
        contactsFragment.setForwardFlowEnabled();
    }

    private void loadMessageHistoryFragment() {
        messageHistoryFragment = (MessageHistoryFragment) fm.findFragmentByTag("MessageFragment");
        messageHistoryFragment = messageHistoryFragment == null ? new MessageHistoryFragment() : (MessageHistoryFragment) fm.findFragmentByTag("MessageFragment");
        messageHistoryFragment.setForwardFlowEnabled();
    }


    @Override
    public int getCount() {
        return tabCount;
    }


    @Override
    public int getPageIconResId(int position) {
        switch (position) {
            case 0:
                return R.drawable.contacts_selector;
            case 1:
                return R.drawable.chat_selector;

        }
        // 0 stands for no icon at any other position.
        return 0;
    }
}
