package com.landeto.app.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.landeto.app.R;

import java.util.ArrayList;

/**
 * The toolbar's filter spinner: the selected item in the heading colour, the choices as a plain
 * drop-down list.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

	public CustomSpinnerAdapter(Context context, ArrayList<String> items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTextColor(getContext().getResources().getColor(R.color.app_heading_color));
		return view;
	}
}
