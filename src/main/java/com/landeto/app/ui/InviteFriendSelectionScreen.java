/*
 * Shows a searchable list of contacts from the local database, lets the user check entries, and
 * then returns or forwards the chosen numbers and names. onCreate builds the adapter, loads rows
 * through updateCursor with a data11 filter, and pre-checks any numbers passed in under
 * contact_numbers. It then rebuilds numberList and nameList from those checks with
 * getSelectedEntries. Each tap goes through onListItemClick, which keeps adapter.hmChecked,
 * numberList and nameList in step, enforces the stored invite limit and toggles the done icon.
 * onClickNext opens a chat with the first selected contact, starts InviteFriends, or sets the
 * result for the caller, and then finishes.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.log.Logger;
import com.landeto.app.ui.adapter.InviteSelectionAdapter;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.ArrayList;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Activity that asks the user to select one or more of their friends
 * 
 */

public class InviteFriendSelectionScreen extends ActionBarActivity {

	/**
	 * Holds the current query result. updateCursor replaces it on every filter change,
	 * onListItemClick and getSelectedEntries read it, and onDestroy closes whichever cursor is
	 * current at that point.
	 */
	private Cursor cursor = null;
	/**
	 * Maximum heap size in kilobytes; for example, a 64 MB heap gives 65536, and cacheSize below
	 * is then 8192.
	 */
	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	// Use 1/8th of the available memory for this memory cache.
	final int cacheSize = maxMemory / 8;

	ListView list = null;
	EditText etSearchView;
	ProgressDialog progressDialog = null;
	boolean isFromMoreFragment = false;
	boolean isSelectContactToChat = false;

	/**
	 * Cap on how many contacts can be checked in invite mode, read from the app_invite_limit
	 * preference in onCreate; with the default of 0, onListItemClick refuses every new check.
	 */
	private int MAX_INVITE_LIMIT = 0;

	ImageView ivDone;
	TextView tvTopHeadingCounter;
	String title;
	private InviteSelectionAdapter adapter;
	/**
	 * numberList and nameList are parallel lists: index i of nameList is the name for index i of
	 * numberList. onClickNext sends both as they stand.
	 */
	ArrayList<String> numberList = new ArrayList<String>();
	ArrayList<String> nameList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_contacts_selection_layout);

		title = "    " + getString(R.string.select_contacts);

		// Both flags stay false when the activity starts without extras; isSelectContactToChat
		// switches the whole screen to single-pick chat mode.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isSelectContactToChat = extras
					.getBoolean(IntentExtraKeys.EXTRA_SELECT_CONTACT_TO_CHAT);
			isFromMoreFragment = extras
					.getBoolean(IntentExtraKeys.EXTRA_FROM_MORE_FRAGMENT);
		}

		ivDone = (ImageView) findViewById(R.id.iv_done);
		tvTopHeadingCounter = (TextView) findViewById(R.id.tv_top_heading);
		list = (ListView) findViewById(R.id.idlvContacts);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				onListItemClick(view, position, id);

			}
		});

		// The adapter starts with a null cursor because updateCursor, called next, supplies the
		// rows once the adapter exists; the name column is bound to the contact-name text view.
		adapter = new InviteSelectionAdapter(getApplicationContext(),
				R.layout.invite_friends_layout, cursor, new String[] { "name" },
				new int[] { R.id.tv_app_contact_name },
				0, false);
		adapter.showCheckbox();

		// Chat mode lists only rows with data11 = 1 and invite mode only rows with data11 = 0; the
		// search listener keeps the same split.
		if (isSelectContactToChat) {
			updateCursor("data11 = 1");
		} else {
			updateCursor("data11 = 0");
		}
		// Numbers handed in under contact_numbers are pre-checked, keyed by the number string, the
		// same key onListItemClick uses.
		if (getIntent().getExtras() != null) {
			ArrayList<String> numbers = getIntent().getExtras().getStringArrayList("contact_numbers");
			if (numbers != null) {
				if (!numbers.isEmpty()) {
					for (int i = 0; i < numbers.size(); i++) {
						adapter.hmChecked.put(numbers.get(i).toString(),
								true);
					}
				}
			}
		}
		list.setAdapter(adapter);

		// The done icon is visible only while at least one number is checked; onListItemClick
		// applies the same rule again after each tap.
		if (adapter.hmChecked.isEmpty()) {
			ivDone.setVisibility(View.INVISIBLE);
		} else {
			ivDone.setVisibility(View.VISIBLE);
		}

		if (isSelectContactToChat) {
			tvTopHeadingCounter.setText(getString(R.string.lbl_chat));
		} else {
			// The invite heading shows the count; for example, three pre-checked numbers give the
			// title with " (3)".
			if (adapter.hmChecked.size() > 0) {
				tvTopHeadingCounter.setText(getString(
						R.string.ttl_invite_select_contacts,
						" (" + adapter.hmChecked.size() + ")"));
			} else {
				tvTopHeadingCounter
						.setText(getString(R.string.ttl_invite_select_contacts_0));
			}
		}
		final TextView tvSearchHint = (TextView) findViewById(R.id.tv_search_hint);
		etSearchView = (EditText) findViewById(R.id.et_search_view);

		// The hint view sits over the search field. Tapping either view hides the hint and shows
		// the text cursor, and tapping the hint also focuses the field and asks for the soft
		// keyboard.
		etSearchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tvSearchHint.setVisibility(View.GONE);
				etSearchView.setCursorVisible(true);
			}
		});

		tvSearchHint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tvSearchHint.setVisibility(View.GONE);
				etSearchView.requestFocus();
				etSearchView.setCursorVisible(true);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etSearchView, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		// Filter Contacts
		etSearchView.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Each edit runs the query again with the full text as a substring match on name and
			// keeps the chat or invite split; an empty field gives LIKE '%%', which matches every
			// non-null name.
			public void afterTextChanged(Editable s) {
				String text = etSearchView.getText().toString();
				if (text.length() > 2) {
					String[] arguments = { text };
				}

				// escape quotes so the search text stays inside the SQL literal
				String escapedText = text.replace("'", "''");
				if (isSelectContactToChat) {
					updateCursor("name LIKE '%" + escapedText + "%' AND data11 = 1");
				} else {
					updateCursor("name LIKE '%" + escapedText + "%' AND data11 = 0");
				}

			}

		});

		MAX_INVITE_LIMIT = ZaldatiaPreference.getAppPrefs().getInt(
				"app_invite_limit", 0);

		// Rebuilds numberList and nameList from the pre-checked numbers by scanning the cursor
		// loaded above, so it must run after updateCursor. Checked numbers that are not in the
		// current rows stay checked but get no list entry.
		if (adapter.hmChecked != null && !adapter.hmChecked.isEmpty()) {
			getSelectedEntries();
		}
		
		Zaldatia.activityResumed();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard from the search field whenever the screen leaves the foreground.
		hideSoftKeyboard(etSearchView);
	}

	public void hideSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void onInviteDoneClicked(View view) {
		onClickNext();
	}

	public void onBackClicked(View view) {
		super.onBackPressed();
	}

	/**
	 * Joins contact_names and contact_numbers on the contact id, skips empty numbers, adds the
	 * caller's condition with AND, and sorts by name without regard to case; a null condition
	 * gives the unfiltered list. The new cursor is stored in the shared field and passed to the
	 * adapter only once the adapter exists.
	 */
	private void updateCursor(String condition) {

		String query = "SELECT * FROM contact_names,contact_numbers WHERE name_contact_id = data_contact_id AND data!=\"\"";
		if (condition != null)
			query = query + " AND " + condition;
		query = query + " ORDER BY name collate nocase";
		Logger.i("Query= " + query);
		DBWrapper dbWrapper = DBWrapper.getInstance(getApplicationContext());
		cursor = dbWrapper.executeRawQuery(query);

		if (adapter != null) {
			adapter.changeCursor(cursor);
		}
	}

	private void onListItemClick(View v, int position, long id) {
		// Moves the shared cursor to the tapped row, so the list position maps to the row the
		// adapter drew; this holds only while the field and the adapter share the same cursor.
		cursor.moveToPosition(position);

		final String contactNumber = cursor.getString(cursor
				.getColumnIndex("data"));
		final String contactName = cursor
				.getString(cursor.getColumnIndex("name"));

		// Chat mode allows one contact. If something is already selected, all three collections
		// are cleared and refilled with the tapped contact, so tapping a checked contact again
		// leaves it selected.
		if (isSelectContactToChat) {
			if (adapter.isCheckboxVisible()) {
				
				if(!adapter.hmChecked.isEmpty() && !numberList.isEmpty()){
					adapter.hmChecked.clear();
					numberList.clear();
					nameList.clear();
					numberList.add(contactNumber);
					nameList.add(contactName);
					adapter.hmChecked.put(contactNumber, true);
				}else{
					adapter.hmChecked.put(contactNumber, true);
					numberList.add(contactNumber);
					nameList.add(contactName);
				}
				adapter.notifyDataSetChanged();
			}
			
		} else {
			
			if (adapter.isCheckboxVisible()) {

				if (adapter.hmChecked.containsKey(contactNumber)) {
					adapter.hmChecked.remove(contactNumber);
				} else {
					// Refuses a new check once the count reaches the limit. For example, with a
					// limit of 5 and 5 already checked, the toast shows and the method returns
					// before the lists, heading or done icon change. Unchecking is never limited.
					if (adapter.hmChecked.size() >= MAX_INVITE_LIMIT) {
						ToastNotificationUtil.showMessageToast(
								getApplicationContext(),
								getString(R.string.invite_limit_validation,
										MAX_INVITE_LIMIT));
						return;
					}
					adapter.hmChecked.put(contactNumber, true);
				}

				adapter.notifyDataSetChanged();
			}

			// numberList and nameList toggle along with hmChecked. The name is removed at the
			// index of its number.
			if (numberList.contains(contactNumber)) {
				// indexOf is read before the number is removed, because removing the number first
				// would lose the position of the matching name.
				nameList.remove(numberList.indexOf(contactNumber));
				numberList.remove(contactNumber);

			} else {
				numberList.add(contactNumber);
				nameList.add(contactName);
			}
			// The heading count follows hmChecked, not numberList.
			if (adapter.hmChecked.size() > 0) {
				tvTopHeadingCounter.setText(getString(
						R.string.ttl_invite_select_contacts,
						" (" + adapter.hmChecked.size() + ")"));
			} else {
				tvTopHeadingCounter
						.setText(getString(R.string.ttl_invite_select_contacts_0));
			}
		}

		if (adapter.hmChecked.isEmpty()) {
			ivDone.setVisibility(View.INVISIBLE);
		} else {
			ivDone.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Runs from the done icon, which is visible only while something is checked. Both lists go out
	 * under phone_number and display_name. In chat mode the first number is converted to E.164 and
	 * used as both the contact number and the room name of a one-to-one chat.
	 */
	public void onClickNext() {

		Bundle data = new Bundle();
		data.putStringArrayList("phone_number", numberList);
		data.putStringArrayList("display_name", nameList);
		
		if(isSelectContactToChat){
			
			String phoneNumber = CallUtil.convertToE164(getApplicationContext(), numberList.get(0));
			

			Intent iChat = new Intent(getApplicationContext(),
					ImprovedChatWindow.class);

			iChat.putExtra("message_id", -1);
			iChat.putExtra("seen", 1);
			iChat.putExtra("contact_name", nameList.get(0));
			iChat.putExtra("from_screen", "conversation");
			iChat.putExtra("contact_number", phoneNumber);
			iChat.putExtra("isGroupChat", false);
			iChat.putExtra("roomName",phoneNumber);
			iChat.putExtra("chat_status", true);
			iChat.putExtra("sms_rate", "-1");
			startActivity(iChat);
			
		}else{
			
			if (isFromMoreFragment) {
				Intent mIntent = new Intent(this, InviteFriends.class);
				mIntent.putExtras(data);
				startActivity(mIntent);
			} else {
				Intent mIntent = new Intent();
				mIntent.putExtras(data);
				// The result is set on the parent activity when this one is embedded in a parent,
				// and on this activity otherwise.
				if (getParent() == null) {
					setResult(Activity.RESULT_OK, mIntent);
				} else {
					getParent().setResult(Activity.RESULT_OK, mIntent);
				}
			}
			
		}
			
		// Finishes in every mode, so either the caller receives the result set above or the next
		// screen replaces this one.
		finish();
	}

	/**
	 * Walks every row of the current cursor and appends the number and name of each checked row
	 * not already in numberList. The contains check adds a number only once even when several rows
	 * share it.
	 */
	private void getSelectedEntries() {

		String colname = "data";
		if (cursor != null) {

			int oldPost = cursor.getPosition();
			if (cursor.moveToFirst()) {
				do {

					String contactNum = cursor.getString(cursor
							.getColumnIndex(colname));

					if (adapter.hmChecked.containsKey(contactNum)) {

						String data = cursor.getString(cursor
								.getColumnIndex(colname));

						if (!numberList.contains(data)) {
							numberList.add(data);

							String name = cursor.getString(cursor
									.getColumnIndex("name"));
							nameList.add(name);
						}

					}

				} while (cursor.moveToNext());
			}
			// Restores the earlier position so later taps still map list positions to the right
			// rows.
			cursor.moveToPosition(oldPost);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the last cursor and stops the adapter's background work before the activity goes
		// away; shutdownNow also interrupts tasks that are running.
		if (cursor != null) {
			cursor.close();
		}
		if (adapter != null && adapter.executorService != null) {
			adapter.executorService.shutdownNow();
		}
		super.onDestroy();
	}

}
