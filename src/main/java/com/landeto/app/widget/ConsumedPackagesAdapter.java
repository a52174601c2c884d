/*
 * Shows consumed packages. Each row has the package name and a variable number of name/value field
 * rows. getView reuses the holder cached in the row's tag and rebuilds the field container on
 * every bind. The context must be an Activity, because its layout inflater is obtained by casting.
 * setConsumedPackageList replaces the list without notifying the view, so the list refreshes only
 * after notifyDataSetChanged.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.ConsumedPackage;

import java.util.ArrayList;

public class ConsumedPackagesAdapter extends BaseAdapter {

	Context mContext;

	ArrayList<ConsumedPackage> mPackages;

	public ConsumedPackagesAdapter(Activity pContext,
			ArrayList<ConsumedPackage> packages) {
		mContext = pContext;
		mPackages = packages;
	}

	@Override
	public int getCount() {

		// A null list counts as zero rows.
		int count = 0;

		if (mPackages != null) {
			count = mPackages.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the ConsumedPackage at it.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setConsumedPackageList(ArrayList<ConsumedPackage> packages) {
		mPackages = packages;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolderItem viewHolder;

		if (convertView == null) {
			// inflate the layout
			LayoutInflater inflater = ((Activity) mContext)
					.getLayoutInflater();

			convertView = inflater.inflate(R.layout.consumed_package_item,
					parent, false);

			// well set up the ViewHolder
			viewHolder = new ViewHolderItem();

			viewHolder.tvPackageName = (TextView) convertView
					.findViewById(R.id.tv_my_current_pkg_name);
			viewHolder.pkgFieldsContainer = (LinearLayout) convertView
					.findViewById(R.id.ll_pkg_fields_container);

			// Attach the view holder with convert view
			convertView.setTag(viewHolder);
		} else {
			// recycle existing view
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// Field rows are rebuilt on every bind, so a recycled view shows the current package's fields.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		// Clearing comes before the loop so rows from a recycled view's previous package are not
		// kept alongside the new ones.
		viewHolder.pkgFieldsContainer.removeAllViews();
			for (int i = 0; i < mPackages.get(position).getPkgFieldsList()
					.size(); i++) {

				View child = inflater.inflate(R.layout.pkg_detail_field, parent,
						false);
				TextView tvChildLabel = (TextView) child
						.findViewById(R.id.tv_lbl_calls_to_landeto);
				tvChildLabel.setText(((ConsumedPackage.PackageField) mPackages.get(position).getPkgFieldsList()
						.get(i)).getName());
				TextView tvChildValue = (TextView) child
						.findViewById(R.id.tv_val_calls_to_landeto);
				tvChildValue.setText(((ConsumedPackage.PackageField) mPackages.get(position).getPkgFieldsList()
						.get(i)).getValue());
				View lineView = (View) child.findViewById(R.id.seperator);

				// hide the separator below the last field
				if (mPackages.get(position).getPkgFieldsList().size() - 1 == i) {

					// For example, with three fields only index 2 hides its separator. INVISIBLE
					// keeps the line's space in the layout.
					lineView.setVisibility(View.INVISIBLE);
				}

				viewHolder.pkgFieldsContainer.addView(child);
			}

		// Assign the package name
		viewHolder.tvPackageName.setText(mPackages.get(position)
				.getPackageName());

		return convertView;
	}

	/**
	 * getView assigns only tvPackageName and pkgFieldsContainer.
	 */
	static class ViewHolderItem {
		TextView tvExpiryDate;
		TextView tvPackageName;
		TextView tvCallsToOtherNetwork;

		LinearLayout pkgFieldsContainer;

	}

}
