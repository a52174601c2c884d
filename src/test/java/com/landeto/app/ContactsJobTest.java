package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract.RawContacts;
import android.widget.Spinner;

import com.landeto.app.providers.AppContactData;
import com.landeto.app.service.ContactsObserverService;
import com.landeto.app.syncadapter.Authenticator;
import com.landeto.app.syncadapter.ContactsWorkerService;
import com.landeto.app.syncadapter.SyncAdapterService;
import com.landeto.app.ui.ContactCard;
import com.landeto.app.ui.ContactsFragment;
import com.landeto.app.ui.ImprovedChatWindow;
import com.landeto.app.ui.InviteSms;
import com.landeto.app.ui.PromptOnCallActivity;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * Contacts job: the phone's contacts (a test-only provider, Robolectric has none) are copied at
 * start, sent to the backend, which names the app users; the Contacts tab lists and filters them,
 * the contact card calls, chats and marks favourites, and a change in the phone's contacts reaches
 * the backend through the observer, the sync adapter and ContactsWorkerService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class ContactsJobTest {

	private final Phone phone = new Phone();

	@Test
	public void contactsAreSyncedListedFilteredAndKeptInStep() throws Exception {
		PhoneContactsProvider.install();
		Phone.addContact("Ada Member", "+44 7911 428001");
		Phone.addContact("Ben Plain", "07911 428002");
		long cleo = Phone.addContact("Cleo Gone", "07911-428003");
		Phone.backendSignUp("44", "7911428001");

		phone.logIn("+44", "7911428000");
		// Splash asked AccountManager to add the app's account; Robolectric only records that, so the
		// test answers as the system does, through the app's authenticator.
		new Authenticator(RuntimeEnvironment.getApplication()).addAccount(null, RuntimeEnvironment.getApplication()
				.getString(R.string.zaldatia_account_type), null, null, null);
		Phone.waitFor(() -> ZaldatiaPreference.getBoolean("zaldatia_contacts_synced", false));
		phone.launch();
		ZaldatiaMain main = (ZaldatiaMain) phone.follow(5000);
		ContactsFragment contacts = Phone.fragment(main, ContactsFragment.class);
		assertEquals(Arrays.asList("Ada Member", "Ben Plain", "Cleo Gone"), names(contacts));
		filter(main, 1);
		assertEquals(Arrays.asList("Ada Member"), names(contacts));

		filter(main, 0);
		ContactCard card = open(contacts, "Ada Member");
		assertTrue(Phone.texts(card.getWindow().getDecorView()).contains("+447911428001"));
		Phone.find(card.getWindow().getDecorView(), "Call").performClick();
		Intent call = shadowOf(card).getNextStartedActivity();
		assertEquals(PromptOnCallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("+447911428001", call.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
		Phone.find(card.getWindow().getDecorView(), "Chat").performClick();
		Intent chat = shadowOf(card).getNextStartedActivity();
		assertEquals(ImprovedChatWindow.class.getName(), chat.getComponent().getClassName());
		assertEquals("+447911428001", chat.getStringExtra("contact_number"));
		card.findViewById(R.id.iv_favorite).performClick();
		card.onBackPressed();
		filter(main, 2);
		assertEquals(Arrays.asList("Ada Member"), names(contacts));
		filter(main, 0);
		card = open(contacts, "Ben Plain");
		Phone.find(card.getWindow().getDecorView(), "Invite").performClick();
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.radiobutton_1) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.radiobutton_1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
		Intent invite = shadowOf(card).getNextStartedActivity();
		assertEquals(InviteSms.class.getName(), invite.getComponent().getClassName());
		assertEquals("+447911428002", invite.getStringExtra(ContactCard.TO_NUMBERS));

		// The phone's contacts change: a new contact who uses the app, one contact deleted. The
		// observer service the app started runs as the system would run it.
		run(ContactsObserverService.class);
		Phone.backendSignUp("44", "7911428004");
		Phone.addContact("Dan New", "07911 428004", ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
				.withSelection(RawContacts._ID + "=?", new String[] { "" + cleo }).build());
		Account account = AccountManager.get(main).getAccountsByType(main.getString(R.string.zaldatia_account_type))[0];
		assertTrue(ShadowContentResolver.getStatus(account, AppContactData.AUTHORITY).syncRequests > 0);
		// Robolectric's requestSync only records the request: the test runs the adapter as the
		// system's sync manager does, through SyncAdapterService's binder, then the service it starts.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
				Robolectric.buildService(SyncAdapterService.class).create().get().onBind(new Intent()));
		List<Boolean> done = new ArrayList<Boolean>();
		adapter.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult result) {
				done.add(true);
			}
		}, AppContactData.AUTHORITY, account, new Bundle());
		Phone.waitFor(() -> !done.isEmpty());
		ShadowBinder.reset();
		run(ContactsWorkerService.class);
		assertEquals(Arrays.asList("Ada Member", "Ben Plain", "Dan New"), names(contacts));
		filter(main, 1);
		Phone.waitFor(() -> names(contacts).equals(Arrays.asList("Ada Member", "Dan New")));

		// Leaving the home screen stops the list's picture loaders.
		main.finish();
		phone.launch();
		assertTrue(contacts.adapter.executorService.isShutdown());
	}

	/** Runs the last start of this service that the app asked for. */
	private static void run(Class<? extends android.app.Service> service) {
		Intent start = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
				start = i;
			}
		}
		assertNotNull(start);
		Robolectric.buildService(service, start).create().startCommand(0, 1);
	}

	private void filter(ZaldatiaMain main, int position) {
		Spinner spinner = (Spinner) main.findViewById(R.id.spinner_nav);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		phone.idle(100);
	}

	private ContactCard open(ContactsFragment contacts, String name) {
		int row = names(contacts).indexOf(name);
		android.widget.ListView list = contacts.getListView();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent next = shadowOf(contacts.getActivity()).getNextStartedActivity();
		assertNotNull(next);
		// The card opens over the home screen, which stays as it is under it.
		return Robolectric.buildActivity(ContactCard.class, next).setup().get();
	}

	private static List<String> names(ContactsFragment contacts) {
		List<String> names = new ArrayList<String>();
		android.database.Cursor c = contacts.adapter.getCursor();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("name")));
		}
		return names;
	}

}
