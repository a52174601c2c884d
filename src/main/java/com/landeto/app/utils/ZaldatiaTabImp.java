/*
 * Binds a tab to an inflated layout view. prepareTabView stores the view and sets its background,
 * title, title colour selector and icon. It also finds the count badge that setCount later shows
 * or hides. The fluent setters return this so calls can be chained, and setClassName records a
 * class that getClassName returns unchanged.
 */
package com.landeto.app.utils;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.Zaldatia;

public class ZaldatiaTabImp extends ZaldatiaTab {

	View view;
	TextView countIndicator;

	Class<?> which;

	public ZaldatiaTabImp(String tag) {
		super(tag);
	}

	/**
	 * prepareTabView must run first, because countIndicator is only assigned there. Counts above
	 * nine show as "9+", so 7 shows "7" and 12 shows "9+". Zero or a negative count hides the
	 * badge.
	 */
	@Override
	public void setCount(int count) {
		if (count > 0) {
			countIndicator.setText(count < 10 ? String.valueOf(count) : "9+");
			countIndicator.setVisibility(View.VISIBLE);
		} else {
			countIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public ZaldatiaTab prepareTabView(View view, String title, int icon, Drawable backgroundDrawable, boolean displayCount) {
		this.view = view;
		view.setBackgroundDrawable(backgroundDrawable);
		// Tab title handle.
		TextView tv = (TextView) view.findViewById(resource.whitelabel.vender.AppVenderResource.id.tabViewTitle);

		tv.setText(title);
		ColorStateList cl = null;
		try {
			cl = ColorStateList.createFromXml(Zaldatia.context.getResources(), Zaldatia.context.getResources().getXml(resource.whitelabel.vender.AppVenderResource.color.tab_text_selector));
		} catch (Exception e) {
		}
		tv.setTextColor(cl);

		// Tab icon handle.
		ImageView iv = (ImageView) view.findViewById(resource.whitelabel.vender.AppVenderResource.id.tabViewIcon);
		iv.setImageResource(icon);

		// Tab count indicator handle.
		countIndicator = (TextView) view.findViewById(resource.whitelabel.vender.AppVenderResource.id._count_indicator);
		countIndicator.setVisibility(displayCount ? View.VISIBLE : View.GONE);
		
		return this;
	}
	
	@Override
	public ZaldatiaTab setClassName(Class<?> which) {
		this.which = which;
		return this;
	}
	
	@Override
	public Class<?> getClassName() {
		return which;
	}
	
	@Override
	public View getView() {
		return view;
	}
}
