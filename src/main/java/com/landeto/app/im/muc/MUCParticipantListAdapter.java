/*
 * List adapter showing each group participant's name, phone number and avatar. It keeps its own
 * list, filled from the constructor argument and replaced through updateDataModel. Rows reuse
 * inflated views through a ViewHolder. Avatars come from a cached photo file, then the in-memory
 * bitmap cache, then a default drawable.
 */
package com.landeto.app.im.muc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.ParticipantsContactData;
import com.landeto.app.utils.Imageutils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class MUCParticipantListAdapter extends BaseAdapter 
{

	private Activity activity;
	private ArrayList<ParticipantsContactData> participants;
	private LayoutInflater inflater = null;
	int i = 0;
	public Resources res;

	public MUCParticipantListAdapter()
	{

	}

	public MUCParticipantListAdapter(Activity activity,ArrayList<ParticipantsContactData> data,Resources resLocal) 
	{    
		this.activity = activity;
		participants = new ArrayList<ParticipantsContactData>(); 
		// Copies the elements into a new list, so later changes to the caller's list don't show
		// until updateDataModel is called.
		participants.addAll( data );

		res = resLocal;

		inflater = ( LayoutInflater )this.activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

	}

	public int getCount() 
	{
		return participants.size();
	}

	public Object getItem( int position ) 
	{
		// Returns the position itself, not the participant object.
		return position;
	}

	public long getItemId( int position ) 
	{    
		return position;
	}


	/**
	 * Replaces the contents but does not notify the list. The caller must trigger a refresh for
	 * the change to appear.
	 */
	public void updateDataModel( ArrayList<ParticipantsContactData> data){
		participants.clear();
		participants.addAll( data );
	} 

	public View getView( int position, View convertView, ViewGroup parent ) 
	{
		View vi = convertView;
		ViewHolder holder;
		
		// A new row is inflated only when no recycled view is offered. Otherwise the holder stored
		// in its tag is reused.
		if(convertView == null){
			vi = inflater.inflate( R.layout.muc_listitem_layout, null);
			holder = new ViewHolder();
			holder.tv_participant_name = ( TextView )vi.findViewById( R.id.tv_participant_name );
			holder.tv_number = ( TextView )vi.findViewById( R.id.tv_number );
			holder.iv_participant_icon = ( ImageView )vi.findViewById( R.id.iv_participant_icon );
			vi.setTag( holder );
		}
		else{
			holder = (ViewHolder)vi.getTag();
		}
		ParticipantsContactData m = participants.get( position );

		if( participants.size() <= 0)
		{	
			holder.tv_participant_name.setText("No Participant");

		}
		else
		{
			holder.tv_participant_name.setText( m.getContactName() );
			holder.tv_number.setText( m.getPhoneNumber() );
			displayImage(  holder.iv_participant_icon,m.getPhoneNumber() , m.getPhoneNumber(), true ,false);

		}	

		return vi;
	}

	/**
	 * The number, minus a leading '+', names the avatar file, e.g. "+4912" looks for "4912.jpg" in
	 * dpImagePathDir. The memory cache is keyed by the same string.
	 */
	private void displayImage( ImageView imageView, String id ,String number, boolean fromCacheOnly, boolean fromNativeOnly )
	{

		String imageURI;
		if (number.startsWith("+")){
			imageURI = number.substring(1);
		}else{
			imageURI = number;
		}

		String path = Imageutils.dpImagePathDir + File.separator + imageURI + ".jpg";
		File fileDest = new File( path );
		if( fileDest.exists( ) ){
			ImageLoader.getInstance().displayImage( "file://" + path, imageView );
		}
		else
		{
			// Cancels any load still pending on a recycled view, so it can't overwrite the
			// fallback image set below.
			ImageLoader.getInstance().cancelDisplayTask( imageView );
			Bitmap b = Zaldatia.getBitmapFromMemCache( imageURI );

			if (b != null) {
				imageView.setImageBitmap(b);
			}
			else{
				imageView.setImageResource(R.drawable.avatar);
			}
		} 
	}
	/**
	 * Caches a row's child views so getView skips findViewById on reused rows.
	 */
	public static class ViewHolder {

		
		public ImageView iv_participant_icon;

		public TextView tv_participant_name;
		public TextView tv_number;
	}
}
