package com.landeto.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.landeto.app.R;

/**
 * A pop-over menu below an anchor view choosing which contacts to list. Its rows go into the given
 * layout; a tap closes it and tells the listener the item id and an Intent carrying the filter
 * ("where_clause", "args_clause", as the toolbar spinner sends them).
 */
public class MainMenuPopover {

	public interface MainMenuListener {
		boolean shouldAddMenuItem(int itemId);

		void mainMenuItemSelected(int item, Intent intent);
	}

	public static final int MENU_ALL_CONTACTS = 298;
	public static final int MENU_MEMBER_CIRCLE = 299;
	public static final int MENU_FAVOURITES = 300;

	private final Context context;
	private final MainMenuListener listener;
	private final LinearLayout items;
	private final PopupWindow popupWindow;

	public MainMenuPopover(Context context, int layoutResId, MainMenuListener listener,
			boolean showFavourites) {
		this.context = context;
		this.listener = listener;
		ViewGroup content = (ViewGroup) LayoutInflater.from(context).inflate(layoutResId, null);
		items = new LinearLayout(context);
		items.setOrientation(LinearLayout.VERTICAL);
		content.addView(items);
		addItem(MENU_ALL_CONTACTS, R.string.list_all_contacts, null, null);
		addItem(MENU_MEMBER_CIRCLE, R.string.menu_member_circle, "zaldatia=?", "1");
		if (showFavourites) {
			addItem(MENU_FAVOURITES, R.string.menu_favourites, "is_favourite=?", "2");
		}
		popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the pop-over close it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
	}

	private void addItem(final int itemId, int labelResId, String whereClause, String argsClause) {
		if (!listener.shouldAddMenuItem(itemId)) {
			return;
		}
		final Intent intent = new Intent();
		intent.putExtra("where_clause", whereClause);
		intent.putExtra("args_clause", argsClause);
		TextView item = (TextView) LayoutInflater.from(context).inflate(
				android.R.layout.simple_list_item_1, items, false);
		item.setText(labelResId);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				listener.mainMenuItemSelected(itemId, intent);
			}
		});
		items.addView(item);
	}

	public void show(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}
}
