/*
 * Shows the contacts stored in the local database, sorted by name ignoring case, and lets the user
 * pick them in one of three ways: return a single contact to the caller, start a new group chat,
 * or invite more people into an existing multi-user chat room. updateCursor loads the full list.
 * While search text is present, the adapter's filter provider swaps in a LIKE query, and a local
 * broadcast reloads the full list only when no filter is active. Row taps fill the ordered
 * selected map. onClickNext joins that map into comma lists and then either opens the group-name
 * screen or runs InviteParticipantsTask off the main thread.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.MUCGroupNameScreen;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ImageLoaderWorker;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.widget.AppContactsAdapter;
import com.landeto.app.widget.IndexableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.MultiUserChat;

import resource.whitelabel.vender.AppVenderResource;

/**
 * 
 * this class shows a list of contacts available in address book
 * 
 * 
 */

public class AtmeContactsSelectionScreen extends Activity implements
		OnScrollListener {

	/**
	 * When this boolean extra is true, a tap on an app user sends that contact back to the caller
	 * through respondBack instead of selecting it.
	 */
	public static final String RESPOND_BACK_ATME_CONTACTS_SELECTION = "respond_back_on_atme_contacts_selection";
	/**
	 * Its checkbox visibility decides whether a tap selects a contact or closes the screen, and
	 * onDestroy also shuts down its executor.
	 */
	private AppContactsAdapter adapter;
	/** The checked contacts, number to name. */
	private final HashMap<String, String> selected = new LinkedHashMap<String, String>();
	/**
	 * Holds the full-list cursor last loaded by updateCursor. markItemsPreSelected and
	 * getSelectedEntries read its position, and onDestroy closes it.
	 */
	private Cursor cursor = null;
	IndexableListView lvContacts = null;
	/**
	 * PARTICIPANT_NAMES and PARTICIPANT_NUMBERS carry comma-joined lists to the group-name screen.
	 * The other keys are read from this screen's own launch intent to choose its mode.
	 */
	public static String PARTICIPANT_NAMES = "participantNames";
	public static String PARTICIPANT_NUMBERS = "participantNumbers";
	public static String IS_FROM_GROUP_CHAT_FLOW = "isFromGroupChatScreen";
	public static String KEY_IS_FROM_RECENT_CHAT_FLOW = "isFromRecentChatScreen";
	public static String KEY_ALREADY_SELECTED_PARTICIPANTS = "alreadySelectedParticipants";
	public static String KEY_IS_FROM_1_TO_1_CHAT = "isFrom1to1chat";

	/**
	 * Set only in the recent-chat flow; onPrepareOptionsMenu reads it.
	 */
	boolean isGroupChat = false;

	ProgressDialog progressDialog = null;

	/**
	 * Pool for contact photo loads. A fling can shut it down and null it, and loadImageAsync then
	 * builds a new one.
	 */
	private final int NTHREADS = 5;
	public ExecutorService executorService = Executors
			.newFixedThreadPool(NTHREADS);

	/**
	 * Comma-separated numbers of people already in the group, taken from the launch extras. It
	 * stays empty for a new group.
	 */
	String alreadySelectedNumbers = "";
	/**
	 * Holds the count after splitting on commas: "111,222" gives 2, and an empty string also gives
	 * 1 because split returns one empty element.
	 */
	int numberOfParticipantsInGroup = 1;
	/**
	 * True while the search text is non-empty. It stops the broadcast receiver from replacing the
	 * filtered results with the full list.
	 */
	boolean isListFiltered = false;

	/**
	 * Reloads the full list when the local display-picture broadcast arrives, but skips the reload
	 * while a search filter is showing.
	 */
	private BroadcastReceiver updatePictureReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.i("Broad received");
			if (!isListFiltered)
				updateCursor();
		}
	};

	boolean blRogueSearch = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.atme_contacts_selection_layout);

		getString(AppVenderResource.string.select_contacts);

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(updatePictureReceiver,
						new IntentFilter("com.landeto.app.action.dp_changed"));

		lvContacts = (IndexableListView) findViewById(AppVenderResource.id.idlvContacts);
		// Row taps go to onListItemClick, which reads the adapter's current cursor, so filtered
		// and unfiltered lists behave alike.
		lvContacts.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				onListItemClick(view, position, id);

			}

		});

		// The cursor must exist before the adapter is built. Because adapter is still null at this
		// point, updateCursor only sets the field.
		updateCursor();
		adapter = new AppContactsAdapter(this, AppVenderResource.layout.app_contact_layout, cursor, new String[] { "name" },
				new int[] { AppVenderResource.id.tv_app_contact_name }, 0);

		// Checkboxes start hidden, and markItemsPreSelected shows them for the group flows.
		adapter.hideCheckbox();
		lvContacts.setAdapter(adapter);

		lvContacts.setFastScrollEnabled(true);
		// Scroll callbacks record the visible range and can stop the photo executor during a
		// fling.
		lvContacts.setOnScrollListener(this);
		// Must run after setAdapter, because it calls showCheckbox and notifyDataSetChanged on the
		// adapter.
		markItemsPreSelected();

		// The adapter calls this with the search text. Empty text still runs the LIKE query, which
		// matches every row whose name is not null, and it clears isListFiltered.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			public Cursor runQuery(CharSequence constraint) {
				if (constraint.length() == 0)
					isListFiltered = false;
				else
					isListFiltered = true;
				Cursor c = getFilteredCursor(constraint.toString());

				return (c);
			}
		});

	}

	/**
	 * Returns the contact with RESULT_OK and then closes. When this activity is embedded in a
	 * parent, the result is set on the parent so that the parent's caller receives it.
	 */
	private void respondBack(String id, String contactNumber, String name) {
		Bundle bundle = new Bundle();
		bundle.putString("contact_id", id);
		bundle.putString("phone_number", contactNumber);
		bundle.putString("display_name", name);

		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);

		if (getParent() == null) {
			setResult(RESULT_OK, mIntent);
		} else {
			getParent().setResult(RESULT_OK, mIntent);
		}
		finish();
	}

	/**
	 * Joins each number row to its contact's name and profile by contact id. LEFT JOIN keeps
	 * numbers that have no name or profile, and a contact with several numbers gives several rows.
	 */
	private Cursor getCursor(int type) {

		String query = "SELECT * FROM contact_numbers LEFT JOIN contact_names ON data_contact_id=name_contact_id LEFT JOIN contact_profiles ON profile_contact_id=data_id";

		query += " ORDER BY name collate nocase";
		Logger.i("Contact selection Chat Query:" + query);
		DBWrapper dbWrapper = DBWrapper.getInstance();
		Cursor cursor = dbWrapper.executeRawQuery(query);
		return cursor;
	}

	/**
	 * Uses the same join as getCursor, limited to names that contain the text. For example, O'Neil
	 * becomes LIKE '%O''Neil%', and any % or _ in the text acts as a LIKE wildcard.
	 */
	private Cursor getFilteredCursor(String text) {
		String query = "SELECT * FROM contact_numbers LEFT JOIN contact_names ON data_contact_id=name_contact_id LEFT JOIN contact_profiles ON profile_contact_id=data_id";
		// quotes are doubled so the search text stays inside the SQL literal
		query += " WHERE name LIKE '%" + text.replace("'", "''") + "%'";
		query += " ORDER BY name collate nocase";
		DBWrapper dbWrapper = DBWrapper.getInstance();
		Cursor cursor = dbWrapper.executeRawQuery(query);

		return cursor;
	}

	/**
	 * The unfiltered query runs once, so each contact row appears once in the adapter; the type
	 * argument does not change the query.
	 */
	private void updateCursor() {
		// The new cursor replaces the field; the previous cursor is not closed here.
		cursor = getCursor(7210);

		// Null only during the first call from onCreate; after that the adapter is switched to the
		// new full list.
		if (adapter != null)
			adapter.changeCursor(cursor);

	}

	/**
	 * The recent-chat flow starts a new group with checkboxes shown. The 1-to-1 and group-chat
	 * flows record the existing participants and show checkboxes only if that list is non-empty.
	 * The extras bundle and, in those flows, the participants extra are expected to be present.
	 */
	private void markItemsPreSelected() {

		Bundle bundle = getIntent().getExtras();

		boolean isFrom1to1Chat = bundle.getBoolean(KEY_IS_FROM_1_TO_1_CHAT);
		boolean isFromGroupChatFlow = bundle.getBoolean(IS_FROM_GROUP_CHAT_FLOW);
		boolean isFromRecentChatFlow = bundle
				.getBoolean(KEY_IS_FROM_RECENT_CHAT_FLOW);

		// Checked first, so when several flags are set the recent-chat flow takes precedence.
		if (isFromRecentChatFlow) { // new creation of group
			isGroupChat = true;
			adapter.showCheckbox();
			adapter.notifyDataSetChanged();
		}

		else if (isFrom1to1Chat || isFromGroupChatFlow) { // group / MUC already exists
			// Saves the cursor position so that the moves below leave it where it was.
			int prePos = 0;
			if (cursor != null)
				prePos = cursor.getPosition();
			alreadySelectedNumbers = bundle
					.getString(KEY_ALREADY_SELECTED_PARTICIPANTS);
			String alreadyParticipants[] = alreadySelectedNumbers.split(",");
			if (alreadyParticipants != null && alreadyParticipants.length > 0)
				numberOfParticipantsInGroup = alreadyParticipants.length;
			else
				numberOfParticipantsInGroup = 1;

			if ((alreadySelectedNumbers != null)
					&& (alreadySelectedNumbers.length() > 0)) {
				adapter.showCheckbox();
				adapter.notifyDataSetChanged();
			}

			if (cursor != null) {
				cursor.moveToFirst();
			}

			cursor.moveToPosition(prePos);
		}
	}  

	private void onListItemClick(View v, int position, long id) {
		// The item at the tapped position is used as a cursor on that row, and all the column
		// reads below come from it.
		Cursor clickedCursor = (Cursor) lvContacts.getItemAtPosition(position);
		String name = clickedCursor.getString(clickedCursor
				.getColumnIndex("name"));

		String number = clickedCursor.getString(clickedCursor
				.getColumnIndex("data"));

		// A data11 value of 1 marks an app user. Any other value sends the row to the invite
		// screen.
		boolean isZaldatiaUser = (1 == clickedCursor.getInt(clickedCursor
				.getColumnIndex("data11")));

		if (isZaldatiaUser) {
			clickedCursor.getString(clickedCursor
					.getColumnIndex("name_contact_id"));
			clickedCursor.getString(clickedCursor
					.getColumnIndex("name"));
			String contactNumber = clickedCursor.getString(clickedCursor
					.getColumnIndex("data"));
			clickedCursor.getString(clickedCursor
					.getColumnIndex("zaldatia"));
			// A gift screen picks one app user: the contact goes back to it.
			if (getIntent().getBooleanExtra(RESPOND_BACK_ATME_CONTACTS_SELECTION, false)) {
				respondBack(clickedCursor.getString(clickedCursor.getColumnIndex("name_contact_id")), contactNumber, name);
				return;
			}

			Bundle bundle = getIntent().getExtras();
			String alreadyParticipants[] = bundle.getString(
					"alreadySelectedParticipants").split(",");

			// The tapped number is compared, ignoring case, with each existing participant. A
			// match leaves the selection unchanged.
			for (int i = 0; i < alreadyParticipants.length; i++) {
				if (alreadyParticipants[i].equalsIgnoreCase(contactNumber)) {
					return;
				}
			}
			// With the checkboxes shown (adding to a group) a tap checks or unchecks any other
			// app user; otherwise the screen closes without returning a result.
			if (adapter.isCheckboxVisible()) {
				// remove returns the stored name when the number was already checked, so a second
				// tap unchecks it. Keys are numbers, so rows sharing a number share one entry, and
				// LinkedHashMap keeps the order in which they were checked.
				if (selected.remove(contactNumber) == null)
					selected.put(contactNumber, name);
				return;
			}
			finish();
			return;
		} else {
			// Non-app users open the invite screen with their details, and this activity stays
			// underneath.
			startActivity(new Intent(v.getContext(), InviteFriends.class)
					.putExtra(
							"contact_id",
							clickedCursor.getString(clickedCursor
									.getColumnIndex("name_contact_id")))
					.putExtra("contact_name", name)
					.putExtra("is_zaldatia_user",
							isZaldatiaUser)
					.putExtra("phone_number", number));
		}

	}

	private void changeDefaultSearchIcon(Menu menu) {
	}

	/**
	 * Puts the drawable into the search hint as an image span on the second of three spaces, sized
	 * at 1.25 times the text size. For example, 16px text gives a 20px square icon.
	 */
	private void changeSearchIconExpandedMode(SearchView searchView, int searchResource) {
		int autoCompleteTextViewID = R.id.search_src_text;
		SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView
				.findViewById(autoCompleteTextViewID);
		SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
		ssb.append("");
		Drawable dr = getResources().getDrawable(searchResource);
		int size = (int) (searchAutoComplete.getTextSize() * 1.25);
		dr.setBounds(0, 0, size, size);
		ssb.setSpan(new ImageSpan(dr), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		searchAutoComplete.setHint(ssb);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		blRogueSearch = true;
		// Clearing before inflating means a rebuilt menu does not duplicate items.
		menu.clear();
		this.getMenuInflater().inflate(R.menu.menu_group, menu);
		handleSearchActionItem(menu);
		changeDefaultSearchIcon(menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void handleSearchActionItem(Menu menu) {
	}

	/**
	 * Runs before each showing of the menu; in either branch the next item ends up visible.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		blRogueSearch = false;
		if (!isGroupChat
				&& (alreadySelectedNumbers == null || alreadySelectedNumbers
						.length() <= 0)) {
			MenuItem item = menu
					.findItem(AppVenderResource.id.idmenu_selection_next);
			item.setVisible(false);
			item.setVisible(true);

		} else {
			MenuItem item = menu
					.findItem(AppVenderResource.id.idmenu_selection_next);
			item.setVisible(true);
			item.setVisible(true);

		}

		changeDefaultSearchIcon(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home closes the screen. The next item runs onClickNext and then still falls through to
		// the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		if (item.getItemId() == AppVenderResource.id.idmenu_selection_next) {
			onClickNext(null);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the user clicks the next button
	 */
	public void onClickNext(View view) {

		// Both lists come from the selected map, so empty strings mean nothing is checked.
		ArrayList<StringBuilder> dataArray = getSelectedEntries();
		String originalnumbers = dataArray.get(0).toString();
		String originalnames = dataArray.get(1).toString();
		if (originalnumbers.length() == 0 || originalnames.length() == 0) {
			ToastNotificationUtil.showMessageToast(this,
					getString(AppVenderResource.string.please_select_a_contact_first));
			return;
		} else {

			// Strips the trailing comma that getSelectedEntries adds, so "111,222," becomes
			// "111,222".
			if (originalnames.endsWith(","))
				originalnames = originalnames.substring(0, originalnames.length() - 1);

			if (originalnumbers.endsWith(","))
				originalnumbers = originalnumbers.substring(0,
						originalnumbers.length() - 1);

			Bundle bundle = getIntent().getExtras();

			boolean isFromMUCSettingScreen = bundle
					.getBoolean(IS_FROM_GROUP_CHAT_FLOW);

			// Invites go into the existing room named by the contact_number extra, but only while
			// IM is logged in. Otherwise a toast is shown and the screen stays open.
			if (isFromMUCSettingScreen) // add more contacts to MUC
			{

				if (PresenceIMHandler.getInstance().isImLoggedIn()) {
					String roomjid = bundle.getString("contact_number");
					String roomName = bundle.getString("roomSubject");

					MultiUserChat room = com.landeto.app.im.muc.MUCUtil
							.getRoom(roomjid);
					// The task's onPostExecute closes this screen once the invites are sent.
					new InviteParticipantsTask().execute(room, roomName,
							originalnumbers);

				} else {
					ToastNotificationUtil.showMessageToast(Zaldatia.getMainApplciationContext(),
							getString(AppVenderResource.string.lbl_chat_server_not_connected));
				}
			}

			else {

				// The subject is the joined names cut to at most 30 characters; a 42-character
				// list keeps its first 30.
				String roomSubjectForMUC = originalnames.length() >= 30 ? originalnames
						.substring(0, 30)
						: originalnames;

				// Drops spaces and commas, lowercases, and appends the current milliseconds before
				// @ and the MUC domain, so picking the same names twice still gives distinct ids.
				// For example, "Ann Lee,Bob" becomes "annleebob" followed by the time.
				String roomIDForMUC = roomSubjectForMUC.replaceAll(" ", "");
				roomIDForMUC = roomIDForMUC.toLowerCase();
				roomIDForMUC = roomIDForMUC.replaceAll(",", "") + System.currentTimeMillis() + "@"
						+ MUCUtil.MUC_DOMAIN;

				// The generated id is passed as both contact_number and roomName, together with
				// the message_id -1 marker and the isGroupChat flag.
				Intent intent = new Intent(this, MUCGroupNameScreen.class);

				intent.putExtra("message_id", "-1");
				intent.putExtra("contact_name",
						roomSubjectForMUC);
				intent.putExtra("contact_number",
						roomIDForMUC);
				intent.putExtra(PARTICIPANT_NUMBERS, originalnumbers);
				intent.putExtra(PARTICIPANT_NAMES, originalnames);
				intent.putExtra("roomName", roomIDForMUC);
				intent.putExtra("isGroupChat", true);
				startActivity(intent);

				finish();
			}

		}
	}

	/**
	 * Returns two builders: index 0 holds the checked numbers and index 1 their names, each
	 * followed by a comma, in the order they were checked. An empty map gives two empty builders.
	 */
	private ArrayList<StringBuilder> getSelectedEntries() {

		StringBuilder numberbuilder = new StringBuilder();
		StringBuilder namebuilder = new StringBuilder();

		ArrayList<StringBuilder> dataArray = new ArrayList<StringBuilder>();

		Cursor c = adapter.getCursor();

		if (c != null) {
			int oldPos = cursor.getPosition();

			if (c.moveToFirst()) {
				do {
					c.getString(c.getColumnIndex("data"));

				} while (c.moveToNext());
			}

			c.moveToPosition(oldPos);
		}
		for (Map.Entry<String, String> entry : selected.entrySet()) {
			numberbuilder.append(entry.getKey()).append(",");
			namebuilder.append(entry.getValue()).append(",");
		}
		dataArray.add(0, numberbuilder);
		dataArray.add(1, namebuilder);
		return dataArray;
	}

	/**
	 * shutdownNow on both pools interrupts running photo loads and drops queued ones.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(updatePictureReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the cursor held in the field is closed.
		if (cursor != null)
			cursor.close();
		if (executorService != null)
			executorService.shutdownNow();
		if (adapter != null)
			adapter.executorService.shutdownNow();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle and touch scrolling leave the pool running. A fling, the only other state, shuts it
		// down and nulls it, and the next request creates a fresh one.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			for (int i = 0; i < visibleItemCount - 1; i++) {
				view.getChildAt(i);
			}
			break;
		default:
			if (executorService != null) {
				executorService.shutdown();
				executorService.shutdownNow();
				executorService = null;
			}
			break;
		}
	}

	/**
	 * Latest values from onScroll; within this class only visibleItemCount is read, in
	 * onScrollStateChanged.
	 */
	int firstVisibleItem, totalItemCount, visibleItemCount;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.totalItemCount = totalItemCount;
		this.visibleItemCount = visibleItemCount;
	}

	public void loadBitmap(String contactID, ImageView imageView,
			String number, boolean fromNativeOnly) {

		// The cache key is the E.164 number without its leading plus, so +15550100 is looked up as
		// 15550100. On a miss, the raw number is queued for an async load.
		String e164Number = CallUtil.convertToE164(null, number);

		if (e164Number.startsWith("+"))
			e164Number = e164Number.substring(1);
		final Bitmap bitmap = Zaldatia.getBitmapFromMemCache(e164Number);

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}

		else {
			loadImageAsync(imageView, contactID, number, fromNativeOnly);
		}

	}

	private void loadImageAsync(ImageView imageView, String id, String number,
			boolean fromNativeOnly) {
		// Image not in memory cache
		PhotoToLoad photo = new PhotoToLoad(imageView, id, number);
		// Recreates the pool after a fling or destroy has shut it down, so the task is not
		// submitted to a null or terminated executor.
		if (executorService == null || executorService.isShutdown())
			executorService = Executors.newFixedThreadPool(NTHREADS);
		executorService.execute(new ImageLoaderWorker(photo, fromNativeOnly));
	}

	/**
	 * Takes the room, its name and the joined numbers as its three params, in that order. It shows
	 * a non-cancelable progress dialog while working and closes the activity when done.
	 */
	private class InviteParticipantsTask extends
			AsyncTask<Object, String, ArrayList<String>> {

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// An error while dismissing is printed and does not prevent finish.
			try {
				if (progressDialog != null && progressDialog.isShowing())

					progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(AtmeContactsSelectionScreen.this);

			progressDialog
					.setMessage(getString(AppVenderResource.string.str_loading));
			progressDialog.setCancelable(false);
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(Object... params) {

			MultiUserChat room = (MultiUserChat) params[0];
			String roomName = (String) params[1];
			String originalnumbers = (String) params[2];

			// After the invites, it posts a group message to the room from the contact_number
			// extra. A NotConnectedException from that send is swallowed, and the task still
			// finishes.
			MUCUtil.inviteUsersToJoinChatRoom(room, roomName, originalnumbers);
			try {
				MUCUtil.sendMucMessage(getIntent().getExtras().getString(
						"contact_number"), "Group Image updated");
			} catch (SmackException.NotConnectedException e) {
			}

			return null;
		}

	}

}
