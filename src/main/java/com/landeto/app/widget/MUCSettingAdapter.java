/*
 * Shows the participants of a group chat in a list. The adapter keeps its own copy of
 * ParticipantsContactData. For each row, getView inflates a contact layout, shows a crown on a
 * non-clickable button only for the owner, and sets the name and a fixed online-status icon.
 * getCount reports the size of the copy rather than the superclass array, so updateDataModel
 * changes the row count.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.ParticipantsContactData;

import java.util.ArrayList;

public class MUCSettingAdapter extends ArrayAdapter<String> {
	private int numOfRow = 0;
	/**
	 * The holder is stored as the row's tag, so a recycled row skips the findViewById lookups.
	 */
	public static final class MUCSettingViewHolder {
		public String id;
		public ImageView image;
		TextView name;
		public ImageView user_status;
		public ImageButton callBtn;
	}
	/**
	 * This is a separate list, so changes to the caller's list do not reach the rows until
	 * updateDataModel copies them in.
	 */
	private ArrayList<ParticipantsContactData> chatHistory = new ArrayList<ParticipantsContactData>();
	public int mScrollState;

	public MUCSettingAdapter(Activity activity, ArrayList<ParticipantsContactData> mContactData){
		// The superclass gets only an array of nulls sized to the first list. The rows are read
		// from chatHistory instead.
		super(Zaldatia.getMainApplciationContext(), 0, new String[mContactData.size()]);
		chatHistory.addAll(mContactData);
		mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	}
	
	/**
	 * Replaces the contents in place without notifying; the ListView shows the new data only after
	 * notifyDataSetChanged is called.
	 */
	public void updateDataModel(ArrayList<ParticipantsContactData> mContactData){
		chatHistory.clear();
		chatHistory.addAll(mContactData);
	}

	public int getCount() {
		int ret = chatHistory.size();		
		return ret;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Ids are positions, so they move when the model is replaced.
	 */
	public boolean hasStableIds() {
		return false;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is allocated on every call; for a recycled row it is replaced by the one
		// stored in the tag.
		MUCSettingViewHolder messageHistoryViewHolder= new MUCSettingViewHolder();
		if(convertView == null) {
			convertView = ((LayoutInflater)Zaldatia.getMainApplciationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_contact_layout, parent, false);
			messageHistoryViewHolder.image = (ImageView)convertView.findViewById(R.id.contact_icon);
			messageHistoryViewHolder.user_status = (ImageView)convertView.findViewById(R.id.user_status);
			messageHistoryViewHolder.name = (TextView)convertView.findViewById(R.id.tv_app_contact_name);
			messageHistoryViewHolder.callBtn = (ImageButton)convertView.findViewById(R.id.inviteIcon);
			convertView.setTag(messageHistoryViewHolder);			
		} else {
			messageHistoryViewHolder = (MUCSettingViewHolder)convertView.getTag();
		}		
		// The position must be below chatHistory's size, which getCount guarantees for the
		// ListView.
		ParticipantsContactData itemHistory = chatHistory.get(position);		
		if(itemHistory.isOwner()){
			messageHistoryViewHolder.callBtn.setImageResource(R.drawable.icon_crown);	
			messageHistoryViewHolder.callBtn.setVisibility(View.VISIBLE);
		}else{
			messageHistoryViewHolder.callBtn.setVisibility(View.GONE);
		}
		// The button only shows ownership, so it is made non-clickable on every bind.
		messageHistoryViewHolder.callBtn.setClickable(false);
		messageHistoryViewHolder.name.setText(itemHistory.getContactName());
		messageHistoryViewHolder.user_status.setImageResource(R.drawable.user_icon_online);		
		return convertView;
	}
	
	public int getNumOfRows(){
		return numOfRow;
	}
}
