/*
 * Lists package history rows. Each row shows the package name, a date formatted as dd-MM-yyyy, and
 * the shop currency symbol followed by a package value. The type passed to the constructor chooses
 * package or top-up history, and top-up rows hide the name. Every row is disabled, so the list
 * only displays data.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.Package;

import java.util.Date;
import java.util.List;

public class PackageHistoryAdapter extends BaseAdapter {

	Context mContext;
	List<Package> mPackages;
	/**
	 * getView checks only Type_TOPUP_HISTORY, so any other type value leaves the name visible.
	 */
	public static final int Type_PACKAGE_HISTORY = 7293;
	public static final int Type_TOPUP_HISTORY = 7294;
	private int type;
	
	public PackageHistoryAdapter(Context pContext, List<Package> packages, int type) {
		mContext = pContext;
		mPackages = packages;
		this.type = type;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of throwing.
		int count = 0;
		if (mPackages != null) {
			count = mPackages.size();
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		
		// Returns the position itself, not the Package at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.package_history_list_item, null);
		}
		
		TextView name  = (TextView) convertView.findViewById(R.id.pckg_name);
		name.setText("" + mPackages.get(position).getPackageName());
		if (type == Type_TOPUP_HISTORY) {
			name.setVisibility(View.GONE);
		}
		
		TextView date  = (TextView) convertView.findViewById(R.id.date);
		// The Package value is passed to the Date constructor, then printed as day-month-year.
		date.setText(DateFormat.format("dd-MM-yyyy",new Date(mPackages.get(position).getCurrencySymbol())));
		
		TextView price  = (TextView) convertView.findViewById(R.id.nominal);
		price.setText(mContext.getString(R.string.shop_currency_symbol)+" "+mPackages.get(position).getIsRenewable());
		
		return convertView;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
