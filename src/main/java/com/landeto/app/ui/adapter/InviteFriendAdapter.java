/*
 * Binds rows of a contacts cursor to invite rows that show an avatar, a name, a data line and a
 * checkbox. The TYPE string decides which columns are read. "Invite-Type-EMAIL" takes the contact
 * ID from Phone.CONTACT_ID, and any other type takes it from "name_contact_id". "Invite-Type-SMS"
 * reads name and data from "name" and "data"; other types use "display_name" and Phone.NUMBER.
 * Check states live in hmChecked, keyed by each row's _ID, so they survive view recycling, and
 * selectAll fills the map from the whole cursor.
 */
package com.landeto.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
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

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class InviteFriendAdapter extends SimpleCursorAdapter {
    /**
     * Keyed by the _ID column; a missing key reads as unchecked in bindView.
     */
    public HashMap<String, Boolean> hmChecked = new HashMap<String, Boolean>();


    Cursor cursor;
    /**
     * Set only by the three-argument constructor, and newView and bindView call equalsIgnoreCase
     * on it, so it must be set before any row is built.
     */
    String TYPE;
    /**
     * Two threads load avatars that are missing from the memory cache; idle threads exit.
     */
    public ExecutorService executorService = newAvatarPool();

    private static ExecutorService newAvatarPool() {
        // Core and maximum size are both 2 with an unbounded queue, so extra avatar requests wait
        // instead of being rejected; allowCoreThreadTimeOut lets both threads end after 60 seconds
        // idle.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public InviteFriendAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        cursor = c;
    }

    public InviteFriendAdapter(Context context, Cursor c, String type) {
        super(context, R.layout.row_invite_friend, c, new String[]{}, new int[]{}, 0);
        TYPE = type;
        cursor = c;
    }

    public static class ViewHolder {
        CheckBox cbSelected;
        TextView tvName;
        TextView tvData;
        public String id;
        public String contactID;
        public ImageView ivDP;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        String strid = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));

        String contactID;
        if(TYPE.equalsIgnoreCase("Invite-Type-EMAIL")){
        	contactID = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
        } else {
        	contactID = cursor.getString(cursor.getColumnIndex("name_contact_id")); 
        }
        

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder = new ViewHolder();

        View view = inflater.inflate(R.layout.row_invite_friend, null);

        holder.contactID = contactID;
        holder.id = strid;
        holder.ivDP = (ImageView) view.findViewById(R.id.iv_Invite_Friend_DP);
        holder.tvName = (TextView) view.findViewById(R.id.tv_Invite_Friend_Name);
        holder.tvData = (TextView) view.findViewById(R.id.tv_Invite_Friend_Data);
        holder.cbSelected = (CheckBox) view.findViewById(R.id.cb_Invite_Friend_Selected);

        view.setTag(holder);

        // false here: a freshly built row may queue a background load when its avatar is not in
        // the memory cache.
        displayImage(holder.ivDP, contactID, false);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ViewHolder holder = (ViewHolder) view.getTag();

        String strid = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
        
        String contactID;
        if(TYPE.equalsIgnoreCase("Invite-Type-EMAIL")){
        	contactID = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
        } else {
        	contactID = cursor.getString(cursor.getColumnIndex("name_contact_id"));
        }
        
        // true here: rebinding only reads the cache, so scrolling queues no loads; a recycled row
        // whose avatar is not cached shows the default image.
        displayImage(holder.ivDP, contactID, true);
        holder.id = strid;
        holder.contactID = contactID;

        view.setTag(holder);

        String name, data;
        if ("Invite-Type-SMS".equalsIgnoreCase(TYPE)) {
            name = cursor.getString(cursor.getColumnIndex("name"));
            data = cursor.getString(cursor.getColumnIndex("data"));
        } else {
            name = cursor.getString(cursor.getColumnIndex("display_name"));
            data = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
        }
        holder.tvName.setText(name);
        holder.tvData.setText(data);

        // containsKey is checked first so that a missing key gives false instead of unboxing null.
        boolean checked = hmChecked.containsKey(strid) ? hmChecked.get(strid) : false;
        holder.cbSelected.setChecked(checked);
    }

    private void displayImage(ImageView imageView, String id, boolean onlyCache) {
        Bitmap bitmap = Zaldatia.getBitmapFromMemCache(id);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.avatar);
        }

        if (!onlyCache && (bitmap == null)) {
            PhotoToLoad p = new PhotoToLoad(imageView, id);
            executorService.execute(new ImageLoaderWorker(p));
        }
    }


    public void selectAll(boolean select) {
        if (cursor != null) {
            // The position is saved and restored because the adapter reads its rows through this
            // same cursor.
            int oldpos = cursor.getPosition();
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
                    hmChecked.put(id, select);
                } while (cursor.moveToNext());
            }
            cursor.moveToPosition(oldpos);
        }

        // Redraws the visible rows so their checkboxes pick up the new map values.
        notifyDataSetChanged();
    }
}
