/*
 * Binds a contact cursor to list rows and acts as a SectionIndexer, grouping rows by the first
 * letter of the name column through an AlphabetIndexer built in changeCursor. newView inflates a
 * row and caches its children in a ViewHolder tag; bindView uses getItemViewType to show a letter
 * header on a section's first row, then fills the name, an optional number with its type label, an
 * online dot, a favourite icon and an avatar. Avatars come from the shared memory cache or are
 * queued on a five-thread pool.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.task.ImageLoaderWorker;
import com.landeto.app.utils.BitmapUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import resource.whitelabel.vender.AppVenderResource;

public class AppContactsAdapter extends SimpleCursorAdapter implements SectionIndexer {

	/**
	 * Context from the constructor; newView inflates with it instead of the one passed in.
	 */
	private Context context;
	int layout;
	String headerLabel;
	/**
	 * getViewTypeCount reports TYPE_COUNT, so getItemViewType must return only these two values.
	 */
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_COUNT = 2;

	/**
	 * Null until changeCursor runs; while it is, the SectionIndexer methods fall back to 0 or
	 * null.
	 */
	private AlphabetIndexer alphaIndexer;
	private Uri uri;
	public ExecutorService executorService = null;
	Handler handler; 
	ViewGroup myParent;
	public int listenerState;
	int check =0; 
	public static class ViewHolder {
		public String id,letter;
		DontPressWithParentLayout callDirect;
		TextView  name;
		TextView  tvNumber,tvType;
		public LinearLayout alphaSeparator;
		LinearLayout llNumberType;
		public ImageView image,ivStatus,favouriteImage;
		public TextView letterLabel;
	}
	private boolean showCheckbox = false;
	private boolean isDirectCallDisabled = false;
	private String defaultStatus = "";
	private boolean showNumber = false;
	/**
	 * constructor for SimpleCursorAdapter
	 */
	@SuppressWarnings("deprecation")
	public AppContactsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		// Five threads load contact photos that missed the memory cache.
		executorService = Executors.newFixedThreadPool(5);
		this.layout = layout;
		handler = new Handler();
		defaultStatus = context.getString(AppVenderResource.string.status_msg_using_zaldatia);
	}

	/**
	 * Changes the cursor, and resets the pattern matcher for AlphabetIndexer so
	 * the indicies will be correct after the search.
	 */
	public void changeCursor(Cursor cursor) {
		// refresh the AlphabetIndexer
		alphaIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("name"), " #ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		// The new indexer is in place before the base class swaps cursors and rebinds, so headers
		// are computed from the new rows. The cursor must not be null, since getColumnIndex is
		// called on it first.
		super.changeCursor(cursor);
	}

	/**
	 * newView() inflates the row layout and caches its views in a ViewHolder.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		myParent = parent;
		// The layout given to the constructor is inflated with no parent.
		View view = LayoutInflater.from(this.context).inflate(layout, null);

		final ViewHolder holder = new ViewHolder();
		holder.image 		 =  (ImageView) view.findViewById(AppVenderResource.id.contact_icon);
		holder.ivStatus 		 =  (ImageView) view.findViewById(AppVenderResource.id.user_status);
		holder.callDirect =  (DontPressWithParentLayout) view.findViewById(AppVenderResource.id.call_container);
		holder.name       =  (TextView) view.findViewById(AppVenderResource.id.tv_app_contact_name);
		holder.tvNumber   =  (TextView) view.findViewById(AppVenderResource.id.tv_app_contact_number);
		holder.llNumberType   =  (LinearLayout) view.findViewById(AppVenderResource.id.ll_number_type);
		holder.tvType   =  (TextView) view.findViewById(AppVenderResource.id.tv_app_number_type);
		holder.favouriteImage 		 =  (ImageView) view.findViewById(AppVenderResource.id.favourite_img);
		holder.alphaSeparator =  (LinearLayout) view.findViewById(AppVenderResource.id.ll_alpha_seperator);
		holder.letterLabel    =	(TextView)	view.findViewById(AppVenderResource.id.tv_letter);

		String contactId = cursor.getString(cursor.getColumnIndex("name_contact_id"));
		holder.id = contactId;
		
		view.setTag(holder);
		return view;
	}
	
	public void setDirectCallDisabled(boolean isDisabled){
		isDirectCallDisabled = isDisabled;
	
	}

	/**
	 * bindView() is implemented to bind the data stored in the cursor 
	 * to the UI elements of the list view
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Header versus normal row is decided from this row's position in the section index.
		int type = getItemViewType(cursor.getPosition());
		
		String id = cursor.getString(cursor.getColumnIndex("name_contact_id"));
		String userStatus = cursor.getString(cursor.getColumnIndex("zaldatia"));
		int favouriteStatus = cursor.getInt(cursor.getColumnIndex("is_favourite"));
		
		String contactName = cursor.getString(cursor.getColumnIndex("name"));
		// An empty or null contact name gives an empty header; otherwise the first character
		// becomes the section header text.
		headerLabel = (contactName == null || contactName.length() == 0) ? "" : (contactName.substring(0,1));
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		if (type == TYPE_HEADER) {
			// the first row of each letter section shows the letter header
			holder.alphaSeparator.setVisibility(View.VISIBLE);
			
			// For example the name "anna" gives the label "A".
			holder.letterLabel.setText(headerLabel.toUpperCase());
			// Header rows get a top padding of 1 instead of 3.
			view.setPadding(0, 1, 0, 3);
		} else {
			holder.alphaSeparator.setVisibility(View.GONE);
			view.setPadding(0, 3, 0, 3);
		}
		if(showNumber){
			String number = cursor.getString(cursor.getColumnIndex("data"));
			// When numbers are shown, the online status comes from "data11" instead of "zaldatia";
			// a null value shows no green dot.
			userStatus = cursor.getString(cursor.getColumnIndex("data11"));
			holder.tvNumber.setText(number);
			int numberType = 0;
			try{
				// A null or non-numeric data2 makes parseInt throw, leaving 0, which falls to the
				// default case; for example "2" picks the mobile label and shows it with a
				// trailing colon.
				numberType = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data2")));
			}catch (Exception e) {
				numberType = 0;
			}
			switch(numberType){				
				case 1:
					holder.tvType.setText(context.getResources().getString(AppVenderResource.string.home)+":");
					break;				
				case 2:
					holder.tvType.setText(context.getResources().getString(AppVenderResource.string.mobile)+":");
					break;				
				case 3:
					holder.tvType.setText(context.getResources().getString(AppVenderResource.string.work)+":");
					break;				
				default:
					holder.tvType.setText(context.getResources().getString(AppVenderResource.string.other)+":");
					break;
			}
			// This is hidden again when showNumber is turned off.
			holder.llNumberType.setVisibility(View.VISIBLE);
		} else {
			// Clearing the number and hiding its type row keeps a recycled view from showing the
			// previous record's number.
			holder.tvNumber.setText("");
			holder.llNumberType.setVisibility(View.GONE);
		}
		
		// Uses the overload that queues a load on every cache miss.
		displayImage(holder.image, id);

		holder.name.setText(contactName);
		
		// Only the string "1" shows the green dot; null or any other value clears the image with
		// resource 0.
		if("1".equalsIgnoreCase(userStatus))
				holder.ivStatus.setImageResource(AppVenderResource.drawable.green_dot);
		else
			holder.ivStatus.setImageResource(0);

		// A favourite value of 2 shows the red icon; every other value, 0 included, shows the
		// plain one.
		if (2 == favouriteStatus) {
			holder.favouriteImage.setImageResource(AppVenderResource.drawable.fav_icon_red);
		} else {
			holder.favouriteImage.setImageResource(AppVenderResource.drawable.fav_icon);
		}
		
		holder.id = id;
		view.setTag(holder);
	}



	@Override
	public int getItemViewType(int position) {
		// A row is a header when it is the first position of its section. With Anna, Alex, Ben at
		// positions 0 to 2, position 1 falls in section A starting at 0, so it is normal; position
		// 2 falls in B starting at 2, so it is a header. Without an indexer only position 0 is a
		// header.
		return position == getPositionForSection(getSectionForPosition(position)) ? TYPE_HEADER
				: TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}


	/**
	 * Cache-only variant: a hit is shown as a circle-rounded bitmap at the contact avatar
	 * resolution, a miss shows the default avatar, and a worker is queued only when fromCacheOnly
	 * is false and the cache missed.
	 */
	@SuppressWarnings("unused")
	private void displayImage(ImageView imageView, String id, boolean fromCacheOnly){

		Bitmap bitmap = Zaldatia.getBitmapFromMemCache(id);
		if(bitmap != null){
			
			
			// If rounding yields null the view keeps whatever image it already had.
			Bitmap bitmapToSet = BitmapUtils.getCircleRoundedBitmap(bitmap, BitmapUtils.getResolutionForContactAvatar());
			if(bitmapToSet != null)
				imageView.setImageBitmap(bitmapToSet);
			
		}
		else
			imageView.setImageResource(AppVenderResource.drawable.contact_avatar);

		if(fromCacheOnly == false)
		{
			if(bitmap==null)
			{
				PhotoToLoad p=new PhotoToLoad(imageView, id);
				executorService.execute(new ImageLoaderWorker(p));
			}
		}
	}
	
	/**
	 * Same lookup without the cache-only option: every miss shows the default avatar and queues an
	 * ImageLoaderWorker on the pool.
	 */
	private void displayImage(ImageView imageView, String id){

		Bitmap bitmap = Zaldatia.getBitmapFromMemCache(id);

		// When the cache misses, the default avatar is shown on the recycled view until the worker
		// sets a new one.
		if(bitmap != null){
			
			
			Bitmap bitmapToSet = BitmapUtils.getCircleRoundedBitmap(bitmap, BitmapUtils.getResolutionForContactAvatar());
			if(bitmapToSet != null)
				imageView.setImageBitmap(bitmapToSet);
			
		}
		else{
			imageView.setImageResource(AppVenderResource.drawable.contact_avatar);
			{
				PhotoToLoad p=new PhotoToLoad(imageView, id);
				executorService.execute(new ImageLoaderWorker(p));
			}
		}
			
	}


	/**
	 * Sets the flag for showing the Checkbox on the listview
	 */	

	public void showCheckbox()
	{
		showCheckbox = true;
	}

	/**
	 * Sets flag for showing/hidding number
	 */	
	public void showNumberWithName(boolean toShowNumber){
		// Read by bindView, so rows bound after the change show or hide the number and its type.
		showNumber = toShowNumber;
	}
	
	public void hideCheckbox()
	{
		showCheckbox = false;	
	}

	public boolean isCheckboxVisible()
	{
		return showCheckbox;
	}

	@Override
	public int getPositionForSection(int section) {
		if (alphaIndexer != null) {
			return alphaIndexer.getPositionForSection(section);
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// If the indexer throws CursorIndexOutOfBoundsException, the trace is printed and section
		// 0 is returned.
		try {
			if (alphaIndexer != null) {


				return alphaIndexer.getSectionForPosition(position);
			}
		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		return alphaIndexer != null ? alphaIndexer.getSections() : null;
	}



}
