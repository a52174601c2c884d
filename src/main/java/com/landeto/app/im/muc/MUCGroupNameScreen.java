package com.landeto.app.im.muc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.landeto.app.R;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.ui.AddParticipantScreen;
import com.landeto.app.ui.ImprovedChatWindow;
import com.landeto.app.utils.ToastNotificationUtil;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The step after picking the participants: the group gets its name, the room (JID from the
 * "contact_number" extra) is created with that name as subject and the participants are invited,
 * then the group chat opens.
 */
public class MUCGroupNameScreen extends Activity {

	private EditText groupName;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.muc_group_name_screen);
		groupName = (EditText) findViewById(R.id.groupnameInputField);
		// The names of the chosen participants are offered as the name.
		groupName.setText(getIntent().getStringExtra("contact_name"));
	}

	public void onCreateGroupClicked(View v) {
		if (groupName.getText().length() == 0) {
			ToastNotificationUtil.showMessageToast(getApplicationContext(),
					getString(R.string.lbl_enter_group_name));
		} else {
			new CreateGroupTask().execute(groupName.getText().toString());
		}
	}

	/**
	 * Creates the room and invites off the main thread; the result is true when the room exists.
	 */
	private class CreateGroupTask extends AsyncTask<String, String, Boolean> {
		private String roomjid = getIntent().getStringExtra("contact_number");
		private String roomName;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MUCGroupNameScreen.this);
			progressDialog.setMessage(getString(R.string.str_loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			roomName = params[0];
			// createRoom tells the user itself when IM is not logged in.
			MultiUserChat room = MUCUtil.createRoom(MUCGroupNameScreen.this, roomjid, roomName,
					MUCUtil.ROLE_OWNER);
			if (room == null) {
				return false;
			}
			String numbers = getIntent().getStringExtra(AddParticipantScreen.PARTICIPANT_NUMBERS);
			if (numbers != null && numbers.length() > 0) {
				MUCUtil.inviteUsersToJoinChatRoom(room, roomName, numbers);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean created) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!created) {
				ToastNotificationUtil.showMessageToast(MUCGroupNameScreen.this,
						getString(R.string.unable_creat_room));
				return;
			}
			// A local "room created" entry, so the chat opens with one message in place.
			long time = System.currentTimeMillis();
			ChatORMManager.RemadeMessage remadeMsg = new ChatORMManager.RemadeMessage(-1,
					getString(R.string.created_room), roomjid, roomName, false, false, "", time,
					time, 0, "0", true,
					IMCommunicationHandler.getInstance().getXmppConnection().getUser(), 0, false);
			ChatORMManager.getInstance().addMessage(roomjid, remadeMsg);

			Intent chatIntent = new Intent(MUCGroupNameScreen.this, ImprovedChatWindow.class);
			chatIntent.putExtra("message_id", "-1");
			chatIntent.putExtra("seen", "0");
			chatIntent.putExtra("contact_name", roomName);
			chatIntent.putExtra("contact_number", roomjid);
			chatIntent.putExtra("contact_id", (long) -1);
			chatIntent.putExtra("sms_rate", "-1");
			chatIntent.putExtra("from_recents", true);
			chatIntent.putExtra("roomName", roomjid);
			chatIntent.putExtra("isGroupChat", true);
			chatIntent.putExtra("chat_status", true);
			startActivity(chatIntent);
			finish();
		}
	}
}
