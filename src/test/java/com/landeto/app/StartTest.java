package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;

import com.landeto.app.ui.EnterNumberScreen;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The start from the launcher: Splash, then the number entry for a first run, the main screen once logged in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunLandsOnEnterNumberScreenAndAsksForTheAccount() {
		Phone phone = new Phone();
		phone.launch();
		assertEquals(EnterNumberScreen.class, phone.follow(5000).getClass());
		// Robolectric's AccountManager records Splash's addAccount request and calls no authenticator.
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(shadowOf(accounts), "addAccountOptionsList")).size());
	}

	@Test
	public void loggedInLandsOnZaldatiaMain() {
		ZaldatiaPreference.putBoolean("isLoggedIn", true);
		Phone phone = new Phone();
		phone.launch();
		assertEquals(ZaldatiaMain.class, phone.follow(5000).getClass());
	}
}
