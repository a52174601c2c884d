/*
 * Activity that sends an SMS invitation. The user types a message and comma-separated numbers, and
 * can append numbers chosen on MultiContactScreen. On send, the numbers and their
 * CallUtil.convertToE164 forms go to InvitationSenderTask. Its result opens a success dialog; a
 * null result shows a failure toast and closes the screen. Both this activity and taskListner show
 * and remove the same progress dialog, id 1. onResume loads a default message with
 * SocialTextGetterTask when none is cached yet.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.InvitationSenderTask;
import com.landeto.app.task.SocialTextGetterTask;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.widget.ZaldatiaDialog;

import resource.whitelabel.vender.AppVenderResource;

public class InviteSms extends Activity implements ITaskListener<String> {
	EditText inviteSmsText;
	AutoCompleteTextView inViteToNumbersTextView;
	/**
	 * Comma-joined numbers sent to the task, taken from the launching intent until the number
	 * field is edited.
	 */
	String toNumbers;
	String dialedNumbers;
	/**
	 * Set by any edit of the number field after onCreate, including the setText in
	 * onActivityResult, so picked contacts trigger the rebuild in onSendClicked; the initial
	 * setText runs before the watcher is added and leaves it false.
	 */
	boolean isTextChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.invite_sms);
		inviteSmsText = (EditText) findViewById(AppVenderResource.id.inviteSmsText);
		inViteToNumbersTextView = (AutoCompleteTextView) findViewById(AppVenderResource.id.inviteToNumberField);
		toNumbers = getIntent().getStringExtra("invite_to_numbers");
		dialedNumbers = getIntent().getStringExtra("invite_dialed_numbers");
		inViteToNumbersTextView.setText(getIntent().getStringExtra("invite_dialed_numbers"));
		PreferenceManager.getDefaultSharedPreferences(this);
		inViteToNumbersTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				isTextChanged = true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				String numbers = inViteToNumbersTextView.getText().toString();
				if (numbers.length() > 0) {
					// Appends the picked numbers after a comma, so "123" plus a picked "456,789"
					// becomes "123,456,789".
					numbers = numbers + "," + data.getStringExtra("invite_dialed_numbers");
				} else
					numbers = data.getStringExtra("invite_dialed_numbers");
				inViteToNumbersTextView.setText(numbers);
			}
			break;
		}
	}

	public void onContactsPickerClicked(View view) {
		Intent intent = new Intent(this, MultiContactScreen.class);
		intent.putExtra("support_multi_list", true);
		intent.putExtra("support_response_back", true);
		startActivityForResult(intent, 1);
	}

	public void onSendClicked(View view) {
		// The message text is checked first, so with both fields empty the user is asked for text
		// before a contact.
		if (inviteSmsText.length() == 0) {
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.please_enter_some_text_first));

		} else if (inViteToNumbersTextView.length() > 0) {
			// When the field was not edited, the numbers from the launching intent are sent
			// unchanged.
			if (isTextChanged) {
				String dailedNumbers = inViteToNumbersTextView.getText().toString();
				// Splits on commas only, so spaces around entries stay in each token, e.g. "555,
				// 777" gives "555" and " 777".
				String[] dailedNumberArray = dailedNumbers.split("[,]");
				StringBuffer tempToNumbers = new StringBuffer();
				StringBuffer tempDailedNumbers = new StringBuffer();
				for (String ndailedNumbers : dailedNumberArray) {
					// Commas go only between entries, so "555,777" rebuilds as "555,777", and the
					// converted list gets one converted entry per token in the same order.
					if (tempDailedNumbers.length() > 0) {
						tempDailedNumbers.append("," + ndailedNumbers);
					} else {
						tempDailedNumbers.append(ndailedNumbers);
					}
					if (tempToNumbers.length() > 0) {
						tempToNumbers.append("," + CallUtil.convertToE164(this, ndailedNumbers));
					} else {
						tempToNumbers.append(CallUtil.convertToE164(this, ndailedNumbers));
					}

				}
				toNumbers = tempToNumbers.toString();
				dialedNumbers = tempDailedNumbers.toString();
			}
			String SMS_INVITE_URL = getString(R.string.sms_invite_url, getString(R.string.domain));
			new InvitationSenderTask(getApplicationContext(), this, ZaldatiaPreference.getUserInfo(this), SMS_INVITE_URL,
					toNumbers.toString(), dialedNumbers.toString(), ZaldatiaUtil.getUserAgent(this),
					PreferenceManager.getDefaultSharedPreferences(this).getString("session_id", ""),
					inviteSmsText.getText().toString()).execute((Void[]) null);
			// Disables the send button once the task starts, so a second tap cannot send the
			// invitation twice.
			view.setEnabled(false);
		} else {
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.please_select_a_contact_first));

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ignores the id and always builds a progress dialog, which is the only dialog this
		// activity requests.
		return ProgressDialog.show(this, null, getString(AppVenderResource.string.please_wait));
	}

	
	@Override
	public void onPreExecute() {
		showDialog(1);
	}

	@Override
	public void onTaskResult(String result, Exception caughtException) {
		// removeDialog rather than dismissDialog, so the next showDialog(1) builds a fresh
		// progress dialog.
		removeDialog(1);

		if (result != null) {
			Intent intent = getIntent();
			TextView txtMsg;
			String userName = intent.getStringExtra("_name");
			final ZaldatiaDialog btelDialog;

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View messageView = inflater.inflate(
					AppVenderResource.layout.dialog_message, null);

			txtMsg = (TextView) messageView
					.findViewById(AppVenderResource.id.tv_dialog_message);
			txtMsg.setText(result);
			btelDialog = new ZaldatiaDialog(this);
			btelDialog.setTitle(getString(AppVenderResource.string.lbl_invitation_success));
			btelDialog
					.setIcon(AppVenderResource.drawable.tick_icon);
			btelDialog.setView(messageView);
			btelDialog.setSingleButton(
					getString(AppVenderResource.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							btelDialog.dismiss();
							finish();
						}
					});
			// Skips showing the dialog when the activity is already finishing.
			if (!isFinishing())
				btelDialog.show();
		} else {
			ToastNotificationUtil.showFailureMessageToast(this,
					caughtException);
			finish();
		}
	}

	/**
	 * Listener for SocialTextGetterTask; after a fetch without an exception it copies
	 * Utils.inviteSMSText only into an empty text field, so text the user typed is kept.
	 */
	ITaskListener<String> taskListner = new ITaskListener<String>() {

		@Override
		public void onTaskResult(String result, Exception caughtException) {
			removeDialog(1);
			if (caughtException == null && inviteSmsText.length() == 0) {
				inviteSmsText.setText(Utils.inviteSMSText);
			}
		}

		@Override
		public void onPreExecute() {
			showDialog(1);
		}
	};

	@Override
	protected void onResume() {

		// An empty cached text starts a new fetch on each resume; otherwise the cache fills the
		// field only while the field is empty.
		if (Utils.inviteSMSText.length() == 0) {
			new SocialTextGetterTask(taskListner, getApplicationContext())
					.execute();
		} else if (inviteSmsText.length() == 0) {
			inviteSmsText.setText(Utils.inviteSMSText);
		}
		super.onResume();
	}
}
