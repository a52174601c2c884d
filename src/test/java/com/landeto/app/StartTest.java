package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;

import com.landeto.app.syncadapter.Authenticator;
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
	public void firstRunLandsOnEnterNumberScreenWithTheAccountAdded() {
		Phone phone = new Phone();
		phone.launch();
		assertEquals(EnterNumberScreen.class, phone.follow(5000).getClass());
		String type = RuntimeEnvironment.getApplication().getString(R.string.zaldatia_account_type);
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// Robolectric's AccountManager records Splash's addAccount request but calls no authenticator:
		// the system's part, handing it to the app's authenticator, is played here.
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(shadowOf(accounts), "addAccountOptionsList")).size());
		new Authenticator(RuntimeEnvironment.getApplication()).addAccount(null, type, null, null, null);
		assertEquals(1, accounts.getAccountsByType(type).length);
	}

	@Test
	public void loggedInLandsOnZaldatiaMain() {
		ZaldatiaPreference.putBoolean("isLoggedIn", true);
		Phone phone = new Phone();
		phone.launch();
		assertEquals(ZaldatiaMain.class, phone.follow(5000).getClass());
	}
}
