package com.landeto.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.landeto.app.service.SipService;
import com.landeto.app.ui.CallSplashScreen;
import com.landeto.app.ui.ContactInfoScreen;
import com.landeto.app.ui.LocationDetectionScreen;
import com.landeto.app.ui.SipCallScreen;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calls from the phone's own dialler: with interception on, the app takes the call over. */
@RunWith(RobolectricTestRunner.class)
public class DiallerCallJobTest {

	/** The phone dials a number: the ordered NEW_OUTGOING_CALL broadcast; returns the screen the app opens. */
	static Activity dialOnPhone(Phone phone, String number) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		app.sendOrderedBroadcast(call, null);
		phone.idle(100);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("the app opened nothing", next);
		ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
		assertNotNull("no activity declares " + next.getAction(), target);
		next.setClassName(app, target.activityInfo.name);
		return phone.open(next);
	}

	static Phone interceptOn(String national, boolean ask) throws Exception {
		Phone phone = CallJobTest.home(national);
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.intercept_operator_call_key_pref), true)
				.putBoolean(app.getString(R.string.always_ask_intercept_key_pref), ask).commit();
		return phone;
	}

	/** From the call splash the app places the call: SipService runs it to the call screen; then hangs up. */
	private static void callConnects(Phone phone, String number) throws Exception {
		CallJobTest.runSipService(SipService.ACTION_START_FOR_OUTGOING_CALL);
		Phone.waitFor(() -> VSipManager.getInstance().getCurrentCall() != null
				&& VSipManager.getInstance().getCurrentCall().getState() == VSipCall.VInviteState.INCALL);
		assertTrue(VSipManager.getInstance().getCurrentCall().getRemoteContactNumber().endsWith(number));
		assertTrue(phone.follow(5000) instanceof SipCallScreen);
		phone.screen.findViewById(R.id.call_end_button).performClick();
		Phone.waitFor(() -> VSipManager.getInstance().getCurrentCall() == null);
	}

	/** Always ask: the call options show the backend's rate; the app call button places the call. */
	@Test
	public void askShowsCallOptionsWithRate() throws Exception {
		Phone phone = interceptOn("7700900611", true);
		assertTrue(dialOnPhone(phone, "07700900612") instanceof ContactInfoScreen);
		Phone.waitFor(() -> phone.texts().toString().contains("4c/min"));
		phone.screen.findViewById(R.id.btn_wifi_call).performClick();
		assertTrue(phone.follow(5000) instanceof CallSplashScreen);
		callConnects(phone, "7700900612");
	}

	/** Direct: the call splash opens, asks for the location once, then places the call. */
	@Test
	public void directOpensCallSplash() throws Exception {
		Phone phone = interceptOn("7700900613", false);
		Activity splash = dialOnPhone(phone, "07700900614");
		assertTrue(splash instanceof CallSplashScreen);
		assertTrue(phone.follow(5000) instanceof LocationDetectionScreen);
		// no location source and no GPS on this phone: the location screen closes at once
		assertTrue(phone.screen.isFinishing());
		// the host hands the finished location screen's result back to the splash
		shadowOf(splash).receiveResult(new Intent(splash, LocationDetectionScreen.class), Activity.RESULT_CANCELED, null);
		callConnects(phone, "7700900614");
	}
}
