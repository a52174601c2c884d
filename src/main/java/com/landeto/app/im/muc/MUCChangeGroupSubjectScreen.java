/*
 * Edits a group room's subject. onCreate fills the field from the ROOM_SUBJECT extra, and
 * onSaveBtnClick sends the typed subject to the room that MUCUtil.getRoom returns for the ROOM_JID
 * extra, stores it through ChatORMManager and closes.
 */
package com.landeto.app.im.muc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landeto.app.R;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class MUCChangeGroupSubjectScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_name_layout);

		// Creating the top bar.
		View savedLocationTopBar = findViewById(R.id.id_ViewTopHeader);
		TextView tvTopBarTitle = (TextView) findViewById(R.id.tvTopBarTitle);
		tvTopBarTitle.setText("Change Subject");
		Bundle extras = getIntent().getExtras();
		String roomSubject = extras.getString(MUCUtil.ROOM_SUBJECT);
		((EditText) findViewById(R.id.groupnameInputField)).setText(roomSubject);
	}

	public void onSaveBtnClick(View v){
		// The subject typed in the field is saved both locally and in the room.
		String roomSubject = ((EditText) findViewById(R.id.groupnameInputField)).getText().toString();
		Bundle extras = getIntent().getExtras();
		String roomjid = extras.getString(MUCUtil.ROOM_JID);
		MultiUserChat room = MUCUtil.getRoom(roomjid);
		// With no room found, the subject is still stored locally. If the room rejects the change,
		// a toast shows, nothing is stored and the screen stays open.
		if(room != null){
			try {
				room.changeSubject(roomSubject);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Could not change subject", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		ChatORMManager.getInstance().updateRoomSubject(roomjid, roomSubject);
		finish();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
