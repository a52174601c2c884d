/*
 * Shows each drawer item in the platform's single-text row: the superclass builds or recycles the
 * TextView, and getView then sets the item's label and puts its icon on the left.
 */
package com.landeto.app.data.beans;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the navigation drawer items, each as its label with its icon on the left.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

	public CustomDrawerAdapter(Context context, List<DrawerItem> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds only while the row layout's root view is a TextView, as
		// simple_list_item_1's is.
		TextView view = (TextView) super.getView(position, convertView, parent);
		DrawerItem item = getItem(position);
		view.setText(item.getItemName());
		view.setCompoundDrawablesWithIntrinsicBounds(item.getImgResID(), 0, 0, 0);
		return view;
	}
}
