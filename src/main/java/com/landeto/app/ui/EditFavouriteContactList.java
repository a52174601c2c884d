/*
 * Shows every row of the contact_names table, sorted by name ignoring case, as a multiple-choice
 * list. Each tap toggles a row and moves the contact between two static maps keyed by name: one
 * for selected contacts and one for removed ones. OK turns both maps into comma-separated name and
 * contact-id lists and returns them as the activity result, to the parent activity when there is
 * one, then clears both maps and finishes. Back clears them too. Because the maps are static, a
 * selection outlives the activity unless the launching intent leaves the clear-map extra at its
 * default of true.
 */
package com.landeto.app.ui;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.InvitationSenderTask;
import com.landeto.app.ui.MultiContactScreen.ContactSelected;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.widget.FavouriteListAdapter;
import com.landeto.app.widget.ZaldatiaDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class EditFavouriteContactList extends ListActivity implements ITaskListener<String>
{

	/**
	 * Of these intent extra keys, only SUPPORT_CLEAR_MAP_KEY is read in this class (in onCreate).
	 */
	public static final String SUPPORT_MULTI_LIST_KEY = "support_multi_list";
	public static final String SUPPORT_CLEAR_MAP_KEY = "support_clear_map";
	public static final String SUPPORT_INVITE_TEXT_KEY = "support_invite_text_key";
	public static final String SUPPORT_RESPONSE_BACK_KEY = "support_response_back";
	public static final String SUPPORT_SEND_KEY = "support_send_key";

	private QueryHandler queryHandler;

	private EditText searchText;

	private FavouriteListAdapter favouriteListAdapter;

	private Button doneButton;

	private boolean supportMultiList;

	private boolean clearMap;

	private boolean supportResponseBack;

	private boolean supportSend;

	private String inviteText;

	/**
	 * Cursor handed to the adapter; row clicks move it to read values and then put it back.
	 */
	private Cursor cursor;

	/**
	 * Static, so it survives between instances of this screen and is passed to the adapter. Keys
	 * are display names, so two contacts with the same name share one entry and the later one
	 * wins.
	 */
	private static Map<String, ContactSelected> selectedContactMap = new HashMap<String, ContactSelected>();

	/**
	 * Also static; cleared with the selection on Back or on a successful OK.
	 */
	private static Map<String, ContactSelected> removedContactMap = new HashMap<String, ContactSelected>();

	StringBuffer removedNames = new StringBuffer();


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_favourite_contact_list);
		View viewTopHeader = findViewById(R.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(HeaderUtils.HeaderTypes.E_EDIT_FAV_SCREEN, viewTopHeader);
		supportResponseBack = true;
		supportMultiList = true;
		// Defaults to true, so the selection starts empty unless the caller passes false to keep
		// the previous one.
		clearMap = getIntent().getBooleanExtra(SUPPORT_CLEAR_MAP_KEY, true);
		// The adapter starts without a cursor; setContactsList supplies one at the end of
		// onCreate.
		favouriteListAdapter = new FavouriteListAdapter(this, null, selectedContactMap, supportMultiList,R.layout.edit_favourite_contact_item);

		setListAdapter(favouriteListAdapter);
		favouriteListAdapter.setEditable(false);
		if (clearMap)
			selectedContactMap.clear();
		if (supportMultiList)
		{
			// Rows must not take focus, or the list would not deliver clicks to onListItemClick.
			getListView().setItemsCanFocus(false);
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
		setContactsList(null);
	}

	public void onTopBarBackClicked(View view)
	{
		finish();

	}

	private void setContactsList(String extraCondition)
	{
		// Reads all columns of every row, ordered by name ignoring case. changeCursor then swaps
		// it into the adapter.
		cursor = DBWrapper.getInstance().query("contact_names", null, null, null, "name COLLATE NOCASE");
		favouriteListAdapter.changeCursor(cursor);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The position is saved and restored at the end so the adapter's cursor is left where it
		// was before the clicked row was read.
		int prvPosition = cursor.getPosition();
		cursor.moveToPosition(position);
		CheckedTextView checkedTextView = (CheckedTextView) v.findViewById(android.R.id.text1);
		// The new state is the inverse of what the row's view shows, not of the list's own record.
		getListView().setItemChecked(position, !checkedTextView.isChecked());

		if (supportMultiList)
		{
			String name = cursor.getString(cursor.getColumnIndex("name"));
			// Checking adds the contact to the selection and drops it from the removed map;
			// unchecking does the reverse. Example: tapping "Ann" once gives selected {Ann},
			// removed {}; tapping again gives selected {}, removed {Ann}.
			if (l.isItemChecked(position) == true)
			{
				ContactSelected contactSelected = new ContactSelected(name, cursor.getString(cursor.getColumnIndex("name_contact_id")));
				selectedContactMap.put(name, contactSelected);
				if (removedContactMap.size() > 0 && removedContactMap.containsKey(name))
					removedContactMap.remove(name);
			}
			else
			{
				if (selectedContactMap.size() > 0 && selectedContactMap.containsKey(name))
					selectedContactMap.remove(name);
				
				ContactSelected contactSelected = new ContactSelected(name, cursor.getString(cursor.getColumnIndex("name_contact_id")));
				
				removedContactMap.put(name, contactSelected);
			}

			CheckedTextView cbListCheck = (CheckedTextView) v.findViewById(android.R.id.text1);

			cbListCheck.setChecked(l.isItemChecked(position));
			favouriteListAdapter.setEditable(true);
		}
		else
		{
			// Single-choice path: returns this one row's data_id, data and name through
			// respondBack, which finishes the screen.
			String contactId = String.valueOf(cursor.getInt(cursor.getColumnIndex("data_id")));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			respondBack(contactId, cursor.getString(cursor.getColumnIndex("data")), name);
		}
		cursor.moveToPosition(prvPosition);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Leaving with Back discards both static maps, so the next instance starts empty even
			// if it is told not to clear.
			selectedContactMap.clear();
			removedContactMap.clear();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		// Detaching the cursor lets the adapter close it before the activity goes away.
		favouriteListAdapter.changeCursor(null);
		super.onDestroy();

		// The from_epr flag is passed on so ZaldatiaMain knows it was reached through this screen.
		if (isFinishing() && getIntent().getBooleanExtra("from_epr", false))
		{
			Intent intent = new Intent(this, ZaldatiaMain.class);
			intent.putExtra("from_epr", true);
			startActivity(intent);
		}
	}

	/**
	 * Packs one contact into the result. When this screen is embedded in a parent activity, the
	 * result is set on the parent, because that is what the caller receives.
	 */
	private void respondBack(String id, String contactNumber, String name)
	{
		Bundle bundle = new Bundle();

		bundle.putString("contact_id", id);
		bundle.putString("phone_number", contactNumber);
		bundle.putString("display_name", name);

		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		// /Check if we have a parent or not
		if ((this.getParent() == null))
		{
			this.setResult(RESULT_OK, mIntent);
		}
		else
		{
			this.getParent().setResult(RESULT_OK, mIntent);
		}
		this.finish();
	}

	@SuppressWarnings("deprecation")
	public void onOkClicked(View view)
	{
		StringBuffer toNumbers = new StringBuffer();
		StringBuffer dialedNumbers = new StringBuffer();
		StringBuffer nameBuffer = new StringBuffer();
		StringBuffer contactIds = new StringBuffer();
		
		StringBuffer removedCcontactIds = new StringBuffer();

		// With nothing selected, only the toast is shown, even if removedContactMap holds entries.
		if (!selectedContactMap.isEmpty())
		{
			String name;
			ContactSelected contactSelected;

			// Names and ids are built in the same loop, so their positions match. Example: Ann (id
			// 7) and Bob (id 9) give "Ann,Bob" and "7,9", in whatever order the HashMap iterates.
			for (Iterator<Entry<String, ContactSelected>> iterator = selectedContactMap.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry<String, ContactSelected> entry = iterator.next();
				name = entry.getKey();
				contactSelected = (ContactSelected) entry.getValue();
				if (nameBuffer.length() > 0)
				{
					name = (new StringBuilder(",").append(name)).toString();
				}
				nameBuffer.append(name);
				contactIds.append(contactIds.length() > 0 ? (new StringBuilder(",").append(contactSelected.contactID).toString()) : contactSelected.contactID);

			}
			
			// Removed contacts are joined the same way into removedNames and removedCcontactIds.
			for (Iterator<Entry<String, ContactSelected>> iterator = removedContactMap.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry<String, ContactSelected> entry = iterator.next();
				name = entry.getKey();
				contactSelected = (ContactSelected) entry.getValue();
				if (removedNames.length() > 0)
				{
					name = (new StringBuilder(",").append(name)).toString();
				}
				removedNames.append(name);
				removedCcontactIds.append(removedCcontactIds.length() > 0 ? (new StringBuilder(",").append(contactSelected.contactID).toString()) : contactSelected.contactID);

			}

			if (nameBuffer.length() > 0)
			{
				// The send path starts InvitationSenderTask with the session id from the default
				// preferences (empty string if absent). Its outcome comes back through
				// onTaskResult.
				if (supportSend)
				{
					String inviteUrl = getString(R.string.sms_invite_url, getString(R.string.domain));
					new InvitationSenderTask(getApplicationContext(), this, ZaldatiaPreference.getUserInfo(this), inviteUrl, toNumbers.toString(), dialedNumbers.toString(), ZaldatiaUtil.getUserAgent(this), PreferenceManager.getDefaultSharedPreferences(this).getString("session_id", ""), inviteText).execute((Void[]) null);

				}
				else if (supportResponseBack)
				{
					// Result keys read by the caller: names and ids of the kept selection, plus
					// names and ids of contacts unchecked on this screen.
					Bundle bundle = new Bundle();
					bundle.putString("_name", nameBuffer.toString());
					bundle.putString("contact_id", contactIds.toString());
					bundle.putString("removed_numbers", removedNames.toString());
					bundle.putString("removed_numbers_contact_ids", removedCcontactIds.toString());

					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					// /Check if we have a parent or not
					if ((this.getParent() == null))
					{
						this.setResult(RESULT_OK, mIntent);
					}
					else
					{
						this.getParent().setResult(RESULT_OK, mIntent);
					}

					// The maps are cleared only after the result is set, so the next instance
					// starts fresh.
					selectedContactMap.clear();
					removedContactMap.clear();
					this.finish();
				}
			}

		}
		else
		{
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.please_select_a_contact_first));
		}

	}

	/**
	 * Builds three parallel comma lists from the selection: dialedNumbers gets the map keys,
	 * toNumbers each contact's number, and nameBuffer each contact's name. An empty selection
	 * yields three empty strings rather than a toast.
	 */
	public void onMenualSelectClick(View view)
	{
		StringBuffer toNumbers = new StringBuffer();
		StringBuffer dialedNumbers = new StringBuffer();
		StringBuffer nameBuffer = new StringBuffer();

		String name;
		ContactSelected contactSelected;

		for (Iterator<Entry<String, ContactSelected>> iterator = selectedContactMap.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry<String, ContactSelected> entry = iterator.next();
			name = entry.getKey();
			contactSelected = (ContactSelected) entry.getValue();
			if (dialedNumbers.length() > 0)
			{
				name = (new StringBuilder(",").append(name)).toString();
			}
			dialedNumbers.append(name);
			toNumbers.append(toNumbers.length() > 0 ? (new StringBuilder(",").append(contactSelected.number).toString()) : contactSelected.number);

			nameBuffer.append(nameBuffer.length() > 0 ? (new StringBuilder(",").append(contactSelected.name).toString()) : contactSelected.name);

		}

		// Returns the lists as the result, or otherwise opens InviteSms with the same three extras
		// and closes this screen.
		if (supportResponseBack)
		{
			Bundle bundle = new Bundle();
			bundle.putString("invite_dialed_numbers", dialedNumbers.toString());
			bundle.putString("invite_to_numbers", toNumbers.toString());
			bundle.putString("_name", nameBuffer.toString());

			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			// /Check if we have a parent or not
			if ((this.getParent() == null))
			{
				this.setResult(RESULT_OK, mIntent);
			}
			else
			{
				this.getParent().setResult(RESULT_OK, mIntent);
			}
			this.finish();
		}
		else
		{

			Intent intent = new Intent(this, InviteSms.class);
			intent.putExtra("invite_to_numbers", toNumbers.toString());
			intent.putExtra("invite_dialed_numbers", dialedNumbers.toString());
			intent.putExtra("_name", nameBuffer.toString());
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onPreExecute()
	{

	}

	@Override
	public void onTaskResult(String result, Exception exception)
	{
		// A non-null result is the message shown in the success dialog, whose button dismisses it
		// and finishes the screen. A null result shows a failure toast built from the exception
		// and finishes.
		if (result != null)
		{
			getIntent().getStringExtra("_name");
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			View messageView = inflater.inflate(R.layout.dialog_message, null, false);

			TextView messageTextView = (TextView) messageView.findViewById(R.id.tv_dialog_message);
			messageTextView.setText(result);
			final ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);
			btelDialog.setTitle(getString(R.string.lbl_invitation_success));
			btelDialog.setIcon(R.drawable.tick_icon);
			btelDialog.setView(messageView);
			btelDialog.setSingleButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (btelDialog != null)
						btelDialog.dismiss();
					finish();

				}
			});
			try
			{
				// The dialog is shown only while the activity is not finishing, and any exception
				// from show is swallowed.
				if (!isFinishing())
					btelDialog.show();
			}
			catch (Exception e)
			{
			}

		}
		else
		{
			ToastNotificationUtil.showFailureMessageToast(this, exception);
			finish();
		}

	}
}
