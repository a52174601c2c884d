package com.landeto.app.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.landeto.app.service.ServiceFactory;
import com.landeto.app.service.interfaces.IMessageContentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Rows stored by the app's own services come back through the provider URIs the screens query.
 * The providers are found through the manifest. A plain Application keeps Zaldatia's start-up
 * (crash reporting, XMPP, SIP) out of a storage test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentProvidersTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void missedCallsAreReadBackGroupedByNumber() {
		for (long date : new long[] { 1000L, 2000L }) {
			ServiceFactory.getInstance().getLogContentService().insertCallLog(context,
					"+4930123456", "+4930123456", "free", CallLog.MISSED_TYPE, date, 0, false);
		}
		// The query of RecentsFragment and CallHistory: one row per number with its call count.
		Cursor cursor = context.getContentResolver().query(CallLog.PhoenixCallLog.CONTENT_URI,
				CallLog.PhoenixCallLog.projection, "1=1) GROUP BY (number", null, "date desc");
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("+4930123456", cursor.getString(cursor.getColumnIndex(CallLog.PhoenixCallLog.FIELD_NUMBER)));
		assertEquals(2, cursor.getInt(cursor.getColumnIndex(CallLog.PhoenixCallLog.CALCULATED_NUM_CALLS)));
		cursor.close();
		assertEquals(2, ServiceFactory.getInstance().getLogContentService().getMissedCallCount(context));
	}

	@Test
	public void receivedMessagesAreReadBackThroughHistoryAndInfo() {
		String number = "+4915112345";
		ServiceFactory.getInstance().getMessageService().saveMessage(context, "hello", number, number,
				false, true, "pkt-1", 1000L, 0, "plain", false);
		ServiceFactory.getInstance().getMessageService().saveMessage(context, "again", number, number,
				false, true, "pkt-2", 2000L, 0, "plain", false);

		Cursor history = context.getContentResolver().query(MessageHistory.PhoenixMessageHistory.CONTENT_URI,
				MessageHistory.PhoenixMessageHistory.detailsProjection, "packet_id=?", new String[] { "pkt-1" }, null);
		assertTrue(history.moveToFirst());
		assertEquals("hello", history.getString(history.getColumnIndex(MessageHistory.PhoenixMessageHistory.FIELD_MESSAGE_TEXT)));
		history.close();

		// Thread and messages through the message info URI, joined as the chat screens read them.
		IMessageContentService messages = ServiceFactory.getInstance().getMessageContentService();
		Cursor thread = messages.getMessageHistory(context, number, messages.getMessageIdByNumber(context, number));
		assertEquals(2, thread.getCount());
		thread.close();
		assertEquals(2, messages.getUnreadIMMessageCount(context));
	}
}
