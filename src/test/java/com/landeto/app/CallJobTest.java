/*
 * Tests drive the app with Phone from a logged-in home screen, switching ViewPager tabs, dialling
 * on the keypad and following each activity the app starts until the call screen is reached.
 * runSipService stands in for the system: it builds SipService from the start intent the app
 * issued and registers its binder, so the call screen's bind succeeds. State lives in the
 * VSipManager singleton, which holds the current call, the speaker mode and the call-allowed flag.
 * The singleton's flag is changed by one test and restored in a finally block. engineLog swaps the
 * engine's log writer by reflection, so DTMF sent from the call screen can be checked in the
 * engine's own lines.
 */
package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;

import com.landeto.app.service.SipService;
import com.landeto.app.ui.CallSplashScreen;
import com.landeto.app.ui.PromptOnCallActivity;
import com.landeto.app.ui.SipCallScreen;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** App calls (jobs 4 and 7): from the Keypad and the More tab, through the call screen on the SIP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest {

	/** Logs in, then comes back through the launcher to the home screen (ZaldatiaMain). */
	static Phone home(String national) throws Exception {
		Phone phone = new Phone();
		// Each test passes its own national number, so each logs in as a different user.
		phone.logIn("+44", national);
		phone.launch();
		// The launcher start is followed until it reaches ZaldatiaMain, and the class is compared
		// by simple name.
		assertEquals("ZaldatiaMain", phone.follow(5000).getClass().getSimpleName());
		return phone;
	}

	static void showTab(Phone phone, int tab) {
		((ViewPager) phone.screen.findViewById(R.id.pager)).setCurrentItem(tab);
		// Idling lets the page change take effect before the caller looks up views on the new tab.
		phone.idle(100);
	}

	/** Plays the host: runs the SipService start the app asked for, and lets the call screen bind to it. */
	static ServiceController<SipService> runSipService(String action) {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = null;
		// Every started-service intent is drained and only the last one carrying this action is
		// kept; for example, two outgoing-call starts leave the second one, and starts with other
		// actions are dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (action.equals(i.getAction())) {
				start = i;
			}
		}
		assertNotNull("SipService was not started", start);
		// create() runs only onCreate; the start command is delivered after the binder is
		// registered.
		ServiceController<SipService> service = Robolectric.buildService(SipService.class, start).create();
		// Registering the binder from onBind(null) makes any later bindService for SipService
		// reach this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
				service.get().onBind(null));
		// This is flags 0 with start id 1.
		service.startCommand(0, 1);
		return service;
	}

	/** Follows the app from the call prompt to the connected call screen. */
	static SipCallScreen connect(Phone phone) throws Exception {
		// The app shows the call prompt first and then the call splash; the asserts fix that
		// order.
		assertTrue(phone.follow(5000) instanceof PromptOnCallActivity);
		assertTrue(phone.follow(5000) instanceof CallSplashScreen);
		runSipService(SipService.ACTION_START_FOR_OUTGOING_CALL);
		// The call screen is followed only after the current call reaches INCALL.
		Phone.waitFor(() -> VSipManager.getInstance().getCurrentCall() != null
				&& VSipManager.getInstance().getCurrentCall().getState() == VSipCall.VInviteState.INCALL);
		SipCallScreen screen = (SipCallScreen) phone.follow(5000);
		// The chronometer's base must equal the call's connect start, so elapsed time counts from
		// connection rather than from dialling.
		assertEquals(VSipManager.getInstance().getCurrentCall().getConnectStart(),
				((Chronometer) screen.findViewById(R.id.call_screen_elapsed_time)).getBase());
		return screen;
	}

	/** Taps the row (the nearest clickable view) showing this text. */
	static void tapRow(Phone phone, String text) {
		View view = Phone.find(phone.screen.getWindow().getDecorView(), text);
		// Climbs the parents to the first view with a click listener; the text must sit inside
		// some clickable view.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	static void dial(Phone phone, String number) {
		for (char c : number.toCharArray()) {
			// Each character maps to a button id named btn_ plus that character, so '0' gives
			// btn_0; the number may only hold characters that have such a button.
			int id = phone.screen.getResources().getIdentifier("btn_" + c, "id", phone.screen.getPackageName());
			phone.screen.findViewById(id).performClick();
		}
	}

	/** The lines the SIP engine logs from now on (the app's own writer drops them). */
	static List<String> engineLog() throws Exception {
		// epConfig is private in VSipManager, so it is read through reflection.
		java.lang.reflect.Field f = VSipManager.class.getDeclaredField("epConfig");
		f.setAccessible(true);
		final List<String> lines = new CopyOnWriteArrayList<String>();
		((EpConfig) f.get(VSipManager.getInstance())).getLogConfig().setWriter(new LogWriter() {
			@Override
			public void write(LogEntry entry) {
				lines.add(entry.getMsg());
			}
		});
		return lines;
	}

	@Test
	public void keypadCall() throws Exception {
		Phone phone = home("7700900601");
		Activity main = phone.screen;
		// Tab 1 is the keypad.
		showTab(phone, 1);
		dial(phone, "07700900602");
		assertEquals("07700900602", ((EditText) phone.screen.findViewById(R.id.toNumberField)).getText().toString());
		phone.screen.findViewById(R.id.callBtn1).performClick();
		SipCallScreen screen = connect(phone);
		final VSipCall call = VSipManager.getInstance().getCurrentCall();
		// The dialled 07700900602 is placed as +447700900602: the leading 0 is dropped and the +44
		// of the logged-in user is added.
		assertEquals("+447700900602", call.getRemoteContactNumber());
		assertTrue(phone.texts().contains("+447700900602"));

		// The log is hooked before the buttons are pressed, so the DTMF line is captured.
		List<String> engine = engineLog();
		screen.findViewById(R.id.btn_call_mute).performClick();
		screen.findViewById(R.id.btn_call_speaker).performClick();
		screen.findViewById(R.id.btn_call_hold).performClick();
		// Mute, speaker and hold are applied asynchronously, so all three are polled together.
		Phone.waitFor(() -> call.isMicrophoneMute() && call.isHeld() && VSipManager.getInstance().isSpeakerModeOn());
		AudioManager audio = (AudioManager) screen.getSystemService(Activity.AUDIO_SERVICE);
		assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
		// A second hold tap resumes the call.
		screen.findViewById(R.id.btn_call_hold).performClick();
		Phone.waitFor(() -> !call.isHeld());
		screen.findViewById(R.id.btn_call_keypad).performClick();
		phone.idle(100);
		screen.findViewById(R.id.btn_5).performClick();
		Phone.waitFor(() -> engine.toString().contains("sends DTMF 5"));

		screen.findViewById(R.id.call_end_button).performClick();
		// Hanging up clears the current call, while the old call object stays and reports
		// TERMINATED.
		Phone.waitFor(() -> VSipManager.getInstance().getCurrentCall() == null);
		assertEquals(VSipCall.VInviteState.TERMINATED, call.getState());

		// phone.screen moved to the call screen during the call; it is pointed back at the saved
		// home activity so that tab 2 can be checked for the called number.
		phone.screen = main;
		showTab(phone, 2);
		Phone.waitFor(() -> phone.texts().contains("+447700900602"));
	}

	@Test
	public void testCallFromMoreTab() throws Exception {
		Phone phone = home("7700900603");
		// Tab 4 is the More tab.
		showTab(phone, 4);
		tapRow(phone, phone.screen.getString(R.string.lbl_make_test_call));
		connect(phone);
		// The screen texts are the assert message, so a failure shows what was on screen.
		assertTrue(phone.texts().toString(), phone.texts().contains("Test Call"));
		phone.screen.findViewById(R.id.call_end_button).performClick();
		Phone.waitFor(() -> VSipManager.getInstance().getCurrentCall() == null);
	}

	/** The backend's config said sipConnection is not YES: the Keypad call shows "not allowed" and places no call. */
	@Test
	public void callNotAllowedShowsDialog() throws Exception {
		Phone phone = home("7700900604");
		// The flag lives on the singleton; the finally block restores it, so a failing assert
		// cannot leave calls blocked for later tests.
		VSipManager.getInstance().setIsSipCallAllowed(false);
		try {
			showTab(phone, 1);
			dial(phone, "07700900602");
			phone.screen.findViewById(R.id.callBtn1).performClick();
			assertTrue(phone.follow(5000) instanceof PromptOnCallActivity);
			phone.idle(100);
			android.app.Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertNotNull(Phone.find(dialog.getWindow().getDecorView(), "You are not allowed to make call"));
			// Null from follow means no further screen opened, so no call was placed after the
			// dialog.
			assertNull(phone.follow(1000));
		} finally {
			VSipManager.getInstance().setIsSipCallAllowed(true);
		}
	}

	/** Call pressed with no number typed: nothing is dialled. */
	@Test
	public void emptyNumberPlacesNoCall() throws Exception {
		Phone phone = home("7700900605");
		showTab(phone, 1);
		phone.screen.findViewById(R.id.callBtn1).performClick();
		assertNull(phone.follow(1000));
		// The field still holds only the +44 prefix, which counts as no number typed.
		assertEquals("+44", ((EditText) phone.screen.findViewById(R.id.toNumberField)).getText().toString());
	}
}
