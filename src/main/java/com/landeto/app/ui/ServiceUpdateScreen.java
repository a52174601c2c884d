/*
 * Lists message-history rows of type 2, newest first, loaded through QueryHandler into
 * ServiceMessageAdapter. Query token 3 is started in onCreate and again in onMessageReceived, and
 * its cursor arrives in cursorOnQueryComplete. That method swaps the cursor into the adapter and
 * keeps it so onDestroy can close it. A content observer on the message-info table is registered
 * in onCreate and removed in onDestroy. A message-info row is marked seen with unread_count 0 on
 * each resume, and the row with _id message_id is marked again when the screen finishes.
 */
package com.landeto.app.ui;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.listeners.MessageStateListner;
import com.landeto.app.observer.PhoenixMessageObserver;
import com.landeto.app.providers.MessageHistory;
import com.landeto.app.providers.MessageInfo;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.service.interfaces.IMessageContentService;
import com.landeto.app.widget.ServiceMessageAdapter;

import java.util.ArrayList;

import resource.whitelabel.vender.AppVenderResource;

public class ServiceUpdateScreen extends ListActivity implements
		OnQueryComplete, MessageStateListner {

	private Cursor cursor;
	private QueryHandler queryHandler;
	private ServiceMessageAdapter serviceMessageAdapter;
	/**
	 * Passed to the observer; its handleMessage ignores every message.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message arg0) {
		}

	};

	private PhoenixMessageObserver phoenixMessageObserver;
	/**
	 * Taken from the "message_id" extra; it stays 0 without extras and feeds the _id filter of the
	 * finishing update.
	 */
	private int message_id;
	private LinearLayout header;
	public static final String EXTRA_SERVICE_MESSAGE_ID = "extra_service_message_id";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.service_messages);
		final TextView txtPackServiceMsgTitle=(TextView)findViewById(AppVenderResource.id.service_update_txt);
		txtPackServiceMsgTitle.bringToFront();
		
		// This activity is passed as the OnQueryComplete callback that receives the loaded cursor.
		queryHandler = new QueryHandler(this, this, true);
		// Starts with no cursor; rows appear once the query below completes.
		serviceMessageAdapter = new ServiceMessageAdapter(this, null);
		setListAdapter(serviceMessageAdapter);

		ContentResolver contentResolver = this.getContentResolver();

		phoenixMessageObserver = new PhoenixMessageObserver(this,
				messageHandler);
		contentResolver.registerContentObserver(
				MessageInfo.PhoenixMessageInfo.CONTENT_URI, true, phoenixMessageObserver);

		final Bundle intent_extras = getIntent().getExtras();
		if (intent_extras != null) {
			message_id = intent_extras.getInt("message_id");
		}

		// Token 3 selects rows with type = 2, sorted by date_created descending.
		queryHandler.startQuery(
				3, null,
				MessageHistory.PhoenixMessageHistory.CONTENT_URI,
				MessageHistory.PhoenixMessageHistory.detailsProjection,
				"type = 2", null,
				"date_created desc");
	}

	@Override
	protected void onResume() {

		// Looks up the message-info row for the app's own name and, if one exists, resets its
		// unread state by _id; the cursor is only read here, so it is closed before returning.
		IMessageContentService messageContentService = ServiceFactory
				.getInstance().getMessageContentService();

		Cursor cursor = messageContentService.getMessageInfo(
				ServiceUpdateScreen.this, getString(AppVenderResource.string.app_name));

		ContentValues contentValues = new ContentValues();
		if (cursor != null && cursor.moveToFirst()) {
			contentValues.put("seen", true);
			contentValues.put("unread_count", 0);

			int messageId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			ServiceFactory.getInstance().getMessageContentService()
					.updateMessageInfo(ServiceUpdateScreen.this,
							contentValues, messageId);
		}
		// resetting last unread count

		if (cursor != null) {
			cursor.close();
		}
		super.onResume();
	}

	@Override
	public void cursorOnQueryComplete(Cursor cursor) {
		// Kept only so onDestroy can close the latest cursor.
		this.cursor = cursor;
		serviceMessageAdapter.changeCursor(cursor);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only when the activity is finishing: token 5 updates the row whose _id is message_id,
		// which is _id=0 when no extra was given.
		if (isFinishing() && queryHandler != null) {

			ContentValues contentValues = new ContentValues();
			contentValues.put("unread_count", 0);
			contentValues.put("seen", true);

			queryHandler.startUpdate(
					5, null,
					MessageInfo.PhoenixMessageInfo.CONTENT_URI, contentValues,
					"_id=" + message_id, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ContentResolver contentResolver = getContentResolver();
		// Unregisters the same observer instance that onCreate registered.
		contentResolver.unregisterContentObserver(phoenixMessageObserver);
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onMessageReceived() {
		// Reruns the onCreate query so the list shows new rows.
		queryHandler.startQuery(
				3, null,
				MessageHistory.PhoenixMessageHistory.CONTENT_URI,
				MessageHistory.PhoenixMessageHistory.detailsProjection,
				"type = 2", null,
				"date_created desc");
	}

	@Override
	public void onUpdateQueryComplete() {
	}

	public void cursorOnQueryCompletee(ArrayList<ChatORMManager.RemadeMessage> cursor) {
		
	}

}
