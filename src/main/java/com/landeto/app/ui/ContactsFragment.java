/*
 * Shows the contact names from the local database as a searchable list, and sends a tapped row to
 * one of three places: a contact card, a picker detail screen, or a forward-message chat. The
 * choice depends on the screen type and the static forward-flow flag. The shared cursor field
 * holds the result of the last query, and the adapter is pointed at it. onListItemClick therefore
 * reads the clicked row from the same cursor the list shows. Broadcast receivers for sync
 * completion, drop-down filter changes and picture changes re-run the query, and the lifecycle
 * callbacks register and unregister them. Contact pictures load on a fixed thread pool that
 * scrolling shuts down and loadImageAsync recreates.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.log.Logger;
import com.landeto.app.providers.AppContactData;
import com.landeto.app.task.ImageLoaderWorker;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.widget.AppContactsAdapter;
import com.landeto.app.widget.ZaldatiaDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Long clicks are consumed without action, and package updates go to a method with no body, so
 * only the scroll and main-menu callbacks change what this screen shows.
 */
public class ContactsFragment extends ListFragment implements AdapterView.OnItemLongClickListener,
		AbsListView.OnScrollListener, MainMenuPopover.MainMenuListener, ZaldatiaMain.PackageListener {

	public static final String TAG = "ContactsFragment";

	public final static String SHOW_CALL_HISTORY = "show_call_history";
	/**
	 * Extra and bundle keys. CONTACT_ID, CONTACT_NAME and TERMINATION_TYPE go to the contact card.
	 * PHONE_NUMBER and DISPLAY_NAME form the picker result handed back to the host activity in
	 * onActivityResult.
	 */
	public static final String CONTACT_ID = "contact_id";
	public static final String IS_ZALDATIA_USER = "is_zaldatia_user";
	public static final String DISPLAY_NAME = "display_name";
	public static final String PHONE_NUMBER = "phone_number";
	public static final String WHERE_CLAUSE_KEY = "where_clause";
	public static final String CONTACT_NAME = "contact_name";
	public static final String ARGS_CLAUSE_KEY = "args_clause";
	public static final String TERMINATION_TYPE = "termination_type";
	/**
	 * Screen types read from the launching intent in onActivityCreated. TYPE_CONTACT_BOOK is the
	 * default when the extra is absent, and any value other than it takes the picker branch in
	 * onListItemClick.
	 */
	public static final int TYPE_CONTACT_BOOK = 1;
	public static final int TYPE_CONTACT_PICKER_STANDARD = 2;
	public static final int TYPE_CONTACT_PICKER_TELL_A_FRIEND = 3;
	/**
	 * Filter positions set by the drop-down receiver. Position 0 adds no condition to searches, 1
	 * appends zaldatia=1 and 2 appends is_favourite=2 in getFilteredCursor.
	 */
	private int All_Contacts = 0;
	private int Landeto_Contacts = 1;
	private int Favorite_Contacts = 2;
	/**
	 * Starts at All_Contacts, so searches have no extra condition until a drop-down broadcast
	 * arrives.
	 */
	private int contacts_spinner_position = All_Contacts;
	private EditText searchText;
	private TextView tvSyncStatus = null;
	private LinearLayout myLandetoNumberLayout;

	private TextView tvMyNumber;

	/**
	 * Created lazily, either in setContactsList or in the forward-flow branch of updateCursor.
	 * Until then, cursor updates skip changeCursor and only store the cursor.
	 */
	public AppContactsAdapter adapter;
	/**
	 * Replaced by every query method. The list rows and the click handler both rely on it being
	 * the cursor the adapter currently shows.
	 */
	private Cursor cursor = null;
	/**
	 * Set once in onActivityCreated from the host intent. It decides the click branch and whether
	 * the picker-only visibility hook is called.
	 */
	private int type;

	/**
	 * Bundle keys checked by updateContacts and by the fragment arguments in onActivityCreated.
	 */
	public static String KEY_UPDATE_CURSOR = "update_cursor";
	public static String KEY_DIRECT_CALL_CLICKED_EVENT = "direct_call";
	public static String KEY_ATME_CONTACTS_CLICKED_EVENT = "atme_contacts";

	private MainMenuPopover mainMenuPopover;
	/**
	 * Selection string from the last drop-down broadcast. The sync-completion and favourite
	 * receivers reuse it with args so a requery keeps the chosen filter.
	 */
	private String whereClause;
	String[] args = null;
	/**
	 * Last requested state of the zaldatia-only filter, reapplied by updateContacts when it gets
	 * KEY_UPDATE_CURSOR.
	 */
	boolean isAtmeContactsClicked = false;
	private Zaldatia zaldatia;
	/**
	 * True only after the search action item is selected, and reset to false each time the options
	 * menu is built. It gates SearchView filtering and stops picture-change refreshes from
	 * replacing search results.
	 */
	private boolean mSearchCheck;
	/**
	 * Saved when a picker row is tapped, because onActivityResult only receives the phone number
	 * from the detail screen and must add the name itself.
	 */
	private String contactName;
	
	// Checking if forward flow enable and need to remove add contact menu option
	public static boolean enableForwardFlow = false; 

	/**
	 * for loading images
	 */
	private final int NTHREADS = 5;
	/**
	 * Five worker threads for contact pictures. It becomes null when scrolling enters a state
	 * other than idle or touch-scroll, and loadImageAsync builds a new pool on the next request.
	 */
	public ExecutorService executorService = Executors.newFixedThreadPool(NTHREADS);

	// this used for firstRow and TotalRow,for loading images
	int firstVisibleItem, state, totalItemCount, visibleItemCount;

	/**
	 * Set by dropDownChanged: false for the unfiltered choice, true for the two filtered choices.
	 */
	private boolean zaldatiaSwitch = false;
	/**
	 * When true, the next time this page becomes visible setUserVisibleHint clears it and reloads
	 * the full list.
	 */
	public boolean isSwitchStateChanged = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only looks up views here. onActivityCreated dereferences tvMyNumber and searchText, so
		// these ids must exist in the inflated layout.
		View view = inflater.inflate(AppVenderResource.layout.contact_book, container, false);

		searchText = (EditText) view.findViewById(AppVenderResource.id.search_bar);
		tvMyNumber = (TextView) view.findViewById(AppVenderResource.id.tv_my_number);
		tvSyncStatus = (TextView) view.findViewById(AppVenderResource.id.tv_ContactSync_Status);
		myLandetoNumberLayout = (LinearLayout) view.findViewById(AppVenderResource.id.ll_my_landeto_number);
		
		// In forward flow the row showing the user's own number is hidden.
		if(enableForwardFlow)
			myLandetoNumberLayout.setVisibility(View.GONE);

		// Without this, onCreateOptionsMenu is never called for this fragment and the search view
		// gets no listener.
		setHasOptionsMenu(true);
		return view;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The flag is cleared before reloading, so one state change causes exactly one refresh,
		// however many times visibility toggles afterwards.
		if (isVisibleToUser && this.isSwitchStateChanged) {
			this.isSwitchStateChanged = false;
			updateCursor();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(AppVenderResource.menu.contacts_actions, menu);
		menu.findItem(AppVenderResource.id.action_search).setVisible(true);
		
		// Forward flow only picks a recipient, so the add-contact action is hidden.
		if(enableForwardFlow)
			menu.findItem(AppVenderResource.id.action_add_contact).setVisible(false);
		else
			menu.findItem(AppVenderResource.id.action_add_contact).setVisible(true);
		
		menu.findItem(AppVenderResource.id.action_compose).setVisible(false);
		menu.findItem(AppVenderResource.id.action_new_group).setVisible(false);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(AppVenderResource.id.action_search));
		// The listener filters only while mSearchCheck is true, so typing into the SearchView has
		// no effect until the search item has been selected.
		searchView.setOnQueryTextListener(OnQuerySearchView);

		// Rebuilding the menu turns search filtering off again until the user selects the search
		// item.
		mSearchCheck = false;

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			// Turns on SearchView filtering. Returning super's result leaves the item unconsumed
			// by this fragment.
			mSearchCheck = true;
			break;
		case R.id.action_add_contact:
			onAddContactClicked();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onAddContactClicked() 
	{
        // An insert intent with the contact-directory MIME type opens the system editor for a new
        // contact. No result is awaited, and the list refreshes only when a sync broadcast
        // arrives.
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType("vnd.android.cursor.dir/contact");
        startActivity(i);
    }

	/**
	 * Registered for system and local sync and copy broadcasts. It requeries with the stored
	 * drop-down filter and hides the syncing status. The picker types also run the visibility
	 * hook.
	 */
	private BroadcastReceiver syncCompletionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.i("Broad received");
			updateCursor(whereClause, args);
			showContactSyncingStatus(false);
			if (type == TYPE_CONTACT_PICKER_STANDARD || type == TYPE_CONTACT_PICKER_TELL_A_FRIEND) {
				setSearchContainerVisibility();
			}
		}
	};

	/**
	 * Maps the args extra onto the filter state. null gives no arguments and position
	 * All_Contacts; "1" gives args {"1"} and Landeto_Contacts; "2" gives args {"2"} and
	 * Favorite_Contacts. Any other value leaves args and the position unchanged and triggers no
	 * requery.
	 */
	private BroadcastReceiver dropDownChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Stored before the args extra is examined, so a new selection is kept even when the
			// args value matches no branch.
			whereClause = intent.getStringExtra(WHERE_CLAUSE_KEY);

			if (intent.getStringExtra(ARGS_CLAUSE_KEY) == null) {
				args = null;

				updateCursor(whereClause, args);

				zaldatiaSwitch = false;
				contacts_spinner_position = All_Contacts;
			} else if (intent.getStringExtra(ARGS_CLAUSE_KEY).equals("1")) {
				args = new String[] { intent.getStringExtra(ARGS_CLAUSE_KEY) };

				updateCursor(whereClause, args);

				zaldatiaSwitch = true;
				contacts_spinner_position = Landeto_Contacts;
			} else if (intent.getStringExtra(ARGS_CLAUSE_KEY).equals("2")) {
				args = new String[] { intent.getStringExtra(ARGS_CLAUSE_KEY) };
				updateCursor(whereClause, args);

				zaldatiaSwitch = true;
				contacts_spinner_position = Favorite_Contacts;
			}
		}
	};

	/**
	 * Requeries with the stored selection and args so the list reflects favourite changes. It is
	 * registered in onResume and unregistered only in onDestroy.
	 */
	private BroadcastReceiver dropDownFavoriteChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			updateCursor(whereClause, args);

		}
	};

	private SearchView.OnQueryTextListener OnQuerySearchView = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returning false leaves submit to the SearchView's default handling, because
			// filtering already happens on every change.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			if (mSearchCheck) {
				// Builds the filtered cursor into the shared field, then hands it to the adapter.
				getFilteredCursor(newText);
				setSearchCursor();
			}

			return false;
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// dp_changed and DROPDOWN_CHANGED are unregistered in onPause, so these broadcasts are not
		// seen while the fragment is paused.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
				updatePictureReceiver, new IntentFilter("com.landeto.app.action.dp_changed"));

		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
				dropDownChanged, new IntentFilter("com.landeto.app.action.DROPDOWN_CHANGED"));

		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
				dropDownFavoriteChanged, new IntentFilter("com.landeto.app.action.DROPDOWN_FAV_LIST_CHANGED"));

	}

	private BroadcastReceiver updatePictureReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.i("Broad received");
			// Skipped while searching so the filtered results are not replaced by the full list.
			if (!mSearchCheck) {
				updateCursor();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// An empty preference still shows a lone "+".
		String fullNumber = ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo", "");
		tvMyNumber.setText("+" + fullNumber);

		Intent intent = getActivity().getIntent();
		// The extra key comes from a string resource, and the default TYPE_CONTACT_BOOK applies
		// when the host intent has no such extra.
		type = intent.getIntExtra(getString(AppVenderResource.string.contact_book_type_id), TYPE_CONTACT_BOOK);

		// The cast requires the application object to be a Zaldatia instance.
		zaldatia = (Zaldatia) getActivity().getApplicationContext();

		// registering all zaldatia contacts synced completion receiver
		getActivity().registerReceiver(syncCompletionReceiver, new IntentFilter("android.intent.action.SYNC_COMPLETION"));

		// The same receiver also listens for the app's local sync and copy broadcasts, sent both
		// globally and through LocalBroadcastManager.
		getActivity().registerReceiver(syncCompletionReceiver,
				new IntentFilter("com.landeto.app.action.LOCAL_SYNC_COMPLETE"));

		getActivity().registerReceiver(syncCompletionReceiver,
				new IntentFilter("com.landeto.app.action.COPY_COMPLETE"));

		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
				syncCompletionReceiver, new IntentFilter("com.landeto.app.action.COPY_COMPLETE"));

		// Built once here and shown by onAllClicked, anchored to the tapped view.
		mainMenuPopover = new MainMenuPopover(getActivity().getApplicationContext(), AppVenderResource.layout.main_menu_popover, this,
				false);

		// This first call only stores a cursor, because the adapter does not exist yet.
		// setContactsList creates the adapter with it and calls updateCursor again so changeCursor
		// and showNumberWithName take effect.
		updateCursor();

		setContactsList();

		// While the preference says contacts are still syncing, the status text stays until
		// syncCompletionReceiver hides it.
		if (ZaldatiaPreference.getBoolean("zaldatia_contacts_syncing", false)) {
			showContactSyncingStatus(true);
		} else {
			showContactSyncingStatus(false);
			if (type == TYPE_CONTACT_PICKER_STANDARD || type == TYPE_CONTACT_PICKER_TELL_A_FRIEND) {
				setSearchContainerVisibility();
			}
		}

		// Filters after every edit, except in forward flow where only the SearchView listener
		// filters.
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				if(!enableForwardFlow)
				{
					getFilteredCursor(s.toString());
					setSearchCursor();
				}
			}
		});
		
		// A direct-call argument takes precedence over the zaldatia-contacts argument, and an empty
		// direct-call tag is ignored.
		if (getArguments() != null) {
			if (getArguments().containsKey(KEY_DIRECT_CALL_CLICKED_EVENT)) {
				String contactClickedTag = getArguments().getString(KEY_DIRECT_CALL_CLICKED_EVENT);
				if (!TextUtils.isEmpty(contactClickedTag))
					onDirectCallClicked(contactClickedTag);
			} else if (getArguments().containsKey(KEY_ATME_CONTACTS_CLICKED_EVENT)) {
				isAtmeContactsClicked = getArguments().getBoolean(KEY_ATME_CONTACTS_CLICKED_EVENT);
				onAtmeContactsClicked(isAtmeContactsClicked);
			}
		}

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Builds raw SQL and stores the result in the shared cursor without touching the adapter, so
	 * callers follow it with setSearchCursor. Example: query "ann" at position Landeto_Contacts
	 * gives SELECT * FROM contact_names WHERE name LIKE '%ann%' AND zaldatia=1 ORDER BY name collate
	 * nocase. A null query is concatenated as the text null.
	 */
	private Cursor getFilteredCursor(String query) {
		String sql;
		// Escape single quotes so the search text stays inside the LIKE literal
		String escapedQuery = query != null ? query.replace("'", "''") : null;
		
		if(enableForwardFlow)
		{
			// Forward flow joins numbers to names and skips empty numbers, so each row is one
			// number. The spinner position is ignored in this branch.
			sql = "SELECT * FROM contact_numbers,contact_names WHERE data_contact_id = name_contact_id AND data!=\"\"";
			sql += " AND name LIKE '%" + escapedQuery + "%'";
		}
		else
		{
			sql = "SELECT * FROM contact_names";
	
			sql += " WHERE name LIKE '%" + escapedQuery + "%'";
	
			if (contacts_spinner_position == Landeto_Contacts) {
				sql += " AND zaldatia=1";
			} else if (contacts_spinner_position == Favorite_Contacts) {
				sql += " AND is_favourite=2";
	
			}
		}

		// Case-insensitive name order, matching the unfiltered queries, so rows keep the same
		// relative order before and after a search.
		sql += " ORDER BY name collate nocase";

		Log.i(TAG, "Query = " + sql);
		DBWrapper dbWrapper = DBWrapper.getInstance();
		cursor = dbWrapper.executeRawQuery(sql);
		return cursor;
	}

	private void setSearchCursor() {
		adapter.changeCursor(cursor);
	}

	/**
	 * This withdraw the cursor from db and sets it to adapter
	 */
	private void updateCursor() {
		// Forward flow loads every non-empty number joined to its contact name. If needed it
		// creates the adapter and attaches it to the list, and switches rows to show the number
		// beside the name.
		if(enableForwardFlow)
		{
			String sql = "SELECT * FROM contact_numbers,contact_names WHERE data_contact_id = name_contact_id AND data!=\"\"";
	
			sql += " ORDER BY name collate nocase";
	
			Logger.i("Query= " + sql);
	
			DBWrapper dbWrapper = DBWrapper.getInstance(getActivity()
					.getApplicationContext());
			cursor = dbWrapper.executeRawQuery(sql);
			
			if (adapter != null) 
				adapter.showNumberWithName(true);
			else
			{
				if (adapter == null) {
					adapter = new AppContactsAdapter(getActivity(),
							AppVenderResource.layout.app_contact_layout, cursor, new String[] { "name" },
							new int[] { AppVenderResource.id.tv_app_contact_name }, 0);
				}
				
				getListView().setAdapter(adapter);
				adapter.showNumberWithName(true);
			}
		}
		else
		{
			// The non-forward branch ignores whereClause and args, so it always loads every name,
			// whatever the drop-down last chose.
			cursor = DBWrapper.getInstance().query("contact_names", null, null, null, "name COLLATE NOCASE");
			if(adapter != null)
				adapter.showNumberWithName(false);
		}

		// The adapter only receives an open cursor. Before setContactsList runs, the cursor is
		// kept for the adapter constructor.
		if (cursor != null && !cursor.isClosed() && adapter != null) {
			adapter.changeCursor(cursor);
		}
	}

	/**
	 * This withdraw the cursor from db and sets it to adapter
	 */
	public void updateCursor(String selection, String[] selectionArgs) {
		// Queries contact_names with the caller's selection and arguments. Unlike the no-argument
		// version it leaves showNumberWithName as it is.
		Logger.i("Updating cursor");
		cursor = DBWrapper.getInstance().query("contact_names", null, selection, selectionArgs,
				"name COLLATE NOCASE");
		if (adapter != null)
			adapter.changeCursor(cursor);
	}

	@Override
	public void onAttach(Activity activity) {
		// registering all zaldatia contacts synced completion receiver
		getActivity().registerReceiver(syncCompletionReceiver, new IntentFilter("android.intent.action.SYNC_COMPLETION"));

		getActivity().registerReceiver(syncCompletionReceiver,
				new IntentFilter("com.landeto.app.action.LOCAL_SYNC_COMPLETE"));

		getActivity().registerReceiver(syncCompletionReceiver,
				new IntentFilter("com.landeto.app.action.COPY_COMPLETE"));

		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
				syncCompletionReceiver, new IntentFilter("com.landeto.app.action.COPY_COMPLETE"));
		super.onAttach(activity);

	}

	/**
	 * Queries all contact names ordered by name.
	 * 
	 * @param type
	 *            the type of contact book screen
	 * @return cursor
	 */
	private Cursor getCursor(int type) {
		// Same unfiltered, name-ordered query as the non-forward updateCursor. The type parameter
		// plays no part and the adapter is not updated.
		cursor = DBWrapper.getInstance().query("contact_names", null, null, null,
				"name COLLATE NOCASE");
		return cursor;
	}

	@Override
	public void onDetach() {
		// Removes the registrations made with the activity context and with LocalBroadcastManager.
		getActivity().unregisterReceiver(syncCompletionReceiver);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
				syncCompletionReceiver);

		super.onDetach();
	}

	/**
	 * Dialog asking for forward message to a particular contact 
	 */
	private void askForForwardMessage(final String toName, final String toNumber, final boolean isZaldatiaUser) 
	{
		// Builds a confirm dialog naming the recipient. Cancel only dismisses it, while OK
		// dismisses it and opens the chat through launchChatWindow.
		LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View view = layoutInflater.inflate(AppVenderResource.layout.dialog_message, null);
		 
		TextView headingTextView = (TextView) view.findViewById(AppVenderResource.id.tv_dialog_heading);
		TextView messageTextView = (TextView) view.findViewById(AppVenderResource.id.tv_dialog_message);
		
		headingTextView.setText(getString(AppVenderResource.string.ask_for_forward_msg_heading));
		messageTextView.setText(getString(AppVenderResource.string.ask_for_forward_msg, toName));
		
		final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(getActivity());
		zaldatiaDialog.setView(view);
		zaldatiaDialog.setLeftButton(getString(AppVenderResource.string.lbl_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				zaldatiaDialog.dismiss();
			}
		});
		
		zaldatiaDialog.setRightButton(getString(AppVenderResource.string.lbl_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				zaldatiaDialog.dismiss();
				launchChatWindow(toName, toNumber, isZaldatiaUser);
			}
		});
		
		// A dialog is not shown on an activity that is already finishing.
		if(getActivity().isFinishing() == false)
			zaldatiaDialog.show();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Logger.i("here in contact list fragment--" + position);

		// The list position is used directly as the cursor row. This relies on the adapter showing
		// this same cursor with no extra rows.
		cursor.moveToPosition(position);
		final String name = cursor.getString(cursor.getColumnIndex("name"));
		// Only a zaldatia value of "1" counts as true; any other value, including null, gives false.
		final boolean isZaldatiaUser = "1".equalsIgnoreCase(cursor.getString(cursor
				.getColumnIndex("zaldatia")));

		if(enableForwardFlow)
		{
			// In forward flow the contact's numbers are sorted by data11 descending and the first
			// row is taken. If there are no numbers, nothing happens.
			String contactID = cursor.getString(cursor.getColumnIndex("name_contact_id"));
			
	    	DBWrapper dbWrapper = DBWrapper.getInstance(getActivity().getApplicationContext());
	    	
	    	Cursor contactNumbers = dbWrapper.query("contact_numbers", 
	    			null, "data_contact_id =? ", new String[]{contactID}, "data11 DESC");
	    	
	    	if(contactNumbers != null && contactNumbers.moveToFirst())
	    	{
	    		String number = contactNumbers.getString(contactNumbers.getColumnIndex("data")); 		    		    		
	    		contactNumbers.close();
	    		
	    		askForForwardMessage(name, number, isZaldatiaUser);
	    	}
		}
		else if (type == TYPE_CONTACT_BOOK) {
			// The contact book opens the contact card with the id, name, zaldatia flag and raw
			// favourite value.
			String fav_level = cursor.getString(cursor.getColumnIndex("is_favourite"));
			
			startActivityForResult(new Intent(v.getContext(), ContactCard.class)
				.putExtra(CONTACT_ID, cursor.getString(cursor.getColumnIndex("name_contact_id")))
				.putExtra(CONTACT_NAME, name).putExtra(TERMINATION_TYPE, isZaldatiaUser)
				.putExtra("is_favourite", fav_level),
			-1);
		} else {
			// The name is kept for onActivityResult, which matches request code 2 to this picker
			// launch.
			contactName = cursor.getString(cursor.getColumnIndex("name"));
			
			startActivityForResult(
					new Intent(v.getContext(), ContactPickerDetail.class).putExtra(CONTACT_ID,
							cursor.getString(cursor.getColumnIndex("name_contact_id"))).putExtra(
							getString(AppVenderResource.string.contact_book_type_id), type), 2);

		}
	}

	private void launchChatWindow(final String name, final String number, final boolean isZaldatiaUser) {

		// Both sides are compared as strings, so the stored number gets a leading "+". Example: a
		// preference of "15551234567" becomes "+15551234567" and matches a contact number that
		// converts to the same E.164 text.
		String myNumber = ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo", "");
		String contactNum = CallUtil.convertToE164(getActivity().getApplicationContext(), number);

		if (!myNumber.startsWith("+"))
			myNumber = "+" + myNumber;

		if (!contactNum.equals(myNumber)) {
			Intent intent = new Intent(getActivity(), ImprovedChatWindow.class);
			intent.putExtra("message_id", -1);
			intent.putExtra("seen", 1);
			intent.putExtra("contact_name", name);
			intent.putExtra("is_forward_msg", true);
			intent.putExtra("from_screen", "conversation");
			intent.putExtra("contact_number", contactNum);
			intent.putExtra("isGroupChat", false);
			intent.putExtra("roomName", contactNum);
			intent.putExtra("chat_status", isZaldatiaUser);
			intent.putExtra("sms_rate", "-1");

			getActivity().startActivity(intent);
			// The host activity finishes after starting the chat, so Back does not return to this
			// picker.
			getActivity().finish();
		} else {
			ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(),
					getString(AppVenderResource.string.msg_not_chat_to_own_number));
		}
	}

	/**
	 * Sets the adapter on the list and refreshes its cursor
	 */
	private void setContactsList() {
		// Reuses an existing adapter. The updateCursor call afterwards applies the current mode's
		// cursor and number display.
		if (adapter == null) {
			// create the adapter
			adapter = new AppContactsAdapter(getActivity(),
					AppVenderResource.layout.app_contact_layout, cursor, new String[] { "name" },
					new int[] { AppVenderResource.id.tv_app_contact_name }, 0);
		}
		getListView().setAdapter(adapter);

		updateCursor();

	}

	public void onEchoCallClicked(View view) {
		// Always calls the echo number from resources. The routing decision is forced to routable
		// before the call type is calculated from it.
		CallUtil callUtil = new CallUtil(zaldatia, getString(AppVenderResource.string.echo_call_num));

		final CallUtil.RoutingDecision decision = callUtil.shouldZaldatiaRout();

		// Forcefully routing
		decision.setRoutable(true);

		int callType = callUtil.calculateCallType(zaldatia, getString(AppVenderResource.string.echo_call_num), true,
				(decision != null && decision.isRoutable()));

		// Route the call only if logged in and the service is on
		if (ZaldatiaPreference.isLoggedIn(getActivity()) && ZaldatiaPreference.isZaldatiaServiceOn(getActivity())) {
			Intent callSplashScreenIntent = new Intent();
			callSplashScreenIntent.setClass(getActivity(), CallSplashScreen.class);
			callSplashScreenIntent.putExtra(Intent.EXTRA_PHONE_NUMBER,
					getString(AppVenderResource.string.echo_call_num));
			callSplashScreenIntent.putExtra("should_zaldatia_routing_decision", decision);
			callSplashScreenIntent.putExtra("call_type", callType);
			// The call_state flag is copied from the host intent and defaults to false.
			callSplashScreenIntent.putExtra("call_state", getActivity().getIntent().getBooleanExtra(
					"call_state", false));

			startActivity(callSplashScreenIntent);
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Clearing the text fires afterTextChanged, which outside forward flow runs a LIKE '%%'
		// search. That matches every non-null name at the current filter position.
		searchText.getText().clear();
		hideSoftKeyboard(searchText);

		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
				updatePictureReceiver);

		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
				dropDownChanged);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The favourite receiver is removed here, matching its onResume registration. The last
		// cursor is then closed.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
				dropDownFavoriteChanged);

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		if (executorService != null)
			executorService.shutdownNow();
		if (adapter != null)
			adapter.executorService.shutdownNow();
	}

	/**
	 * Used as a click handler whose only job is to consume the click.
	 */
	public void doNothingWhenClick(View view) {
		// Doing swallowing for some event
	}

	private void showContactSyncingStatus(boolean mShow) {
		if (mShow) {
			// Null-checked because the status view may be absent from the layout. Visibility is
			// set only when it actually changes.
			if (tvSyncStatus != null && tvSyncStatus.getVisibility() != View.VISIBLE)
				tvSyncStatus.setVisibility(View.VISIBLE);
		} else {
			if (tvSyncStatus != null && tvSyncStatus.getVisibility() != View.GONE)
				tvSyncStatus.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long click, so no other handling or context menu follows it.
		return true;
	}

	/**
	 * Search container visibility hook; intentionally empty
	 */
	public void setSearchContainerVisibility() {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When idle or touch-scrolling, pictures are refreshed from the memory cache only, with no
		// background loads. Any other state, such as a fling, shuts down and drops the pool.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

			// Covers children 0 through visibleItemCount - 1. Example: with 8 visible rows,
			// children 0 to 7 are refreshed. Before the first onScroll the count is 0, so no child
			// is touched.
			for (int i = 0; i < visibleItemCount; i++) {
				View vw = view.getChildAt(i);

				// Each row view must carry the adapter's ViewHolder as its tag, holding the
				// contact id and image view.
				AppContactsAdapter.ViewHolder holder = (AppContactsAdapter.ViewHolder) vw.getTag();

				final String id = holder.id;
				final ImageView image = holder.image;

				loadBitmap(id, image, true);
			}
			break;

		default:

			if (executorService != null) {
				// shutdownNow also discards queued loads and interrupts running ones. The null
				// reference tells loadImageAsync to build a fresh pool.
				executorService.shutdown();
				executorService.shutdownNow();
				executorService = null;
			}
			break;
		}
	}

	/**
	 * A cache hit is cropped to a circle at the avatar resolution; if cropping returns null the
	 * image is left unchanged. A miss shows the default avatar and, unless cacheCheckOnly is set,
	 * queues a background load.
	 */
	public void loadBitmap(String id, ImageView image, boolean cacheCheckOnly) {

		final String imageKey = id;

		final Bitmap bitmap = Zaldatia.getBitmapFromMemCache(imageKey);
		if (bitmap != null) {
			Bitmap resBitmap = BitmapUtils.getCircleRoundedBitmap(bitmap,
					BitmapUtils.getResolutionForContactAvatar());
			if (resBitmap != null) {
				image.setImageBitmap(resBitmap);
			}
		} else {

			image.setImageResource(AppVenderResource.drawable.contact_avatar);

		}

		if (!cacheCheckOnly && bitmap == null) {
			loadImageAsync(image, id);
		}

	}

	/**
	 * Loads the contact picture in the background
	 */
	private void loadImageAsync(ImageView image, String id) {
		// The pool is recreated when scrolling has shut it down or set it to null, so loads keep
		// working after a fling.
		PhotoToLoad photo = new PhotoToLoad(image, id);
		if (executorService == null || executorService.isShutdown())
			executorService = Executors.newFixedThreadPool(NTHREADS);

		executorService.execute(new ImageLoaderWorker(photo));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only stores the scroll values, which onScrollStateChanged uses to decide how many
		// children to refresh.
		this.firstVisibleItem = firstVisibleItem;
		this.totalItemCount = totalItemCount;
		this.visibleItemCount = visibleItemCount;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful picker-detail result is handled. The returned phone number and the
		// saved name go to the host activity, or to its parent when it is embedded, and then the
		// host finishes.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = new Bundle();
				bundle.putString(PHONE_NUMBER, data.getExtras().getString(PHONE_NUMBER));
				bundle.putString(DISPLAY_NAME, contactName);
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				if (getActivity().getParent() == null) {
					getActivity().setResult(Activity.RESULT_OK, mIntent);
				} else {
					getActivity().getParent().setResult(Activity.RESULT_OK, mIntent);
				}

				getActivity().finish();
			}
		}
	}

	/**
	 * Has no body, so package and balance updates do not change this screen.
	 */
	private void setPackageAndBalance(CheckBalanceResponse balanceResponse) {

	}

	/**
	 * The argument is used as a data_contact_id, and the first matching provider row supplies the
	 * number. A data11 value of 1 marks the call as isBtelUser; anything else does not.
	 */
	public void onDirectCallClicked(String name) {
		boolean isBtelUser = true;
		if (NetworkUtils.isDataPlanAvailable()) {

			String selection = "data_contact_id= ?";
			// This local args shadows the field, so the drop-down filter is left untouched.
			String[] args = { name };
			Cursor cursor = getActivity().getContentResolver().query(
					AppContactData.PhoenixContactData.CONTENT_URI, null, selection, args, null);
			String number = "";

			if (cursor != null && cursor.moveToNext()) {
				number = cursor.getString(cursor
						.getColumnIndex("data"));

				if (number == null)
					Logger.i("This is bad scenario, In no circumstances number "
							+ "should be null in db");
				else {
					// This local type shadows the screen-type field and holds only the row's
					// data11 value.
					int type = cursor.getInt(cursor
							.getColumnIndex("data11"));

					isBtelUser = type == 1;
					Intent i = new Intent(Zaldatia.context, PromptOnCallActivity.class);
					// The number is passed with dashes removed, along with the user-type flag
					// under two keys.
					i.putExtra(Intent.EXTRA_PHONE_NUMBER, ZaldatiaUtil.excludeDashesFromNumber(number));
					i.putExtra(getString(AppVenderResource.string.isbteluser_key), isBtelUser);
					i.putExtra(TERMINATION_TYPE, isBtelUser);
					i.putExtra("call_state", false);
					startActivity(i);
					cursor.close();
				}

			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		} else {
			// With no data plan, no lookup is made and only a toast is shown.
			ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(),
					getString(AppVenderResource.string.gprs_wifi_not_available));
		}
	}

	public void onBackClicked(View view) {
		// Clearing the text re-runs the search through the text watcher, restoring the unfiltered
		// list for the current position.
		searchText.getText().clear();
		hideSoftKeyboard(searchText);
	}

	public void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void showSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public void onSearchClicked(View view) {
		// Focuses the search field first so the implicit show request has a target view.
		searchText.requestFocus();
		showSoftKeyboard(searchText);
	}

	public void onAtmeContactsClicked(boolean isClicked) {
		// Acts only once contacts are synced. The false branch reloads every name through
		// updateCursor. The true branch stores zaldatia=? as whereClause with matching args, which
		// later receiver requeries reuse.
		if (ZaldatiaPreference.getBoolean("zaldatia_contacts_synced", false)) {
			if (isClicked) {
				whereClause = "zaldatia=?";
				String[] zaldatiaArgs = new String[] { "1" };
				args = zaldatiaArgs;
				updateCursor(whereClause, args);
			} else {
				updateCursor();
			}
			isAtmeContactsClicked = isClicked;
		} else if (ZaldatiaPreference.getBoolean("zaldatia_contacts_syncing", false)) {
			// If contacts are still syncing or the sync failed, each case shows its own toast and
			// the flag is left unchanged.
			ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(), getString(AppVenderResource.string.lbl_contacts_syncing)
					+ ". " + getString(AppVenderResource.string.lbl_please_be_patient));
		} else {
			ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(),
					getString(AppVenderResource.string.lbl_contacts_couldnot_sync) + ". "
							+ getString(AppVenderResource.string.lbl_please_try_later));
		}
	}

	public void onHomeClicked(View view) {
		getActivity().finish();
	}

	public void onAllClicked(View view) {

		mainMenuPopover.show(view);

	}

	@Override
	public boolean shouldAddMenuItem(int itemId) {
		// Every menu item is allowed into the popover.
		return true;
	}

	@Override
	public void mainMenuItemSelected(int item, Intent intent) {
		// When synced, every menu item ends in the same full reload. Otherwise a still-syncing
		// toast is shown.
		if (ZaldatiaPreference.getBoolean("zaldatia_contacts_synced", false)) {
			switch (item) {
			case 299: {
				String[] zaldatiaArgs = new String[] { "1" };
				break;
			}
			default:
				break;
			}
			updateCursor();
		} else {
			ToastNotificationUtil.showMessageToast(getActivity().getApplicationContext(),
					getString(AppVenderResource.string.lbl_contacts_syncing) + ". "
							+ getString(AppVenderResource.string.lbl_please_be_patient));
		}
	}

	@Override
	public void updatePackage(CheckBalanceResponse balanceResponse) {
		// Hands package updates to setPackageAndBalance.
		setPackageAndBalance(balanceResponse);
	}
	
	/**
	 * Updates contacts with provided filter
	 * 
	 * @param mBundle
	 *            filter data
	 */
	public void updateContacts(Bundle mBundle) {
		// KEY_UPDATE_CURSOR reapplies the stored flag, while the zaldatia-contacts key replaces the
		// flag first. A null bundle, or one with neither key, changes nothing.
		if (mBundle != null) {
			if (mBundle.containsKey(ContactsFragment.KEY_UPDATE_CURSOR)) {
				onAtmeContactsClicked(isAtmeContactsClicked);
			} else if (mBundle.containsKey(ContactsFragment.KEY_ATME_CONTACTS_CLICKED_EVENT)) {
				isAtmeContactsClicked = mBundle
						.getBoolean(ContactsFragment.KEY_ATME_CONTACTS_CLICKED_EVENT);
				onAtmeContactsClicked(isAtmeContactsClicked);
			}
		}
	}

	public void setForwardFlowEnabled() 
	{
		// The flag is static, so it applies to every instance for the rest of the process, and
		// nothing in this class turns it off. It should be set before the view and menu are built
		// so the own-number row and the add-contact item are hidden.
		enableForwardFlow = true;
	}
}
