/*
 * Lets the user pick contacts from the local contact database, either to open a one-to-one chat,
 * to build a new group chat, or to invite more people into an existing group room. onCreate builds
 * a merged cursor and binds it to a list adapter whose hmChecked map, keyed by phone number, holds
 * each row's check state. Extras from the starting intent decide whether checkboxes start visible
 * and which numbers are already members. A list click either toggles a checkbox under a
 * participant cap, or opens a chat and finishes. The Next action joins the checked numbers and
 * names into comma-separated strings, then sends invitations on a background task or opens the
 * group naming screen, while scroll callbacks drive avatar loading through a memory cache and a
 * replaceable thread pool.
 */
package com.landeto.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.SearchAutoComplete;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.MUCGroupNameScreen;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.task.ImageLoaderWorker;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.widget.ContactSelectionAdapter;
import com.landeto.app.widget.ContactSelectionAdapter.AppContactsViewHolder;
import com.landeto.app.widget.IndexableListView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smackx.muc.MultiUserChat;

import resource.whitelabel.vender.AppVenderResource;

public class ContactSelectionScreen extends ActionBarActivity implements
		OnScrollListener {
	public static final String RESPOND_BACK_ATME_CONTACTS_SELECTION = "respond_back_on_atme_contacts_selection";
	/**
	 * Intent extra keys. The participant keys carry comma-separated numbers and names to the group
	 * naming screen, and the other keys are read from this screen's own starting intent.
	 */
	public static String PARTICIPANT_NAMES = "participantNames";
	public static String PARTICIPANT_NUMBERS = "participantNumbers";
	public static String IS_FROM_GROUP_CHAT_FLOW = "isFromGroupChatScreen";

	public static String KEY_ALREADY_SELECTED_PARTICIPANTS = "alreadySelectedParticipants";
	public static String KEY_IS_FROM_1_TO_1_CHAT = "isFrom1to1chat";

	/**
	 * Merged cursor that the adapter shows; this activity closes it in onDestroy. cursorAllOnly is
	 * its second part and is also handed to the adapter on its own.
	 */
	private Cursor cursor = null;
	private Cursor cursorAllOnly = null;

	IndexableListView lvContacts = null;

	boolean isGroupChat = false;

	ProgressDialog progressDialog = null;
	/**
	 * Five worker threads load avatars. The pool is shut down during a fling and rebuilt on demand
	 * by loadImageAsync, so the field can be null between those points.
	 */
	private final int NTHREADS = 5;
	public ExecutorService executorService = Executors
			.newFixedThreadPool(NTHREADS);

	/**
	 * Comma-separated numbers that are already in the conversation. While it is empty and group
	 * mode is off, the menu shows the Group item instead of Next.
	 */
	String alreadySelectedNumbers = "";
	/**
	 * Running count of participants, existing members included. Clicks keep it between 1 and 11
	 * and refuse new selections once it is above 10.
	 */
	int numberOfParticipantsInGroup = 1;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppVenderResource.layout.contacts_selection_layout);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(AppVenderResource.string.select_contacts));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		lvContacts = (IndexableListView) findViewById(AppVenderResource.id.idlvContacts);
		lvContacts.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				onListItemClick(arg1, arg2, arg3);
			}
		});

		// Runs before the adapter exists, so changeCursor is skipped and the new cursors go
		// straight into the adapter constructor below.
		updateCursor();

		adapter = new ContactSelectionAdapter(getApplicationContext(),
				AppVenderResource.layout.contact_selection_layout, cursor,
				cursorAllOnly, false);
		// Checkboxes start hidden. Either markItemsPreSelected or the Group menu item reveals
		// them.
		adapter.hideCheckbox();
		lvContacts.setAdapter(adapter);
		lvContacts.setFastScrollEnabled(true);
		lvContacts.setOnScrollListener(this);

		// Must come after the adapter is set, because it writes hmChecked and may show the
		// checkboxes.
		markItemsPreSelected();

		// Typing in the filter switches off the adapter's sections and swaps in a cursor of rows
		// whose name contains the typed text.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				adapter.enableSections = false;
				Cursor c = getFilteredCursor(constraint.toString());
				return c;
			}
		});

	}

	private void respondBack(String id, String contactNumber, String name) {
	}

	/**
	 * Returns one row per number from contact_numbers, left-joined to its name. Only 7210 adds a
	 * filter; any other value, such as 7211, returns every row.
	 */
	private Cursor getCursor(int dataType) {

		String query = "SELECT * FROM contact_numbers LEFT JOIN contact_names ON data_contact_id=name_contact_id";

		// 7210: only contacts registered with the app
		if (dataType == 7210) {
			query += " WHERE data11 = 1";
		}

		// Case-insensitive collation makes "alice" sort before "Bob" instead of after every
		// capitalised name.
		query += " ORDER BY name collate nocase";

		Cursor cursor = DBWrapper.getInstance().executeRawQuery(query);
		return cursor;
	}

	private Cursor getFilteredCursor(String strText) {

		// escape quotes so the search text cannot break out of the literal
		String escapedText = strText == null ? null : strText.replace("'", "''");

		String query = "SELECT * FROM contact_numbers LEFT JOIN contact_names ON data_contact_id=name_contact_id";
		// After escaping, the search text O'Neil becomes the pattern '%O''Neil%', which matches
		// any name containing O'Neil.
		query += " WHERE name LIKE '%" + escapedText + "%'";
		query += " ORDER BY name collate nocase";

		Cursor cursor = DBWrapper.getInstance().executeRawQuery(query);
		return cursor;
	}

	/**
	 * Registered rows come first, followed by every row. A registered number therefore appears
	 * twice in the merged cursor, and getSelectedEntries removes such repeats.
	 */
	private void updateCursor() {
		Cursor app_cur = getCursor(7210);
		cursorAllOnly = getCursor(7211);
		cursor = new MergeCursor(new Cursor[] { app_cur, cursorAllOnly });
		if (adapter != null)
			adapter.changeCursor(cursor);
	}

	/**
	 * marking already participants pre Selected
	 */
	private void markItemsPreSelected() {
		// Only acts when the screen was opened from a one-to-one chat or from the group chat flow.
		// It saves the cursor position and restores it once the marking is done.
		Bundle extras = getIntent().getExtras();
		boolean isFrom1to1Chat = extras.getBoolean(KEY_IS_FROM_1_TO_1_CHAT);
		boolean isFromGroupChatFlow = extras
				.getBoolean(IS_FROM_GROUP_CHAT_FLOW);
		if (isFrom1to1Chat || isFromGroupChatFlow) {

			int prePos = 0;

			if (cursor != null)
				prePos = cursor.getPosition();

			alreadySelectedNumbers = extras
					.getString(KEY_ALREADY_SELECTED_PARTICIPANTS);

			// Counts existing members from the split. For example, "111,222" gives 2, and an empty
			// string still splits into one element, giving 1.
			String[] alreadyParticipants = alreadySelectedNumbers.split(",");

			if (alreadyParticipants != null && alreadyParticipants.length > 0) {
				numberOfParticipantsInGroup = alreadyParticipants.length;
			} else {
				numberOfParticipantsInGroup = 1;
			}

			if (alreadySelectedNumbers != null
					&& alreadySelectedNumbers.length() > 0) {
				adapter.showCheckbox();
				adapter.notifyDataSetChanged();
			}

			// For each existing participant, scans rows from the top until the data column matches
			// ignoring case, records that number in hmChecked, stops at the first match, then
			// rewinds for the next participant. The cost is participants times rows.
			if (cursor != null && cursor.moveToFirst()) {
				
				for (int i = 0; i < alreadyParticipants.length; i++) {
					do {
						String number = cursor.getString(cursor
								.getColumnIndex("data"));

						if (number.equalsIgnoreCase(alreadyParticipants[i])) {
							String strId = cursor.getString(cursor
									.getColumnIndex("_id"));
							if (adapter.hmChecked.containsKey(strId)) {
								boolean checked = adapter.hmChecked.get(strId);
								adapter.hmChecked.put(number, !checked);
							} else {
								adapter.hmChecked.put(number, true);
							}
							break;
						}
					} while (cursor.moveToNext());
					cursor.moveToFirst();
				}
			}
			cursor.moveToPosition(prePos);
		}
	}


	/**
	 * on item click
	 * 
	 * if check boxes are shown, toggles the selection of the contact,
	 * otherwise opens the chat with it
	 */
	private void onListItemClick(View v, int position, long id) {
		// The list item is the adapter's cursor moved to the clicked row. A data11 value of 1
		// marks a registered user.
		Cursor c = (Cursor) lvContacts.getItemAtPosition(position);

		String cname = c.getString(c
				.getColumnIndex("name"));
		String number = c.getString(c
				.getColumnIndex("data"));
		int is_rq_user = c
				.getInt(c
						.getColumnIndex("data11"));
		boolean isZaldatiaUser = 1 == is_rq_user;
		String contactID = c.getString(c
				.getColumnIndex("name_contact_id"));
		String contactNumber = number;
		String contactName = cname;
		c.getString(c
				.getColumnIndex("zaldatia"));

		String alreadySelected = getIntent().getExtras().getString(
				"alreadySelectedParticipants");
		String[] alreadyParticipants = alreadySelected == null ? new String[0]
				: alreadySelected.split(",");

		// A click on a number that is already in the conversation does nothing at all, so existing
		// members cannot be toggled off.
		for (int i = 0; i < alreadyParticipants.length; i++) {
			if (alreadyParticipants[i].equalsIgnoreCase(number)) {
				return;
			}
		}

		// Checkbox mode. Unchecking lowers the count, and checking raises it unless the count is
		// already above 10. For example, at a count of 10 a new tap is accepted and the count
		// becomes 11; the next new tap only shows the limit toast.
		if (adapter.isCheckboxVisible()) {
			if (adapter.hmChecked.containsKey(number)) {
				boolean checked = adapter.hmChecked.get(number);

				if (checked)
					numberOfParticipantsInGroup = numberOfParticipantsInGroup - 1;
				else {
					if (numberOfParticipantsInGroup > 10) {
						numberOfParticipantsInGroup = 11;
						ToastNotificationUtil
								.showMessageToast(
										this,
										getString(AppVenderResource.string.lbl_participant_limit_reached));
						return;
					}
					numberOfParticipantsInGroup = numberOfParticipantsInGroup + 1;
				}

				// Keeps the count from falling below 1 when members are unchecked.
				if (numberOfParticipantsInGroup <= 1) {
					numberOfParticipantsInGroup = 1;
				}

				adapter.hmChecked.put(number, !checked);
			} else {
				if (numberOfParticipantsInGroup > 10) {
					numberOfParticipantsInGroup = 11;
					ToastNotificationUtil
							.showMessageToast(
									this,
									getString(AppVenderResource.string.lbl_participant_limit_reached));
					return;
				}
				adapter.hmChecked.put(number, true);
				numberOfParticipantsInGroup = numberOfParticipantsInGroup + 1;

				// Caps the count at 11, the same value the refusal branches store.
				if (numberOfParticipantsInGroup > 10) {
					numberOfParticipantsInGroup = 11;
				}
			}
			adapter.notifyDataSetChanged();
		} else {
			// non-group chat flow
			 if (isZaldatiaUser) {
				
				// Registered users get a one-to-one chat window. The number is converted to E.164
				// and used as both the contact number and the room name.
				contactNumber = CallUtil.convertToE164(null, contactNumber);
				Intent chatIntent = new Intent(getApplicationContext(),
						ChatWindow.class);

				chatIntent.putExtra("message_id", -1);
				chatIntent.putExtra("seen", 1);
				chatIntent.putExtra("contact_name", contactName);
				chatIntent.putExtra("contact_number", contactNumber);
				chatIntent.putExtra("roomName", contactNumber);
				chatIntent.putExtra("chat_status", true);
				chatIntent.putExtra("sms_rate", "-1");

				startActivity(chatIntent);
			} else {
				respondBack(contactID, contactNumber, contactName);
			}

			// Both non-group branches end the picker, so it does not stay on the back stack.
			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Next is shown once group mode is on or existing participants were passed in. Otherwise
		// only the Group item is shown.
		blRogueSearch = false;
		if (!isGroupChat
				&& (alreadySelectedNumbers == null || alreadySelectedNumbers
						.length() <= 0)) {
			menu.findItem(AppVenderResource.id.idmenu_selection_next)
					.setVisible(false);
			menu.findItem(AppVenderResource.id.idmenu_group).setVisible(true);
		} else {
			menu.findItem(AppVenderResource.id.idmenu_selection_next)
					.setVisible(true);
			menu.findItem(AppVenderResource.id.idmenu_group).setVisible(false);
		}

		changeDefaultSearchIcon(menu);

		return true;
	}

	private void changeDefaultSearchIcon(Menu menu) {
		
	}

	/**
	 * The hint is three spaces, and an ImageSpan replaces the middle character, index 1 to 2, with
	 * the icon. The icon is sized to 1.25 times the text size, so 16 px text gives a 20 px square.
	 */
	private void changeSearchIconExpandedMode(SearchView sv, int resource) {
		SearchAutoComplete autoComplete = (SearchAutoComplete) sv
				.findViewById(AppVenderResource.id.search_src_text);
		// Text to display as hint to user
		String hint = "   ";
		SpannableStringBuilder ssb = new SpannableStringBuilder(hint);
		hint = "";
		ssb.append(hint);

		// Add the icon as an spannable
		Drawable icon = getResources().getDrawable(resource);
		int textSize = (int) (autoComplete.getTextSize() * 1.25);
		icon.setBounds(0, 0, textSize, textSize);
		ssb.setSpan(new ImageSpan(icon), 1, 2,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Set the new hint text
		autoComplete.setHint(ssb);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		blRogueSearch = true;
		// Clearing first keeps repeated calls from adding duplicate items before the menu is
		// inflated again.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(AppVenderResource.menu.menu_group, menu);
		handleSearchActionItem(menu);
		changeDefaultSearchIcon(menu);

		return super.onCreateOptionsMenu(menu);
	}

	private void handleSearchActionItem(Menu menu) {
	}

	/**
	 * Home closes the screen. The Group item switches to checkbox mode and invalidates the menu,
	 * so onPrepareOptionsMenu swaps Group for Next.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:

			break;
		}

		if (item.getItemId() == AppVenderResource.id.idmenu_group) {
			isGroupChat = true;
			adapter.showCheckbox();
			adapter.notifyDataSetChanged();

			ActivityCompat.invalidateOptionsMenu(this);

		} else if (item.getItemId() == AppVenderResource.id.idmenu_selection_next) {
			onClickNext(null);
		}
		return super.onOptionsItemSelected(item);
	}
	
	boolean blRogueSearch = true;

	private ContactSelectionAdapter adapter;

	/**
	 * Needs at least one checked contact. The trailing comma left by getSelectedEntries is
	 * trimmed, so "111,222," becomes "111,222".
	 */
	public void onClickNext(View view) {
		ArrayList<StringBuilder> dataArray = getSelectedEntries();
		String originalNumbers = dataArray.get(0).toString();
		String originalNames = dataArray.get(1).toString();

		if (originalNumbers.length() == 0 || originalNames.length() == 0) {
			ToastNotificationUtil.showMessageToast(this,
					getString(AppVenderResource.string.please_select_a_contact_first));
			return;
		}

		if (originalNames.endsWith(",")) {
			originalNames = originalNames.substring(0,
					originalNames.length() - 1);
		}
		if (originalNumbers.endsWith(",")) {
			originalNumbers = originalNumbers.substring(0,
					originalNumbers.length() - 1);
		}

		Bundle extras = getIntent().getExtras();

		boolean isFromMUCSettingScreen = extras
				.getBoolean(IS_FROM_GROUP_CHAT_FLOW);
		// In the group chat flow, invitations go to the existing room named by the contact_number
		// extra. This requires an IM login; without one, only a toast is shown.
		if (isFromMUCSettingScreen) {
			if (PresenceIMHandler.getInstance().isImLoggedIn()) {
				String roomjid = extras.getString("contact_number");
				String roomName = extras.getString("roomSubject");
				MultiUserChat room = MUCUtil.getRoom(roomjid);
				InviteParticipantsTask task = new InviteParticipantsTask();
				task.execute(room, roomName, originalNumbers);
			} else {
				ToastNotificationUtil
						.showMessageToast(
								Zaldatia.context,
								getString(AppVenderResource.string.lbl_chat_server_not_connected));
			}

		} else {

			// The room name is the joined names cut to 30 characters. A 45-character list keeps
			// its first 30 characters, while a 20-character list is used whole.
			int tillDigits = 30;

			if (tillDigits > originalNames.length()) {
				tillDigits = originalNames.length();
			}
			String roomName = originalNames;
			if (originalNames.length() >= 30) {
				roomName = roomName.substring(0, tillDigits);
			}

			// The room address strips spaces and commas, lowercases the result, then appends the
			// current milliseconds and the MUC domain. For example, "Ann,Bob" gives annbob
			// followed by the millisecond value, then "@" and the domain.
			String roomjid = roomName.replaceAll(" ", "").toLowerCase()
					.replaceAll(",", "")
					+ System.currentTimeMillis()
					+ "@"
					+ MUCUtil.MUC_DOMAIN;

			Intent chatIntent = new Intent(this, MUCGroupNameScreen.class);
			chatIntent.putExtra("message_id", "-1");
			chatIntent.putExtra("contact_name", roomName);
			chatIntent.putExtra("contact_number", roomjid);
			chatIntent.putExtra(PARTICIPANT_NUMBERS, originalNumbers);
			chatIntent.putExtra(PARTICIPANT_NAMES, originalNames);
			chatIntent.putExtra("roomName", roomjid);
			chatIntent.putExtra("isGroupChat", true);
			startActivity(chatIntent);
			finish();
		}

	}

	/**
	 * Walks the adapter's current cursor, which may be a filtered one, and collects rows whose
	 * data column is checked in hmChecked. Index 0 of the result holds the numbers and index 1 the
	 * names.
	 */
	private ArrayList<StringBuilder> getSelectedEntries() {
		StringBuilder numberbuilder = new StringBuilder();
		StringBuilder namebuilder = new StringBuilder();
		ArrayList<StringBuilder> dataArray = new ArrayList<StringBuilder>();
		ArrayList<String> addedNumbers = new ArrayList<String>();

		String colname = "data";

		Cursor c = adapter.getCursor();

		if (c != null) {
			int oldPos = c.getPosition();

			if (c.moveToFirst()) {
				do {
					String contactID = c.getString(c
							.getColumnIndex("data"));

					if (adapter.hmChecked.containsKey(contactID)
							&& adapter.hmChecked.get(contactID)) {

						String data = c.getString(c.getColumnIndex(colname));
						Bundle extras = getIntent().getExtras();
						String alreadySelectedNumbers = extras
								.getString(KEY_ALREADY_SELECTED_PARTICIPANTS);

						String[] alreadyParticipants = alreadySelectedNumbers == null ? new String[0]
								: alreadySelectedNumbers.split(",");
						boolean isAlreadyRegisteredParticipants = false;
						boolean isFrom1to1Chat = extras
								.getBoolean(KEY_IS_FROM_1_TO_1_CHAT);
						// Existing members are skipped unless the screen came from a one-to-one
						// chat. In that case the current partner is included in the new group.
						if (!isFrom1to1Chat) {
							for (int i = 0; i < alreadyParticipants.length; i++) {
								if (alreadyParticipants[i]
										.equalsIgnoreCase(data)) {
									isAlreadyRegisteredParticipants = true;
									break;
								}

							}
						}
						// addedNumbers drops the second copy of a number that the merged cursor
						// lists twice.
						if (!isAlreadyRegisteredParticipants
								&& !addedNumbers.contains(data)) {

							addedNumbers.add(data);
							numberbuilder.append(data);
							String name = c
									.getString(c
											.getColumnIndex("name"));
							namebuilder.append(name);

							// A comma follows each entry unless its row is the cursor's last row,
							// so the strings can end with a comma that onClickNext trims.
							if (!c.isLast()) {
								numberbuilder.append(",");
								namebuilder.append(",");
							}

						}
					}
				} while (c.moveToNext());
			}
			// Restores the row position that the adapter's cursor had before the walk.
			c.moveToPosition(oldPos);
		}

		dataArray.add(0, numberbuilder);
		dataArray.add(1, namebuilder);

		return dataArray;
	}

	/**
	 * Closes the merged cursor and stops any pending avatar loads before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (cursor != null)
			cursor.close();
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}
		super.onDestroy();

	}

	/**
	 * Written by onScroll and read by onScrollStateChanged to know how many children are on
	 * screen.
	 */
	int firstVisibleItem, totalItemCount, visibleItemCount;

	/**
	 * When scrolling is idle or under touch, loads the avatar of each visible child from its view
	 * holder. During a fling the pool is shut down and pending loads are dropped, and
	 * loadImageAsync rebuilds it later.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			for (int i = 0; i < visibleItemCount; i++) {
				View vg = view.getChildAt(i);
				AppContactsViewHolder holder = (AppContactsViewHolder) vg
						.getTag();
				String id = holder.avatarInfo.contactID;
				String contactNumber = holder.avatarInfo.contactNumber;
				boolean blFromNative = holder.avatarInfo.blFromNative;
				loadBitmap(id, holder.image, contactNumber, blFromNative);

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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.totalItemCount = totalItemCount;
		this.visibleItemCount = visibleItemCount;
	}

	/**
	 * The cache key drops a leading plus sign, so "+123" and "123" share an entry. A cache hit is
	 * shown at once; otherwise the load goes to the pool using that stripped key.
	 */
	public void loadBitmap(String contactID, ImageView imageView, String number,
			boolean blFromNative) {
		String imageKey = "";

		if (number.startsWith("+")) {
			imageKey = number.substring(1);
		} else {
			imageKey = number;
		}

		final Bitmap bitmap = Zaldatia.getBitmapFromMemCache(imageKey);

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);

		} else {
			loadImageAsync(imageView, contactID, imageKey, blFromNative);

		}
	}

	private void loadImageAsync(ImageView imageView, String id, String number,
			boolean blFromNative) {
		PhotoToLoad p = new PhotoToLoad(imageView, id, number);
		// Recreates the pool when a fling or onDestroy has shut it down or cleared it.
		if (executorService == null || executorService.isShutdown()) {
			executorService = Executors.newFixedThreadPool(NTHREADS);
		}
		executorService.execute(new ImageLoaderWorker(p, blFromNative));
	}

	/**
	 * Takes the room, the room name and the comma-separated numbers, in that order. It shows a
	 * non-cancelable dialog while invitations are sent, then dismisses it and closes the screen.
	 */
	private class InviteParticipantsTask extends
			AsyncTask<Object, String, ArrayList<String>> {

		protected ArrayList<String> doInBackground(Object... params) {

			MultiUserChat room = (MultiUserChat) params[0];
			String roomName = (String) params[1];
			String originalNumbers = (String) params[2];

			MUCUtil.inviteUsersToJoinChatRoom(room, roomName, originalNumbers);
			return null;
		}

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ContactSelectionScreen.this);
			progressDialog.setMessage(getString(AppVenderResource.string.str_loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			
			// Dismissal is wrapped, so any exception there is only printed and finish still runs.
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			finish();

		}

	}

}
