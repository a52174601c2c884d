package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Rules the group chat job rests on. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatRulesTest {

	/**
	 * A group kept in the database comes back after a restart under its room JID: in the joined
	 * room list (from which it is rejoined) and as the same conversation, saved again in its own row.
	 */
	@Test
	public void theRoomListIsKeptAcrossARestart() throws Exception {
		String room = "weekend1797590000000@" + MUCUtil.MUC_DOMAIN;
		long time = System.currentTimeMillis();
		ChatORMManager.getInstance().addMessage(room, new ChatORMManager.RemadeMessage(-1, "You created this group", room,
				"Weekend", false, false, "", time, time, 0, "0", true, "447700963000@localhost", 0, false));
		ChatORMManager.getInstance().saveDataToDB(true);

		ChatORMManager.getInstance().loadAllCachedRooms(null);
		for (int i = 0; i < 300 && ChatORMManager.getInstance().getChatORM(room, 0) == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertNotNull(ChatORMManager.getInstance().getChatORM(room, 0));
		assertTrue(MUCUtil.getInstance().getAllJoinedRoomlist().contains(room));
		ChatORMManager.getInstance().saveDataToDB(false);
		Cursor rows = DBWrapper.getInstance().query("message_info", new String[] {"_id"}, "contact_number LIKE ?", new String[] {"%" + room}, null);
		assertEquals(1, rows.getCount());
		rows.close();
	}
}
