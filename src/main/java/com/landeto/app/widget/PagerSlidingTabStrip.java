/*
 * Lays out one tab view per adapter page inside a horizontally scrolling row, and keeps the row in
 * step with a ViewPager. Page-change callbacks record the current position and swipe offset.
 * onDraw reads these to slide the indicator between tabs, and the scroll position follows the
 * swipe. setForwardFlowEnabled must be called before setViewPager, because createTabs reads it
 * only while building the tabs.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.interfaces.TabChangeListener;

/**
 * One tab per page of a ViewPager, drawn as the page's icon when the adapter is an
 * IconTabProvider and as its title otherwise. The current tab is selected and underlined; a tap
 * on a tab shows its page, and a page change is passed to the TabChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Adapters that implement this get image tabs; all other adapters get text tabs showing
	 * getPageTitle.
	 */
	public interface IconTabProvider {
		int getPageIconResId(int position);
	}

	/**
	 * The scroll view's only child. Tab indices in this container match page positions.
	 */
	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Indicator, underline and padding sizes are converted from dp to pixels once, in the
	 * constructor.
	 */
	private final int indicatorHeight;
	private final int underlineHeight;
	private final int tabPadding;

	private ViewPager pager;
	private TabChangeListener listener;
	/**
	 * The forward flow has two tabs, which share the width; the main flow's tabs keep their own
	 * width and scroll.
	 */
	private boolean forwardFlowEnabled;
	/**
	 * The page at the left edge during a swipe, and the fraction in [0, 1) scrolled toward the
	 * next page; onDraw interpolates with these.
	 */
	private int currentPosition;
	private float currentPositionOffset;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Makes the container at least as wide as the view. The weighted forward-flow tabs need
		// this to split the full width.
		setFillViewport(true);
		// HorizontalScrollView skips onDraw by default; without this line the underline and
		// indicator would never be painted.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		tabPadding = dp(24);
	}

	private int dp(int value) {
		// The result is truncated, not rounded: at density 1.5, 3 dp gives 4.5, which becomes 4
		// px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public void setListener(TabChangeListener listener) {
		this.listener = listener;
	}

	public void setForwardFlowEnabled(boolean forwardFlowEnabled) {
		this.forwardFlowEnabled = forwardFlowEnabled;
	}

	/**
	 * The pager must have its adapter already; call setForwardFlowEnabled before.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Each call registers another listener on the pager.
		pager.addOnPageChangeListener(new PageListener());
		createTabs();
	}

	private void createTabs() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tab;
			if (adapter instanceof IconTabProvider) {
				ImageButton iconTab = new ImageButton(getContext());
				// Resource 0 removes the button's default background, so only the icon shows.
				iconTab.setBackgroundResource(0);
				iconTab.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
				tab = iconTab;
			} else {
				TextView textTab = new TextView(getContext());
				textTab.setText(adapter.getPageTitle(i));
				textTab.setGravity(Gravity.CENTER);
				textTab.setSingleLine();
				tab = textTab;
			}
			// The loop variable cannot be captured by the click listener, so each tab gets its own
			// final copy.
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			// Width 0 with weight 1 splits the row evenly: two tabs in a 360 px strip get 180 px
			// each, padding included. Wrap-content tabs keep their natural width and may overflow,
			// which makes the strip scroll.
			LinearLayout.LayoutParams params = forwardFlowEnabled
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			tabsContainer.addView(tab, params);
		}
		// The starting tab comes from the pager, which may already be past page 0.
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		updateSelection(currentPosition);
	}

	private void updateSelection(int selected) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			tabsContainer.getChildAt(i).setSelected(i == selected);
		}
	}

	private void scrollToChild(int position, int offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// The scroll view clamps the x value, so near the end of the row the tab may not reach
			// the left edge.
			scrollTo(tab.getLeft() + offset, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		paint.setColor(getResources().getColor(R.color.light_grey));
		// A thin grey line spans the whole row, scrolled part included, under the coloured
		// indicator.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

		View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab == null) {
			return;
		}
		float left = currentTab.getLeft();
		float right = currentTab.getRight();
		View nextTab = tabsContainer.getChildAt(currentPosition + 1);
		if (currentPositionOffset > 0f && nextTab != null) {
			// Worked case: current tab from 0 to 200, next tab from 200 to 350, offset 0.5. The
			// indicator then runs from 100 to 275, moving its edges and its width smoothly between
			// the two tabs.
			left += (nextTab.getLeft() - left) * currentPositionOffset;
			right += (nextTab.getRight() - right) * currentPositionOffset;
		}
		paint.setColor(getResources().getColor(R.color.app_heading_color));
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			View tab = tabsContainer.getChildAt(position);
			if (tab != null) {
				// The offset is scaled by the current tab's width, so the row scrolls in
				// proportion to the swipe.
				scrollToChild(position, (int) (positionOffset * tab.getWidth()));
			}
			// Redraws so the indicator follows each scroll step.
			invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			// The selected state changes only when a page is settled on, not on every scroll
			// frame.
			updateSelection(position);
			if (listener != null) {
				listener.onTabChanged(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// When the swipe ends, the fractional scroll is snapped so the current tab sits at
				// the left edge.
				scrollToChild(pager.getCurrentItem(), 0);
			}
		}
	}
}
