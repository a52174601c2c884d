/*
 * Cursor adapter for a contact list in which each row shows a name, an avatar and a checkable text
 * view, with favourites recorded as selected in a map shared with the caller. changeCursor
 * rebuilds an AlphabetIndexer on the "name" column before passing the cursor to the superclass,
 * and the three section methods delegate to that indexer. bindView fills the checked state from
 * the map and shows avatars from the inherited soft-reference cache. On a cache miss it records
 * the view as missing and asks for a fetch, unless the list is flinging.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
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

public class FavouriteListAdapter extends BaseCursorAdapter implements SectionIndexer{
	
    /**
     * Volatile so that reads see the latest value from any thread; it is only set and read through
     * the accessors below.
     */
    private volatile boolean isBusy;
    private AlphabetIndexer alphaIndexer;
    /**
     * Public so that the owning list can update it. bindView skips image fetches while it equals
     * SCROLL_STATE_FLING.
     */
    public int mScrollState;
    private boolean supportMultiList;
    /**
     * Keyed by contact name and shared with the caller. bindView both reads and writes it.
     */
    private Map<String, MultiContactScreen.ContactSelected> selectedContactMap;
    private Activity activity;
    private int itemLayout;
    private boolean editable = false;
    public FavouriteListAdapter(Activity activity, Cursor c,
    		Map<String, MultiContactScreen.ContactSelected> selectedContactMap,boolean supportMultiList, int itemLayout) {
        super(activity, c, false);
        this.activity = activity;
        this.mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
        // Assigns the inherited avatar cache and the set of views still waiting for an image.
        mBitmapCache = new HashMap<Long, SoftReference<Bitmap>>();
        mItemsMissingImages = new HashSet<ImageView>();
        this.selectedContactMap = selectedContactMap;
        this.supportMultiList = supportMultiList;
        this.itemLayout = itemLayout;
    }
    
    @Override
    public boolean isEmpty()
    {
    	return getCount() == 0;
    }

    @Override
    public long getItemId(int position)
    {
        // Returns the position rather than a contact id, which matches hasStableIds returning
        // false.
        return position;
    }

    public boolean hasStableIds()
    {
        return false;
    }
    
    /**
     * A null cursor is passed through to the indexer and the super call.
     * Until a first changeCursor, the section methods would throw on a null indexer.
     */
    public void changeCursor(Cursor cursor)
	{
		alphaIndexer = new AlphabetIndexer(cursor,
				cursor == null ? 0 : cursor.getColumnIndex("name"),
				" #ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		super.changeCursor(cursor);
    }
    
    public void setEditable(boolean editable){
    	this.editable = editable;
    }
    
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		ContactViewHolder holder = (ContactViewHolder)view.getTag();
        // The contact id also serves as the photo key below.
        final long _ID = cursor.getLong(cursor.getColumnIndex("name_contact_id"));
        final String _NAME = cursor.getString(cursor.getColumnIndex("name"));
        final String  _IS_FAVOURITE = cursor.getString(cursor.getColumnIndex("is_favourite"));
        
        holder.contactName.setText(_NAME);
        holder.chkBox.setVisibility(View.VISIBLE);
        // When not editable, binding a favourite row puts it into the map under its name, so
        // favourites become selected as they scroll into view. Example: a favourite "Ann" adds an
        // Ann entry and shows checked. Rows with the same name overwrite one another's entry.
        if(!editable && "1".equals(_IS_FAVOURITE)){
        	MultiContactScreen.ContactSelected contacts = new MultiContactScreen.ContactSelected(_NAME,Long.toString(_ID));
        	selectedContactMap.put(_NAME, contacts);
        	holder.chkBox.setChecked(selectedContactMap.get(String.valueOf(_NAME))!=null);
        }else if(supportMultiList){
        	MultiContactScreen.ContactSelected contact = selectedContactMap.get(String.valueOf(_NAME));
        	holder.chkBox.setChecked(contact!=null);
        }else{
        	// Hidden here; visibility is restored on each bind before this check.
        	holder.chkBox.setVisibility(View.GONE);
        }
        
        final long photoId = _ID;
        final ImageView viewToUse = holder.contactIcon;
        // Tags the icon with its row position and photo id, so a later fetch can be matched to the
        // row the view now shows.
        viewToUse.setTag(new PhotoInfo(cursor.getPosition(), photoId));

        // An id of 0 shows the placeholder and never starts a fetch.
        if (photoId == 0) {
            viewToUse.setImageResource(AppVenderResource.drawable.avatar);
        } else {
            Bitmap photo = null;

            // Look for the cached bitmap
            SoftReference<Bitmap> ref;
            // Reads and writes of mBitmapCache are synchronized on the map itself, as is the
            // removal below.
            synchronized (mBitmapCache) {
                ref = mBitmapCache.get(photoId);
            }
            if (ref != null) {
                photo = ref.get();
                if (photo == null) {
                    // Bitmap was purged, remove the obsolete reference
                    synchronized (mBitmapCache) {
                        mBitmapCache.remove(photoId);
                    }
                }
            }
            
            if (photo != null) {
                viewToUse.setImageBitmap(photo);
            }else {
                viewToUse.setImageResource(AppVenderResource.drawable.avatar);
                // The view stays in mItemsMissingImages while flinging, and no fetch is sent until
                // scrolling slows.
                mItemsMissingImages.add(viewToUse);
                if (mScrollState != OnScrollListener.SCROLL_STATE_FLING) {
                    sendFetchImageMessage(viewToUse);
                }
            }
		}
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		ContactViewHolder contactViewHolder = new ContactViewHolder();
		// Always inflates edit_favourite_contact_item, whatever layout was passed to the
		// constructor.
		View contactBookView = layoutInflater.inflate(AppVenderResource.layout.edit_favourite_contact_item, null, false);
		// Store references to the child views we bind data to.
		contactViewHolder.contactName = (TextView) contactBookView.findViewById(AppVenderResource.id.contact_name);
		contactViewHolder.contactIcon = (ImageView) contactBookView.findViewById(AppVenderResource.id.contact_icon);
		contactViewHolder.contactType = (TextView) contactBookView.findViewById(AppVenderResource.id.contact_type);
		contactViewHolder.contactNumber = (TextView) contactBookView.findViewById(AppVenderResource.id.contact_number);
		// The checkbox is the CheckedTextView with the id android.R.id.text1.
		contactViewHolder.chkBox = (CheckedTextView) contactBookView.findViewById(android.R.id.text1);
		contactBookView.setTag(contactViewHolder);
		return contactBookView;
		
	}
	
	private static  final class ContactViewHolder {
		TextView contactName;
		ImageView contactIcon;
		TextView contactType;
		TextView contactNumber;
		CheckedTextView chkBox;
	}

    public void setBusy(boolean busy) {

        this.isBusy = busy;
    }

    public boolean isBusy() {

        return this.isBusy;
    }
    
	@Override
	public int getPositionForSection(int section) {
		return alphaIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return alphaIndexer.getSectionForPosition(position);
	}
	
	@Override
	public Object[] getSections() {
		return alphaIndexer.getSections();
	}
}
