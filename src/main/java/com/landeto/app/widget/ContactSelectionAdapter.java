/*
 * Turns contact cursor rows into list rows showing an avatar, a name, a number, invite controls
 * and an optional selection checkbox, and gives the list an alphabetical section index. The
 * constructor and the two-cursor changeCursor take a full cursor and a second cursor. The
 * difference in their row counts is the length of a top block of rows, and it drives both the
 * headers and "joined" messages in setUserRow and the position offsets built by rebuildSections.
 * newView inflates a row, caches its child views in an AppContactsViewHolder and may queue avatar
 * loading on a five-thread pool. bindView reuses that holder and only reads the in-memory avatar
 * cache.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ImageLoaderWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import resource.whitelabel.vender.AppVenderResource;

public class ContactSelectionAdapter extends SimpleCursorAdapter implements SectionIndexer, Filterable
{

	/**
	 * Maps an uppercase first character to the adapter position of the first row in the second
	 * cursor that starts with it. Each position is shifted by topSectionContactsLength.
	 * rebuildSections replaces the whole map.
	 */
	private HashMap<String,Integer> alphaIndexer;
	/**
	 * Fixed pool of five threads created per adapter; displayImage submits ImageLoaderWorker tasks
	 * to it.
	 */
	public ExecutorService executorService=null;
	/**
	 * Position of the first row after the top block. It stays 0 while sections are disabled, which
	 * keeps the header rules in setUserRow from firing.
	 */
	int indexAll = 0;
	int check = 0;
	private boolean showCheckbox = false;
    /**
     * Checked state keyed by the "data" column (the number). This class only reads it, and a
     * missing key shows as unchecked.
     */
    public HashMap<String, Boolean> hmChecked = new HashMap<String, Boolean>();
	private int colorComoyo =0;
	private int colorNonComoyo=0;
	private int colorNewComoyo=0;
	/**
	 * Sorted keys of alphaIndexer. Index i in this array is the section number that
	 * getPositionForSection(i) receives.
	 */
	private String[] sections;
    public boolean enableSections = true;
    private boolean showNewlyJoined = false;
	private Context context;
	int layout;
	/**
	 * Rows come from CursorAll. CursorAllOnly is used only for its row count and for building the
	 * sections.
	 */
	public ContactSelectionAdapter(Context context, int layout, Cursor CursorAll,Cursor CursorAllOnly, boolean showNewlyJoined) {
		super(context, layout, CursorAll , new String[]{}, new int[]{}, 0);

		this.context = context;
		executorService = Executors.newFixedThreadPool(5);
		this.layout = layout;
        this.showNewlyJoined = showNewlyJoined;
        enableSections = !this.showNewlyJoined;
		/**
		 *  We should take index only if sections are enable.
		 *  when iterator is used with showNewlyJoined = true then we should not consider index because
		 *  theis list starts with all contacts.
		 */
		if(enableSections){
			int sizeAll = CursorAllOnly.getCount();
			int sizeAllCursor  = CursorAll.getCount();
            
			// Example: a full cursor of 12 rows and a second cursor of 9 gives indexAll 3, so rows
			// 0 to 2 form the top block.
			indexAll = sizeAllCursor - sizeAll;
		}
		colorNonComoyo  	= context.getResources().getColor(AppVenderResource.color.text_color_on_message);
		colorComoyo 		= context.getResources().getColor(AppVenderResource.color.dark_green_color);
		colorNewComoyo 		= colorComoyo;
		// Unlike indexAll, this is set whether or not sections are enabled, because the
		// newly-joined mode needs it.
		topSectionContactsLength = CursorAll.getCount() - CursorAllOnly.getCount();
		// Must run after topSectionContactsLength is set, because rebuildSections adds it to every
		// stored position.
		rebuildSections(CursorAllOnly);
	}
	/**
	 * Every entry in sections is a key of alphaIndexer, so the lookup finds a value. A section
	 * number outside the array throws.
	 */
	public int getPositionForSection(int section) {
		 return alphaIndexer.get(sections[section]);
		}

	/**
	 * Returns 1 for every position, whatever the row.
	 */
	public int getSectionForPosition(int arg0) {
		return 1;
	}

	public Object[] getSections() {
		return sections;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = LayoutInflater.from(this.context).inflate(layout, null);
		AppContactsViewHolder viewHolder = new AppContactsViewHolder();
		
		viewHolder.seperator = (View)row.findViewById(AppVenderResource.id.seperator);
		viewHolder.header    = (TextView)row.findViewById(AppVenderResource.id.tv_header);
		viewHolder.divider   = (View)row.findViewById(AppVenderResource.id.line);
		viewHolder.image     = (ImageView)row.findViewById(AppVenderResource.id.contact_icon);
		viewHolder.name      = (TextView)row.findViewById(AppVenderResource.id.tv_app_contact_name);
		viewHolder.number    = (TextView)row.findViewById(AppVenderResource.id.tvNumber);
		viewHolder.tvInviteToVop    = (TextView)row.findViewById(AppVenderResource.id.tvInviteToVop);
		viewHolder.inviteIcon    = (ImageButton)row.findViewById(AppVenderResource.id.inviteIcon);

		String id  = cursor.getString(cursor.getColumnIndex("name_contact_id"));
		String num = cursor.getString(cursor.getColumnIndex("data"));
		// "data11" holds "1" for app users; any other value is treated as a native contact.
		String isZaldatiaUser = cursor.getString(cursor.getColumnIndex("data11"));

		viewHolder.cbSelected  = (CheckBox)row.findViewById(AppVenderResource.id.contact_selected_checkbox);
		viewHolder.avatarInfo   			= new AvatarLoadInfo();
		viewHolder.avatarInfo.contactID 	= id;
		viewHolder.avatarInfo.contactNumber = num;
		
		if(isZaldatiaUser.equalsIgnoreCase("1")){//appuser
			viewHolder.avatarInfo.blFromNative = false;
		}else{//native contact
			viewHolder.avatarInfo.blFromNative  	= true;
		}
		
		row.setTag(viewHolder);
		
		// Stores the contact id on the invite button under the contact_id_key tag, so the button's
		// handler can tell which contact was chosen.
		viewHolder.inviteIcon.setTag(AppVenderResource.string.contact_id_key,id);
		
		// Passes from=false, so a cache miss here queues a background load. bindView passes true,
		// so only rows created by newView start loads.
		displayImage(viewHolder.image, id, num, false, viewHolder.avatarInfo.blFromNative);

		return row;
	}
	
	@Override
	public void bindView(View row, Context context, final Cursor cursor)
	{		
		boolean appUser;
		AppContactsViewHolder viewHolder = (AppContactsViewHolder)row.getTag();		
		String id = cursor.getString(cursor.getColumnIndex("name_contact_id"));
		
		int isAppuser = cursor.getInt(cursor.getColumnIndex("data11"));
		String num = cursor.getString(cursor.getColumnIndex("data"));
		viewHolder.avatarInfo.contactID = id;
		viewHolder.avatarInfo.contactNumber = num;
		appUser = (isAppuser==1)? true:false;
		if(appUser){//appuser
			viewHolder.avatarInfo.blFromNative = false;
		}else{//native contact			
			viewHolder.avatarInfo.blFromNative = true;
		}
		// Sets the headers, the name and the invite controls before the avatar and checkbox are
		// handled.
		setUserRow(viewHolder, cursor);
		
		displayImage(viewHolder.image, id, num, true, viewHolder.avatarInfo.blFromNative);
	
		
		// Only app users ever show the checkbox. Its button drawable is swapped to match the
		// checked state read from hmChecked.
		if (showCheckbox && appUser)
		{
			String num1 = cursor.getString(cursor.getColumnIndex("data"));
			setVisibility(viewHolder.cbSelected, View.VISIBLE);
			boolean checked = false;
            
            if (hmChecked.containsKey(num1)) {
                checked = hmChecked.get(num1);
            }
            
            viewHolder.cbSelected.setChecked(checked);
            
           
            if(checked){
            	viewHolder.cbSelected.setButtonDrawable(AppVenderResource.drawable.radio_check);
            }else{
            	viewHolder.cbSelected.setButtonDrawable(AppVenderResource.drawable.radio_uncheck);
            }
		}
		else {
			setVisibility(viewHolder.cbSelected, View.GONE);
		}
		
		row.setTag(viewHolder);
		
	}
	
    /**
     * Row count of the full cursor minus the second cursor. In newly-joined mode, rows below it
     * show the joined message.
     */
    private int topSectionContactsLength;
	
	/**
	 * Each bind first hides the header and divider and shows the separator, because a recycled row
	 * keeps its old visibility. Then each rule turns on only what it needs. Example with indexAll
	 * 3: an app user at row 0 gets the app_name header, an app user at row 2 loses its separator,
	 * and a non-app user at row 3 gets the list_all_contacts header.
	 */
	private void setUserRow(AppContactsViewHolder viewHolder, Cursor cursor)
	{
		int currPostion = cursor.getPosition();
		String name  = cursor.getString(cursor.getColumnIndex("name"));
		String num = null;
		if (name == null) {
			name = cursor.getString(cursor.getColumnIndex("data"));
			Logger.e("name is null");
		}
		num = cursor.getString(cursor.getColumnIndex("data"));
		String id = cursor.getString(cursor.getColumnIndex("name_contact_id"));
		
		int isAppuser1     = cursor.getInt(cursor.getColumnIndex("data11"));
		boolean appUser1       = (isAppuser1==1)?true:false;
		int nameLen = name.length();
		viewHolder.header.setVisibility(View.GONE);
		viewHolder.divider.setVisibility(View.GONE);
		viewHolder.seperator.setVisibility(View.VISIBLE);
		
		if(!showNewlyJoined && currPostion == indexAll && !appUser1 && enableSections){
			viewHolder.header.setText(context.getString(AppVenderResource.string.list_all_contacts));
			viewHolder.header.setVisibility(View.VISIBLE);
			viewHolder.divider.setVisibility(View.VISIBLE);

		}
		if(!showNewlyJoined && indexAll>0 && currPostion == indexAll-1 && appUser1 && enableSections){
			viewHolder.seperator.setVisibility(View.GONE);

		}
		if(!showNewlyJoined && currPostion == 0 && appUser1 && indexAll > 0 && enableSections){
			viewHolder.header.setText(context.getString(AppVenderResource.string.app_name));
			viewHolder.header.setVisibility(View.VISIBLE);
			viewHolder.divider.setVisibility(View.VISIBLE);
		}
		// Top-block rows in newly-joined mode show a two-line formatted message, with the number
		// and invite controls hidden.
		if(showNewlyJoined && (currPostion < topSectionContactsLength))
		{
			String msg = context.getString(AppVenderResource.string.co_x_has_joined,name);
			Spannable spann = new SpannableString(msg);
			// The colour span covers the first nameLen characters. This assumes the formatted
			// message starts with the name.
			spann.setSpan(new ForegroundColorSpan(colorNewComoyo), 0, nameLen, 0);
			viewHolder.name.setMaxLines(2);
			viewHolder.name.setText(spann);
			setVisibility(viewHolder.number, View.GONE);
			setVisibility(viewHolder.inviteIcon, View.GONE);
			setVisibility(viewHolder.tvInviteToVop, View.GONE);

		}else{
			viewHolder.name.setMaxLines(1);
			viewHolder.name.setText(name);
			
			setVisibility(viewHolder.number, View.VISIBLE);		
			// App users get the green name and no invite controls. Other contacts get the other
			// color and visible invite controls, and the button tag is refreshed because the row
			// may be recycled.
			if (appUser1)
			{		
				if(num == null || num.length() == 0)
				{
					num = "";
				}
				viewHolder.name.setTextColor(colorComoyo);
				setVisibility(viewHolder.tvInviteToVop, View.GONE);
				setVisibility(viewHolder.inviteIcon, View.GONE);
			}
			else
			{						
				num = cursor.getString(cursor.getColumnIndex("data"));
				viewHolder.name.setTextColor(colorNonComoyo);
				setVisibility(viewHolder.tvInviteToVop, View.VISIBLE);
				setVisibility(viewHolder.inviteIcon, View.VISIBLE);
				viewHolder.inviteIcon.setTag(AppVenderResource.string.contact_id_key,id);
			}
			
			viewHolder.number.setText(num);	
		}
		
	}
	
	/**
	 * Calls setVisibility only when the value actually changes.
	 */
	private void setVisibility(View v, int view){
		if(v.getVisibility() != view)
			v.setVisibility(view);
	}
	
	/**
	 * Strips one leading "+" to form the cache key, so "+4712345678" is looked up as "4712345678".
	 * PhotoToLoad still receives the unstripped number. On a miss the placeholder avatar is shown,
	 * and a load is queued only when from is false. isContact carries blFromNative.
	 */
	private void displayImage(ImageView imgAvatar,String id,String number,boolean from,boolean isContact){
		String contactNumber = number;
		if(number.startsWith("+"))contactNumber=number.substring(1);
		Bitmap bm = Zaldatia.getBitmapFromMemCache(contactNumber);
		if(bm != null){
			imgAvatar.setImageBitmap(bm);
		}else{
			imgAvatar.setImageResource(AppVenderResource.drawable.avatar);
		}
		if(!from && bm == null){
			PhotoToLoad p = new PhotoToLoad(imgAvatar, id,number);
			executorService.execute(new ImageLoaderWorker(p,isContact));
		}
	}
	
	/**
	 * Takes effect at the next bind; this method does not refresh the list itself.
	 */
	public void showCheckbox()
	{
		showCheckbox = true;
	}	
	public void hideCheckbox()
	{
		showCheckbox = false;
	}
	public boolean isCheckboxVisible()
	{
		return showCheckbox;
	}

    
    /**
     * Swaps only the cursor. sections, indexAll and topSectionContactsLength keep their old
     * values.
     */
    public void changeCursor(Cursor cursor)
    {
        super.changeCursor(cursor);

    }
    
    /**
     * Recomputes the top-block length, indexAll, alphaIndexer and sections for the new cursors.
     */
    public void changeCursor(Cursor CursorAll,Cursor CursorAllOnly) {
        super.changeCursor(CursorAll);
    	topSectionContactsLength = CursorAll.getCount() - CursorAllOnly.getCount();
    	if(enableSections){
    		// When sections are disabled, indexAll keeps its previous value.
    		indexAll = topSectionContactsLength;
    	}
    	rebuildSections(CursorAllOnly);
    	Logger.i("changeCursor");
    }

    /**
     * Walks the second cursor from its first row. For each row it takes the uppercased first
     * character of the name and keeps only the first position seen for each character in the
     * alphabet. Example: with a top block of 3 and names "Anna", "Bob", "Bea", the map is A→3 and
     * B→4. A digit or "+" is not in the alphabet and is skipped. The cursor is left past its last
     * row.
     */
    private void rebuildSections(Cursor CursorAllOnly) {
    	HashMap<String, Integer> indexer = new HashMap<String, Integer>();
    	String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	// A null or empty cursor gives an empty map and no sections.
    	if(CursorAllOnly!=null && CursorAllOnly.moveToFirst()) {
    		do {
    			String name = CursorAllOnly.getString(CursorAllOnly.getColumnIndex("name"));
    			// A null name falls back to the number, so the first character below may be a
    			// digit or '+'. An empty name gives the empty key, which alphabet.contains accepts.
    			if (name == null) {
    				name = CursorAllOnly.getString(CursorAllOnly.getColumnIndex("data"));
    				Logger.e("name is null");
    			}
    			String ch = name.length() > 0 ? name.substring(0, 1).toUpperCase() : "";
    			if (!indexer.containsKey(ch) && alphabet.contains(ch)) {
    				indexer.put(ch, CursorAllOnly.getPosition()+topSectionContactsLength);
    			}
    		} while (CursorAllOnly.moveToNext());
    	}
    	ArrayList<String> sectionList = new ArrayList<String>(indexer.keySet());
    	// String order places "#" before the letters.
    	Collections.sort(sectionList);
    	alphaIndexer = indexer;
    	sections = sectionList.toArray(new String[sectionList.size()]);
    }
        
    /**
     * Holds the child views found once in newView so that bindView can reuse them.
     */
    public static class AppContactsViewHolder
    {
       public View seperator;
       public TextView header;
       public View divider;
       public ImageView image;
       public TextView name;
       public TextView number;
       public TextView tvInviteToVop;
       public ImageButton inviteIcon;
       public CheckBox cbSelected;
       public AvatarLoadInfo avatarInfo;
    }
    
    /**
     * blFromNative is true for rows that are not app users. appUser is never set in this class.
     */
    public static class AvatarLoadInfo
    {
        public String contactID = "";
        public String contactNumber = "";
        public boolean appUser;
        public boolean blFromNative = false;
    }
}
