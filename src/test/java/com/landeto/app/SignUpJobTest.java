package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.ui.EditProfileScreen;
import com.landeto.app.ui.EnterNumberScreen;
import com.landeto.app.ui.WelcomeLandetoActivity;
import com.landeto.app.ui.ZaldatiaMain;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-up of a new number from the launcher to the main screen (the name saved to the XMPP vCard once
 * IM is online), then a second log-in of the same number.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest {

	@Test
	public void signUpThenLogInAgain() throws Exception {
		Phone phone = new Phone();
		assertEquals(EditProfileScreen.class, phone.logIn("+49", "15112000001").getClass());
		assertEquals("Welcome! Your number is verified.", Phone.toast());
		((EditText) phone.screen.findViewById(R.id.idetFullName)).setText("Anna Berg");
		Phone.waitFor(() -> PresenceIMHandler.getInstance().isImLoggedIn());
		phone.tap("Continue");
		VCard card = new VCard();
		card.load(IMCommunicationHandler.getInstance().getXmppConnection());
		assertEquals("Anna Berg", card.getNickName());
		assertEquals(WelcomeLandetoActivity.class, phone.follow(5000).getClass());
		assertTrue(phone.texts().contains("+4915112000001"));
		phone.tap("Continue");
		assertEquals(ZaldatiaMain.class, phone.follow(5000).getClass());
		phone.tap("Log out");
		assertEquals(EnterNumberScreen.class, phone.follow(5000).getClass());
		assertEquals(ZaldatiaMain.class, phone.logIn("+49", "15112000001").getClass());
	}

	/** Continue while IM is still offline: the name is saved once IM is online, behind the welcome screen. */
	@Test
	public void nameGivenBeforeImIsOnlineIsSaved() throws Exception {
		Phone phone = new Phone();
		Activity profile = phone.logIn("+49", "15112000002");
		assertFalse(PresenceIMHandler.getInstance().isImLoggedIn());
		((EditText) profile.findViewById(R.id.idetFullName)).setText("Ben Carl");
		phone.tap("Continue");
		assertEquals(WelcomeLandetoActivity.class, phone.follow(5000).getClass());
		Phone.waitFor(profile::isFinishing);
		VCard card = new VCard();
		card.load(IMCommunicationHandler.getInstance().getXmppConnection());
		assertEquals("Ben Carl", card.getNickName());
	}
}
