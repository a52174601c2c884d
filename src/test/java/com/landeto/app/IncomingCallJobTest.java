/*
 * Tests incoming calls and missed-call alerts by playing the push host and the SIP server. `push`
 * sends the C2DM receive broadcast and runs the C2dmService start it causes. `ring` then waits for
 * SIP registration, injects an INVITE and returns the call screen it opens. The tests answer the
 * call, or first pass through the Wi-Fi prompt, and hang up. The missed-call test has the
 * backend's admin endpoint record a call, then follows the notification into the app. A last check
 * pins the digest of a one-letter multibyte string.
 */
package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.landeto.app.c2dm.C2dmService;
import com.landeto.app.service.SipService;
import com.landeto.app.ui.IncommingCallRoamingDialog;
import com.landeto.app.ui.SipCallScreen;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.utils.StringUtils;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Incoming calls and missed-call alerts: the push service's part is played by its broadcast. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest {

	/** The push service delivers a message: the broadcast C2DMBroadcastReceiver takes, then the service it starts. */
	static void push(String messageType, String callerId) {
		// Runs the receive path synchronously: the broadcast, then the receiver's service start,
		// then the service's intent handling.
		Application app = RuntimeEnvironment.getApplication();
		// Drains earlier service starts so that the next one read after the broadcast is the one
		// this push caused.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageType", messageType)
				.putExtra("callerid", callerId).putExtra("messageNumber", "1"));
		// Runs the main looper so the registered receiver handles the broadcast before the started
		// service is read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(C2dmService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run started services by itself; this creates C2dmService and runs
		// its handler on this thread.
		Robolectric.buildIntentService(C2dmService.class, started).create().handleIntent();
	}

	/** The SIP server sends the INVITE once the app has registered. */
	static SipCallScreen ring(Phone phone, String callerId) throws Exception {
		Zaldatia app = (Zaldatia) RuntimeEnvironment.getApplication();
		// The INVITE is only sent after the app has registered with the SIP server; before that
		// there would be nothing to deliver it to.
		Phone.waitFor(() -> app.isSipRegisterd());
		// A negative result would mean the INVITE was not delivered, so the test fails here.
		assertTrue(Endpoint.receiveCall("sip:" + callerId + "@localhost") >= 0);
		Phone.waitFor(() -> VSipManager.getInstance().getCurrentCall() != null);
		return (SipCallScreen) phone.follow(5000);
	}

	@Test
	public void pushRingsAndIsAnswered() throws Exception {
		Phone phone = CallJobTest.home("7700900621");
		push("100", "+447700900622");
		// Message type "100" leads to an incoming-call start of SipService, which the test runs
		// itself.
		CallJobTest.runSipService(SipService.ACTION_START_FOR_INCOMMING_CALL);
		SipCallScreen screen = ring(phone, "+447700900622");
		VSipCall call = VSipManager.getInstance().getCurrentCall();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sip_incoming_call_container).getVisibility());
		// The assertion message prints every text on screen, so a failure shows what was shown
		// instead of the caller id.
		assertTrue(phone.texts().toString(), phone.texts().contains("+447700900622"));

		screen.findViewById(R.id.btn_answer_call).performClick();
		// The end button only shows once the call is connected, so both are waited for together.
		Phone.waitFor(() -> call.getState() == VSipCall.VInviteState.INCALL
				&& screen.findViewById(R.id.call_end_button).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.call_end_button).performClick();
		Phone.waitFor(() -> VSipManager.getInstance().getCurrentCall() == null);
		// Checked after hang-up, when the call object no longer is the current call but keeps its
		// type.
		assertEquals(VSipCall.CallType.Incoming, call.getCallType());
	}

	/** Wi-Fi calling is off in the settings: the push asks first, and Answer takes the call over Wi-Fi. */
	@Test
	public void wifiCallingOffAsksBeforeAnswering() throws Exception {
		Phone phone = CallJobTest.home("7700900623");
		Application app = RuntimeEnvironment.getApplication();
		// `commit` writes the preference at once, so the push below already sees Wi-Fi calling
		// turned off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.wifi_calling_key_pref), false).commit();
		push("100", "+447700900624");
		// With Wi-Fi calling off, the push opens the roaming dialog activity with the ASK_WIFI
		// action, not the call screen.
		assertTrue(phone.follow(5000) instanceof IncommingCallRoamingDialog);
		assertEquals(IncommingCallRoamingDialog.ACTION_ASK_WIFI, phone.screen.getIntent().getAction());
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(Phone.find(dialog.getWindow().getDecorView(),
				"+447700900624 is calling. Tap Answer to take the call over Wi-Fi."));
		Phone.find(dialog.getWindow().getDecorView(), "Answer").performClick();
		// Answering turns Wi-Fi calling back on in the preferences before the call is set up.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.wifi_calling_key_pref), false));

		CallJobTest.runSipService(SipService.ACTION_START_FOR_INCOMMING_CALL);
		ring(phone, "+447700900624");
		VSipCall call = VSipManager.getInstance().getCurrentCall();
		Phone.waitFor(() -> call.getState() == VSipCall.VInviteState.INCALL);
		phone.screen.findViewById(R.id.call_end_button).performClick();
		Phone.waitFor(() -> VSipManager.getInstance().getCurrentCall() == null);
	}

	@Test
	public void missedCallPushNotifiesAndOpensTheApp() throws Exception {
		Phone phone = CallJobTest.home("7700900625");
		HttpURLConnection admin = (HttpURLConnection) new URL(
				"http://localhost:8089/admin/missedcall?username=447700900625&callerid=%2B447700900626").openConnection();
		assertEquals(200, admin.getResponseCode());
		push("101", "+447700900626");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE);
		// The notification is looked up under id 101, the same number as the push's message type.
		Phone.waitFor(() -> shadowOf(nm).getNotification(101) != null);
		Notification missed = shadowOf(nm).getNotification(101);
		assertEquals("1 missed call", shadowOf(missed).getContentText().toString());

		// Opens the intent the notification's PendingIntent holds, as a tap on it would.
		assertTrue(phone.open(shadowOf(missed.contentIntent).getSavedIntent()) instanceof ZaldatiaMain);
		((ViewPager) phone.screen.findViewById(R.id.pager)).setCurrentItem(2);
		Phone.waitFor(() -> phone.texts().contains("+447700900626"));
	}

	/** The missed-call request's hash covers every byte of its text, a multibyte letter included. */
	@Test
	public void missedCallHashCoversMultibyteText() {
		assertEquals("c03410a5204b21cd8229ff754688d743", StringUtils.getMd5hash("\u00fc"));
	}
}
