/*
 * Shows every logged call for the one number passed in the launching intent, newest first, with
 * the contact's name, number and, when one is found, photo. onCreate reads the name and number
 * extras and starts the per-number query, and cursorOnQueryComplete hands the resulting cursor to
 * the adapter. An observer reruns that query on every log change, and a background task fetches
 * the contact photo. Tapping a row dials directly only when the service is on, SIP is registered
 * and Wi-Fi is connected, and otherwise opens the call prompt. The context menu deletes a single
 * entry, matched by number and date.
 */
package com.landeto.app.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.ContactData;
import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.providers.CallLog;
import com.landeto.app.template.ModuleImImpl;
import com.landeto.app.utils.ContactDataFetcher;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.CallHistorySeparatedListAdapter;

public class CallHistoryDetails extends BaseListView implements OnQueryComplete
{
	public static final String NAME_KEY = "name_key";
	/**
	 * Extras the launcher supplies; the number also filters every query and the photo lookup.
	 */
	public static final String EXTRA_CALL_HISTORY_NAME = "call_history_name";
	public static final String EXTRA_CALL_HISTORY_NUMBER = "call_history_number";

	/**
	 * Item id, and also the order, of the single context menu entry.
	 */
	private static final int MENU_ITEM_DELETE = 0;

	private CallHistorySeparatedListAdapter callHistorySeparatedListAdapter;
	private PhoenixLogContentObserver phoenixLogContentObserver;
	private QueryHandler queryHandler;

	private ImageView contactPicture;
	
	private TextView tvContactName;
	private TextView tvContactPHoneNumber;
	
	/**
	 * Set by cursorOnQueryComplete; the click and menu handlers move it to the selected row.
	 */
	private Cursor cursor;
	private String name;
	/**
	 * Fixed for the activity's whole life, since the observer's requery and the photo task both
	 * read it.
	 */
	private String number;
	
	private Zaldatia zaldatia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_history_details);
		contactPicture = (ImageView) findViewById(R.id.contactPicture);
		tvContactPHoneNumber = (TextView)findViewById(R.id.contactPhoneNumber);
		zaldatia = (Zaldatia)getApplicationContext();
		tvContactName = (TextView)findViewById(R.id.contactName);
		
		TextView listTitle = (TextView)findViewById(R.id.listTitle);
		listTitle.setText(getString(R.string.call_history_title));
		
		callHistorySeparatedListAdapter = new CallHistorySeparatedListAdapter(this, null);
		setListAdapter(callHistorySeparatedListAdapter);
		// A long press opens the menu built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(getListView());

		getContentResolver().registerContentObserver(CallLog.PhoenixCallLog.CONTENT_URI, true,
				(phoenixLogContentObserver = new PhoenixLogContentObserver(phoenixLogHanlder)));

		name = getIntent().getStringExtra(CallHistoryDetails.EXTRA_CALL_HISTORY_NAME);
		number = getIntent().getStringExtra(CallHistoryDetails.EXTRA_CALL_HISTORY_NUMBER);
		tvContactName.setText(name);
		tvContactPHoneNumber.setText(number);

		queryHandler = new QueryHandler(this, this, true);

		updateContactStatus();

		// Registration-change broadcasts call updateContactStatus; onDestroy removes this
		// receiver.
		registerReceiver(sipRegistrationReceiver, new IntentFilter(
				"com.landeto.app.service.REGISTRATION_CHANGED"));

		// Runs the contact lookup off the main thread and sets the photo in onPostExecute.
		new ContactDataFetchTask().execute();

		queryHandler.startQuery(1, 
				null, CallLog.PhoenixCallLog.CONTENT_URI,
				CallLog.PhoenixCallLog.detailsProjection, "number = ?", new String[]{number},
				"date desc");
	}

	public void updateContactStatus() {
		ModuleImImpl moduleIm = new ModuleImImpl();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		Zaldatia zaldatia = (Zaldatia)CallHistoryDetails.this.getApplicationContext();
		cursor.moveToPosition(position);
		String number = cursor.getString(cursor.getColumnIndex("number"));
		
		// Direct dialing needs all three conditions, and setCallFromApp(true) is set before the
		// call intent is sent. Otherwise the prompt opens with the name from the intent extras and
		// this row's number.
		if(ZaldatiaPreference.isZaldatiaServiceOn(zaldatia) && zaldatia.isSipRegisterd() && NetworkUtils.isWifiConnected())
		{
			cursor.moveToPosition(position);
			zaldatia.setCallFromApp(true);
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else
		{
			fireCallInfoIntent(name, number);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The header reads name(number). A row with no name shows, for example, null(5551234),
		// because string concatenation turns a null name into the text null.
		int orignalPosition = cursor.getPosition();
		cursor.moveToPosition(info.position);	
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String number = cursor.getString(cursor.getColumnIndex("number"));
		menu.add(Menu.NONE, MENU_ITEM_DELETE, MENU_ITEM_DELETE, getString(R.string.delete_call_entry_title));
		menu.setHeaderTitle(name + "(" + number + ")");
		menu.setHeaderIcon(R.drawable.info_icon);
		cursor.moveToPosition(orignalPosition);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) 
		{
			case MENU_ITEM_DELETE:
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				int orignalPosition = cursor.getPosition();
				cursor.moveToPosition(info.position);	
				String number = cursor.getString(cursor.getColumnIndex("number"));
				long date = cursor.getLong(cursor.getColumnIndex("date"));
				// Matches number and exact date. The number is bound as an argument while the long
				// date is inlined into the text, so a date of 1700 gives number = ? and date =
				// 1700. The observer then requeries and the row disappears.
				getContentResolver().delete(CallLog.PhoenixCallLog.CONTENT_URI, "number = ? and "
						+ "date = " + date, new String[]{number});
				cursor.moveToPosition(orignalPosition);
				break;
		default:
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	public void onRightActionButtonClicked(View view) {
	}

	private void fireCallInfoIntent(String name, String number) {
		Intent intent = new Intent(this, PromptOnCallActivity.class);
		intent.putExtra(NAME_KEY, name);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		startActivity(intent);
	}

	/**
	 * Only supplies a looper for the content observer; it ignores every message.
	 */
	private Handler phoenixLogHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	public void doNothingWhenClick(View v)
	{
		
	}
	
	/**
	 * Reruns the per-number query on every log change, including the deletes and seen updates made
	 * from this screen.
	 */
	class PhoenixLogContentObserver extends ContentObserver {
		public PhoenixLogContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {

			queryHandler.startQuery(1, 
					null, CallLog.PhoenixCallLog.CONTENT_URI, CallLog.PhoenixCallLog.detailsProjection,
					"number = ?", new String[]{number}, "date desc");
		}
	}

	@Override
	public void cursorOnQueryComplete(Cursor cursor) {
		// Kept so the click and menu handlers read the same rows the list is showing.
		this.cursor = cursor;
		callHistorySeparatedListAdapter.changeCursor(cursor);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Entries are marked seen and the observer is dropped early only when the activity is
		// really finishing, not on every pause; onDestroy always drops it.
		if (isFinishing()) {
			if (queryHandler != null) {
				QueryHandler updateQueryHandler = new QueryHandler(this, this, false);
				ContentValues cv = new ContentValues();
				cv.put("seen", true);
				updateQueryHandler.startUpdate(
						4, null,
						CallLog.PhoenixCallLog.CONTENT_URI, cv, "seen=0", null);
				updateQueryHandler.dismissProgressDialog();
				getContentResolver().unregisterContentObserver(phoenixLogContentObserver);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate; it must run exactly once, because
		// unregistering a receiver that is not registered throws.
		unregisterReceiver(sipRegistrationReceiver);
		getContentResolver().unregisterContentObserver(phoenixLogContentObserver);
		if (cursor != null) {
			cursor.close();
		}
	}
	
	private class ContactDataFetchTask extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * Written by doInBackground on a worker thread and read by onPostExecute on the main
		 * thread.
		 */
		volatile ContactData contactData;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			ContactDataFetcher contactDataFetcher = new ContactDataFetcher(getContentResolver());
			contactData = contactDataFetcher.getContactData(number);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Leaves the layout's default picture when no contact or photo is found.
			if(contactData != null && contactPicture != null && contactData.getPhoto() != null)
			{
				contactPicture.setImageBitmap(contactData.getPhoto());
			}
		}
	}
	
	
	private BroadcastReceiver sipRegistrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateContactStatus();
		}
	};

	public void onUpdateQueryComplete() {

	}
}
