/*
 * Lists contacts from the local database (rows of contact_names joined to contact_numbers where
 * zaldatia=1) with checkboxes, then turns the ticked numbers into a new multi-user chat room. The
 * activity, onItemClick and getSelectedEntries share one cursor and the adapter's hmChecked map,
 * keyed by each row's _id; every method that moves the cursor puts it back where it was. When
 * scrolling stops, photos are loaded for the rows on screen. As a task listener, it shows a
 * progress dialog while a task runs and a success dialog when the task ends without error.
 */
package com.landeto.app.im.muc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.log.Logger;
import com.landeto.app.task.BitmapWorkerTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.ui.ImprovedChatWindow;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.widget.BtelDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smackx.muc.MultiUserChat;

import resource.whitelabel.vender.AppVenderResource;

public class MUCContactListScreen extends Activity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, ITaskListener<String> {
	/**
	 * Static, so each onCreate replaces it and onDestroy sets it to null; its capacity is in
	 * kilobytes, not in entries.
	 */
	public static LruCache<String, Bitmap> mMemoryCache;
	MUCContactListAdapter adapter;
	/**
	 * These scroll values are refreshed by onScroll, and onScrollStateChanged reads
	 * visibleItemCount.
	 */
	int firstVisibleItem;
	int state;
	int totalItemCount;
	int visibleItemCount;

	/**
	 * Set by getContactsCursor, handed to the adapter and closed in onDestroy.
	 */
	Cursor cursor = null;
	public ExecutorService executorService = Executors.newFixedThreadPool(2);
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_participant_layout);

		View viewTopHeader = findViewById(R.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(
				HeaderUtils.HeaderTypes.E_MESSAGE_HISTORY_SCREEN,
				viewTopHeader);

		((TextView) findViewById(R.id.tvTopBarTitle))
				.setText(getString(R.string.lbl_chat));

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;
		// With a maximum heap of 65536 KB, cacheSize is 8192 KB; a 100x100 bitmap with 400 row
		// bytes counts as 400*100/1024 = 39 KB.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};

		// getContactsCursor also stores this cursor in the field, which onItemClick,
		// getSelectedEntries and onDestroy use.
		Cursor cursor = getContactsCursor(null);

		ListView lv = (ListView) findViewById(R.id.muc_contactlist);

		adapter = new MUCContactListAdapter(this, cursor);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMemoryCache != null)
			mMemoryCache = null;
		if (cursor != null)
			cursor.close();
	}

	/**
	 * A non-null extraCondition is appended as raw SQL after AND. For example, "name LIKE 'A%'"
	 * gives "... zaldatia=1 AND name LIKE 'A%' ORDER BY name COLLATE NOCASE", so names sort
	 * without regard to case.
	 */
	private Cursor getContactsCursor(String extraCondition) {
		String rawQuery = "SELECT * FROM contact_names,contact_numbers WHERE name_contact_id = data_contact_id AND zaldatia=1";
		if (extraCondition != null)
			rawQuery += " AND " + extraCondition;
		rawQuery += " ORDER BY name COLLATE NOCASE";
		Logger.i("Query= " + rawQuery);
		DBWrapper dbWrapper = DBWrapper.getInstance(getApplicationContext());
		cursor = dbWrapper.executeRawQuery(rawQuery);
		return cursor;
	}

	public void onTopBarSearchClicked(View v) {

	}

	public void onTopBarBackClicked(View v) {
		finish();
	}

	/**
	 * An empty selection shows a toast and stops here; otherwise a room is built from the
	 * ROOM_NAME extra, which must be present.
	 */
	public void onClickNext(View view) {
		String originalNumbers = getSelectedEntries();
		if (originalNumbers.length() == 0)
			ToastNotificationUtil.showMessageToast(this,
					getString(R.string.please_select_a_contact_first));
		else {
			Bundle extras = getIntent().getExtras();
			String roomName = extras.getString(MUCUtil.ROOM_NAME);

			// Spaces are removed and the current time is appended, so a name like "Team A" at time
			// 12345 gives "TeamA12345@" followed by the MUC domain, and each creation gets a fresh
			// JID.
			String roomjid = roomName.replaceAll(" ", "")
					+ System.currentTimeMillis() + "@" + MUCUtil.MUC_DOMAIN;
			MUCUtil.createRoom(this, roomjid, roomName, MUCUtil.ROLE_OWNER);

			// A null room here means it could not be fetched after createRoom, and the user only
			// gets the failure toast.
			MultiUserChat room = MUCUtil.getRoom(roomjid);
			if (room != null) {
				MUCUtil.inviteUsersToJoinChatRoom(room, roomName,
						originalNumbers);

				long time = System.currentTimeMillis();
				// The creation notice is stored as the room's first message, with the connected
				// XMPP user as the sender.
				ChatORMManager.RemadeMessage remadeMsg = new ChatORMManager.RemadeMessage(
						-1,
						getString(R.string.created_room),
						roomjid,
						roomName,
						false,
						false,
						"",
						time,
						time,
						0,
						"0",
						true,
						IMCommunicationHandler.getInstance().getXmppConnection()
								.getUser(), 0, false);
				ChatORMManager.getInstance().addMessage(roomjid, remadeMsg);

				Intent iChatWindow = new Intent(MUCContactListScreen.this,
						ImprovedChatWindow.class);

				// The room JID goes in as both contact_number and roomName, so the chat window
				// addresses the room and not a person.
				iChatWindow.putExtra("message_id", "-1");
				iChatWindow.putExtra("seen", "0");
				iChatWindow.putExtra("contact_name", roomName);
				iChatWindow.putExtra("contact_number", roomjid);
				iChatWindow.putExtra("chat_status", 1);
				iChatWindow.putExtra("contact_id", (long) -1);
				iChatWindow.putExtra("sms_rate", "-1");
				iChatWindow.putExtra("from_recents", true);
				iChatWindow.putExtra("roomName", roomjid);
				iChatWindow.putExtra("isGroupChat", true);
				iChatWindow.putExtra("chat_status", true);
				startActivity(iChatWindow);
			} else {
				ToastNotificationUtil.showMessageToast(this,
						getString(R.string.unable_creat_room));
			}
		}

	}

	
	/**
	 * Splits on commas, converts each part with CallUtil.convertToE164 and joins the results with
	 * commas, so "a,b" becomes "E(a),E(b)"; an empty string still yields one part to convert.
	 */
	private String getE164Numbers(String numbers)
    {
    	StringBuilder e164Numbers = new StringBuilder();
    	String[] num = numbers.split(",");
    	for(int i = 0; i<num.length; i++)
    	{
    		String e164 = CallUtil.convertToE164(getApplicationContext(), num[i]);
    		e164Numbers.append(e164);
    		if(i != num.length - 1)
    			e164Numbers.append(",");
    	}
    	return e164Numbers.toString();
    }
	/**
	 * Walks every row and collects the data column of rows whose _id maps to true in hmChecked; a
	 * null cursor yields an empty string.
	 */
	private String getSelectedEntries() {
		StringBuilder entriesSelected = new StringBuilder();
		String colname = "data";
		if (cursor != null) {
			int oldPos = cursor.getPosition();
			if (cursor.moveToFirst()) {
				do {
					String strid = cursor.getString(cursor
							.getColumnIndex("_id"));
					if (adapter.hmChecked.containsKey(strid)
							&& adapter.hmChecked.get(strid)) {
						String data = cursor.getString(cursor
								.getColumnIndex(colname));
						// The comma is placed before every selected entry except the first, so
						// the list never ends with a trailing comma, for example "a,b".
						if (entriesSelected.length() > 0)
							entriesSelected.append(",");
						entriesSelected.append(data);
					}

				} while (cursor.moveToNext());

			}
			// The adapter reads the same cursor, so its position is put back after the walk.
			cursor.moveToPosition(oldPos);
		}
		return entriesSelected.toString();
	}

	public void onSelectAllClick(View v) {
		CheckBox cb = (CheckBox) findViewById(R.id.cb_SelectAll);
		// The new state is the opposite of the box's current state; it is applied to all rows and
		// then written back to the box.
		boolean checked = !cb.isChecked();
		adapter.selectAll(checked);
		cb.setChecked(checked);
	}

	/**
	 * Toggles the checked state of the clicked contact.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.i("Item Clicked");
		// The cursor is moved to the tapped row and later restored for the adapter. A missing _id
		// becomes true, and an existing one flips.
		int pos = cursor.getPosition();
		cursor.moveToPosition(position);
		String strId = cursor.getString(cursor
				.getColumnIndex("_id"));
		String colName = "data";
		String data = cursor.getString(cursor.getColumnIndex(colName));
		Logger.i(data);
		if (adapter.hmChecked.containsKey(strId)) {
			boolean isChecked = adapter.hmChecked.get(strId);
			adapter.hmChecked.put(strId, !isChecked);
		} else
			adapter.hmChecked.put(strId, true);
		cursor.moveToPosition(pos);
		// This redraws the rows so the checkboxes show the new state.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Scroll state 0 is idle. Images load only once scrolling stops, for the views now on
		// screen.
		case 0: {
			// Child index i counts from the first visible row, and each child is expected to carry
			// a ViewHolder tag.
			for (int i = 0; i < visibleItemCount; i++) {
				View vg = view.getChildAt(i);
				MUCContactListAdapter.ViewHolder holder = (MUCContactListAdapter.ViewHolder) vg.getTag();
				String id = holder.contactID;
				loadBitmap(id, holder.ivDP, holder.tvData.getText().toString());

			}
			break;
		}

		}
	}

	public void loadBitmap(String resId, ImageView imageView,
			String strContactNumber) {

		String contactNumber;
		// A leading "+" is dropped, so "+4912" and "4912" use the same cache key.
		if (strContactNumber.startsWith("+"))
			contactNumber = strContactNumber.substring(1);
		else
			contactNumber = strContactNumber;

		final String imageKey = String.valueOf(contactNumber);

		// This reads the shared Zaldatia cache, not the mMemoryCache built in onCreate. On a miss, a
		// BitmapWorkerTask loads the image asynchronously.
		final Bitmap bitmap = Zaldatia.getBitmapFromMemCache(imageKey);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			this.displayImage(imageView, resId, contactNumber);
		}
	}

	/**
	 * PhotoToLoad bundles the target view, the contact id and the number, and the task runs with
	 * the id.
	 */
	private void displayImage(ImageView imageView, String id,
			String strContactNumber) {
		PhotoToLoad p = new PhotoToLoad(imageView, id, strContactNumber);
		BitmapWorkerTask task = new BitmapWorkerTask(p);
		task.execute(id);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.totalItemCount = totalItemCount;
		this.visibleItemCount = visibleItemCount;
	}

	/**
	 * Dialog id 1 is the progress dialog built in onCreateDialog.
	 */
	@Override
	public void onPreExecute() {
		showDialog(1);
	}

	@Override
	public void onTaskResult(String t, Exception excep) {
		try {
			removeDialog(1);
			if (excep == null) {
				showSuccessDialog();
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog pdConnectingDialog = null;
		switch (id) {
		case 1:
			pdConnectingDialog = ProgressDialog.show(this,
					getString(R.string.connecting),
					getString(R.string.please_wait));
			break;
		default:
			break;
		}
		return pdConnectingDialog;
	}

	/**
	 * Closing this dialog also finishes the activity, which returns to the previous screen.
	 */
	private void showSuccessDialog() {
		final BtelDialog btelDialog = new BtelDialog(this);
		TextView txtMsg = new TextView(this);
		txtMsg.setText("SMS Send");
		txtMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		txtMsg.setPadding(10, 10, 10, 10);
		btelDialog.setView(txtMsg);

		btelDialog.setSingleButton(getString(R.string.close),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						btelDialog.dismiss();
						MUCContactListScreen.this.finish();
					}
				});

		btelDialog.show();
	}

}
