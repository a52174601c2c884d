/*
 * Backs a list view with the given rooms, one row per room, reusing the participant list's row
 * layout and view holder. getView inflates a row only when no recycled view is passed in, keeps
 * the holder as the view's tag, and on later calls reads it back instead of looking up the child
 * views again.
 */
package com.landeto.app.im.muc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;

import java.util.ArrayList;

/**
 * Rows of the group list: the room name over its JID, with the group avatar. resLocal is not
 * used; the rows take the app's resources.
 */
public class MUCGroupListAdapter extends BaseAdapter {

	/**
	 * Kept as passed, not copied, so a caller that changes the list must call notifyDataSetChanged
	 * for the rows to follow.
	 */
	private ArrayList<MUCRoom> rooms;
	private LayoutInflater inflater;

	public MUCGroupListAdapter(Activity activity, ArrayList<MUCRoom> rooms, Resources resLocal) {
		this.rooms = rooms;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return rooms.size();
	}

	public Object getItem(int position) {
		return rooms.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the row id, so ids do not stay with a room when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		MUCParticipantListAdapter.ViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.muc_listitem_layout, null);
			holder = new MUCParticipantListAdapter.ViewHolder();
			holder.tv_participant_name = (TextView) vi.findViewById(R.id.tv_participant_name);
			holder.tv_number = (TextView) vi.findViewById(R.id.tv_number);
			holder.iv_participant_icon = (ImageView) vi.findViewById(R.id.iv_participant_icon);
			vi.setTag(holder);
		} else {
			holder = (MUCParticipantListAdapter.ViewHolder) vi.getTag();
		}
		MUCRoom room = rooms.get(position);
		holder.tv_participant_name.setText(room.getName());
		holder.tv_number.setText(room.getJid());
		holder.iv_participant_icon.setImageResource(R.drawable.group_avatar);
		return vi;
	}
}
