/*
 * An end-to-end group chat test runs the app's screens against a live XMPP server, while three
 * other members connect as Smack clients created by member(). Each member's invitation listener
 * joins the rooms it is invited to and records them in joined, which the test polls to know the
 * app's invitations arrived. The test shares phone.screen with Phone's helpers, so after visiting
 * side screens it points it back at the chat before the next step. Messages, subjects and
 * affiliations are checked from Bea's room object, and local state through ChatORMManager.
 */
package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCChangeGroupSubjectScreen;
import com.landeto.app.im.muc.MUCRoomsListScreen;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.ui.AddParticipantScreen;
import com.landeto.app.ui.ImprovedChatWindow;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.utils.ZaldatiaPreference;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Group chat job, logged in, from the Chats tab: a new group with two participants is named (an
 * empty name refused), created on the XMPP server and opened; messages go both ways; the
 * participant list, rename and group picture, adding a participant, an invitation from another
 * member's room, and leaving with ownership passing on. The other members are Smack clients.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobTest {

	private final Phone phone = new Phone();
	private final Map<String, MultiUserChat> joined = new ConcurrentHashMap<String, MultiUserChat>();

	@Test
	public void groupIsMadeTalkedInChangedGrownAndLeft() throws Exception {
		// The provider must exist before member() adds each member to the phone's contacts.
		PhoneContactsProvider.install();
		XMPPTCPConnection bea = member("Bea Group", "7700962001");
		XMPPTCPConnection cal = member("Cal Group", "7700962002");
		XMPPTCPConnection dan = member("Dan Group", "7700962003");
		phone.logIn("+44", "7700962000");
		// The sync must finish before the participant picker can list the members as app users.
		Phone.waitFor(() -> ZaldatiaPreference.getBoolean("zaldatia_contacts_synced", false));
		phone.launch();
		ZaldatiaMain main = (ZaldatiaMain) phone.follow(5000);
		// Group creation needs the app's IM session to be logged in.
		Phone.waitFor(() -> PresenceIMHandler.getInstance().isImLoggedIn());

		// Chats tab's menu -> new group: Bea and Cal picked, then the name.
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(ZaldatiaMain.TAB_RECENT);
		phone.menu(main, R.id.action_new_group);
		AddParticipantScreen pick = (AddParticipantScreen) phone.follow(5000);
		ListView contacts = (ListView) pick.findViewById(R.id.muc_contactlist);
		// Rows 0 and 1 are taken to be Bea and Cal; the name field below confirms this.
		contacts.performItemClick(null, 0, 0);
		contacts.performItemClick(null, 1, 1);
		phone.tap(pick.getString(R.string.btn_next));
		Activity naming = phone.follow(5000);
		EditText name = (EditText) naming.findViewById(R.id.groupnameInputField);
		// The suggested name joins the picked contacts' names with a comma.
		assertEquals("Bea Group,Cal Group", name.getText().toString());
		// An empty name must produce a toast and start no activity.
		name.setText("");
		phone.tap(naming.getString(R.string.lbl_create_group));
		phone.idle(100);
		assertEquals(naming.getString(R.string.lbl_enter_group_name), Phone.toast());
		assertNull(shadowOf(naming).peekNextStartedActivity());
		name.setText("Weekend");
		phone.tap(naming.getString(R.string.lbl_create_group));
		// The longer wait covers creating the room on the server.
		ImprovedChatWindow chat = (ImprovedChatWindow) phone.follow(20000);
		phone.idle(100);
		// The chat window receives the room JID in the contact_number extra.
		String room = chat.getIntent().getStringExtra("contact_number");
		assertTrue(room.endsWith("@" + MUCUtil.MUC_DOMAIN));
		Phone.waitFor(() -> joined.containsKey(room + "@7700962001") && joined.containsKey(room + "@7700962002"));
		MultiUserChat beaRoom = joined.get(room + "@7700962001");
		assertEquals("Weekend", beaRoom.getSubject());
		// The phone's nickname is 44 plus the national number at localhost, and the phone is the
		// room's owner.
		assertEquals("owner", beaRoom.getOccupant(room + "/447700962000@localhost").getAffiliation());

		// Messages both ways.
		((EditText) chat.findViewById(R.id.message_sms_txt)).setText("Hello group");
		chat.findViewById(R.id.send_btn_layout).performClick();
		// Members receive the body with the "plain|" prefix.
		assertTrue(gets(beaRoom, "plain|Hello group"));
		assertTrue(gets(joined.get(room + "@7700962002"), "plain|Hello group"));
		beaRoom.sendMessage("plain|Hi from Bea");
		Phone.waitFor(() -> Phone.texts(chat.getWindow().getDecorView()).contains("Hi from Bea"));

		// Participants: the owner (You) and both members.
		phone.menu(chat, R.id.idmenu_participants);
		Activity list = phone.follow(5000);
		// containsAll waits until the owner, shown as You, and both members are listed.
		Phone.waitFor(() -> Phone.texts(list.getWindow().getDecorView()).containsAll(List.of("You", "Bea Group", "Cal Group")));
		// The participant list stays open underneath; pointing phone.screen back at the chat makes
		// the next steps start from it.
		phone.screen = chat;

		// Rename and group picture, through the image chooser and the crop screen.
		phone.menu(chat, R.id.idmenu_edit_group_info);
		Activity edit = phone.follow(5000);
		phone.tap(edit.getString(R.string.lbl_gallery));
		// The gallery chooser's request is answered with a file Uri of the generated picture, as
		// if the user had picked it.
		Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		Intent crop = phone.started(20000);
		// The crop screen's class is read from the intent, and the crop result code and intent are
		// handed back to the edit screen.
		Activity cropping = Robolectric.buildActivity(Class.forName(crop.getComponent().getClassName()).asSubclass(Activity.class), crop).setup().get();
		shadowOf(edit).receiveResult(crop, shadowOf(cropping).getResultCode(), shadowOf(cropping).getResultIntent());
		((EditText) edit.findViewById(R.id.groupnameInputField)).setText("Weekend trip");
		phone.menu(edit, R.id.idmenu_save_group);
		// Saving renames the room on the server, posts "Group Image updated" to members and
		// renames the stored chat record.
		Phone.waitFor(() -> "Weekend trip".equals(beaRoom.getSubject()));
		assertTrue(gets(beaRoom, "Group Image updated"));
		assertEquals("Weekend trip", ChatORMManager.getInstance().getChatORM(room, 0).getContactName());

		// The subject screen sets the subject typed, in the room and stored; the room list opens.
		Activity subject = phone.open(new Intent(chat, MUCChangeGroupSubjectScreen.class).putExtra(MUCUtil.ROOM_JID, room)
				.putExtra(MUCUtil.ROOM_SUBJECT, "Weekend trip"));
		EditText subjectField = (EditText) subject.findViewById(R.id.groupnameInputField);
		assertEquals("Weekend trip", subjectField.getText().toString());
		subjectField.setText("Trip plans");
		phone.tap("Save");
		Phone.waitFor(() -> "Trip plans".equals(beaRoom.getSubject()));
		assertEquals("Trip plans", ChatORMManager.getInstance().getChatORM(room, 0).getContactName());
		Activity rooms = phone.open(new Intent(chat, MUCRoomsListScreen.class));
		assertTrue(Phone.texts(rooms.getWindow().getDecorView()).contains("Groups"));
		phone.screen = chat;

		// Dan is added.
		phone.menu(chat, R.id.idmenu_invite_to_conversation);
		Activity add = phone.follow(10000);
		ListView choices = (ListView) add.findViewById(R.id.idlvContacts);
		Cursor rows = ((CursorAdapter) choices.getAdapter()).getCursor();
		// The empty loop moves the cursor to Dan's row; Dan must be in the list, or the loop runs
		// past the last row.
		for (rows.moveToFirst(); !"Dan Group".equals(rows.getString(rows.getColumnIndex("name"))); rows.moveToNext()) {
		}
		choices.performItemClick(null, rows.getPosition(), rows.getPosition());
		phone.menu(add, R.id.idmenu_selection_next);
		Phone.waitFor(() -> joined.containsKey(room + "@7700962003"));
		phone.screen = chat;

		// Dan's own room: his invitation makes the phone join it.
		MultiUserChat danRoom = new MultiUserChat(dan, "danplans" + System.currentTimeMillis() + "@" + MUCUtil.MUC_DOMAIN);
		danRoom.create("447700962003@localhost");
		// Submitting an empty submit form accepts the default configuration and unlocks the new
		// room so that others can join.
		danRoom.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		danRoom.invite("447700962000@localhost", "Dan plans");
		// The phone must both join Dan's room and store a chat record for it.
		Phone.waitFor(() -> MUCUtil.getRoom(danRoom.getRoom()) != null && MUCUtil.getRoom(danRoom.getRoom()).isJoined()
				&& ChatORMManager.getInstance().getChatORM(danRoom.getRoom(), 0) != null);

		// The owner leaves: a remaining member becomes owner.
		phone.menu(chat, R.id.idmenu_leave_group);
		phone.idle(100);
		// The leave is confirmed in the dialog by its button label.
		Phone.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), chat.getString(R.string.co_menu_leave_group)).performClick();
		Phone.waitFor(chat::isFinishing);
		// The phone's occupant disappearing shows the leave reached the server.
		Phone.waitFor(() -> beaRoom.getOccupant(room + "/447700962000@localhost") == null);
		List<String> owners = new ArrayList<String>();
		for (String nick : List.of("7700962001", "7700962002", "7700962003")) {
			if ("owner".equals(beaRoom.getOccupant(room + "/44" + nick + "@localhost").getAffiliation())) {
				owners.add(nick);
			}
		}
		// Exactly one of the three remaining members must hold ownership after the owner leaves.
		assertEquals(1, owners.size());
		// Leaving also removes the local chat record.
		assertNull(ChatORMManager.getInstance().getChatORM(room, 0));
		bea.disconnect();
		cal.disconnect();
		dan.disconnect();
	}

	/** A member on another phone: signed up at the backend, in the phone's contacts, on XMPP with Smack; joins the rooms it is invited to. */
	private XMPPTCPConnection member(String contactName, String national) throws Exception {
		Phone.addContact(contactName, "+44" + national);
		XMPPTCPConnection c = Phone.otherPhone("44", national);
		// Each member joins with the nickname 44 plus the national number at localhost, as the
		// phone does.
		MultiUserChat.addInvitationListener(c, (conn, room, inviter, reason, password, message) -> {
			try {
				MultiUserChat muc = new MultiUserChat(conn, room);
				muc.join("44" + national + "@localhost");
				joined.put(room + "@" + national, muc);
			} catch (Exception e) {
				// A failed join is only printed; the test's own wait on joined then fails for it.
				e.printStackTrace();
			}
		});
		return c;
	}

	private static File picture() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "group.png");
		// A plain 200 by 150 RGB PNG written to the app's cache directory serves as the group
		// picture.
		ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** Whether the member gets a message with this body in the room within about 20 s. */
	private boolean gets(MultiUserChat muc, String body) {
		return Phone.await(() -> {
			// pollMessage returns a queued message or null without waiting, so messages that do
			// not match are consumed and lost to later gets calls.
			Message m = muc.pollMessage();
			return m != null && body.equals(m.getBody());
		}, 20000);
	}
}
