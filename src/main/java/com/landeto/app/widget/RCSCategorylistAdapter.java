/*
 * ArrayAdapter that shows each RCSCategory's name in an rcs_category_list_screen_item row, caching
 * the heading view in the row's tag.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.RCSCategory;

import java.util.List;

public class RCSCategorylistAdapter extends ArrayAdapter<RCSCategory> {
	
	private final Context context;
	private final List<RCSCategory> list;

	public RCSCategorylistAdapter(Context context, int resourcec, List<RCSCategory> list) {
		super(context, resourcec,list);
		this.context = context;
		this.list = list;
		
	}
	
	/**
	 * Stored as the row tag, so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		protected TextView tvHeading;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The new holder is only kept for freshly inflated rows; recycled rows replace it with
		// their tagged holder.
		ViewHolder viewHolder =new ViewHolder();
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.rcs_category_list_screen_item, null);
			viewHolder.tvHeading = (TextView) convertView.findViewById(R.id.tvHeading);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The name is set on every bind, so recycled rows never keep an earlier heading.
		viewHolder.tvHeading.setText(list.get(position).getName());
	
			
		return convertView;

	}



}
