/*
 * Drives the app's messaging screens under Robolectric against the local XMPP server and backend,
 * with a Smack connection playing the other phone. Each test builds a Phone, signs a user up
 * through the real number and PIN screens, then acts on views and checks two things: what the
 * peer's PacketCollector receives and what the screen shows. Message bodies use the app's
 * pipe-separated form, such as "plain|text" or "file|url|...|mime|size|...". The helpers at the
 * end find rows by their text, read a message's status by its position among the shown texts, and
 * wait for activities started for a result.
 */
package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.landeto.app.audio.AudioRecorder;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.receiver.MessageNotificationReceiver;
import com.landeto.app.ui.ContactCard;
import com.landeto.app.ui.ImprovedChatWindow;
import com.landeto.app.ui.SupportSelectTopicScreen;
import com.landeto.app.utils.ZaldatiaPreference;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.SeenReceipt;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs on the XMPP server and the chat screen, from the launcher, against the running servers:
 * one-to-one chat (edit and delete, forward, picture, video, voice note), SMS from the chat screen, my
 * profile, the support chat.
 * The other party is a second phone, played with Smack on an account the backend made at its sign-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class MessagingJobTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test gets a fresh Phone whose
	 * constructor resets connectivity and the app's static state.
	 */
	private final Phone phone = new Phone();

	@After
	public void logOut() throws Exception {
		// Runs after every test, passed or failed, so the next test's sign-in starts without an IM
		// session.
		IMCommunicationHandler.getInstance().logOut();
		// peer stays null in tests that never call phone.peer, such as the SMS test.
		if (phone.peer != null) {
			phone.peer.disconnect();
		}
	}

	@Test
	public void chat() throws Exception {
		PhoneContactsProvider.install();
		// The address book entry carries the peer's number, so contact sync can match it to the
		// peer's account.
		Phone.addContact("Bob", "+4915233000002");
		// The peer signs up before the user, so its account already exists when the user's
		// contacts are synced.
		PacketCollector bob = phone.peer("49", "15233000002");
		phone.signedIn("15233000001", "Alice");
		// Waits for the preference flag the app sets once its contact sync ends, before the list
		// is opened.
		Phone.waitFor(() -> ZaldatiaPreference.getBoolean("zaldatia_contacts_synced", false));
		// Index 3 is the fourth tab; its list is where the incoming conversation row appears.
		tapTab(3);
		phone.peer.sendPacket(chat("4915233000001", "plain|Hello Alice"));
		Phone.waitFor(() -> row("Hello Alice") != null);
		// The bubble counts unread messages: one incoming message gives "1".
		assertEquals("1", ((TextView) row("Hello Alice").findViewById(R.id.chat_notification_bubble_text)).getText().toString());

		openChat(() -> row("Hello Alice").performClick());
		Activity chat = phone.screen;
		send("Hi Bob");
		send("How are you?");
		// Each nextResult waits up to 10 s, and the results come in the order the two messages
		// were sent.
		Message hi = (Message) bob.nextResult(10000), how = (Message) bob.nextResult(10000);
		assertEquals("plain|Hi Bob", hi.getBody());
		assertEquals("plain|How are you?", how.getBody());
		assertEquals("Sent", status("Hi Bob"));
		phone.peer.sendPacket(chat("4915233000001", "plain|Fine, thanks"));
		Phone.waitFor(() -> phone.texts().contains("Fine, thanks"));
		RecyclerView list = chat.findViewById(R.id.rvChat);
		assertTrue(list.getHeight() > 0 && list.getChildCount() > 0);
		Message delivered = new Message("4915233000001@localhost");
		// The receipt names the packet id of the first message, so only that row should turn to
		// Delivered.
		delivered.addExtension(new DeliveryReceipt(hi.getPacketID()));
		phone.peer.sendPacket(delivered);
		Phone.waitFor(() -> "Delivered".equals(status("Hi Bob")));
		Message seen = new Message("4915233000001@localhost");
		seen.addExtension(new SeenReceipt(how.getPacketID()));
		phone.peer.sendPacket(seen);
		Phone.waitFor(() -> "Seen".equals(status("How are you?")));
		// The seen receipt named only the second message, so the first keeps its Delivered status.
		assertEquals("Delivered", status("Hi Bob"));

		// Edit messages: two rows ticked, then Delete in the contextual bar.
		phone.menu(chat, R.id.idmenu_edit_messages);
		// In edit mode a click ticks a row instead of opening anything.
		row("Hi Bob").performClick();
		row("How are you?").performClick();
		chat.findViewById(R.id.idmenu_delete).performClick();
		// The confirm button is found by its label inside the latest dialog's window.
		Phone.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), chat.getString(R.string.lbl_confirm)).performClick();
		Phone.waitFor(() -> !phone.texts().contains("Hi Bob") && !phone.texts().contains("How are you?"));
		assertTrue(phone.texts().contains("Fine, thanks"));

		// Forward: long press, Forward, a contact, OK.
		row("Fine, thanks").performLongClick();
		// The popup is held in a private field and is not part of the activity's decor view, so it
		// is read by reflection.
		PopupWindow popup = ReflectionHelpers.getField(chat, "copyForwardDeletePopupWindow");
		popup.getContentView().findViewById(R.id.tv_forward_btn).performClick();
		// Opens the contact picker that the Forward button starts.
		phone.follow(5000);
		InviteJobTest.click(phone.screen, "Bob");
		InviteJobTest.click(InviteJobTest.dialog("Forward this message to Bob?"), "OK");
		Intent forward = phone.started(5000);
		// The picker finishes itself after starting the chat screen.
		assertTrue(phone.screen.isFinishing());
		// The chat screen is singleTask: the one in the task takes the intent (Robolectric applies no launch modes).
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, chat.getPackageManager().getActivityInfo(forward.getComponent(), 0).launchMode);
		// Hands the forward intent to the chat screen that already exists, as Android would for a
		// singleTask activity.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(chat, forward);
		assertEquals("plain|Fine, thanks", ((Message) bob.nextResult(10000)).getBody());
		// follow moved phone.screen to the picker, so it is pointed back at the chat.
		phone.screen = chat;

		phone.menu(chat, R.id.idmenu_view_contact_profile);
		assertEquals(ContactCard.class, phone.follow(5000).getClass());
		// The contact card is left in place; later steps act on the chat again.
		phone.screen = chat;
		phone.menu(chat, R.id.idmenu_clear_conversation);
		Phone.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), chat.getString(R.string.co_menu_clear_conversation)).performClick();
		Phone.waitFor(() -> !phone.texts().contains("Hi Bob") && !phone.texts().contains("Fine, thanks"));

		chat.findViewById(R.id.chat_share).performClick();
		// Lets the share panel lay out before its Gallery entry is tapped.
		phone.idle(100);
		phone.tap(chat.getString(R.string.lbl_gallery));
		// Waits for the gallery pick the chat starts, matched by ACTION_GET_CONTENT in the
		// intent's text.
		Intent pick = startedForResult(chat, Intent.ACTION_GET_CONTENT);
		File jpg = new File(chat.getCacheDir(), "beach.jpg");
		// A real 64×48 JPEG is written so the app has a decodable image to upload.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		Message file = (Message) bob.nextResult(20000);
		assertTrue(file.getBody(), file.getBody().startsWith("file|http://localhost:8089/files/"));
		assertTrue(file.getBody(), file.getBody().contains("|image/jpeg|"));

		// A video from the gallery.
		chat.findViewById(R.id.chat_share).performClick();
		phone.idle(100);
		phone.tap("Video");
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 is checked to be Gallery before it is clicked, so a change in the chooser's order
		// fails here and not in a later step.
		assertEquals(chat.getString(R.string.lbl_gallery), choice.getListView().getAdapter().getItem(1));
		shadowOf(choice).clickOnItem(1);
		Intent pickVideo = startedForResult(chat, "video/*");
		File mp4 = new File(chat.getCacheDir(), "clip.mp4");
		// 2048 zero bytes; this size must appear in the sent body as "|2048|".
		Files.write(mp4.toPath(), new byte[2048]);
		shadowOf(chat).receiveResult(pickVideo, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp4)));
		Message video = (Message) bob.nextResult(20000);
		assertTrue(video.getBody(), video.getBody().startsWith("file|http://localhost:8089/files/"));
		assertTrue(video.getBody(), video.getBody().contains(".mp4|Video/MP4|2048|"));

		// A voice note: the empty input offers the voice icon instead of Send; the icon opens the record panel.
		View voice = chat.findViewById(R.id.idivShowPTT);
		EditText input = chat.findViewById(R.id.message_sms_txt);
		// Typing any text hides the voice icon; clearing the text brings it back and hides Send.
		input.setText("x");
		assertEquals(View.GONE, voice.getVisibility());
		input.setText("");
		assertEquals(View.VISIBLE, voice.getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.idtvSendChat).getVisibility());
		voice.performClick();
		phone.idle(100);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.idrlPTT).getVisibility());
		View record = chat.findViewById(R.id.idivStartRecording);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage, where notes are recorded
		// The press starts recording; the release below stops recording and sends the note.
		record.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		phone.idle(1000);
		// The recorder is read from a private field for the file path it records to.
		AudioRecorder recorder = ReflectionHelpers.getField(chat, "mRecorder");
		// Robolectric's recorder writes nothing: the test plays the microphone, two seconds of it.
		Files.write(new File(recorder.path).toPath(), new byte[1024]);
		// A duration of 2000 ms for that file is reported as "00:02" in the body.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, Uri.fromFile(new File(recorder.path))), new ShadowMediaPlayer.MediaInfo(2000, 0));
		record.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		Message note = (Message) bob.nextResult(20000);
		assertTrue(note.getBody(), note.getBody().startsWith("file|http://localhost:8089/files/"));
		// A 1024-byte file of 2000 ms gives ".3gp|Audio/3gp|1024|00:02".
		assertTrue(note.getBody(), note.getBody().contains(".3gp|Audio/3gp|1024|00:02"));

		// A chat screen opened anew to send a text at once, as the forward to a picked number opens it;
		// the chat background set shows.
		ZaldatiaPreference.putString("chat_background_pattern", jpg.getPath());
		// With send_message true and message_text set, the screen sends the text as soon as it
		// opens, with no tap.
		Activity again = phone.open(new Intent(chat, ImprovedChatWindow.class).putExtra("message_id", -1).putExtra("contact_name", "Bob")
				.putExtra("contact_number", "+4915233000002").putExtra("roomName", "+4915233000002").putExtra("chat_status", true).putExtra("sms_rate", "-1")
				.putExtra("message_text", "See you").putExtra("send_message", true));
		assertEquals("plain|See you", ((Message) bob.nextResult(10000)).getBody());
		assertTrue(again.findViewById(R.id.list_parent).getBackground() instanceof BitmapDrawable);

		// The community account's broadcast shows as its text and package name.
		XMPPTCPConnection community = Phone.otherPhone("1", "5550000");
		// The screen must show the text "New stickers" joined to the last field, "Cats".
		community.sendPacket(chat("4915233000001", "plain|New stickers|c7|12|Cats"));
		// The packet is already out once sendPacket returns, so the connection can be dropped
		// before the screen reads it.
		community.disconnect();
		phone.open(new Intent(chat, ImprovedChatWindow.class).putExtra("message_id", -1).putExtra("contact_name", "+15550000")
				.putExtra("contact_number", "+15550000").putExtra("roomName", "+15550000").putExtra("chat_status", true).putExtra("sms_rate", "-1"));
		Phone.waitFor(() -> phone.texts().contains("New stickers Cats"));
		// phone.open moved phone.screen, so it is pointed back at the first chat screen.
		phone.screen = chat;

		dataOff();
		// Waits until the app sees the lost network and drops its IM login.
		Phone.waitFor(() -> !PresenceIMHandler.getInstance().isImLoggedIn());
		send("Are you there?");
		assertEquals(chat.getString(R.string.lbl_chat_server_not_connected), Phone.toast());
		// Nothing should reach the peer within 1 s after the send was refused.
		assertNull(bob.nextResult(1000));
	}

	@Test
	public void smsFromTheChatScreen() throws Exception {
		// This test has no peer: the recipient typed next is an outside number, so the chat screen
		// sends by SMS.
		Activity main = phone.signedIn("15233000003", "Carol");
		((EditText) main.findViewById(R.id.toNumberField)).setText("+447700900123");
		openChat(() -> main.findViewById(R.id.im_or_sms_Btn).performClick());
		// Splitting by the marker gives one piece more than the marker's count: two earlier SMS
		// lines give 3 pieces, so one more line must give 4.
		int before = backendLog().split("SMS 4915233000003 ").length;
		// A text of spaces only is refused with a toast and never reaches the backend.
		send("   ");
		assertEquals(phone.screen.getString(R.string.enter_message_text), Phone.toast());
		send("Dinner at eight?");
		Phone.waitFor(() -> phone.texts().contains("Sent"));
		assertTrue(phone.texts().contains("Dinner at eight?"));
		String log = backendLog();
		// The last SMS line for this sender must name the number without its plus and the exact
		// text.
		assertTrue(log.substring(log.lastIndexOf("SMS 4915233000003 ")).startsWith("SMS 4915233000003 -> 447700900123: Dinner at eight?\n"));
		assertEquals(before + 1, log.split("SMS 4915233000003 ").length);
	}

	@Test
	public void myProfile() throws Exception {
		// The peer is used only at the end, as the connection that loads the user's vCard.
		phone.peer("49", "15233000005");
		phone.signedIn("15233000004", "Erin");
		tapTab(4);
		// The account row is found by its label under the fifth tab's view.
		tapRow(phone.screen.getWindow().getDecorView(), phone.screen.getString(R.string.lbl_my_account_a));
		phone.follow(5000);
		phone.tap("Edit");
		Activity edit = phone.follow(5000);
		((EditText) edit.findViewById(R.id.idetFullName)).setText("Erin Baker");
		edit.findViewById(R.id.avatar).performClick();
		// Item 1 of the avatar chooser starts the gallery pick.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent pick = startedForResult(edit, Intent.ACTION_GET_CONTENT);
		File jpg = new File(edit.getCacheDir(), "me.jpg");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		// After the picked image, the screen starts a crop activity, matched by "CropImage" in the
		// intent's text.
		Intent cropIntent = startedForResult(edit, "CropImage");
		Activity crop = phone.open(cropIntent);
		// The crop screen's own result code and intent are returned to the edit screen, as Android
		// would do when it finishes.
		shadowOf(edit).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		phone.screen = edit;
		phone.tap("Continue");
		// Continue saves the profile and closes the screen.
		assertTrue(edit.isFinishing());

		VCard card = new VCard();
		// The vCard is loaded from the server through the peer's connection, so it shows what the
		// app actually published.
		card.load(phone.peer, "4915233000004@localhost");
		assertEquals("Erin Baker", card.getNickName());
		assertNotNull(card.getAvatar());
	}

	@Test
	public void supportChatFromTheTopicList() throws Exception {
		// The agent plays the support account that receives support chats.
		PacketCollector agent = phone.peer("1", "5550100000");
		phone.signedIn("15233000006", "Dave");
		// On a phone the splash's receiver (priority 0) gets the ordered chat broadcast before the
		// manifest's MessageNotificationReceiver (-10); Robolectric registers that one without its priority.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() instanceof MessageNotificationReceiver) {
				w.getIntentFilter().setPriority(-10);
			}
		}
		// SupportSelectTopicScreen has no caller: it is opened as the manifest declares it.
		phone.open(new Intent(RuntimeEnvironment.getApplication(), SupportSelectTopicScreen.class));
		// Tapping a topic sends its title as the body, with no "plain|" prefix.
		phone.tap("Message problem");
		phone.follow(5000);
		assertEquals("Message problem", ((Message) agent.nextResult(10000)).getBody());
		phone.peer.sendPacket(chat("4915233000006", "plain|Hello, how can I help?"));
		// The agent's reply makes the app open a chat screen, which follow takes.
		Activity chat = phone.follow(10000);
		phone.idle(300);
		// The chat is with the support number, written with its plus.
		assertEquals("+15550100000", chat.getIntent().getStringExtra("contact_number"));
		send("My messages do not arrive");
		String body;
		do { // the splash sends the topic again as the IM state reaches it
			body = ((Message) agent.nextResult(10000)).getBody();
		} while ("Message problem".equals(body));
		assertEquals("plain|My messages do not arrive", body);
		phone.peer.sendPacket(chat("4915233000006", "plain|Please log in again"));
		Phone.waitFor(() -> phone.texts().contains("Please log in again"));
	}

	/**
	 * Builds a chat message to the bare user at localhost, as the app's own XMPP user names are
	 * shaped.
	 */
	private static Message chat(String to, String body) {
		Message m = new Message(to + "@localhost", Message.Type.chat);
		m.setBody(body);
		return m;
	}

	private void tapTab(int index) {
		((ViewGroup) ((ViewGroup) phone.screen.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(index).performClick();
		phone.idle(300);
	}

	/** Opens the chat screen by the tap given. */
	private void openChat(Runnable tap) {
		tap.run();
		// The tap must start the chat screen within 5 s; the idle after lets its list fill.
		phone.follow(5000);
		phone.idle(300);
	}

	/** The next activity the screen started for a result whose intent names this text (bounded wait). */
	private Intent startedForResult(Activity screen, String text) {
		// The lambda cannot assign a local, so the found intent is kept in an AtomicReference.
		AtomicReference<Intent> started = new AtomicReference<Intent>();
		Phone.waitFor(() -> {
			// Each poll takes one started intent off the queue, so intents that don't match are
			// dropped for good.
			ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
			if (next != null && next.intent.toString().contains(text)) {
				started.set(next.intent);
			}
			return started.get() != null;
		});
		return started.get();
	}

	private void send(String text) {
		((EditText) phone.screen.findViewById(R.id.message_sms_txt)).setText(text);
		// The click goes to the layout around the send icon, which holds the listener.
		phone.screen.findViewById(R.id.send_btn_layout).performClick();
		phone.idle(300);
	}

	/** The phone loses its data connection. */
	private void dataOff() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the app that gets the broadcast below finds no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The status shown under a sent message of the chat screen (after its time). */
	private String status(String message) {
		List<String> texts = phone.texts();
		// Shown texts run in order: message, its time, then its status, so index + 2 gives the
		// status; the message must be on screen.
		return texts.get(texts.indexOf(message) + 2);
	}

	private static String backendLog() throws Exception {
		// The path is relative to the working directory, where the backend writes its log.
		return new String(Files.readAllBytes(new File("target/backend.log").toPath()), StandardCharsets.UTF_8);
	}

	/** The clickable row of the current screen holding a view that shows this text, or null. */
	private View row(String text) {
		return rowIn(phone.screen.getWindow().getDecorView(), text);
	}

	private static View rowIn(View v, String text) {
		// Climbs from the matching text to the nearest ancestor with a click listener; with none
		// up to the root it returns null and the search goes on in later siblings.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			while (v != null && !v.hasOnClickListeners()) {
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Depth-first: the first match in child order wins.
				View found = rowIn(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void tapRow(View root, String text) {
		// The row must exist; if rowIn finds none, this line throws.
		rowIn(root, text).performClick();
	}
}
