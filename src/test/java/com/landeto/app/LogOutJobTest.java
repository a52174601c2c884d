/*
 * Tests the home screen's navigation drawer and the push registration around logging out. `home`
 * logs in and lands on ZaldatiaMain. `push` plays the push host by sending the broadcast and
 * running the C2dmService starts it causes. `services` drains Robolectric's queue of started
 * services, so each call sees only the starts since the previous call or push. SMS checks count
 * backend log lines before sending and compare only the lines written after that mark.
 */
package com.landeto.app;

import static com.landeto.app.InviteJobTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.landeto.app.c2dm.C2DMessaging;
import com.landeto.app.c2dm.C2dmService;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.ui.EnterNumberScreen;
import com.landeto.app.ui.InviteFriends;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The home screen's drawer: Log out (IM off, push unregistered, number entry now and at the next
 * start), the Chat, SMS, Keypad and Invite friends (nobody picked: nothing sent) items, and a
 * Broadcast SMS to two contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class LogOutJobTest {

	@Test
	public void logOutLandsOnNumberEntryNowAndAtTheNextStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone phone = home("15173000011");
		// Must run before `push`, because `push` drains the same queue and would consume the
		// REGISTER start.
		assertTrue(actions(services()).contains("com.google.android.c2dm.intent.REGISTER"));
		// Returns a registration id through the callback broadcast; the test then waits for both
		// registration and the IM login.
		push(phone, new Intent(C2dmService.REGISTRATION_CALLBACK_INTENT).putExtra("registration_id", "dtk-15173000011"));
		Phone.waitFor(() -> C2DMessaging.isC2dmRegistered(app) && PresenceIMHandler.getInstance().isImLoggedIn());

		openDrawer(phone);
		click(phone.screen, "Log out");

		// Log out clears the login state at once; the IM logout and the UNREGISTER start are
		// checked after it.
		assertFalse(ZaldatiaPreference.isLoggedIn(app));
		Phone.waitFor(() -> !PresenceIMHandler.getInstance().isImLoggedIn());
		assertTrue(actions(services()).contains("com.google.android.c2dm.intent.UNREGISTER"));
		assertEquals(EnterNumberScreen.class, phone.follow(5000).getClass());
		// A fresh launch also goes to number entry, because the login state is gone.
		phone.launch();
		assertEquals(EnterNumberScreen.class, phone.follow(5000).getClass());
	}

	@Test
	public void drawerItemsOpenTheTabOrScreenTheyName() throws Exception {
		Phone phone = home("15173000012");
		ViewPager pager = (ViewPager) phone.screen.findViewById(R.id.pager);
		openDrawer(phone);
		click(phone.screen, "Chat");
		// Chat and SMS both open page 3 of the home pager, and Keypad opens page 1.
		assertEquals(3, pager.getCurrentItem());
		click(phone.screen, "Keypad");
		assertEquals(1, pager.getCurrentItem());
		click(phone.screen, "SMS");
		assertEquals(3, pager.getCurrentItem());
		Activity main = phone.screen;
		click(main, "Invite friends");
		assertEquals(InviteFriends.class, phone.follow(5000).getClass());
		click(phone.screen, "Send");
		phone.idle(100);
		// Send with no contacts picked only shows this toast and sends nothing.
		assertEquals("Select the contacts to invite", Phone.toast());
	}

	@Test
	public void broadcastSmsReachesEachContactPicked() throws Exception {
		Phone phone = InviteJobTest.home("15173000013", "Gina Holm", "+49 151 74000021", "Hugo Iser", "+49 151 74000022");
		openDrawer(phone);
		click(phone.screen, "Broadcast SMS");
		Activity broadcast = phone.follow(5000);
		// Broadcast SMS opens the contact picker on its own, so a second `follow` reaches the
		// picker.
		phone.follow(5000);
		click(phone.screen, "Gina Holm");
		click(phone.screen, "Hugo Iser");
		click(phone.screen, "OK");
		// Robolectric does not pass results between activities, so the picker's result is handed
		// back to the broadcast screen.
		shadowOf(broadcast).receiveResult(shadowOf(broadcast).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(phone.screen).getResultIntent());
		assertEquals("Broadcast(2)\nGina Holm,Hugo Iser", ((TextView) broadcast.findViewById(R.id.lbl_recipients)).getText().toString());
		// Marks the log's current length so the checks below see only what is logged from here on.
		int mark = backendLog().size();
		click(broadcast, "Send");
		phone.idle(100);
		// Send with an empty message logs nothing.
		assertEquals(List.of(), sms(mark));
		((EditText) broadcast.findViewById(R.id.editText1)).setText("Party on Friday");
		click(broadcast, "Send");
		Phone.waitFor(() -> "Message sent".equals(Phone.toast()));
		// One send request, then one SMS line for each picked contact, in the order they were
		// picked.
		assertEquals(List.of("POST /sms/send -> send_sms_url", "SMS 4915173000013 -> 4915174000021: Party on Friday",
				"SMS 4915173000013 -> 4915174000022: Party on Friday"), sms(mark));
	}

	/** The SMS requests and sendings the backend logged from this line on, without their times. */
	private static List<String> sms(int from) throws Exception {
		List<String> out = new ArrayList<String>();
		List<String> log = backendLog();
		for (String line : log.subList(from, log.size())) {
			if (line.contains(" /sms/send ") || line.contains(" SMS ")) {
				// Drops the first 20 characters, the time each log line starts with.
				out.add(line.substring(20));
			}
		}
		return out;
	}

	private static List<String> backendLog() throws Exception {
		return Files.readAllLines(new File("target/backend.log").toPath());
	}

	/** The swipe from the left edge that opens the home screen's drawer. */
	private static void openDrawer(Phone phone) {
		((DrawerLayout) ((ViewGroup) phone.screen.findViewById(android.R.id.content)).getChildAt(0)).openDrawer(GravityCompat.START, false);
		phone.idle(500);
	}

	/**
	 * Unlike InviteJobTest.home, this adds no contacts and does not wait for the config.
	 */
	static Phone home(String number) throws Exception {
		Phone phone = new Phone();
		phone.logIn("+49", number);
		phone.launch();
		assertEquals(ZaldatiaMain.class, phone.follow(5000).getClass());
		return phone;
	}

	/** Plays the push host: delivers the broadcast, then runs the C2dmService start it leads to. */
	static void push(Phone phone, Intent broadcast) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Sends the broadcast only to the app's own package, with the package name as its
		// category.
		app.sendBroadcast(broadcast.addCategory(app.getPackageName()).setPackage(app.getPackageName()));
		phone.idle(100);
		for (Intent started : services()) {
			// Implicit intents such as the C2DM REGISTER start have no component, and this check
			// skips them.
			if (C2dmService.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
				// Creates the service and delivers the start with flags 0 and start id 1, since
				// Robolectric does not run started services itself.
				Robolectric.buildService(C2dmService.class, started).create().startCommand(0, 1);
			}
		}
	}

	static List<Intent> services() {
		List<Intent> out = new ArrayList<Intent>();
		Intent next;
		// `getNextStartedService` removes each intent it returns, so the queue is empty
		// afterwards.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			out.add(next);
		}
		return out;
	}

	private static List<String> actions(List<Intent> intents) {
		List<String> out = new ArrayList<String>();
		for (Intent i : intents) {
			out.add(i.getAction());
		}
		return out;
	}
}
