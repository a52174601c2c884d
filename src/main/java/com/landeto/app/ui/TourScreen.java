/*
 * Runs a three-page intro tour. A ViewPager, backed by an inner adapter, shows one tour image per
 * page. On every page change, a listener rewrites the caption and switches the three navigation
 * dots, so the shown page, the text and the dots stay in step. Tapping a dot jumps the pager to
 * its page, and the start button closes the screen. The caption for page 0 is set directly in
 * onCreate.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;

/**
 * This screen shows the intro tour to the user.
 *
 */
public class TourScreen extends Activity
{

	private Context cxt;
	private TextView line1;
	private TextView btnStartLandeto;
	private ImageView navImage1;
	private ImageView navImage2;
	private ImageView navImage3;
	private Bitmap tourBitmap;
	private RelativeLayout container;
	private ViewPager zaldatiaPager;
	LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	private ZaldatiaPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tour_screen);

		btnStartLandeto = (TextView) findViewById(R.id.btnStartZaldatia);

		// The adapter uses this context to create a new ImageView for each page.
		cxt = this;

		line1 = (TextView) findViewById(R.id.lblTourLine1);

		navImage1 = (ImageView) findViewById(R.id.nav_img_1);
		navImage1.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				zaldatiaPager.setCurrentItem(0);
			}
		});

		navImage2 = (ImageView) findViewById(R.id.nav_img_2);
		navImage2.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				zaldatiaPager.setCurrentItem(1);
			}
		});

		navImage3 = (ImageView) findViewById(R.id.nav_img_3);
		navImage3.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				zaldatiaPager.setCurrentItem(2);
			}
		});

		zaldatiaPager = (ViewPager) findViewById(R.id.vopiumpager);

		pagerAdapter = new ZaldatiaPagerAdapter();
		zaldatiaPager.setAdapter(pagerAdapter);
		// pageListener is a field initializer, so it is already set when the activity is
		// constructed, before onCreate registers it.
		zaldatiaPager.setOnPageChangeListener(pageListener);

		WindowManager wm = getWindowManager();
		@SuppressWarnings("unused")
		Display display = wm.getDefaultDisplay();

		Resources res = getResources();

		tourBitmap = BitmapFactory.decodeResource(res, R.drawable.tour_1);

		container = (RelativeLayout) findViewById(R.id.container);

		// The listener runs only when the page changes, so the caption for the first page is set
		// here.
		line1.setText(getString(R.string.tour_1_text, getString(R.string.app_name)));

		Zaldatia.activityResumed();

	}

	private class ZaldatiaPagerAdapter extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			// VIEWS is 3, so the pager asks only for positions 0, 1 and 2, and these are the only
			// ones instantiateItem fills and adds.
			return VIEWS; // This is nb of View
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Each page object is the ImageView that instantiateItem returned, so the two are
			// matched by identity.
			return view == ((ImageView) object);
		}

		@Override
		public Object instantiateItem(View collection, int position)
		{
			// A new ImageView is made each time a page is instantiated, and destroyItem removes it
			// again when the pager lets the page go.
			ImageView imageview = new ImageView(cxt);

			ViewPager zaldatiaPager = ((ViewPager) collection);

			if (position == 0)
			{
				imageview.setImageResource(R.drawable.tour_1);
				imageview.setScaleType(ScaleType.FIT_CENTER);
				// Index 0 places the view first among the pager's children. The pager handles
				// on-screen position itself, so the insertion order does not change the layout.
				zaldatiaPager.addView(imageview, 0);
			}
			else if (position == 1)
			{
				imageview.setImageResource(R.drawable.tour_2);
				imageview.setScaleType(ScaleType.FIT_CENTER);
				zaldatiaPager.addView(imageview, 0);
			}

			else if (position == 2)
			{
				imageview.setImageResource(R.drawable.tour_3);
				imageview.setScaleType(ScaleType.FIT_CENTER);
				zaldatiaPager.addView(imageview, 0);
			}

			return imageview;

		}

		/**
		 * Removes the same ImageView that instantiateItem added, keeping the pager's children in
		 * step with the pages it holds.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view)
		{
			((ViewPager) collection).removeView((ImageView) view);

		}

		@Override
		public void finishUpdate(View container)
		{
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		/**
		 * The adapter keeps no state. Returning null here and ignoring restoreState means pages
		 * are always rebuilt from their position.
		 */
		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
		}

	}

	/**
	 * The adapter's page count; position checks in both the adapter and the page listener assume
	 * exactly three pages.
	 */
	private static int VIEWS = 3;

	public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener()
	{

		@Override
		public void onPageSelected(int position)
		{

			// Each branch shows and enables the start button, sets that page's caption with the
			// app name filled in, and turns on only the dot for that page.
			if (position == 0)
			{
				btnStartLandeto.setVisibility(View.VISIBLE);
				btnStartLandeto.setEnabled(true);
				line1.setText(getString(R.string.tour_1_text, getString(R.string.app_name)));
				navImage1.setImageResource(R.drawable.tour_navigation_status_on);
				navImage2.setImageResource(R.drawable.tour_navigation_status_off);
				navImage3.setImageResource(R.drawable.tour_navigation_status_off);
			}
			else if (position == 1)
			{
				btnStartLandeto.setVisibility(View.VISIBLE);
				btnStartLandeto.setEnabled(true);
				line1.setText(getString(R.string.tour_2_text, getString(R.string.app_name)));
				navImage1.setImageResource(R.drawable.tour_navigation_status_off);
				navImage2.setImageResource(R.drawable.tour_navigation_status_on);
				navImage3.setImageResource(R.drawable.tour_navigation_status_off);
			}
			else if (position == 2)
			{
				btnStartLandeto.setVisibility(View.VISIBLE);
				btnStartLandeto.setEnabled(true);
				String text = getString(R.string.tour_3_text, getString(R.string.app_name));
				line1.setText(text);
				navImage1.setImageResource(R.drawable.tour_navigation_status_off);
				navImage2.setImageResource(R.drawable.tour_navigation_status_off);
				navImage3.setImageResource(R.drawable.tour_navigation_status_on);
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{

		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
	};

	@Override
	public void onBackPressed()
	{

		super.onBackPressed();
	}

	/**
	 * Closing the tour returns to whatever activity was below it in the back stack.
	 */
	public void onStartLandetoClicked(@SuppressWarnings("unused") View view)
	{
		finish();
	}

}
