/*
 * Lists the user's contacts so that some can be checked and sent an invitation by SMS or by email,
 * as chosen by the TYPE intent extra. For SMS, rows come from the local contact tables; the
 * checked numbers are converted to E.164 and handed to an InvitationSenderTask. That task reports
 * back through the listener methods, which show a progress dialog and then a success dialog that
 * closes the screen. For email, rows come from the platform contacts provider, and the checked
 * addresses go to a mail chooser. The cursor field and the adapter's hmChecked map, keyed by row
 * _id, hold the selection state that the click and send handlers share.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.log.Logger;
import com.landeto.app.syncadapter.ContactsManager;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.ImageLoaderWorker;
import com.landeto.app.task.InvitationSenderTask;
import com.landeto.app.ui.adapter.InviteFriendAdapter;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.widget.ZaldatiaDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own list click listener, scroll listener and invitation task listener.
 */
public class InviteFriendList extends Activity implements OnItemClickListener,
		OnScrollListener, ITaskListener<String> {

	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
	private static final String SCREEN_LABEL = "InviteFriendScreen";
	private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
    /**
     * Placeholder in the invite texts that onCreate replaces with the user's full name, or with
     * the stored phone number when no name is saved.
     */
    private final String SERVICE_REPONSE_NAME_TAG = "#NAME";
    /**
     * Store link appended after the email body in onClickSendInvites.
     */
    private final String PLAY_EMAIL_INVITATION_URL = "https://play.google.com/store/apps/details?id=com.example.invite&referrer=utm_source%3DEmail%2520Invitation%26utm_medium%3Demail";
    
	/**
	 * Set by getInviteCursor, read by the adapter, getSelectedEntries and onItemClick, and closed
	 * in onDestroy.
	 */
	Cursor cursor = null;
	public static final String TYPE = "Invite-Type";
	public static final String TYPE_EMAIL = "Invite-Type-EMAIL";
	public static final String TYPE_SMS = "Invite-Type-SMS";

	/**
	 * Replaced in onCreate by the TYPE extra. If that extra is missing it is null, and the SMS
	 * checks fail, so the email branch runs.
	 */
	private String inviteType = "";
	InviteFriendAdapter adapter;
	/**
	 * Latest values reported by onScroll; visibleItemCount limits how many list children
	 * onScrollStateChanged visits.
	 */
	int visibleItemCount, totalItemCount, firstVisibleItem;
	int state;
	/**
	 * Photo-loading pool. onScrollStateChanged can shut it down and null it, and loadImageAsync
	 * then builds a new one with NTHREADS threads.
	 */
	public ExecutorService executorService = Executors.newFixedThreadPool(5);
	private final int NTHREADS = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(resource.whitelabel.vender.AppVenderResource.layout.invite_friend_list);
		// Initialize and reset top bar components to default settings.
		View viewTopHeader = findViewById(resource.whitelabel.vender.AppVenderResource.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(
				HeaderUtils.HeaderTypes.E_INVITE_FRIEND_LIST_SCREEN, viewTopHeader);
		final TextView inviteTextTitle = (TextView) findViewById(resource.whitelabel.vender.AppVenderResource.id.tvSendInviteTextTitle);
		final TextView tvInviteText = (TextView) findViewById(resource.whitelabel.vender.AppVenderResource.id.tvSendInviteText);
		final TextView tvSendInvite = (TextView) findViewById(resource.whitelabel.vender.AppVenderResource.id.tv_Send_Invite);

		inviteType = getIntent().getStringExtra(TYPE);
		if (TYPE_SMS.equalsIgnoreCase(inviteType)) {
			inviteTextTitle.setText(getString(resource.whitelabel.vender.AppVenderResource.string.invite_text_sms));
			// Utils.inviteSMSText is static, so these replacements change the text for later
			// visits too. With the text "#NAME invites you" and the name Ana, it becomes "Ana
			// invites you". With no name saved, the tag becomes the phone number, and if a name is
			// saved on a later visit, that number is swapped for the name.
			if(Utils.inviteSMSText.length() > 0 || Utils.inviteSMSText.contains(SERVICE_REPONSE_NAME_TAG)) {
                String userName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userFullName","");
                String userPhNo = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PhoneNo","");
                if(userName != null && userName.length() > 0) {
                    if(Utils.inviteSMSText.contains(SERVICE_REPONSE_NAME_TAG))
                        Utils.inviteSMSText = Utils.inviteSMSText.replace(SERVICE_REPONSE_NAME_TAG, userName);
                    else
                        Utils.inviteSMSText = Utils.inviteSMSText.replace(userPhNo, userName);
                    tvInviteText.setText(Utils.inviteSMSText);
                } else {
                    Utils.inviteSMSText = Utils.inviteSMSText.replace(SERVICE_REPONSE_NAME_TAG, userPhNo);
                    tvInviteText.setText(Utils.inviteSMSText);
                }
            }

			tvSendInvite.setText(getString(resource.whitelabel.vender.AppVenderResource.string.send_invite_sms));
			// getInviteCursor also stores the cursor in the field, so both references point to the
			// same cursor.
			cursor = getInviteCursor(TYPE_SMS, null);

			((LinearLayout) findViewById(resource.whitelabel.vender.AppVenderResource.id.llSelectAllInvite)).setVisibility(View.INVISIBLE);

		} else {
			inviteTextTitle.setText(getString(resource.whitelabel.vender.AppVenderResource.string.invite_text_email));
            String userName = ZaldatiaPreference.getString("userFullName","");
            String userPhNo = ZaldatiaPreference.getString("PhoneNo","");

            // Uses the same rule as SMS in a single expression: replace the tag if present,
            // otherwise the phone number, by the name when one exists, otherwise by the phone
            // number. The short text is shown on screen, and the full text is sent as the email
            // body.
            if(Utils.inviteEmailShortText.length() > 0)
                Utils.inviteEmailShortText = Utils.inviteEmailShortText.replace((Utils.inviteEmailShortText.contains(SERVICE_REPONSE_NAME_TAG) ? SERVICE_REPONSE_NAME_TAG : userPhNo), ((userName.length() > 0) ? userName : userPhNo));
            if(Utils.inviteEmailText.length() > 0)
                Utils.inviteEmailText=Utils.inviteEmailText.replace((Utils.inviteEmailText.contains(SERVICE_REPONSE_NAME_TAG)?SERVICE_REPONSE_NAME_TAG:userPhNo),(userName.length()>0?userName:userPhNo));
            tvInviteText.setText(Utils.inviteEmailShortText);
			tvSendInvite.setText(getString(resource.whitelabel.vender.AppVenderResource.string.send_invite_email));
			cursor = getInviteCursor(TYPE_EMAIL, null);

		}

		final ListView lv = (ListView) findViewById(resource.whitelabel.vender.AppVenderResource.id.lvInviteFriends);
		// The adapter reads the same cursor, so list positions and cursor rows match for
		// onItemClick.
		adapter = new InviteFriendAdapter(this, cursor, inviteType);

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts photo workers that are still running before the cursor they were
		// listed from is closed.
		if (executorService != null)
			executorService.shutdownNow();
		if (cursor != null)
			cursor.close();

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Builds the cursor for the given type and also stores it in the cursor field. SMS rows come
	 * from the local database, joining names to numbers and keeping only rows with zaldatia=0. Email
	 * rows come from the platform contacts provider, keeping only primary addresses sorted by
	 * display name.
	 */
	private Cursor getInviteCursor(String inviteType, String q) {

		if (TYPE_SMS.equalsIgnoreCase(inviteType)) {
			String strQuery = "SELECT * FROM contact_names,contact_numbers WHERE name_contact_id = data_contact_id AND zaldatia=0";
			// A non-null q is appended as an extra AND condition before ORDER BY. With null, the
			// query returns every non-zaldatia contact.
			if (q != null)
				strQuery += " AND " + q;
			// NOCASE gives the order "alan", "Bob", "carl" instead of putting capitals first.
			strQuery += " ORDER BY name COLLATE NOCASE";
			Logger.i("Query= " + strQuery);
			DBWrapper dbWrapper = DBWrapper.getInstance(getApplicationContext());
			cursor = dbWrapper.executeRawQuery(strQuery);
		} else {
			String IDS = ContactsManager.getContactsId(false);
			Logger.i(IDS);
			final String[] projection = { ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA , ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID };
			// The projection includes _ID because getSelectedEntries and onItemClick key the
			// selection by that column, and DATA because it holds the address that gets sent.
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,ContactsContract.CommonDataKinds.Email.IS_PRIMARY+ "=?", new String[] { "1" }, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);

		}

		return cursor;
	}

	public void onTopBarSearchClicked(View view) {

	}

	public void onTopBarBackClicked(View view) {
		finish();
	}

	/**
	 * Collects the checked entries and either starts the SMS task or opens the mail chooser; both
	 * paths use the same comma-separated list.
	 */
	public void onClickSendInvites(View view) {
		String originalNumbers = getSelectedEntries();
		// An empty string means nothing is checked, so only a toast is shown and nothing is sent.
		if(originalNumbers.length() == 0)
			ToastNotificationUtil.showMessageToast(this, getString(resource.whitelabel.vender.AppVenderResource.string.please_select_a_contact_first));
		else if (TYPE_SMS.equalsIgnoreCase(inviteType)) {
			// The E.164 list keeps the same order and count as originalNumbers, so the task
			// receives both forms side by side.
			String E164Numbers = getE164Numbers(originalNumbers);
			SharedPreferences sessPref = PreferenceManager
					.getDefaultSharedPreferences(this);
			String inviteUrl = getString(resource.whitelabel.vender.AppVenderResource.string.sms_invite_url,
					getString(resource.whitelabel.vender.AppVenderResource.string.domain));
			String userAgent = ZaldatiaUtil.getUserAgent(this);
			// The activity is passed as the task's listener, which is how onPreExecute and
			// onTaskResult are reached.
			InvitationSenderTask task = new InvitationSenderTask(
					getApplicationContext(), this, ZaldatiaPreference.getUserInfo(this), inviteUrl, originalNumbers, E164Numbers,
					userAgent, sessPref.getString("session_id", ""),
					Utils.inviteSMSText);
			task.execute((Void[]) null);
		} else {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", originalNumbers, null));
			emailIntent.putExtra(
					android.content.Intent.EXTRA_SUBJECT,
					getString(resource.whitelabel.vender.AppVenderResource.string.invite_email_subject,
							getString(resource.whitelabel.vender.AppVenderResource.string.app_name)));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Utils.inviteEmailText + " \n" + PLAY_EMAIL_INVITATION_URL);
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
	}

	/**
	 * Converts each comma-separated number separately and joins the results again with commas,
	 * with none trailing: "5551234,5559876" becomes the two converted numbers joined by a single
	 * comma.
	 */
	private String getE164Numbers(String originalNumbers) {
		StringBuilder sb = new StringBuilder();
		String[] num = originalNumbers.split(",");
		for (int i = 0; i < num.length; i++) {
			sb.append(CallUtil.convertToE164(getApplicationContext(), num[i]));
			if (i != num.length - 1)
				sb.append(",");
		}
		return sb.toString();
	}


	/**
	 * Walks the whole cursor rather than only the visible rows, because checks are stored by row
	 * _id in hmChecked. Rows 7 and 9 checked with data "a" and "b" give "a,b", in the cursor's
	 * sort order.
	 */
	private String getSelectedEntries() {
		StringBuilder s = new StringBuilder();
		String colname;
		if (TYPE_EMAIL.equalsIgnoreCase(inviteType))
			colname = ContactsContract.CommonDataKinds.Email.DATA;
		else
			colname = "data";

		if (cursor != null) {

			int oldPos = cursor.getPosition();
			if (cursor.moveToFirst()) {
				do {
					String strid = cursor.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
					// A missing key counts as unchecked.
					if (adapter.hmChecked.containsKey(strid)
							&& adapter.hmChecked.get(strid)) {

						String data = cursor.getString(cursor
								.getColumnIndex(colname));
						if (s.length() > 0) {
							s.append(",");
						}
						s.append(data);
					}
				} while (cursor.moveToNext());
			}
			// Restores the cursor position so that the adapter's reads are not left on the last
			// row.
			cursor.moveToPosition(oldPos);
		}

		return s.toString();
	}

	public void onSelectAllClick(View view) {
        // Get the checkbox
        CheckBox cb = (CheckBox) findViewById(resource.whitelabel.vender.AppVenderResource.id.cb_SelectAll);
        // Toggle the current state
        boolean checked = !cb.isChecked();
		adapter.selectAll(checked);
		cb.setChecked(checked);
	}

	/**
	 * Toggles the checked state of the tapped row: a missing key becomes true, and an existing one
	 * is flipped.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		Logger.i("Item Clicked");
		// The position is saved and restored around the lookup because the adapter also reads from
		// this cursor.
		int oldpos = cursor.getPosition();
		cursor.moveToPosition(pos);
		String strid = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
		String colname = "";
		if (TYPE_SMS.equalsIgnoreCase(inviteType))
			colname = "data";
		else
			colname = ContactsContract.CommonDataKinds.Email.DATA;
		// The address or number is read here only so that it can be logged.
		String data = cursor.getString(cursor.getColumnIndex(colname));
		Logger.i(data);
		if (adapter.hmChecked.containsKey(strid)) {
			boolean checked = adapter.hmChecked.get(strid);
			adapter.hmChecked.put(strid, !checked);
		} else {
			adapter.hmChecked.put(strid, true);
		}
		cursor.moveToPosition(oldpos);
		// Redraws the rows so that the check boxes show the new state.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When the list is idle or being dragged, photos are requested for each visible child.
		// During a fling the pool is stopped, dropping queued loads, until the next load builds a
		// new pool.
		if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE)
				|| (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)) {
			for (int i = 0; i < visibleItemCount; i++) {
				View vg = view.getChildAt(i);
				InviteFriendAdapter.ViewHolder holder = (InviteFriendAdapter.ViewHolder) vg.getTag();
				String id = holder.contactID;
				loadBitmap(id, holder.ivDP);
			}

		} else {
			if (executorService != null) {
				executorService.shutdown();
				executorService.shutdownNow();
				executorService = null;
			}
		}

	}

	/**
	 * A cache hit, keyed by contact id, sets the image at once; a miss queues a background worker.
	 */
	public void loadBitmap(String contactID, ImageView iv) {
		String imageKey = contactID;

		Bitmap bmp = Zaldatia.getBitmapFromMemCache(imageKey);
		if (bmp != null) {
			iv.setImageBitmap(bmp);
		} else {
			loadImageAsync(iv, contactID);
		}
	}

	private void loadImageAsync(ImageView iv,String id) {
		PhotoToLoad p = new PhotoToLoad(iv, id);
		// Builds a new pool when a fling has nulled or shut down the previous one.
		if (executorService == null || executorService.isShutdown()) {
			executorService = Executors.newFixedThreadPool(NTHREADS);
		}
				executorService.execute(new ImageLoaderWorker(p));

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		this.firstVisibleItem = firstVisibleItem;
		this.totalItemCount = totalItemCount;
		this.visibleItemCount = visibleItemCount;
	}

	@Override
	public void onPreExecute() {
		// Dialog id 1 maps to the progress dialog built in onCreateDialog.
		showDialog(1);
	}

	@Override
	public void onTaskResult(String t, Exception excep) {
		try {
			// The progress dialog is removed on both success and failure, but the success dialog
			// with the returned text appears only when there is no exception.
			removeDialog(1);
			if (excep == null) {
				showSuccessDialog(t);
			}
		} catch (Exception e) {

		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		ProgressDialog dialog = null;
		// Only id 1 builds a dialog; any other id returns null. ProgressDialog.show also displays
		// the dialog as it creates it.
		switch (id) {
		case 1:
			dialog = ProgressDialog.show(
					this,
					getString(resource.whitelabel.vender.AppVenderResource.string.connecting),
					getString(resource.whitelabel.vender.AppVenderResource.string.please_wait));
			break;
		}
		return dialog;
	}

	private void showSuccessDialog(String message) {

		final ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);

		TextView view = new TextView(this);
		view.setText(message);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		view.setPadding(10, 10, 10, 10);
		btelDialog.setView(view);
		// The single button both dismisses the dialog and finishes this activity, so a successful
		// send leaves the invite screen.
		btelDialog.setSingleButton(
				getString(resource.whitelabel.vender.AppVenderResource.string.close),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						btelDialog.dismiss();
						InviteFriendList.this.finish();
					}
				});

		btelDialog.show();
	}
}
