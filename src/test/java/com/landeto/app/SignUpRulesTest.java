package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.landeto.app.ui.EditProfileScreen;
import com.landeto.app.ui.EnterNumberScreen;
import com.landeto.app.ui.EnterPINScreen;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules sign-up rests on: the server answer check, a stale session, number and PIN errors, PIN resend. */
@RunWith(RobolectricTestRunner.class)
public class SignUpRulesTest {

	private final Phone phone = new Phone();

	private Activity enterNumberScreen() {
		phone.launch();
		return phone.follow(5000);
	}

	@Test
	public void locationAndLimitFailuresShowTheirDialogs() {
		Activity screen = enterNumberScreen();
		assertNull(ZaldatiaUtil.extractValidResponse(screen, "{\"ResponseCode\":\"403\",\"Response\":{\"error\":\"Not in your country\"}}", screen));
		assertEquals(List.of("Not available here", "Not in your country"), dialogTexts().subList(0, 2));
		assertNull(ZaldatiaUtil.extractValidResponse(screen, "{\"ResponseCode\":\"429\",\"Response\":{\"error\":\"Too many codes\"}}", screen));
		assertEquals(List.of("Limit reached", "Too many codes"), dialogTexts().subList(0, 2));
	}

	@Test
	public void staleSessionOnTheMainScreenLogsOut() {
		ZaldatiaPreference.putBoolean("isLoggedIn", true);
		ZaldatiaPreference.putString("session_id", "stale");
		ZaldatiaPreference.putString("fullPhoneNo", "4915113000009");
		phone.launch();
		while (phone.follow(3000) != null) {
		}
		assertEquals(List.of("Splash", "ZaldatiaMain", "ZaldatiaMain", "Splash", "EnterNumberScreen"), phone.trail);
	}

	@Test
	public void shortNumberWrongPinAndResend() throws Exception {
		enterNumberScreen();
		phone.enterNumber("+49", "1511300");
		assertEquals("Enter a valid phone number", Phone.toast());
		phone.enterNumber("+49", "15113000001");
		assertEquals(EnterPINScreen.class, phone.follow(10000).getClass());
		View resend = phone.screen.findViewById(R.id.tvResendPin);
		assertFalse(resend.isEnabled());
		phone.idle(60000);
		assertTrue(resend.isEnabled());
		phone.tap("Resend code");
		Phone.waitFor(() -> "A new verification code has been sent to +4915113000001".equals(Phone.toast()));
		String pin = Phone.pin("4915113000001");
		phone.enterPin(String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
		Phone.waitFor(() -> "The verification code is not correct.".equals(Phone.toast()));
		phone.enterPin(pin);
		assertEquals(EditProfileScreen.class, phone.follow(10000).getClass());
	}

	private List<String> dialogTexts() {
		return Phone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}
}
