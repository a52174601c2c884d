/*
 * Binds a cursor of contacts to invite rows that each show a name, a data line, a checkbox, an
 * online icon and an avatar. newView inflates a row and caches its children in a ViewHolder tag,
 * and bindView refills them for whichever record the recycled row now shows. Checked state lives
 * in hmChecked, keyed by the _id column, and selectAll sets it for every row before redrawing.
 */
package com.landeto.app.widget;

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

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.task.BitmapWorkerTask;
import com.landeto.app.task.ImageLoaderWorker;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import resource.whitelabel.vender.AppVenderResource;

public class AddParticipantsAdapter extends SimpleCursorAdapter {
	
	/**
	 * Checked state per row, keyed by the cursor's _id column; a row with no entry shows as
	 * unchecked.
	 */
	public HashMap<String, Boolean> hmChecked = new HashMap<String, Boolean>();
	/**
	 * Two worker threads that run ImageLoaderWorker jobs off the UI thread.
	 */
	public ExecutorService executorService = Executors.newFixedThreadPool(2);
	
	Cursor cursor; 

	public AddParticipantsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);

		this.cursor = c;
	}

	public AddParticipantsAdapter(Context context, Cursor cursor) {
		
		// Empty from and to arrays leave the base class no columns to bind, so bindView sets every
		// child by hand.
		super(context, AppVenderResource.layout.row_invite_friend, cursor, new String[]{}, new int[]{}, 0);
		this.cursor = cursor;
	}

	/*
	 * Inflates a new row and caches its views in a ViewHolder.
	 */

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// These ids only seed the holder; bindView overwrites them each time a recycled row is
		// shown for another record.
		String strid = cursor.getString(cursor.getColumnIndex("_id"));
		String contactID = cursor.getString(cursor.getColumnIndex("name_contact_id"));

		LayoutInflater inflater = LayoutInflater.from(context);
		ViewHolder holder = new ViewHolder();
		
		View view = inflater.inflate(AppVenderResource.layout.row_invite_friend, null);

		//to prevent contantly called findViewById
		holder.contactID = contactID;
		holder.id = strid;
		holder.ivDP = (ImageView) view.findViewById(AppVenderResource.id.iv_Invite_Friend_DP);
		holder.tvName = (TextView) view.findViewById(AppVenderResource.id.tv_Invite_Friend_Name);
		holder.tvData = (TextView) view.findViewById(AppVenderResource.id.tv_Invite_Friend_Data);
		holder.cbSelected = (CheckBox) view.findViewById(AppVenderResource.id.cb_Invite_Friend_Selected);
		holder.user_status= (ImageView) view.findViewById(AppVenderResource.id.user_status);
		holder.user_status.setVisibility(View.VISIBLE);

		view.setTag(holder);

		return view;

	} //end of newView



	/**
	 * Stored as the row's tag so bindView reaches the children without repeated findViewById
	 * calls; it also carries the ids of the record the row last showed.
	 */
	static public class ViewHolder {

		public String id;
		public String contactID;
		public ImageView ivDP;
		TextView tvName;
		public TextView tvData;
		CheckBox cbSelected;
		public ImageView user_status;

	} //end of ViewHolder class


	/*
	 * Displays the cursor row's contents in the cached views.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		ViewHolder holder = (ViewHolder) view.getTag();

		String strid = cursor.getString(cursor.getColumnIndex("_id"));
		String contactID = cursor.getString(cursor.getColumnIndex("name_contact_id"));
		
		holder.id = strid;
		holder.contactID = contactID;
		
		view.setTag(holder);

		String name = cursor.getString(cursor.getColumnIndex("name"));
		String data = cursor.getString(cursor.getColumnIndex("data"));

		holder.tvName.setText(name);
		holder.tvData.setText(data);

		// The containsKey check makes rows never put in the map read as unchecked, instead of
		// unboxing a missing value.
		boolean z = false;
		if(hmChecked.containsKey(strid))
			z = hmChecked.get(strid);

		holder.cbSelected.setChecked(z);
		
		holder.user_status.setImageResource(AppVenderResource.drawable.user_icon_online);
		holder.user_status.setVisibility(View.VISIBLE); 

		// Cache-only lookup: a missing photo shows the default avatar and no background load is
		// queued.
		displayImage(holder.ivDP, contactID, true, data);

	} //end of bindView method


	private void displayImage(ImageView imageView, String id, String number){
		PhotoToLoad p=new PhotoToLoad(imageView, id, number.startsWith("+") ? number.substring(1) : number);
		BitmapWorkerTask load = new BitmapWorkerTask(p);
		load.execute(id);
	}


	/**
	 * A leading plus is dropped before the cache lookup, so "+4412" and "4412" both use the key
	 * "4412"; number must not be null, since startsWith is called on it.
	 */
	private void displayImage(ImageView imageView, String id, boolean fromCacheOnly, String number){

		String contactNumber = "";
		if(number.startsWith("+"))
		{
			contactNumber = number.substring(1);	
		}
		else
			contactNumber = number;

		Bitmap bitmap=Zaldatia.getBitmapFromMemCache(contactNumber);
		if(bitmap!=null)
			imageView.setImageBitmap(bitmap);
		else
		{
			imageView.setImageResource(AppVenderResource.drawable.avatar);
		}
		// A worker is queued only when cache-only mode is off and the cache missed.
		if(fromCacheOnly == false)
		{
			if(bitmap==null)
			{
				PhotoToLoad p=new PhotoToLoad(imageView, id, contactNumber);
				executorService.execute(new ImageLoaderWorker(p));
			}
		}
	}


	/**
	 * Walks the whole cursor setting each row's checked state to isSelect, then restores the
	 * cursor's former position so later binding does not start from the last row. An empty cursor
	 * leaves the map unchanged but still notifies.
	 */
	public void selectAll(boolean isSelect) {
		if(cursor != null)
		{
			int oldpos = cursor.getPosition();
			if(cursor.moveToFirst())
			{
				do
				{
					String id = cursor.getString(cursor.getColumnIndex("_id"));
					hmChecked.put(id, isSelect);
				}
				while(cursor.moveToNext());
			}
			cursor.moveToPosition(oldpos);
		}
		notifyDataSetChanged();
	}





}
