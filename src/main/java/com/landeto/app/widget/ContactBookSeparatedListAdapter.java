/*
 * Shows the contact book as an alphabetically indexed list with a photo per row. changeCursor
 * rebuilds an AlphabetIndexer over the display-name column, and the three SectionIndexer methods
 * delegate to it for fast scrolling. newView keeps the row's views in a holder. bindView fills the
 * name and contact id, then looks up the photo in the soft-reference bitmap cache kept by
 * BaseCursorAdapter. When the photo is missing it shows the default avatar and queues a fetch.
 * While the list is flinging, fetches are held back, judged by the public mScrollState that
 * outside code sets.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.lang.ref.SoftReference;

import resource.whitelabel.vender.AppVenderResource;

/**
 * The class generates the view for the contact book view as required.
 * Also it creates the sectioned indexer from the contact list displayed in the contact book.
 * 
 */
public class ContactBookSeparatedListAdapter extends BaseCursorAdapter implements SectionIndexer {
	/**
	 * Read and written only through setBusy and isBusy. It is volatile so a write on one thread is
	 * seen by reads on another.
	 */
	private volatile boolean isBusy;
	/**
	 * Public so the scroll owner can store the current state. bindView compares it against
	 * SCROLL_STATE_FLING.
	 */
	public int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private String prevName;
	private AlphabetIndexer alphaIndexer;

	/**
	 * Instantiates a new separated list adapter.
	 * 
	 * @param context
	 *            the context
	 */

	public ContactBookSeparatedListAdapter(Activity context, Cursor cursor,int sendFetchImageKey ,boolean flag) {
		super(context, cursor,false);
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// The index is built before super.changeCursor, so the section methods already match the
		// new cursor when the adapter notifies. The cursor must be non-null. The alphabet is
		// space, #, then A to Z, so section 2 is A.
		alphaIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), " #ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		super.changeCursor(cursor);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		view = super.getView(position, view, parent);
		// Set on every getView because rows are recycled. Position 0 gets one drawable and every
		// other row gets the other.
		view.setBackgroundResource(position == 0 ? AppVenderResource.drawable.white_button_plain_without_stroke : AppVenderResource
				.drawable.white_button_plain);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ContactViewHolder holder = (ContactViewHolder) view.getTag();
		long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
		String contactName = cursor.getString(cursor.getColumnIndex("display_name"));
		// The contact id is stored as a string under a keyed tag on the call container, so code
		// holding only that view can recover which contact the row shows.
		holder.callDirect.setTag(AppVenderResource.string.contact_id_key, String.valueOf(contactId));
		holder.contactName.setText(contactName);
		// The contact id itself is the photo cache key, so only id 0 goes straight to the avatar
		// without a cache lookup.
		long photoId = contactId;
		ImageView viewToUse = holder.contactIcon;
		// The tag pairs cursor position and cache key so a later fetch can tell which photo this
		// view is waiting for.
		viewToUse.setTag(new PhotoInfo(cursor.getPosition(), photoId));
		if (photoId == 0) {
			viewToUse.setImageResource(AppVenderResource.drawable.avatar);
		} else {
			Bitmap photo = null;
			SoftReference<Bitmap> ref;
			// Cache access locks on the map itself. A reference whose bitmap was reclaimed is
			// removed below, so the next bind counts it as a plain miss.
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
				// Don't start a job to fetch this picture until the view has stopped scrolling
				mItemsMissingImages.add(viewToUse);
				// During SCROLL_STATE_FLING the view is only queued in mItemsMissingImages. In
				// idle and touch-scroll states the fetch is requested at once.
				if (mScrollState != OnScrollListener.SCROLL_STATE_FLING)
					sendFetchImageMessage(viewToUse);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ContactViewHolder holder = new ContactViewHolder();
		View contactBookView = inflater.inflate(AppVenderResource.layout.contact_item, parent, false);
		holder.contactName = (TextView) contactBookView.findViewById(AppVenderResource.id.contact_name);
		holder.contactIcon = (ImageView) contactBookView.findViewById(AppVenderResource.id.contact_icon);
		holder.onNetIcon = (ImageView) contactBookView.findViewById(AppVenderResource.id.on_net_icon);
		holder.callDirect = (DontPressWithParentLayout) contactBookView.findViewById(AppVenderResource.id.call_container);
		holder.freeCall=(TextView)contactBookView.findViewById(AppVenderResource.id.freeCall);
		holder.countryIcon=(ImageView)contactBookView.findViewById(AppVenderResource.id.country_icon);
		contactBookView.setTag(holder);
		return contactBookView;
	}

	public void setBusy(boolean busy) {
		isBusy = busy;
	}

	public boolean isBusy() {
		return isBusy;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SectionIndexer#getPositionForSection(int)
	 */
	@Override
	public int getPositionForSection(int section) {
		// alphaIndexer is assigned only in changeCursor, so these three methods need a cursor set
		// through that call first.
		return alphaIndexer.getPositionForSection(section);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SectionIndexer#getSectionForPosition(int)
	 */
	@Override
	public int getSectionForPosition(int position) {
		return alphaIndexer.getSectionForPosition(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SectionIndexer#getSections()
	 */
	@Override
	public Object[] getSections() {
		return alphaIndexer.getSections();
	}
	

	/**
	 * Views looked up once in newView and stored as the row tag, reused on each bind.
	 */
	private static final class ContactViewHolder {
		TextView contactName;
		ImageView contactIcon;
		ImageView onNetIcon;
		DontPressWithParentLayout callDirect;
		DontPressWithHeader contactViewheader;
		TextView freeCall;
		ImageView countryIcon;
	}
}
