/*
 * Collects the recipients of an SMS invite and sends them to the server. Recipients arrive either
 * as extras from InviteFriendSelectionScreen or as its activity result after onInviteClicked. They
 * are kept as parallel number and name lists, and the names are shown comma-separated in the
 * recipients view. onInviteSendClicked joins the numbers with commas, without leading plus signs,
 * and runs InvitationSenderTask, whose callbacks show and remove progress dialog 1 and then report
 * the outcome. A separate SocialTextGetterTask fetches the invite SMS text into
 * Utils.inviteSMSText and refreshes the description.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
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

import java.util.ArrayList;

import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Activity class that invites the user's friends
 * 
 */

public class InviteFriends extends ActionBarActivity implements
		ITaskListener<String> {

	String title;
	/**
	 * Starts empty and is replaced by the phone_number list from extras or from a selection
	 * result. It is also passed to the selection screen so those entries come up pre-checked, and
	 * it is cleared after each send.
	 */
	private ArrayList<String> numbersList = new ArrayList<String>();
	private ArrayList<String> namesList;
	public static final String CONTACTS_NUMBERS = "contact_numbers";

	public final static String TAG = "InviteFriends";
	/**
	 * Request code that onActivityResult checks before it reads a selection result.
	 */
	private final int CONTACTS_SELECTION = 212;

	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends);

		title = "    " + getString(R.string.ttl_invite_select_contacts);

		// Fills the description once with the stored own number before SocialTextGetterTask runs;
		// that task's listener calls updateInviteText again on success.
		updateInviteText();
		new SocialTextGetterTask(textGetterTaskListner, getApplicationContext()).execute();
		TextView recipientsTxt = (TextView) findViewById(R.id.recipients);
		recipientsTxt.setMovementMethod(new ScrollingMovementMethod());

		Bundle extras = null;
		extras = getIntent().getExtras();

		if (extras != null) {

			// These locals shadow the fields and are copied into them below. When extras exist,
			// display_name must be present, because its size is read without a null check.
			ArrayList<String> namesList = extras.getStringArrayList("display_name");
			ArrayList<String> numbersList = extras.getStringArrayList("phone_number");

			// Builds HTML so the commas show in black between names; for example, Ann and Bob give
			// Ann<font color="black">,</font>Bob, and no comma follows the last name.
			String names = "";
			for (int i = 0; i < namesList.size(); i++) {
				names = names + namesList.get(i);
				if (i != namesList.size() - 1) {
					names = names + "<font color=\"black\">,</font>";
				}
			}

			((TextView) findViewById(R.id.recipients)).setText(Html.fromHtml(names),
					TextView.BufferType.SPANNABLE);
			this.numbersList = numbersList;
			this.namesList = namesList;

		}

	}

	/**
	 * Method which responds to the sent button
	 * 
	 * @param view
	 */
	public void onInviteSendClicked(View view) {

		// numbersList is replaced from extras or an activity result; without either it is empty.
		if (numbersList.size() > 0) {

			// Each number is converted to E.164 and stripped of its leading plus, then joined with
			// commas, and the trailing comma is cut; for example, +15551230000 and +15559870000
			// become 15551230000,15559870000.
			StringBuffer fNum = new StringBuffer();

			for (int i = 0; i < numbersList.size(); i++) {
				String temp = numbersList.get(i).toString();

				temp = CallUtil.convertToE164(null, temp);

				if (temp.startsWith("+")) {
					temp = temp.substring(1);
				}
				fNum.append(temp + ",");
			}

			if (fNum.toString().endsWith(",")) {
				fNum.setLength(fNum.length() - 1);
			}

			String url = getString(R.string.sms_invite_url,
					getString(R.string.domain));


			// The joined numbers are passed twice in the same form, together with the user info,
			// the user agent, the stored session id (empty if none) and whatever text is currently
			// in Utils.inviteSMSText. The task reports back through this activity's onPreExecute
			// and onTaskResult.
			InvitationSenderTask inviteTask = new InvitationSenderTask(
					getApplicationContext(), this,
					ZaldatiaPreference.getUserInfo(this), url, fNum.toString(),
					fNum.toString(), ZaldatiaUtil.getUserAgent(this),
					PreferenceManager.getDefaultSharedPreferences(this)
							.getString("session_id", ""), Utils.inviteSMSText);
			inviteTask.execute((Void[]) null);

		} else {
			ToastNotificationUtil.showMessageToast(getApplicationContext(),
					getString(R.string.select_contacts_invite));
		}
	}

	/**
	 * Method which responds to the back button
	 * 
	 * @param view
	 */
	public void onBackClicked(View view) {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for CONTACTS_SELECTION replaces both lists and the recipients
		// text; a cancelled selection keeps the previous recipients.
		if (resultCode == Activity.RESULT_OK && requestCode == CONTACTS_SELECTION) {
			
			numbersList = data.getExtras()
					.getStringArrayList("phone_number");
			namesList = data.getExtras().getStringArrayList("display_name");

			String names = "";
			for (int i = 0; i < namesList.size(); i++) {
				names = names + namesList.get(i);
				if (i != namesList.size() - 1) {
					names = names + "<font color=\"black\">,</font>";
				}
			}
			
			((TextView) findViewById(R.id.recipients)).setText(Html.fromHtml(names),
					TextView.BufferType.SPANNABLE);

		}
	}

	public void onInviteClicked(View view) {

		Intent iSelectFriends = new Intent(this,
				InviteFriendSelectionScreen.class);

		// Passes the current numbers so the selection screen pre-checks them; without the
		// more-screen flag, that screen returns its picks as this activity's result.
		iSelectFriends.putExtra("InviteFriends", true).putExtra(
				CONTACTS_NUMBERS, numbersList);

		startActivityForResult(iSelectFriends, CONTACTS_SELECTION);
	}

	/**
	 * Creates the ProgressDialog shown while connecting
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Only id 1 builds a dialog, the connecting progress dialog used by both tasks; any other
		// id returns null.
		Dialog dialog = null;
		switch (id) {

		case 1:
			dialog = ProgressDialog.show(this,
					getString(R.string.connecting),
					getString(R.string.please_wait));
			break;
		}
		return dialog;
	}

	@Override
	public void onPreExecute() {
		// Shows progress dialog 1 while the send task runs; onTaskResult removes it.
		showDialog(1);
		setProgressBarIndeterminateVisibility(true);
		setProgressBarVisibility(true);
	}

	public void showInvitationSentDialog(String message) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_message, null);
		TextView tvMessageHeading = (TextView) view
				.findViewById(R.id.tv_dialog_heading);
		TextView tvMessage = (TextView) view
				.findViewById(R.id.tv_dialog_message);
		
		tvMessageHeading.setText(getString(R.string.lbl_mw_number_shared));
		tvMessage.setText(message);

		final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(this);
		zaldatiaDialog.setView(view);

		zaldatiaDialog.setSingleButton(getString(R.string.lbl_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						zaldatiaDialog.dismiss();
					}
				});

		// Skips showing the dialog when the activity is already finishing, because its window is
		// going away.
		if (!isFinishing()) {
			zaldatiaDialog.show();

		}

	}

	@Override
	public void onTaskResult(String result, Exception e) {

		try {
			// removeDialog is wrapped so that a failure here, for example a result arriving after
			// the activity is gone, is only logged and the rest of the handling still runs.
			removeDialog(1);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		setProgressBarIndeterminateVisibility(false);
		setProgressBarVisibility(false);

		// clearing recipients list
		((TextView) findViewById(R.id.recipients)).setText("");
		// Only the numbers are cleared; namesList keeps its entries until the next selection
		// replaces it.
		if (numbersList != null) {
			numbersList.clear();
		}

		// A result with no error that does not contain "already" shows the success message, or
		// nothing if the result is empty. An error, a null result, or a result containing
		// "already" shows the raw result text.
		if (e == null && result!=null && !result.contains("already")) {
			if (!result.isEmpty()) {
				 showInvitationSentDialog(getString(R.string.lbl_mw_number_shared_successfully));
			}

		} else {
			showInvitationSentDialog(result);
		}
		
	}

	/**
	 * Fills the description with the stored full phone number after a plus sign and turns any web
	 * addresses in it into links. It runs at start and again after the invite text arrives.
	 */
	private void updateInviteText() {
		TextView tv = (TextView) findViewById(R.id.idtvInviteText);
		tv.setText(getString(R.string.invite_desc_text,
				"+" + ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo", "")));
		Linkify.addLinks(tv, Linkify.WEB_URLS);
	}

	/**
	 * Listener for SocialTextGetterTask. On a ResponseCode of 200 it stores Response.inviteSMS in
	 * Utils.inviteSMSText for the next send; a parse failure is logged and leaves the old text in
	 * place. It shares dialog 1 with the send task and removes it in every case.
	 */
	ITaskListener<String> textGetterTaskListner = new ITaskListener<String>() {
		@Override
		public void onTaskResult(String result, Exception e) {
			try {
				if (e == null) {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.optString("ResponseCode", "")
							.equalsIgnoreCase("200")) {
						Utils.inviteSMSText = jsonObject.getJSONObject(
								"Response").optString("inviteSMS");
						updateInviteText();
					}
				}

			} catch (Exception e2) {
				e2.printStackTrace();
			}
			try {
				removeDialog(1);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			setProgressBarIndeterminateVisibility(false);
			setProgressBarVisibility(false);

		}

		@Override
		public void onPreExecute() {
			showDialog(1);
			setProgressBarIndeterminateVisibility(true);
			setProgressBarVisibility(true);
		}
	};

}
