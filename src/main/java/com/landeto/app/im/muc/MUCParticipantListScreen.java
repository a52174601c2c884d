/*
 * Shows the members of a group chat room. When the IM connection is logged in, onCreate starts
 * GetParticipantsTask, which posts the user JID, the group name cut from the room JID and the
 * stored session id to the "/mucmember" endpoint. It parses the reply into occupants, then matches
 * those numbers against local contact tables to build participants, which onPostExecute hands to
 * the adapter. Row photos come from a memory cache or are loaded by workers on a fixed thread
 * pool, which onScrollStateChanged starts for the visible rows. A local broadcast on a picture
 * change refreshes the rows, and onDestroy stops the pool and unregisters that receiver.
 */
package com.landeto.app.im.muc;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.ParticipantsContactData;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.MUCParticipantListAdapter.ViewHolder;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ImageLoaderWorker;
import com.landeto.app.utils.ToastNotificationUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class MUCParticipantListScreen extends ActionBarActivity implements
		OnScrollListener {
	/**
	 * Set to this activity in onCreate and passed to the adapter as its context.
	 */
	public MUCParticipantListScreen CustomListView = null;
	MUCParticipantListAdapter adapter;
	ListView listView;
	/**
	 * Maps the part of each member JID before '@' to its affiliation; stays null when the request
	 * fails, and a repeated key overwrites the earlier entry.
	 */
	HashMap<String, MUCUtil.Affiliation> occupants = null;
	/**
	 * Shared between the background task and the UI thread; onCreate replaces it before building
	 * the adapter.
	 */
	ArrayList<ParticipantsContactData> participants = new ArrayList<ParticipantsContactData>();
	ProgressDialog progressDialog = null;
	private final int NTHREADS = 5;
	/**
	 * Runs up to five photo workers at once; onScrollStateChanged may shut it down or set it to
	 * null, and loadImageAsync then creates a new one.
	 */
	public ExecutorService executorService = Executors.newFixedThreadPool(NTHREADS);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.participant_list_layout);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(getString(AppVenderResource.string.lbl_participants));
		participants = new ArrayList<ParticipantsContactData>();
		CustomListView = this;
		listView = (ListView) findViewById(AppVenderResource.id.participantlist);
		adapter = new MUCParticipantListAdapter(CustomListView, participants, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		listView.setOnScrollListener(this);
		// Registered on the application-context manager, so onDestroy must unregister it there
		// too.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(updatePictureReceiver,
						new IntentFilter("com.landeto.app.action.dp_changed"));
		// The member request needs the connected user's JID, so when not logged in only a toast is
		// shown and the list stays empty.
		if (PresenceIMHandler.getInstance()
				.isImLoggedIn()) {
			GetParticipantsTask g = new GetParticipantsTask();
			g.execute();	
		} else {
			ToastNotificationUtil.showMessageToast(Zaldatia.getMainApplciationContext(),
					getString(AppVenderResource.string.lbl_chat_server_not_connected));
		}
	}

	/**
	 * Only redraws rows; the member list is not fetched again, so new pictures appear as rows
	 * rebind.
	 */
	private BroadcastReceiver updatePictureReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			Logger.i("Update Picture Broadcast Receiver");
			updateAdapter();
		}
	};

	@Override
	protected void onDestroy() {
		if (executorService != null) {
			// shutdownNow interrupts running image workers so they stop with the activity.
			executorService.shutdownNow();
		}
		try {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(updatePictureReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void updateAdapter() {
		if (adapter != null && listView != null) {
			// Posting queues the refresh on the list's message queue on the main thread.
			listView.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	private class GetParticipantsTask extends
			AsyncTask<Object, String, String> {

		@Override
		protected void onPostExecute(String result) {
			try {
				// The dismiss is wrapped in try so a failure there cannot skip the adapter update
				// below.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs on every result, so after a failed request the adapter gets the still-empty
			// list from onCreate.
			adapter.updateDataModel(participants);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MUCParticipantListScreen.this);
			progressDialog.setMessage(getString(AppVenderResource.string.str_loading));
			// A non-cancelable dialog blocks input until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			Bundle extras = getIntent().getExtras();
			// The "contact_number" extra holds the room JID here.
			String roomjid = extras.getString("contact_number");
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			String sessionid = prefs.getString("session_id",
					"");
			String userjid = IMCommunicationHandler.getInstance()
					.getXmppConnection().getUser();
			param.add(new BasicNameValuePair("userjid", userjid));
			// For a room JID "team@" plus MUC_DOMAIN this gives "team"; if that suffix is absent,
			// indexOf returns -1 and substring throws.
			String groupname = roomjid.substring(0, roomjid.indexOf("@"
					+ MUCUtil.MUC_DOMAIN));
			param.add(new BasicNameValuePair("groupname", groupname));
			param.add(new BasicNameValuePair("sessionid", sessionid));
			PhoenixHttpApi httpAPI = new PhoenixHttpApi();
			String response = "";
			try {
				response = httpAPI.doHttpRequest(httpAPI.createHttpPost(
						getApplicationContext().getString(
								AppVenderResource.string.im_domain_url) + "/mucmember", param));
				Logger.d("get group participant service response: "
						+ response);
			} catch (ConnectException e1) {
				Logger.e(e1.getMessage(), e1);
				// Every caught network failure is turned into the same marker so one check below
				// handles them all.
				response = "100600";
			} catch (IllegalArgumentException e1) {
				Logger.e(e1.getMessage(), e1);
				response = "100600";
			} catch (ConnectTimeoutException e1) {
				Logger.e(e1.getMessage(), e1);
				response = "100600";
			} catch (SocketTimeoutException e1) {
				Logger.e(e1.getMessage(), e1);
				response = "100600";
			} catch (IOException e1) {
				Logger.e(e1.getMessage(), e1);
				response = "100600";
			}
			// "100600" marks a failed request
			if (response.contains("100600")) {
				// With occupants null, setupParticipants is skipped and the list is left
				// unchanged.
				occupants = null;
			} else {
				try {
					JSONObject jobj = new JSONObject(response);
					// A missing key throws into the catch below; if that happens partway through
					// the loop, occupants is already non-null and holds only the entries parsed so
					// far.
					String statusCode = jobj.getString("statusCode");
					if (statusCode
							.equalsIgnoreCase(getString(AppVenderResource.string.server_java_ok_resp))) {
						JSONArray array = jobj.getJSONArray("list");
						occupants = new HashMap<String, MUCUtil.Affiliation>();
						for (int i = 0; i < array.length(); i++) {
							jobj = array.getJSONObject(i);
							String user = jobj.getString("user");
							String role = jobj.getString("role");
							String affi = null;
							// A role of "10" maps to "owner"; any other role maps to "admin".
							if (role.equalsIgnoreCase("10")) {
								affi = "owner";
							} else {
								affi = "admin";
							}
							MUCUtil.Affiliation a = new MUCUtil.Affiliation(
									user, affi);
							// User "123@host" is stored under key "123".
							occupants.put(
									user.substring(0, user.indexOf("@")), a);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (occupants != null) {
					// Runs on the background thread and fills the screen's list; the adapter copies
					// it only in onPostExecute.
					setupParticipants();
				}
			}
			// The result is not used; onPostExecute reads the shared fields instead.
			return "";
		}

	}

	/**
	 * Builds participants in two passes: local contacts whose number is in occupants, then any
	 * remaining occupants that have no local contact.
	 */
	private void setupParticipants() {
		// Cleared first so a repeated run does not add duplicates.
		participants.clear();
		String numbers = getCommaSeperatedNumbers();
		// Joins names to numbers by contact id, keeps only rows with the flag column set to 1, and
		// limits them to the occupant numbers.
		String query = "select name_contact_id,name,data from contact_names,contact_numbers where name_contact_id = data_contact_id "
				+ "and zaldatia=1   "
				+ "and data IN ( " + numbers + " )";
		Cursor cursor = DBWrapper.getInstance().executeRawQuery(query);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				long id = cursor.getLong(cursor
						.getColumnIndex("name_contact_id"));
				String name = cursor.getString(cursor
						.getColumnIndex("name"));
				String phone = cursor.getString(cursor
						.getColumnIndex("data"));
				ParticipantsContactData contact = new ParticipantsContactData();
				String myJid = IMCommunicationHandler.getInstance()
						.getXmppConnection().getUser();
				// Strips the domain so "123@host" becomes "123".
				if (myJid.indexOf("@") > -1) {
					myJid = myJid.substring(0, myJid.indexOf("@"));
				}
				// Local numbers carry a leading "+", so "+123" matches own JID "123" and is shown
				// with the "you" label.
				if (phone.equalsIgnoreCase("+" + myJid)) {
					contact.setContactName(getString(AppVenderResource.string.lbl_you));
				} else {
					contact.setContactName(name);
				}
				contact.setId(id);
				contact.setPhoneNumber(phone);
				participants.add(contact);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		// Second pass: sets the owner flag on matched contacts and appends each unmatched
		// occupant.
		for (Entry<String, MUCUtil.Affiliation> entry : occupants.entrySet()) {
			String key = entry.getKey();
			MUCUtil.Affiliation affil = occupants.get(key);
			boolean contactAdded = false;
			for (int i = 0; i < participants.size(); i++) {
				ParticipantsContactData cont = participants.get(i);
				// Compares the stored phone with "+" plus the member number, e.g. "+123".
				if (cont.getPhoneNumber().equalsIgnoreCase(
						"+"
								+ affil.getJid().substring(0,
										affil.getJid().indexOf("@")))) {
					contactAdded = true;
					// Only owners are set here; a matched contact otherwise keeps the flag it was
					// created with.
					if (affil.getAffilication().equalsIgnoreCase("owner")) {
						cont.setOwner(true);
					}
					break;
				}
			}
			if (!contactAdded) {
				ParticipantsContactData contact = new ParticipantsContactData();
				String number = affil.getJid().substring(0,
						affil.getJid().indexOf("@"));
				String myJid = IMCommunicationHandler.getInstance()
						.getXmppConnection().getUser();
				if (myJid.indexOf("@") > -1) {
					myJid = myJid.substring(0, myJid.indexOf("@"));
				}
				if (number.equalsIgnoreCase(myJid)) {
					contact.setContactName(getString(AppVenderResource.string.lbl_you));
				} else {
					contact.setContactName(number);
				}
				// Members with no local contact get id -1 in place of a contact id.
				contact.setId(-1L);
				// Stored without the "+", unlike the numbers of matched contacts.
				contact.setPhoneNumber(number);
				if (affil.getAffilication().equalsIgnoreCase("owner")) {
					contact.setOwner(true);
				} else {
					contact.setOwner(false);
				}
				participants.add(contact);
			}
		}
	}

	/**
	 * Keys "123" and "456" give "'+123','+456'", each quoted by sqlEscapeString for the IN list.
	 */
	private String getCommaSeperatedNumbers() {
		String result = "";
		for (Entry<String, MUCUtil.Affiliation> entry : occupants.entrySet()) {
			String key = entry.getKey();
			if (result.length() == 0) {
				result = DatabaseUtils.sqlEscapeString("+" + key);
			} else {
				result = result + "," + DatabaseUtils.sqlEscapeString("+" + key);
			}
		}
		return result;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
			// Uses the visibleItemCount saved by onScroll to load every visible row.
			for (int i = 0; i < visibleItemCount; i++) {
				// getChildAt counts from the first visible child, so indexes 0 to visibleItemCount
				// - 1 cover the rows on screen.
				View vi = view.getChildAt(i);
				ViewHolder holder = (ViewHolder) vi.getTag();
				String number = holder.tv_number.getText().toString();
				String request_number = number;
				// The shown number serves as both the id and the number; false allows sources
				// beyond native contacts.
				loadBitmap(request_number, holder.iv_participant_icon, number,
						false);
			}
		}
			break;
		default:
			// In any other scroll state the pool is stopped and dropped; the next loadImageAsync
			// builds a new one.
			if (executorService != null) {
				executorService.shutdown();
				executorService.shutdownNow();
				executorService = null;
			}
		}
	}

	/**
	 * Last values reported by onScroll; only visibleItemCount is read.
	 */
	int firstVisibleItem, visibleItemCount, totalItemCount;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.totalItemCount = totalItemCount;
		this.visibleItemCount = visibleItemCount;
	}

	public void loadBitmap(String contactID, ImageView imageView,
			String contactNumber, boolean fromNativeContactsOnly) {
		String number = contactNumber;
		// The cache key drops a leading "+", so "+123" and "123" share key "123".
		if (contactNumber.startsWith("+")) {
			number = contactNumber.substring(1);
		} else {
			number = contactNumber;
		}
		String imageKey = number;
		final Bitmap bitmap = Zaldatia.getBitmapFromMemCache(imageKey);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			loadImageAsync(imageView, contactID, number, fromNativeContactsOnly);
		}
	}

	private void loadImageAsync(ImageView iv, String id, String contactNumber,
			boolean fromNativeContactsOnly) {
		PhotoToLoad p = new PhotoToLoad(iv, id, contactNumber);
		// Recreates the pool when onScrollStateChanged has shut it down or cleared it.
		if (executorService == null || executorService.isShutdown()) {
			executorService = Executors.newFixedThreadPool(NTHREADS);
		}
		executorService.execute(new ImageLoaderWorker(p,
				fromNativeContactsOnly));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up button behaves like Back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
