/*
 * Feeds push intents to the app through LogOutJobTest.push and checks where they end up. The first
 * test checks that two service pushes are stored as one thread and read from the Chats tab in
 * ServiceUpdateScreen. The second test captures the activity the friend-joined push starts and
 * hands it to the running home screen, which must show the dialog. home() launches the app, waits
 * for the started home intent and keeps the built controller for such later intents.
 */
package com.landeto.app;

import static com.landeto.app.InviteJobTest.click;
import static com.landeto.app.InviteJobTest.dialog;
import static com.landeto.app.InviteJobTest.tab;
import static com.landeto.app.LogOutJobTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.ui.ServiceUpdateScreen;
import com.landeto.app.ui.ZaldatiaMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Pushes 301/303 (top-up and marketing) land in the app's own thread, which the IM Chats tab opens
 * as ServiceUpdateScreen; push 500 shows the friend-joined dialog on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class ServiceMessagesJobTest {

	@Test
	public void topUpAndMarketingPushesAreReadInTheChatsTab() throws Exception {
		Phone phone = new Phone();
		phone.logIn("+49", "15173000021");
		// The test waits for the first history row before sending the second push, so the two are
		// stored one after the other.
		push(phone, message("303").putExtra("heading", "Weekend offer").putExtra("marketingText", "Calls to Germany at 1c"));
		Phone.waitFor(() -> DBWrapper.getInstance().getRowsCount("message_history") == 1);
		push(phone, message("301").putExtra("heading", "Top-up").putExtra("marketingText", "Your balance was topped up by 5.00"));
		Phone.waitFor(() -> DBWrapper.getInstance().getRowsCount("message_history") == 2);
		// Two history rows but one info row: both pushes go into the same thread.
		assertEquals(1, DBWrapper.getInstance().getRowsCount("message_info"));

		ChatORMManager.getInstance().clearAllCache(); // a fresh process loads the stored threads once
		home(phone);
		// Tab index 3 is the Chats tab that lists the thread.
		tab(phone.screen, 3);
		Phone.waitFor(() -> phone.texts().contains("Your balance was topped up by 5.00"));
		// Tapping the thread's latest text opens it; both messages and their headings must then
		// appear there.
		click(phone.screen, "Your balance was topped up by 5.00");
		assertEquals(ServiceUpdateScreen.class, phone.follow(5000).getClass());
		Phone.waitFor(() -> phone.texts().contains("Calls to Germany at 1c"));
		assertTrue(phone.texts().contains("Weekend offer"));
		assertTrue(phone.texts().contains("Top-up"));
	}

	@Test
	public void friendJoinedPushShowsItsDialogOnTheHomeScreen() throws Exception {
		Phone phone = new Phone();
		phone.logIn("+49", "15173000022");
		ActivityController<ZaldatiaMain> main = home(phone);
		// Sent after the home screen is up, so the push finds a running home screen.
		push(phone, message("500").putExtra("message", "Anna Berg joined Landeto").putExtra("callerid", "4915174000031"));
		Intent[] started = new Intent[1];
		// A one-element array lets the lambda store the intent it polled, since local variables it
		// captures can't be assigned.
		Phone.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(ZaldatiaMain.class.getName(), started[0].getComponent().getClassName());
		// Delivered through newIntent on the kept controller, so the existing home screen handles
		// it instead of a new one.
		main.newIntent(started[0]);
		phone.idle(100);
		assertTrue(dialog("A friend joined") != null && dialog("Anna Berg joined Landeto") != null);
	}

	private static Intent message(String type) {
		// The callers add heading and marketingText, or message and callerid, depending on the
		// type.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageType", type);
	}

	/** Starts the app from the launcher and keeps the home screen's controller, as the host keeps its task. */
	private static ActivityController<ZaldatiaMain> home(Phone phone) throws Exception {
		phone.launch();
		Intent next = null;
		// Polls up to 50 times, 100 ms of idle each, and stops at the first activity the launch
		// screen starts.
		for (int i = 0; next == null && i < 50; i++) {
			phone.idle(100);
			next = shadowOf(phone.screen).getNextStartedActivity();
		}
		ActivityController<ZaldatiaMain> main = Robolectric.buildActivity(ZaldatiaMain.class, next).setup();
		// Later taps and text checks then act on the home screen.
		phone.screen = main.get();
		return main;
	}
}
