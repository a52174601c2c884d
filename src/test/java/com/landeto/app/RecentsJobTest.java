/*
 * A Robolectric test that installs the contacts provider, logs three calls through the log content
 * service and opens the Recents tab of the home screen. It checks that the two calls to one number
 * form a single named row with a call count of 2. It then follows that row to the contact card and
 * checks the call-back intent and the SMS invite target. Finally it filters the list from the
 * search bar. Each step uses the screen the previous step left open.
 */
package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.landeto.app.providers.CallLog;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.ui.ContactCard;
import com.landeto.app.ui.InviteSms;
import com.landeto.app.ui.PromptOnCallActivity;
import com.landeto.app.ui.RecentsFragment;
import com.landeto.app.ui.ZaldatiaMain;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Recents job: calls the app logged (through LogContentService, as SipService does at call end)
 * are listed in the Recents tab by number with the contact's name; a row opens the contact card
 * with its history, and a history row calls back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class RecentsJobTest {

	private final Phone phone = new Phone();

	@Test
	public void recentCallsAreListedAndCalledBack() throws Exception {
		// Installed and filled before login and launch, so name lookups for the logged numbers
		// find the contact.
		PhoneContactsProvider.install();
		Phone.addContact("Eve Caller", "+44 7911 428101");
		phone.logIn("+44", "7911428100");

		// The app's "free" label is passed as the info text of every logged call.
		String free = RuntimeEnvironment.getApplication().getString(R.string.lbl_free);
		long now = System.currentTimeMillis();
		// Both calls to the contact use the same number and differ only in the shown form
		// (national, then international). They should therefore be grouped into one row, and the
		// missed call to another number makes the second row.
		log("+447911428101", "07911428101", free, CallLog.OUTGOING_TYPE, now - 60000, 42);
		log("+447911428101", "+447911428101", free, CallLog.INCOMING_TYPE, now - 30000, 7);
		log("+4930555000", "+4930555000", free, CallLog.MISSED_TYPE, now, 0);

		phone.launch();
		ZaldatiaMain main = (ZaldatiaMain) phone.follow(5000);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		// Lets the pager create the Recents fragment before the fragment list is searched.
		phone.idle(100);
		RecentsFragment recents = null;
		// Keeps the last RecentsFragment found; if none is present, recents stays null and the
		// next line throws.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof RecentsFragment) {
				recents = (RecentsFragment) f;
			}
		}
		ListView list = recents.getListView();
		// The condition stays false while the adapter is missing, since rows() returns -1 then.
		Phone.waitFor(() -> rows(list) == 2);
		Cursor c = (Cursor) list.getAdapter().getItem(1);
		assertEquals("Eve Caller", c.getString(c.getColumnIndex("name")));
		// CALCULATED_NUM_CALLS counts the calls grouped into the row, here the outgoing and
		// incoming ones.
		assertEquals(2, c.getInt(c.getColumnIndex(CallLog.PhoenixCallLog.CALCULATED_NUM_CALLS)));

		// Builds row 1's view and clicks it with position 1 and id 1, which opens the contact
		// card.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ContactCard card = (ContactCard) phone.follow(2000);
		ListView history = (ListView) card.findViewById(R.id.list);
		assertEquals(2, history.getAdapter().getCount());
		history.performItemClick(null, 0, 0);
		Intent call = shadowOf(card).getNextStartedActivity();
		assertEquals(PromptOnCallActivity.class.getName(), call.getComponent().getClassName());
		// The call-back number is the international form, even though one of the grouped calls was
		// shown in national form.
		assertEquals("+447911428101", call.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
		// the card's SMS invite takes the history's number
		InviteJobTest.click(card, "Invite");
		// The invite dialog is found by its "Email" option; SMS is then chosen and Next confirms.
		Phone.waitFor(() -> InviteJobTest.dialog("Email") != null);
		InviteJobTest.click(InviteJobTest.dialog("Email"), "SMS");
		InviteJobTest.click(InviteJobTest.dialog("Email"), "Next");
		Intent sms = shadowOf(card).getNextStartedActivity();
		assertEquals(InviteSms.class.getName(), sms.getComponent().getClassName());
		assertEquals("+447911428101", sms.getStringExtra(ContactCard.TO_NUMBERS));

		// the search bar keeps the numbers that match
		((EditText) recents.getView().findViewById(R.id.search_bar)).setText("4930");
		// "4930" occurs only in the missed call's number, so one row is left.
		Phone.waitFor(() -> rows(list) == 1);
		Cursor match = (Cursor) list.getAdapter().getItem(0);
		assertEquals("+4930555000", match.getString(match.getColumnIndex("number")));
	}

	private static void log(String number, String shown, String info, int type, long date, long duration) {
		// The final true is passed through unchanged to insertCallLog.
		ServiceFactory.getInstance().getLogContentService().insertCallLog(RuntimeEnvironment.getApplication(), number, shown,
				info, type, date, duration, true);
	}

	private static int rows(ListView list) {
		// Returns -1 rather than 0 when there is no adapter, so a wait for a row count can't pass
		// before the list is bound.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

}
