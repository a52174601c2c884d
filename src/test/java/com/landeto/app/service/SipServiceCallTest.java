package com.landeto.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.providers.CallLog;
import com.landeto.app.ui.SipCallScreen;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * An app call placed through SipService on the pjsua2 stand-in: it registers, the far end answers,
 * SipCallScreen shows the connected call, and the user hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceCallTest {

	interface Check {
		boolean ok();
	}

	/** Waits (bounded) for work on the SIP executor thread, idling the main looper meanwhile. */
	static void await(Check check) {
		long end = System.currentTimeMillis() + 5000;
		while (!check.ok()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void outgoingCallConnectsAndHangsUp() {
		final Application app = RuntimeEnvironment.getApplication();
		final Zaldatia zaldatia = (Zaldatia) app;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fullPhoneNo", "+447700900611")
				.putString("sipPassword", "s3cret").commit();
		ServiceController<SipService> service = Robolectric.buildService(SipService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
				service.get().onBind(null));

		Intent start = new Intent(SipService.ACTION_START_FOR_OUTGOING_CALL);
		start.putExtra("outgoingCallNumber", "+447700900622");
		start.putExtra("outgoingDialedCallNumber", "07700900622");
		service.withIntent(start).startCommand(0, 1);
		await(() -> VSipManager.getInstance().getCurrentCall() != null
				&& VSipManager.getInstance().getCurrentCall().getState() == VSipCall.VInviteState.INCALL
				&& shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(zaldatia.isSipRegisterd());
		final VSipCall call = VSipManager.getInstance().getCurrentCall();
		assertEquals("+447700900622", call.getRemoteContactNumber());

		Intent screenIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(SipCallScreen.class.getName(), screenIntent.getComponent().getClassName());
		ActivityController<SipCallScreen> controller = Robolectric.buildActivity(SipCallScreen.class, screenIntent).setup();
		SipCallScreen screen = controller.get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sip_call_top_container).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.call_end_button).getVisibility());
		android.widget.Chronometer timer = (android.widget.Chronometer) screen.findViewById(R.id.call_screen_elapsed_time);
		assertEquals(call.getConnectStart(), timer.getBase());

		screen.findViewById(R.id.call_end_button).performClick();
		await(() -> !zaldatia.isSipRegisterd() && !zaldatia.isInCall());
		assertNull(VSipManager.getInstance().getCurrentCall());
		assertEquals(VSipCall.VInviteState.TERMINATED, call.getState());
		assertEquals(VSipCall.CallType.Outgoing, call.getCallType());
		android.database.Cursor log = app.getContentResolver().query(CallLog.PhoenixCallLog.CONTENT_URI, null, null, null, null);
		assertNotNull(log);
		assertEquals(1, log.getCount());
		log.close();
	}
}
