/*
 * Shows and edits the settings of one group chat room: its name, creation time, avatar and
 * participant list, plus actions to rename the room, add participants, clear the conversation,
 * delete and leave the group, and email the conversation. The room is identified by the
 * "contact_number" intent extra, which each action reads again from the intent. When
 * updateListView runs, GetParticipantsTask fetches the room's occupants off the main thread, and
 * setupParticipants merges them with local contacts into the shared participants list that the
 * adapter displays. Contact images load on a small thread pool that is created lazily and dropped
 * on fling or destroy.
 */
package com.landeto.app.im.muc;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.ParticipantsContactData;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.task.ImageLoaderWorker;
import com.landeto.app.ui.AddParticipantScreen;
import com.landeto.app.ui.MessageListView;
import com.landeto.app.utils.DateTimeUtils;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.widget.BtelDialog;
import com.landeto.app.widget.MUCSettingAdapter;
import com.landeto.app.widget.MessageHistorySeparatedListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smackx.muc.Affiliate;

import resource.whitelabel.vender.AppVenderResource;

public class MUCSettingScreen extends MessageListView
		implements
			OnItemLongClickListener,
			OnQueryComplete,
			OnScrollListener, ChatCursorJoinerQueryListener {

	public static final String KEY_SHOULD_CONNECT_IM = "key_should_connect_im";

	/**
	 * Column list for message queries; the first entry renames mi._id to _id, the column name
	 * Android cursor adapters expect.
	 */
	public final static String[] common_projection = {"mi._id as _id",
			"contact_name", "contact_number",
			"unread_count", "dialed_number",
			"seen", "last_update",
			"type_messageinfo", "contact_id",
			"message_text", "message_heading",
			"type", "direction",
			"message_text_type", "groupmsg_from",
			"file_state"};

	/**
	 * Built in onCreate on the same participants list instance that setupParticipants later fills.
	 */
	private MUCSettingAdapter messageHistorySeparatedListAdapter;

	private QueryHandler queryHandler;

	/**
	 * Written by onScroll and read by onScrollStateChanged.
	 */
	int firstVisibleItem, visibleItemCount, totalItemCount;

	int state;
	/**
	 * Upper bound on concurrent image loads in the pool made by loadImageAsync.
	 */
	private final int NTHREADS = 5;
	/**
	 * Null until the first image load; it is shut down and reset to null on fling and in
	 * onDestroy, so loadImageAsync must recreate it.
	 */
	public ExecutorService executorService;
	/**
	 * Room occupants, replaced by MUCUtil.getOccupants in GetParticipantsTask;
	 * getCommaSeperatedNumbers uses the keys as numbers, while the other loops read each value's
	 * JID.
	 */
	HashMap<String, Affiliate> occupants = null;
	ArrayList<ParticipantsContactData> participants = new ArrayList<ParticipantsContactData>();
	public final int DIALOG_CONNECTING = 1;
	/**
	 * Most recent query cursor; each path that replaces it closes the previous one first, and
	 * onDestroy closes the last one.
	 */
	private Cursor cursor;
	/**
	 * Set by onEmailConversationClicked and stopped in cursorOnQueryCompletee, so it must stay set
	 * until the email result arrives.
	 */
	ChatCursorJoinerProvider provider = null;
	/**
	 * Created and shown in onPreExecute, dismissed in onPostExecute.
	 */
	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.groupchat_setting_layout);

		// attaching top header labels.
		View viewTopHeader = findViewById(R.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(
				HeaderUtils.HeaderTypes.E_MESSAGE_HISTORY_SCREEN, viewTopHeader);

		TextView lblTopBarTitle = (TextView) findViewById(R.id.tvTopBarTitle);
		lblTopBarTitle.setText(getString(R.string.lbl_chat));

		TextView group_name = (TextView) findViewById(R.id.lbl_group_name);
		// The extras must carry "roomName", "creationDateTime" and "contact_number"; a missing
		// long yields 0 as the time.
		Bundle bundle = getIntent().getExtras();
		String roomName = bundle.getString("roomName");
		group_name.setText(roomName);
		// Milliseconds since the epoch, as Date(long) expects.
		long creationTime = bundle.getLong("creationDateTime");
		DateTimeUtils dateTimeUtils = new DateTimeUtils();
		Date callDate = new Date(creationTime);
		// A room created today shows only "hh:mm, dd/MM/yyyy"; otherwise "EEE" is prepended, so a
		// weekday abbreviation sits directly before the hour with no space.
		boolean isContactToday = (callDate.after(dateTimeUtils
				.getDateBoundaryToday()) && callDate.before(dateTimeUtils
				.getDateBoundaryTomorrow()));
		((TextView) findViewById(R.id.lbl_datetime)).setText("Created "
				+ DateFormat.format(
						(isContactToday == true ? "" : "EEE") + "hh:mm, dd/MM/yyyy",
						callDate));
		// The room JID serves both as the key of the stored avatar and as the room address for
		// later actions.
		String roomjid = bundle.getString("contact_number");

		// On a fresh instance occupants is null, so an empty map is made and the list stays empty
		// until GetParticipantsTask fills it.
		if (occupants == null) {
			occupants = new HashMap<String, Affiliate>();
		} else {
			setupParticipants();
		}
		messageHistorySeparatedListAdapter = new MUCSettingAdapter(this,
				participants);
		getListView().setAdapter(messageHistorySeparatedListAdapter);
		getListView().setOnScrollListener(this);

		// Uses the occupant count, which is 0 at this point on a new instance.
		TextView numberOfParticipants = (TextView) findViewById(R.id.lbl_number_of_participants);
		if (occupants != null) {
			numberOfParticipants.setText(getString(
					R.string.lbl_participants_count, occupants.size()));
		}

		ImageView groupAvatar = (ImageView) findViewById(R.id.contactPicture);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The avatar URI is kept in default shared preferences under the room JID; an empty
		// default means no avatar, and the layout image is left as is.
		String filePathStringUri = prefs.getString(roomjid, "");
		if (filePathStringUri.length() > 0) {
			ImageLoader.getInstance().displayImage(filePathStringUri,
					groupAvatar);
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (v != null && v.getTag() != null
				&& v.getTag() instanceof MessageHistorySeparatedListAdapter.MessageHistoryViewHolder) {
			MessageHistorySeparatedListAdapter.MessageHistoryViewHolder messageHistoryViewHolder = (MessageHistorySeparatedListAdapter.MessageHistoryViewHolder) v
					.getTag();
			int messageType = messageHistoryViewHolder.getType();
		}
		super.onListItemClick(l, v, position, id);
	}


    /**
     * Rebuilds participants in two passes: local contacts whose number is among the occupants,
     * then any occupant left unmatched, shown by raw number. It runs on GetParticipantsTask's
     * background thread and needs a live XMPP connection, since it reads its user.
     */
    private void setupParticipants() {
        participants.clear();
        String commaSeperatedNumbers = getCommaSeperatedNumbers();
        // Joins contact names to numbers on the contact id and keeps only zaldatia=1 rows whose
        // number is in the escaped IN list.
        String query = "select name_contact_id,name,data from contact_names,contact_numbers where name_contact_id = data_contact_id "
                + "and zaldatia=1   and data IN ( "
                + commaSeperatedNumbers
                + " )";
        if (cursor != null) {
            cursor.close();
        }
        cursor = DBWrapper.getInstance().executeRawQuery(query);
        ParticipantsContactData contact;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long contactID = cursor
                        .getLong(cursor.getColumnIndex("name_contact_id"));
                String name = cursor
                        .getString(cursor
                                .getColumnIndex("name"));
                String phoneNumber = cursor
                        .getString(cursor
                                .getColumnIndex("data"));
                contact = new ParticipantsContactData();
                // Reduces the own JID to its local part, for example "123@server/res" to "123",
                // which is compared here as "+123".
                String myjid = IMCommunicationHandler.getInstance()
                        .getXmppConnection().getUser();
                if (myjid.indexOf("@") > -1) {
                    myjid = myjid.substring(0, myjid.indexOf("@"));
                }
                if (phoneNumber.equalsIgnoreCase("+" + myjid)) {
                    contact.setContactName("You");
                } else {
                    contact.setContactName(name);
                }
                contact.setId(contactID);
                contact.setPhoneNumber(phoneNumber);
                participants.add(contact);
            } while (cursor.moveToNext());
        }
        // For each occupant, looks for a participant numbered "+" plus the affiliate JID's local
        // part; a match only gains the owner flag. Affiliate JIDs must contain "@", since the
        // local part is cut at it without a check.
        Set<String> keys = occupants.keySet();
        for (Iterator i = keys.iterator(); i.hasNext(); ) {
            String fullJid = (String) i.next();
            Affiliate affiliate = occupants.get(fullJid);
            boolean itemFound = false;
            for (int j = 0; j < participants.size(); j++) {
                contact = participants.get(j);
                if (contact.getPhoneNumber().equalsIgnoreCase(
                        "+" + (affiliate.getJid().substring(0, affiliate.getJid().indexOf("@"))))) {
                    itemFound = true;
                    if (affiliate.getAffiliation().equalsIgnoreCase("owner")) {
                        contact.setOwner(true);
                    }
                    break;
                }
            }
            // An unmatched occupant gets id -1 and its number without "+", for example "123", and
            // it is compared to the own local part without "+" as well.
            if (!itemFound) {
                contact = new ParticipantsContactData();
                String number = affiliate.getJid().substring(0, affiliate.getJid().indexOf("@"));
                String myjid = IMCommunicationHandler.getInstance()
                        .getXmppConnection().getUser();
                if (myjid.indexOf("@") > -1) {
                    myjid = myjid.substring(0, myjid.indexOf("@"));
                }
                if (number.equalsIgnoreCase(myjid)) {
                    contact.setContactName("You");
                } else {
                    contact.setContactName(number);
                }
                contact.setId(-1L);
                contact.setPhoneNumber(number);
                contact.setOwner(affiliate.getAffiliation().equalsIgnoreCase("owner"));
                participants.add(contact);
            }
        }
    }
	
	
	
	/**
	 * Prefixes each occupant key with "+" and SQL-quotes it, so keys "123" and "456" give
	 * "'+123','+456'" in HashMap iteration order; an empty map gives "".
	 */
	private String getCommaSeperatedNumbers() {
		String commaSeperatedNumbers = "";
        for (Iterator i = occupants.keySet().iterator(); i.hasNext(); ) {
            {
                String entry = (String) i.next();
                String quotedNumber = DatabaseUtils.sqlEscapeString("+" + entry);
                if (commaSeperatedNumbers.length() == 0) {
                    commaSeperatedNumbers = quotedNumber;
                } else {
                    commaSeperatedNumbers += "," + quotedNumber;
                }
            }
        }
		return commaSeperatedNumbers;
	}

	/**
	 * Loads the room participants in the background when the chat server is
	 * connected, otherwise shows a notice.
	 */
	@Override
	public void updateListView() {
		if (PresenceIMHandler.getInstance().isImLoggedIn()) {
			// A new task per call, since an AsyncTask instance can execute only once.
			GetParticipantsTask participantsTask = new GetParticipantsTask();
			participantsTask.execute();
		} else {
			ToastNotificationUtil.showMessageToast(
					Zaldatia.getMainApplciationContext(),
					getString(R.string.lbl_chat_server_not_connected));
		}
	}

	/**
	 * implementation of the OnQueryComplete. keeps the cursor of the finished
	 * query
	 * 
	 * @param cursor
	 */
	@Override
	public void cursorOnQueryComplete(Cursor cursor) {
		// The identity check keeps a re-delivered cursor from being closed and then stored.
		if (this.cursor != null && this.cursor != cursor) {
			this.cursor.close();
		}
		this.cursor = cursor;
	}

	/**
	 * Dismiss the query handler's progress dialog when the activity is
	 * finishing
	 */

	@Override
	public void onPause() {
		super.onPause();

		// Only when the activity is really going away; a plain pause keeps the dialog.
		if (isFinishing()) {
			if (queryHandler != null) {
				queryHandler.dismissProgressDialog();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
		if (executorService != null) {
			// shutdownNow interrupts image loads still running, and nulling the field lets
			// loadImageAsync start a fresh pool later.
			executorService.shutdownNow();
			executorService = null;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			// SCROLL_STATE_IDLE
			case OnScrollListener.SCROLL_STATE_IDLE :
				for (int i = 0; i < visibleItemCount - 1; i++) {
					View vg = view.getChildAt(i);
					MUCSettingAdapter.MUCSettingViewHolder holder = (MUCSettingAdapter.MUCSettingViewHolder) vg
							.getTag();
				}
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
				for (int i = 0; i < visibleItemCount - 1; i++) {
					View vg = view.getChildAt(i);
					MUCSettingAdapter.MUCSettingViewHolder holder = (MUCSettingAdapter.MUCSettingViewHolder) vg
							.getTag();
				}
				break;
			// During a fling, and for any other state, the pool is stopped: shutdownNow drops
			// queued loads and interrupts running ones. Later visible rows then start a new pool
			// through loadImageAsync.
			case OnScrollListener.SCROLL_STATE_FLING :
			default :
				// shutting down ThreadPool
				if (executorService != null) {
					executorService.shutdown();
					executorService.shutdownNow();
					executorService = null;
				}
				break;
		}
	}

	/**
	 * Strips a leading "+", so "+123" becomes the cache key "123"; a cache hit is set at once, a
	 * miss goes to the pool. number must be non-null.
	 */
	public void loadBitmap(String contactID, ImageView imageView, String number) {
		number = (number.startsWith("+") == true)
				? number.substring(1)
				: number;
		final String imageKey = number;
		Bitmap bitmap = null;
		if (imageKey != null) {
			bitmap = Zaldatia.getBitmapFromMemCache(imageKey);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			loadImageAsync(imageView, contactID, number);
		}
	}

	/**
	 * to load high res image for contact
	 * 
	 * @param imageView
	 * @param contactID
	 * @param number
	 */
	private void loadImageAsync(ImageView imageView, String contactID,
			String number) {

		// download the image in background
		PhotoToLoad p = new PhotoToLoad(imageView, contactID, number);
		// Recreates the pool when it is absent or shut down, allowing at most NTHREADS (5) loads
		// at a time.
		if (executorService == null || executorService.isShutdown()) {
			executorService = Executors.newFixedThreadPool(NTHREADS);
		}

		executorService.execute(new ImageLoaderWorker(p));
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false reports the long click as not handled.
		return false;
	}



	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only caches the values for onScrollStateChanged.
		this.firstVisibleItem = firstVisibleItem;
		this.totalItemCount = totalItemCount;
		this.visibleItemCount = visibleItemCount;
	}


	@Override
	public void onUpdateQueryComplete() {
	}


	/**
	 * Request code 2; the new name comes back through onActivityResult, which acts on the result
	 * code alone.
	 */
	public void onEditGroupNameClicked(View v) {
		Bundle bundle = getIntent().getExtras();

		ImageView compose_img = (ImageView) findViewById(R.id.compose_img);
		compose_img.setClickable(false);
		TextView group_name = (TextView) findViewById(R.id.lbl_group_name);
		Intent edit_group_name = new Intent(this,
				EditMUCGroupNameScreen.class);
		edit_group_name.putExtra("roomName", group_name.getText());
		startActivityForResult(edit_group_name, 2);

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data must carry "roomName" when the result is RESULT_OK.
		if (resultCode == RESULT_OK) {
			Bundle bundle = getIntent().getExtras();
			String roomjid = bundle.getString("contact_number");
			String groupname = data.getStringExtra("roomName");
			TextView group_name = (TextView) findViewById(R.id.lbl_group_name);
			group_name.setText(groupname);
			// Keeps the activity's intent in step with the new name, then changes the room subject
			// on the server and in local storage.
			getIntent().putExtra("roomName", groupname);
			MUCUtil.getInstance().changeSubject(roomjid, groupname);
			ChatORMManager.getInstance().roomSubjectChanged(roomjid, groupname);
		}
	}


	/**
	 * Passes current members as "+number" joined by commas with no quoting, for example
	 * "+123,+456"; a JID without "@" is used whole. The add screen opens only when at least one
	 * occupant exists.
	 */
	public void onAddParticipantClicked(View v) {
		if (occupants != null) {
			String alreadyParticipants = "";
            for (Iterator i = occupants.keySet().iterator(); i.hasNext(); ) {
                {
                    String entry = (String) i.next();
                    Affiliate occupant = occupants.get(entry);
                    String number;
                    if (occupant.getJid().indexOf("@") > -1) {
                        number = occupant.getJid()
                                .substring(0, occupant.getJid().indexOf("@"));
                    } else {
                        number = occupant.getJid();
                    }
                    if (alreadyParticipants.length() == 0) {
                        alreadyParticipants = "+" + number;
                    } else {
                        alreadyParticipants += ",+" + number;
                    }
                }
            }
			if (alreadyParticipants.length() > 0) {
				Bundle bundle = getIntent().getExtras();
				String roomjid = bundle.getString("contact_number");
				TextView group_name = (TextView) findViewById(R.id.lbl_group_name);
				Intent intent = new Intent(this, AddParticipantScreen.class);
				intent.putExtra("alreadySelectedParticipants",
						alreadyParticipants);
				intent.putExtra("isFrom1to1chat", true);
				intent.putExtra("isFromMUCSettingScreen", true);
				intent.putExtra("roomSubject", group_name.getText());
				intent.putExtra("contact_number", roomjid);
				startActivity(intent);
			}
		}
	}


	/**
	 * Clearing runs only from the dialog's right button: it clears the room's messages, shows a
	 * toast, sends the FREE_CHAT_SCREEN ordered broadcast and finishes this screen.
	 */
	public void onClearConversationClicked(View v) {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageView = li.inflate(R.layout.dialog_message, null);
		TextView textView = (TextView) messageView
				.findViewById(R.id.tv_dialog_message);
		textView.setText(getString(R.string.group_clear_conversation_confirmation_msg));
		final BtelDialog btelDialog = new BtelDialog(this);
		btelDialog.enableDonotShowMessageAgainView(false,
				"donot_show_copy_confirmaion_dialog_key");
		btelDialog.setView(messageView);
		btelDialog.setLeftButton(getString(R.string.lbl_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						btelDialog.dismiss();


					}
				});
		btelDialog.setRightButton(getString(R.string.lbl_clear),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						btelDialog.dismiss();
						Bundle bundle = getIntent().getExtras();
						String roomjid = bundle.getString("contact_number");
						ChatORMManager.getInstance().clearConversation(roomjid, 0);
						ToastNotificationUtil.showMessageToast(
								getApplicationContext(),
								getString(R.string.lbl_conversation_clear_successfully));
						Intent intent = new Intent("com.landeto.app.action.FREE_CHAT_SCREEN");
						getApplicationContext().sendOrderedBroadcast(intent, null);
						finish();


					}
				});
		// Showing a dialog on a finishing activity would throw, because its window is being torn
		// down.
		if (!isFinishing()) {
			btelDialog.show();
		}


	}


	/**
	 * Mirrors onClearConversationClicked, but the confirm button deletes and leaves the group
	 * before broadcasting and finishing.
	 */
	public void onDeleteAndLeaveGroupClicked(View v) {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageView = li.inflate(R.layout.dialog_message, null);
		TextView textView = (TextView) messageView
				.findViewById(R.id.tv_dialog_message);
		textView.setText(getString(R.string.group_delete_confirmation_msg));
		final BtelDialog btelDialog = new BtelDialog(this);
		btelDialog.enableDonotShowMessageAgainView(false,
				"donot_show_copy_confirmaion_dialog_key");
		btelDialog.setView(messageView);
		btelDialog.setLeftButton(getString(R.string.lbl_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						btelDialog.dismiss();


					}
				});
		btelDialog.setRightButton(getString(R.string.lbl_delete),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						btelDialog.dismiss();
						Bundle bundle = getIntent().getExtras();
						String roomjid = bundle.getString("contact_number");
						ChatORMManager.getInstance().deletaAndLeaveGroup(roomjid);
						ToastNotificationUtil.showMessageToast(
								getApplicationContext(),
								getString(R.string.lbl_conversation_delete_successfully));
						Intent intent = new Intent("com.landeto.app.action.FREE_CHAT_SCREEN");
						getApplicationContext().sendOrderedBroadcast(intent, null);
						finish();


					}
				});
		if (!isFinishing()) {
			btelDialog.show();
		}


	}


	/**
	 * Starts an asynchronous chat query for the room; the rows come back through
	 * cursorOnQueryCompletee on this activity.
	 */
	public void onEmailConversationClicked(View v) {
		Bundle bundle = getIntent().getExtras();
		String roomjid = bundle.getString("contact_number");
		provider = ChatORMManager.getInstance()
				.createCursorJoinerForActivity(MUCSettingScreen.this, false);
		ChatORMManager.getInstance().executeChatCursorJoinerQuery(provider,
				roomjid, 0, true);
	}

	/**
	 * onPreExecute shows a non-cancelable dialog on the UI thread, doInBackground fetches
	 * occupants and rebuilds participants, and onPostExecute pushes the list to the adapter and
	 * updates the count.
	 */
	private class GetParticipantsTask extends AsyncTask<Object, String, String> {

		@Override
		protected void onPostExecute(String result) {
			try {
				// Dismiss can throw if the window has already gone, so the error is only logged
				// and the list update still runs.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			messageHistorySeparatedListAdapter.updateDataModel(participants);
			messageHistorySeparatedListAdapter.notifyDataSetChanged();
			TextView numberOfParticipants = (TextView) findViewById(R.id.lbl_number_of_participants);
			if (occupants != null) {
				numberOfParticipants.setText(getString(
						R.string.lbl_participants_count, occupants.size()));
			}
		}


		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MUCSettingScreen.this);
			progressDialog.setMessage(getString(R.string.str_loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}


		@Override
		protected String doInBackground(Object... params) {
			Bundle bundle = getIntent().getExtras();
			String roomjid = bundle.getString("contact_number");

			// A null result leaves participants unchanged, and onPostExecute then skips the count
			// label.
			occupants = MUCUtil.getOccupants(roomjid);
			if (occupants != null) {
				setupParticipants();
			}
			return "";
		}
	}


	/**
	 * Turns the returned messages into a text transcript, writes it to a cached file named after
	 * the group, for example "Team.txt", and opens an email intent with it attached. A write error
	 * is only logged, a missing email app shows a toast, and the provider query is stopped in
	 * every case.
	 */
	@Override
	public void cursorOnQueryCompletee(ArrayList<ChatORMManager.RemadeMessage> cursor) {
		TextView group_name = (TextView) findViewById(R.id.lbl_group_name);
		EmailConversation ec = new EmailConversation(cursor, group_name.getText()
				+ "");
		String chat = ec.emailConversation();
		try {
			EmailConversation.createCachedFile(this, group_name.getText() + ".txt",
					chat);
			startActivity(EmailConversation.getSendEmailIntent(this, "",
					getString(R.string.groupchat_email_subject, getString(R.string.app_name),
							group_name.getText()), "See attached", group_name.getText()
							+ ".txt"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			ToastNotificationUtil.showMessageToast(this, getString(R.string.gmail_avail));
		} finally {
			provider.stopQuery();
		}
	}


}
