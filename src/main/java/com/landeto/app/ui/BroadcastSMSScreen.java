/*
 * Sends one text message to several contacts. On start it opens MultiContactScreen for a result
 * and then shows the chosen count and names. On send it converts each picked number to E.164 and
 * passes the comma-joined list to SendSMSTask. The listener shows a progress dialog while sending
 * and reports the server message or the error as a toast.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.SendSMSTask;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;

import resource.whitelabel.vender.AppVenderResource;

public class BroadcastSMSScreen extends Activity {
	/**
	 * Request code for the picker; onActivityResult accepts only this code together with
	 * RESULT_OK.
	 */
	private final int MULTI_CONTACT = 5;
	/**
	 * Comma-separated numbers from the picker. It is set only on a successful result and split in
	 * onSendClicked.
	 */
	private String number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The picker is launched before the layout is set, so the views already exist when its
		// result arrives.
		Intent intent = new Intent(this, MultiContactScreen.class);
		intent.putExtra("support_multi_list", true);
		intent.putExtra("support_response_back", true);
		intent.putExtra("support_clear_map", true);

		startActivityForResult(intent, MULTI_CONTACT);

		setContentView(AppVenderResource.layout.broadcast_sms_screen);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request or result, including backing out of the picker, calls onBackPressed,
		// which closes this screen.
		if ((requestCode == MULTI_CONTACT) && (resultCode == RESULT_OK)) {
			int selectedContactCount = data.getExtras().getInt(
					"selected_contacts_number");
			number = data.getExtras().getString("invite_dialed_numbers");

			String display_name = data.getExtras().getString("_name");
			((TextView) findViewById(AppVenderResource.id.lbl_recipients)).setText(
					"Broadcast(" + selectedContactCount + ")\n"
							+ display_name);
			View viewTopHeader = findViewById(AppVenderResource.id.id_ViewTopHeader);
			HeaderUtils.initializeTopBarVisibilities(
					HeaderUtils.HeaderTypes.E_BROADCAST_SMS, viewTopHeader);

		} else
			onBackPressed();
	}

	public void onSendClicked(View view) {

		EditText edit = (EditText) findViewById(AppVenderResource.id.editText1);
		String msg = edit.getText().toString().trim();
		// A message that is empty after trimming sends nothing and shows no feedback.
		if (msg.length() > 0) {

			String url = getString(AppVenderResource.string.send_sms_url,
					getString(AppVenderResource.string.domain));

			// For example, "0151 111,0151 222" becomes two converted numbers joined by a comma.
			String[] to_check = number.split("[,]");
			StringBuffer sb = new StringBuffer();
			StringBuffer sb1 = new StringBuffer();

			for (String string : to_check) {
				sb.append(sb.length() > 0 ? "," + CallUtil.convertToE164(this, string)
						: CallUtil.convertToE164(this, string));
				sb1.append(sb1.length() > 0 ? "," + string : string);
			}
			// The URL is built from the domain string, and the result comes back through
			// sendSmsTaskListener.
			new SendSMSTask(this, sendSmsTaskListener, url, msg, sb.toString(),
					getString(AppVenderResource.string.multilang),
					getString(AppVenderResource.string.language)).execute();
		}

	}

	/**
	 * Shows the sending dialog while the task runs, then the server's reply.
	 */
	private ITaskListener<String> sendSmsTaskListener = new ITaskListener<String>() {

		@Override
		public void onPreExecute() {
			showDialog(DIALOG_SEND_SMS);
		}

		@Override
		public void onTaskResult(String message, Exception exception) {
			dismissDialog(DIALOG_SEND_SMS);
			if (exception != null)
				ToastNotificationUtil.showFailureMessageToast(getApplicationContext(), exception);
			else if (message != null && !message.isEmpty())
				ToastNotificationUtil.showMessageToast(getApplicationContext(), message);
		}
	};

	private void onSessionExpired() {
		Utils.Logout(this);
		finish();
	}

	/**
	 * Id of the managed progress dialog. showDialog creates it through onCreateDialog and
	 * dismissDialog hides it.
	 */
	private static final int DIALOG_SEND_SMS = 10;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SEND_SMS:
			dialog = ProgressDialog
					.show(this,
							getString(AppVenderResource.string.sending_sms),
							getString(AppVenderResource.string.please_wait));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

}
