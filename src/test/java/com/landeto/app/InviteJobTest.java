/*
 * Tests sending invitations by SMS through the UI and checks each one in the backend's log file.
 * `home` puts contacts in the address book, logs in and waits until contacts and the invite limit
 * are ready. The tests then pick contacts, send, and compare the new log entries with the expected
 * numbers and text. The static helpers `tab`, `dialog`, `click` and `find` walk the view tree by
 * visible text, and the other job tests reuse them.
 */
package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.ui.Splash;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Invite friends: More → Share my number → two contacts → InviteFriends, and a contact card →
 * InviteSms → MultiContactScreen; the backend's log records each invitation with the a=text text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class InviteJobTest {

	/**
	 * The invite text the backend serves and logs with every invitation; both tests expect it
	 * after the recipient list.
	 */
	private static final String TEXT = "Join me on Landeto for free calls and chat: http://landeto.example/get";

	@Test
	public void shareMyNumberInvitesTheTwoContactsPicked() throws Exception {
		Phone phone = home("15173000001", "Anna Berg", "+49 151 74000001", "Bruno Voss", "+49 151 74000002",
				"Carla Diaz", "+49 151 74000003");
		tab(phone.screen, 4);
		click(phone.screen, "Share my number");
		phone.follow(5000);
		ListView list = (ListView) phone.screen.findViewById(R.id.idlvContacts);
		// The done button stays invisible until a contact is picked.
		assertEquals(View.INVISIBLE, phone.screen.findViewById(R.id.iv_done).getVisibility());
		// Picks rows 0 and 1, Anna Berg and Bruno Voss, and leaves Carla Diaz unpicked.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 0);
		phone.screen.findViewById(R.id.iv_done).performClick();
		phone.follow(5000);
		// InviteFriends fills the invite text cache that `home` emptied, and Send is pressed only
		// after that.
		Phone.waitFor(() -> Utils.inviteSMSText.length() > 0);
		assertTrue(phone.texts().contains("Anna Berg,Bruno Voss"));
		// The log file keeps lines from earlier runs and tests, so only entries after this count
		// are compared.
		int before = invites("4915173000001").size();
		click(phone.screen, "Send");
		Phone.waitFor(() -> invites("4915173000001").size() == before + 1);
		// Numbers are logged as digits only: "+49 151 74000001" appears as 4915174000001.
		assertEquals("[4915174000001, 4915174000002]: " + TEXT, invites("4915173000001").get(before));
	}

	@Test
	public void contactCardInvitesByInviteSmsAndTheContactPicker() throws Exception {
		Phone phone = home("15173000002", "Dora Ek", "+49 151 74000011", "Emil Falk", "+49 151 74000012");
		// The count is taken before anything is tapped, so the check below proves that picking
		// alone sent nothing.
		int before = invites("4915173000002").size();
		click(phone.screen, "Dora Ek");
		phone.follow(5000);
		click(phone.screen, "Invite");
		Phone.waitFor(() -> dialog("Email") != null);
		// `dialog` is looked up again for each tap, so it always finds the dialog that is showing
		// at that moment.
		click(dialog("Email"), "SMS");
		click(dialog("Email"), "Next");
		Activity sms = phone.follow(5000);
		((ViewGroup) sms.findViewById(R.id.inviteToNumberField).getParent()).getChildAt(1).performClick();
		phone.follow(5000);
		click(phone.screen, "OK");
		phone.idle(100);
		// Pressing OK with nobody picked only shows a toast.
		assertEquals("Please select a contact first", Phone.toast());
		click(phone.screen, "Emil Falk");
		click(phone.screen, "OK");
		// Robolectric does not pass results between activities, so the picker's result intent is
		// handed back to InviteSms for its pending request.
		shadowOf(sms).receiveResult(shadowOf(sms).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(phone.screen).getResultIntent());
		assertEquals(before, invites("4915173000002").size());
		click(sms, "Send");
		Phone.waitFor(() -> invites("4915173000002").size() == before + 1);
		// Both Dora Ek, from the contact card, and Emil Falk, from the picker, are in the one
		// invitation.
		assertEquals("[4915174000011, 4915174000012]: " + TEXT, invites("4915173000002").get(before));
	}

	/** Puts contacts in the phone's address book, logs in and opens the home screen once they are copied. */
	static Phone home(String number, String... contacts) throws Exception {
		Utils.inviteSMSText = ""; // the process-wide cache of the a=text texts, empty in a fresh process
		PhoneContactsProvider.install();
		// `contacts` holds name and number pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the missing number.
		for (int i = 0; i < contacts.length; i += 2) {
			Phone.addContact(contacts[i], contacts[i + 1]);
		}
		Phone phone = new Phone();
		phone.logIn("+49", number);
		// a fresh process: the home screen fetches the config (and the invite limit) once per process
		Splash.firstRun = true;
		phone.launch();
		phone.follow(5000);
		// Returns only once the contacts are copied and a positive invite limit is stored, because
		// both tests need them.
		Phone.waitFor(() -> ZaldatiaPreference.getBoolean("zaldatia_contacts_copied", false)
				&& ZaldatiaPreference.getAppPrefs().getInt("app_invite_limit", 0) > 0);
		return phone;
	}

	/**
	 * Returns the text after " -> " of every "INVITE <from> -> " log line, in file order. For
	 * example, "... INVITE 4915173000001 -> [4915174000001]: Join..." gives "[4915174000001]:
	 * Join...". A missing log file throws UncheckedIOException.
	 */
	private static List<String> invites(String from) {
		List<String> out = new java.util.ArrayList<String>();
		List<String> log;
		try {
			log = Files.readAllLines(new File("target/backend.log").toPath());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		for (String line : log) {
			if (line.contains("INVITE " + from + " -> ")) {
				// Adding 4 skips the four characters of " -> ".
				out.add(line.substring(line.indexOf(" -> ") + 4));
			}
		}
		return out;
	}

	/** Taps the home screen's tab at this position (the tabs show icons). */
	static void tab(Activity main, int position) {
		((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position).performClick();
	}

	/** The window of the showing dialog that shows this text, or null. */
	static View dialog(String text) {
		// Shown dialogs can include dismissed ones, so only showing dialogs are searched. The
		// decor view is returned so callers can search and tap inside it.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) {
				return d.getWindow().getDecorView();
			}
		}
		return null;
	}

	/** Taps the view showing this text, through its nearest clickable ancestor as a finger would. */
	static void click(Activity screen, String text) {
		click(screen.getWindow().getDecorView(), text);
	}

	static void click(View root, String text) {
		View v = find(root, text);
		assertTrue("no view shows " + text, v != null);
		// Climbs until a view has a click listener or the root is reached. If no ancestor has one,
		// the root gets the click.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			// List rows react through the list's item-click listener, not their own, so a row is
			// tapped as an item at its position instead.
			if (v.getParent() instanceof ListView) {
				ListView list = (ListView) v.getParent();
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				return;
			}
			v = (View) v.getParent();
		}
		v.performClick();
	}

	static View find(View view, String text) {
		// INVISIBLE and GONE subtrees are skipped, so hidden views never match.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// `contentEquals` compares the text as a CharSequence, so styled text also matches. The
		// text must equal the whole string, and the first match in depth-first child order wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

}
