/*
 * Lists the group rooms returned by MUCUtil.GetRoomAdapter through MUCGroupListAdapter and opens
 * MUCGroupNameScreen when group creation is requested.
 */
package com.landeto.app.im.muc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import resource.whitelabel.vender.AppVenderResource;

public class MUCRoomsListScreen extends Activity {
	public MUCRoomsListScreen CustomListView = null;
	MUCGroupListAdapter adapter;
	ListView listView;

	ArrayList<MUCRoom> roomList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.muc_rooms_list);
		listView = (ListView) findViewById(AppVenderResource.id.lvRooms);
		TextView tvtopBarLabel = (TextView) findViewById(AppVenderResource.id.tvTopBarTitle);
		// The title is fixed English text, not a string resource.
		tvtopBarLabel.setText("Groups");
		CustomListView = this;

		roomList = MUCUtil.GetRoomAdapter();
		adapter = new MUCGroupListAdapter(CustomListView, roomList, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MUCRoom item = roomList.get(position);
				
			}
		});
	}
	
	/**
	 * Takes a View so it matches the signature of a layout onClick handler; starts the group-name
	 * screen with no extras.
	 */
	public void createGroupClicked(View v) {
		Intent chatScreenIntent = new Intent(getApplicationContext(), MUCGroupNameScreen.class);
		startActivity(chatScreenIntent);
	}
}
