/*
 * Binds phone-contact cursor rows for a contact picker: name, number, a home, mobile, work or
 * other label, and a check mark when the number is a key in the shared selection map. Contact
 * photos come from a map of soft references keyed by contact id. On a miss, a placeholder is
 * shown, the view is remembered, and a fetch is sent unless the list is flinging. Fast-scroll
 * sections come from an AlphabetIndexer that is rebuilt over the "name" column on every
 * changeCursor.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.landeto.app.ui.MultiContactScreen;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import resource.whitelabel.vender.AppVenderResource;

public class MultiContactListAdapter extends BaseCursorAdapter 
			implements SectionIndexer {

	private static final class ContactViewHolder {

		TextView contactName;
		ImageView contactIcon;
		TextView contactNumber;
		TextView contactType;
		CheckedTextView chkBox;
	}

	public int mScrollState;
	private volatile boolean isBusy;
	private Map<String, MultiContactScreen.ContactSelected> selectedContactMap;
	private boolean supportMultiList;
	private AlphabetIndexer alphaIndexer;
	private Activity activity;

	public MultiContactListAdapter(Activity context, Cursor cursor, Map<String, MultiContactScreen.ContactSelected> slamap, boolean supportMultiList) {
		super(context, cursor, false);
		activity = context;
		mScrollState = 0;
		// Fresh photo caches are made for each adapter, so photos are not shared between picker
		// screens.
		mBitmapCache = new HashMap<Long, SoftReference<Bitmap>>();
		mItemsMissingImages = new HashSet<ImageView>();
		// The map is kept by reference, so selections made elsewhere show up on the next bind.
		selectedContactMap = slamap;
		this.supportMultiList = supportMultiList;
	}

	@Override
	public boolean isEmpty(){
		return (getCount() == 0);
	}
	
	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public void changeCursor(final Cursor cursor) {
		// The indexer needs a non-null cursor sorted by name. The section methods depend on
		// changeCursor having run at least once. The first section is the space character,
		// followed by "#" and then A to Z.
		alphaIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("name"), " #ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		super.changeCursor(cursor);
	}
	
	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
	    ContactViewHolder tag = (ContactViewHolder) view.getTag();

	    long contactID = cursor.getLong(cursor.getColumnIndex("name_contact_id"));
		String contactname = cursor.getString(cursor.getColumnIndex("name"));
		String contactnumber = cursor.getString(cursor.getColumnIndex("data"));
		
		tag.contactName.setText(contactname);
		tag.contactNumber.setText(contactnumber);
		
		int numbertype = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		switch(numbertype) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			tag.contactType.setText(context.getResources().getString(AppVenderResource.string.home));
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			tag.contactType.setText(context.getResources().getString(AppVenderResource.string.mobile));
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			tag.contactType.setText(context.getResources().getString(AppVenderResource.string.work));
			break;
		default:
			tag.contactType.setText(context.getResources().getString(AppVenderResource.string.other));
			break;
		}
		
		if (supportMultiList) {
			// The selection map is keyed by the number text. A null number is looked up as "null".
			MultiContactScreen.ContactSelected contactobj = selectedContactMap.get(String.valueOf(contactnumber));
			tag.chkBox.setChecked(contactobj == null ? false : true);
		} else {
			tag.chkBox.setVisibility(View.GONE);
		}

	    //photo
		long photoId = contactID;

		ImageView viewToUse = tag.contactIcon;
		int cursorPosition = cursor.getPosition();
		// The PhotoInfo tag records the cursor position and id so that a later fetch can tell
		// which row the view now shows.
		viewToUse.setTag(new PhotoInfo(cursorPosition, photoId));

		if (photoId == 0) {
			viewToUse.setImageResource(AppVenderResource.drawable.avatar);
		} else {
			Bitmap photo = null;
			final SoftReference<Bitmap> ref;
			// Reads and removals on the cache map are synchronized on the map itself. An entry
			// whose soft reference has been cleared is removed, so the next bind goes through the
			// fetch path.
			synchronized (mBitmapCache) {
				ref = mBitmapCache.get(photoId);
			}
			if (ref != null) {
				photo = ref.get();
				if (photo == null) {
					synchronized (mBitmapCache) {
						mBitmapCache.remove(photoId);
					}
				}
			}
			if (photo != null) {
				viewToUse.setImageBitmap(photo);
			} else {
				viewToUse.setImageResource(AppVenderResource.drawable.avatar);
				// Present a placeholder, but only store the view to load
				// the item once FLinging is done
				mItemsMissingImages.add(viewToUse);
				// Only trigger the fetch thread if we are not fling
				if (mScrollState != 2) {
					sendFetchImageMessage(viewToUse);
				}
			}
		}	
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ContactViewHolder viewHolder = new ContactViewHolder();

		View contactBookView = layoutInflater.inflate(AppVenderResource.layout.multi_contact_item, parent, false);
		viewHolder.contactName =  (TextView)contactBookView.findViewById(AppVenderResource.id.contact_name);
		viewHolder.contactIcon =  (ImageView)contactBookView.findViewById(AppVenderResource.id.contact_icon);
		viewHolder.contactType =  (TextView)contactBookView.findViewById(AppVenderResource.id.contact_type);
		viewHolder.contactNumber =  (TextView)contactBookView.findViewById(AppVenderResource.id.contact_number);
		// The check box is looked up by the platform id android.R.id.text1, so the row layout must
		// use that id.
		viewHolder.chkBox  =  (CheckedTextView)contactBookView.findViewById(android.R.id.text1);
		
		contactBookView.setTag(viewHolder);
		
		return contactBookView;
	}

	/**
	 * Sets the flag to indicate that we are fling.
	 */
	public void setBusy(final boolean busy) {
		isBusy = busy;
	}

	/**
	 * @return current fling state
	 */
	public boolean isBusy() {
		return isBusy;
	}

	@Override
	public int getPositionForSection(final int section) {
		// Converts between fast-scroll sections and list positions through the indexer built in
		// changeCursor.
		return alphaIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(final int position) {
		return alphaIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return alphaIndexer.getSections();
	}
}
