/*
 * Checks that settings screens write their choices to the preferences the app reads. The first
 * test logs in, opens Settings from the More tab, toggles vibration and picks a message tone and a
 * call tone through RingtoneSelector. It then checks that a marketing push raises a notification
 * with no vibration. The second test opens CallSettings and the codec list by intent and restores
 * the GSM codec in a finally block, so the change does not outlast the test.
 */
package com.landeto.app;

import static com.landeto.app.InviteJobTest.click;
import static com.landeto.app.InviteJobTest.tab;
import static com.landeto.app.LogOutJobTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.landeto.app.ui.CallSettings;
import com.landeto.app.ui.RingtoneSelector;
import com.landeto.app.ui.Settings;
import com.landeto.app.ui.codec.CodecSettingsActivity;
import com.landeto.app.utils.ZaldatiaPreference;
import com.zaldatia.sip.ZaldatiaCodecs.ZaldatiaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * More → Settings keeps its switches and tones in the preferences the app reads; CallSettings and
 * the codec list (started through the manifest only) keep theirs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class SettingsJobTest {

	@Test
	public void settingsAndTonesAreKeptWhereTheAppReadsThem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone phone = LogOutJobTest.home("15173000031");
		// Tab index 4 is the More tab holding Settings.
		tab(phone.screen, 4);
		click(phone.screen, "Settings");
		assertEquals(Settings.class, phone.follow(5000).getClass());
		phone.screen.findViewById(R.id.ivVibrate).performClick();
		// One click on the vibrate icon leaves this preference true; the push at the end checks
		// its effect on notifications.
		assertTrue(ZaldatiaPreference.getBoolean("in-coming-message-vibration", false));

		// pick() moves phone.screen to the selector, so Settings is kept here and restored before
		// the second tap.
		Activity settings = phone.screen;
		click(settings, "Message tone");
		pick(phone, RingtoneSelector.TYPE_NEW_MESSAGE, "Default");
		phone.screen = settings;
		click(settings, "Call ringtone");
		pick(phone, RingtoneSelector.TYPE_CALL, "None");
		// Checked after both picks: the message tone is stored by name and as the platform's
		// default notification URI, and the call tone is stored as "None".
		assertEquals("Default", ZaldatiaPreference.getString("new-message-ringtone-name", ""));
		assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString(),
				ZaldatiaPreference.getString("new-message-ringtone-uri", ""));
		assertEquals("None", ZaldatiaPreference.getString("call-ringtone-uri", ""));

		push(phone, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageType", "303")
				.putExtra("heading", "News").putExtra("marketingText", "Quiet please"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected, the one for this push.
		Phone.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertNull(shown.vibrate);
		// The DEFAULT_VIBRATE bit must be clear as well as the pattern being null, since either
		// would make the notification vibrate.
		assertEquals(0, shown.defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void callSettingsAndCodecsKeepTheirChoices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone phone = new Phone();
		phone.open(new Intent(app, CallSettings.class));
		click(phone.screen, "Mobile data call");
		// One tap on the mobile-data option turns mobile-data calling off.
		assertFalse(ZaldatiaPreference.getMobileDataCalling(app));
		click(phone.screen, "Landeto over Wi-Fi");
		// Tapping Wi-Fi while it is the only calling way left does not turn it off.
		assertTrue("one way of calling stays on", ZaldatiaPreference.getWifiCalling(app));

		phone.open(new Intent(app, CodecSettingsActivity.class));
		// The codec's label sits in a row; its parent is searched for that row's checkbox.
		View row = (View) InviteJobTest.find(phone.screen.getWindow().getDecorView(), "GSM (8 KHz)").getParent();
		try {
			((CheckBox) row.findViewById(R.id.enable_codec)).performClick();
			// GSM is checked only after the back press leaves the codec list.
			phone.screen.onBackPressed();
			assertFalse(ZaldatiaCodec.GSM.isEnabled());
		} finally {
			// Re-enables GSM whether or not the assertions pass.
			ZaldatiaCodec.enable(ZaldatiaCodec.GSM);
		}
	}

	/** In RingtoneSelector (opened from Settings), waits for the tone list, taps a tone and OK. */
	private static void pick(Phone phone, String type, String tone) throws Exception {
		assertEquals(RingtoneSelector.class, phone.follow(5000).getClass());
		// The selector must have been opened for the tone kind the caller expects.
		assertEquals(type, phone.screen.getIntent().getStringExtra(RingtoneSelector.TYPE));
		// Waits until the tone list is visible and shows the wanted name before tapping it.
		Phone.waitFor(() -> phone.screen.findViewById(R.id.lvRingtones).getVisibility() == View.VISIBLE
				&& phone.texts().contains(tone));
		click(phone.screen, tone);
		click(phone.screen, "OK");
		// OK must finish the selector so control returns to Settings.
		assertTrue(phone.screen.isFinishing());
	}
}
