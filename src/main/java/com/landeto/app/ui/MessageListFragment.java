package com.landeto.app.ui;

import android.support.v4.app.ListFragment;

/**
 * List fragment for message lists, the fragment counterpart of MessageListView: the list is
 * reloaded through updateListView on every resume.
 */
public abstract class MessageListFragment extends ListFragment {

	public abstract void updateListView();

	@Override
	public void onResume() {
		super.onResume();
		updateListView();
	}
}
