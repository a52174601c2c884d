/*
 * Binds a cursor of app contacts to list rows showing a round avatar, a name, a status icon and,
 * in selection mode, a phone number with its type and a checkbox. showCheckbox and hideCheckbox
 * switch that mode, and bindView reads it on every bind, so callers must refresh the list to see a
 * change. hmChecked holds the checked phone numbers. Avatars are read only from the memory cache
 * during binding and cropped to a circle; a cache miss shows the default contact image.
 */
package com.landeto.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.task.ImageLoaderWorker;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.widget.DontPressWithParentLayout;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InviteSelectionAdapter extends SimpleCursorAdapter {

    public static class ViewHolder {
        public ImageView image;
        public ImageView ivStatusIcon;
        public String id;
        TextView name;
        TextView tvNumber;
        TextView tvNumberType;
        CheckBox cbSelected;
        DontPressWithParentLayout callDirect;
    }

    /**
     * Five fixed threads, created per adapter; displayImage uses the pool only when onlyCache is
     * false, which bindView never passes.
     */
    public ExecutorService executorService = null;
    int check = 0;
    int layout;
    private Context context;
    private boolean showCheckbox = false;
    boolean showDirectCalButton = false;

    ViewGroup myParent;
    /**
     * Only the presence of a number counts as checked here; the Boolean values are not read.
     */
    public HashMap<String, Boolean> hmChecked;

    private Uri uri;

    Handler handler;
    public int listenerState;

    public InviteSelectionAdapter(Context context, int layout, Cursor c, String[] from,
                                  int[] to, int flags, boolean showDirectCalButton) {
        super(context, layout, c, from, to, flags);

        this.context = context;
        this.executorService = Executors.newFixedThreadPool(5);
        this.layout = layout;
        this.showDirectCalButton = showDirectCalButton;
        this.handler = new Handler();
        hmChecked = new HashMap<String, Boolean>();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        myParent = parent;
        // Inflated with a null root, so the row's root layout parameters are not resolved against
        // the parent.
        View view = LayoutInflater.from(this.context).inflate(layout, null);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.contact_icon);
        holder.ivStatusIcon = (ImageView) view.findViewById(R.id.iv_status_icon);
        holder.callDirect = (DontPressWithParentLayout) view.findViewById(R.id.call_container);
        holder.name = (TextView) view.findViewById(R.id.tv_app_contact_name);
        holder.tvNumber = (TextView) view.findViewById(R.id.tvNumber);
        holder.tvNumberType = (TextView) view.findViewById(R.id.tv_number_type);

        String id = cursor.getString(cursor.getColumnIndex("name_contact_id"));

        holder.cbSelected = (CheckBox) view.findViewById(R.id.contact_selected_checkbox);
        holder.id = id;

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
	     
	     // Stays 0 when the type is missing or not numeric; 0 matches none of home, mobile or
	     // work, so the "other" label is shown.
	     int type = 0;
	     try {
	    	 String stype = cursor.getString(cursor.getColumnIndex(Phone.TYPE));
	    	 type = Integer.parseInt(stype);
	     } catch (Exception e) {
			// a missing or non-numeric type is shown as "other"
		}
	     

        String id = cursor.getString(cursor.getColumnIndex("name_contact_id"));
        // Any nonzero value in data11 shows the status icon; INVISIBLE keeps its space so the row
        // does not shift.
        int userStatus = cursor.getInt(cursor.getColumnIndex("data11"));

        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));

        if (userStatus == 0) {
            holder.ivStatusIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.ivStatusIcon.setVisibility(View.VISIBLE);
        }

        // Passing true means binding never queues a background load.
        displayImage(holder.image, id, true);

        if (showCheckbox) {
	       	String contactNumber = cursor.getString(cursor.getColumnIndex("data"));
	       	holder.tvNumber.setText(contactNumber);
	       	
	         switch (type) {
		         case Phone.TYPE_HOME:
		        	 holder.tvNumberType.setText(context.getResources().getString(R.string.home) + ":");
					 break;
		         case Phone.TYPE_MOBILE:
		        	 holder.tvNumberType.setText(context.getResources().getString(R.string.mobile) + ":");
					 break;
		         case Phone.TYPE_WORK:
		        	 holder.tvNumberType.setText(context.getResources().getString(R.string.work) + ":");
					 break;
		         default:
		        	 holder.tvNumberType.setText(context.getResources().getString(R.string.other) + ":");
					 break;
				}
	
	        holder.cbSelected.setVisibility(View.VISIBLE);
	        // Keyed by phone number, not by contact ID, so two rows with the same number share one
	        // check state.
	        boolean checked = hmChecked.containsKey(contactNumber);
	        holder.cbSelected.setChecked(checked);
	        if (checked) {
	            // The button drawable is switched together with the checked state so the image
	            // matches it.
	            holder.cbSelected.setButtonDrawable(R.drawable.invite_select);
	        } else {
	        	holder.cbSelected.setButtonDrawable(R.drawable.invite_unselect);
	        }
        } else {
        	 // GONE removes the checkbox's space when selection mode is off.
        	 holder.cbSelected.setVisibility(View.GONE);
        }

        holder.id = id;

        view.setTag(holder);

    }

    private void displayImage(ImageView imageView, String id, boolean onlyCache) {
        Bitmap bitmap = Zaldatia.getBitmapFromMemCache(id);

        if (bitmap != null) {
            // If the circle crop returns null, the image is left unchanged, so a recycled view
            // keeps its previous picture.
            Bitmap circleBitmap = BitmapUtils.getCircleRoundedBitmap(bitmap, BitmapUtils.getResolutionForContactAvatar());
            if (circleBitmap != null) {
                imageView.setImageBitmap(circleBitmap);
            }
        } else {
            imageView.setImageResource(R.drawable.contact_avatar);
        }

        if (!onlyCache && (bitmap == null)) {
            PhotoToLoad p = new PhotoToLoad(imageView, id);
            executorService.execute(new ImageLoaderWorker(p));
        }
    }

    public void showCheckbox() {
        showCheckbox = true;
    }

    public void hideCheckbox() {
        showCheckbox = false;
    }

    public boolean isCheckboxVisible() {
        return showCheckbox;
    }
    
    
}
