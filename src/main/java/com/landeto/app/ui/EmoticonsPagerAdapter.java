/*
 * Pages the picker: each page of the selected tab's selected category becomes a GridView backed by
 * an EmoticonsGridAdapter. The pager takes the page count from getCount, then instantiateItem
 * builds and attaches each page view and destroyItem detaches it. The page view itself is the key
 * object. Taps from every grid go to the single KeyClickListener given here.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.landeto.app.utils.EmoticonHelper;

public class EmoticonsPagerAdapter extends PagerAdapter {

	Activity mActivity;
	int keyBoardHeight =0;
	EmoticonsGridAdapter.KeyClickListener mListener;

	EmoticonHelper.ImImages images;

	private static final int NO_OF_EMOTICONS_PER_PAGE = 20;

	public EmoticonsPagerAdapter(Activity activity,
			EmoticonHelper.ImImages images, EmoticonsGridAdapter.KeyClickListener listener) {
		this.images = images;
		mActivity = activity;
		mListener = listener;
	}

	public EmoticonsPagerAdapter(Activity activity,
			EmoticonHelper.ImImages images, EmoticonsGridAdapter.KeyClickListener listener, int keyboardHeight) {
		this.images = images;
		mActivity = activity;
		mListener = listener;
		keyBoardHeight = keyboardHeight;
	}
	

	/**
	 * Reads the selected tab and category on each call, so switching either changes the page count
	 * at the next pager update.
	 */
	@Override
	public int getCount() {
		return images.getSelTab().getSelCategory().getImagePages().size();
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		LayoutInflater layoutInflater = mActivity.getLayoutInflater();
		View view = layoutInflater.inflate(com.landeto.app.R.layout.emoticons_grid, null);
		GridView gridView = (GridView) view.findViewById(com.landeto.app.R.id.emoticons_grid);
		EmoticonHelper.ImImagePage emoticonsInAPage =
				images.getSelTab().getSelCategory().getImagePages()
						.get(position);
		
		// MINK pages use one column so each row holds an icon with its name and preview; other
		// types take the column count from the page.
		if(images.getSelTab().getImageType().equals( EmoticonHelper.ImImageType.MINK))
		gridView.setNumColumns(1);
		else
			gridView.setNumColumns(emoticonsInAPage.getColumns());
			
		// The application context, not the activity, is given to the grid adapter for inflating
		// cells and reading display metrics.
		EmoticonsGridAdapter adapter =
				new EmoticonsGridAdapter(mActivity.getApplicationContext(),
						emoticonsInAPage, position, mListener , keyBoardHeight,  images);
		gridView.setAdapter(adapter);

		view.setPadding(0, 10, 0, 0);
		((ViewPager) collection).addView(view);
		return view;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * POSITION_NONE makes the ViewPager destroy and recreate every page on notifyDataSetChanged,
	 * so a tab or category switch rebuilds all grids.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * No state is saved; pages are rebuilt from images after restoration.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

}
