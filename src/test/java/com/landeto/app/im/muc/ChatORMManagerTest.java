package com.landeto.app.im.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.landeto.app.data.db.DBUtility;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.muc.ChatORMManager.RemadeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The conversation model the chat jobs rest on: threads per number and kind (chat, SMS), unread
 * counts, receipts applied by packet id, and a thread kept across a restart through the database.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatORMManagerTest {

	private static final String BOB = "+4915244000001";

	private final ChatORMManager orm = ChatORMManager.getInstance();

	@Before
	public void emptyModel() {
		// The model is a process-wide singleton, so it outlives the tests run before in this JVM.
		orm.clearAllCache();
	}

	private static RemadeMessage message(String text, boolean sms, boolean received, String packetId, long time) {
		return new RemadeMessage(-1, text, BOB, BOB, sms, received, packetId, time, time, 0, sms ? "1" : "0", false, "", 0,
				false);
	}

	@Test
	public void messagesJoinTheirThreadAndUnreadCountsFollow() {
		orm.addMessage(BOB, message("Hello", false, true, "p1", 1000), 1, true);
		orm.addMessage(BOB, message("Still there?", false, true, "p2", 2000));
		orm.addMessage(BOB, message("Dinner at eight?", true, false, "", 3000), 3, true);

		assertEquals(2, orm.getChatORM(BOB, 0).getMessages().size());
		assertEquals("Still there?", orm.getLastMessageForKey(BOB, 0).getMsg());
		assertEquals(1, orm.getChatORM(BOB, 0).getUnreadCount());
		assertEquals("Dinner at eight?", orm.getLastMessageForKey(BOB, 1).getMsg());
		assertEquals(4, orm.getTotalUnreadCountInORM());

		orm.setUnreadCountForJid(BOB, 0);
		assertEquals(0, orm.getTotalUnreadCountInORM());
	}

	@Test
	public void receiptsMarkOnlyTheMessageWithTheirPacketId() {
		orm.addMessage(BOB, message("Hi Bob", false, false, "p1", 1000));
		orm.addMessage(BOB, message("How are you?", false, false, "p2", 2000));
		orm.addMessage(BOB, message("notice", false, false, "", 3000));

		orm.updateMessage(BOB, "p2", 2, 0, 4000, 0);
		orm.updateMessage(BOB, "", 1, 0, 4000, 0);

		assertEquals(0, orm.getChatORM(BOB, 0).getMessages().get(0).getDeliveryStatus());
		assertEquals(2, orm.getChatORM(BOB, 0).getMessages().get(1).getDeliveryStatus());
		assertEquals(0, orm.getChatORM(BOB, 0).getMessages().get(2).getDeliveryStatus());
	}

	@Test
	public void aThreadOutlivesARestartThroughTheDatabase() throws Exception {
		orm.addMessage(BOB, message("Hello", false, true, "p1", 1000), 1, true);
		orm.addMessage(BOB, message("Fine, thanks", false, true, "p2", 2000), 2, true);
		orm.saveDataToDB(false);
		orm.addMessage(BOB, message("See you", false, true, "p3", 3000), 3, true);
		orm.saveDataToDB(true);
		assertNull(orm.getChatORM(BOB, 0));
		assertEquals(3, count(DBUtility.TABLE_NAME_MESSAGE_HISTORY));

		orm.loadAllCachedRooms(null);
		long end = System.currentTimeMillis() + 10000;
		while (orm.getChatORM(BOB, 0) == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ChatORM thread = orm.getChatORM(BOB, 0);
		assertEquals("See you", orm.getLastMessageForKey(BOB, 0).getMsg());
		assertTrue(orm.getLastMessageForKey(BOB, 0).isReceived());
		assertEquals(3, thread.getUnreadCount());
	}

	private static int count(String table) {
		Cursor c = DBWrapper.getInstance().query(table, new String[] { "_id" }, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
