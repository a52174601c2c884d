/*
 * Cursor adapter for an invite list of contacts, each with a checkbox. newView inflates a row and
 * caches its views in a ViewHolder on the row's tag. bindView fills the name, the data, a cached
 * avatar or the default one, and the checkbox state from hmChecked keyed by the row's _id, then
 * starts a background avatar load. selectAll sets the same state for every row in the cursor and
 * redraws.
 */
package com.landeto.app.im.muc;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.task.BitmapWorkerTask;

import java.util.HashMap;

public class MUCContactListAdapter extends SimpleCursorAdapter {
	/**
	 * Cursor that selectAll walks; both constructors set it.
	 */
	Cursor cursor;
	public MUCContactListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		cursor = c;
	}

	public MUCContactListAdapter(Context context, Cursor cursor) {
		super(context, R.layout.row_invite_friend, cursor, new String[]{},
				new int[]{}, 0);
		this.cursor = cursor;
	}

	// Map holding the selected checkbox state
	public HashMap<String, Boolean> hmChecked = new HashMap<String, Boolean>();

	// Method to create new view.
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// These ids are replaced in bindView, which runs after newView for each row, so the holder
		// stays correct when a view is reused.
		String strid = cursor.getString(cursor.getColumnIndex("_id"));
		String contactID = cursor.getString(cursor
				.getColumnIndex("name_contact_id"));
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewHolder holder = new ViewHolder();
		View view = inflater.inflate(R.layout.row_invite_friend, null);
		holder.contactID = contactID;
		holder.id = strid;
		holder.ivDP = (ImageView) view.findViewById(R.id.iv_Invite_Friend_DP);
		holder.tvName = (TextView) view.findViewById(R.id.tv_Invite_Friend_Name);
		holder.tvData = (TextView) view.findViewById(R.id.tv_Invite_Friend_Data);
		holder.cbSelected = (CheckBox) view
				.findViewById(R.id.cb_Invite_Friend_Selected);
		view.setTag(holder);
		return view;
	}

	// Method to bind new view.
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		ViewHolder holder = (ViewHolder) view.getTag();
		String strid = cursor.getString(cursor.getColumnIndex("_id"));
		String contactID = cursor.getString(cursor
				.getColumnIndex("name_contact_id"));

		// A cache hit shows the avatar at once; otherwise the default avatar is shown until the
		// background load runs.
		Bitmap cachePicturebitmap = MUCContactListScreen.mMemoryCache
				.get(contactID);
		if (cachePicturebitmap != null) {
			holder.ivDP.setImageBitmap(cachePicturebitmap);
		} else {
			holder.ivDP.setImageResource(R.drawable.avatar);
		}
		holder.id = strid;
		holder.contactID = contactID;
		view.setTag(holder);

		String name = cursor.getString(cursor.getColumnIndex("name"));
		String data = cursor.getString(cursor.getColumnIndex("data"));
		holder.tvName.setText(name);
		holder.tvData.setText(data);
		// Rows that are not in hmChecked show as unchecked.
		boolean checked = false;
		if (hmChecked.containsKey(strid)) {
			checked = hmChecked.get(strid);
		}
		holder.cbSelected.setChecked(checked);

		// Display image in the background on a separate thread so that it does
		// not block the UI
		displayImage(holder.ivDP, contactID, data);
	}

	private void displayImage(ImageView imageView, String name, String number) {
		// Strip the leading '+' from the number.
		if (number.startsWith("+")) {
			number = number.substring(1);
		}

		PhotoToLoad p = new PhotoToLoad(imageView, name, number);
		// A new task starts on every bind, including a cache hit.
		BitmapWorkerTask task = new BitmapWorkerTask(p);
		task.execute(name);
	}

	public void selectAll(boolean select) {
		if (null != this.cursor) {
			// The position is saved and restored so the cursor is left where the caller had it.
			int oldpos = this.cursor.getPosition();
			if (this.cursor.moveToFirst()) {
				do {
					String strid = cursor.getString(cursor
							.getColumnIndex("_id"));
					// Keyed by _id, the same key bindView reads, so every row in the cursor takes
					// the new state.
					hmChecked.put(strid, select);
				} while (this.cursor.moveToNext());
			}
			this.cursor.moveToPosition(oldpos);
		}

		// Redraws the rows so the checkboxes show the new state; this runs even when the cursor is
		// null.
		notifyDataSetChanged();
	}

	/**
	 * Row views and ids kept on each row's tag, so bindView does not look the views up again.
	 */
	public static class ViewHolder {
		public String id;
		public String contactID;
		public ImageView ivDP;
		TextView tvName;
		public TextView tvData;
		CheckBox cbSelected;
	}
}
