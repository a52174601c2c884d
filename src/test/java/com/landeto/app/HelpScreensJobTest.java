/*
 * Drives the help and account screens end to end through the UI and checks what the backend
 * returns. One test opens the tour and About from the More tab, then starts ChangePassword
 * directly with a wrong old password. The other test starts without logging in. It follows the
 * number-entry screen's terms link, then opens TermsOfUse, FAQ and Feedback by intent and checks
 * the backend's content and replies. Both tests share `phone.screen` as the current activity, so
 * it must be pointed back at the home screen before it is reused.
 */
package com.landeto.app;

import static com.landeto.app.InviteJobTest.click;
import static com.landeto.app.InviteJobTest.dialog;
import static com.landeto.app.InviteJobTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.landeto.app.ui.AboutLandetoScreen;
import com.landeto.app.ui.ChangePassword;
import com.landeto.app.ui.FAQ;
import com.landeto.app.ui.Feedback;
import com.landeto.app.ui.TNCScreen;
import com.landeto.app.ui.TermsOfUse;
import com.landeto.app.ui.TourScreen;
import com.landeto.app.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * More → Show tour and About; the sign-up screen's terms link (TNCScreen); TermsOfUse, FAQ, Feedback
 * and ChangePassword, which only the manifest starts, against the backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetList.class)
public class HelpScreensJobTest {

	@Test
	public void tourAboutAndChangePassword() throws Exception {
		// Logs in and lands on the home screen; `main` keeps that activity for later, because
		// `follow` moves `phone.screen` on to each new screen.
		Phone phone = LogOutJobTest.home("15173000041");
		Activity main = phone.screen;
		// Tab 4 is the one holding "Show tour" and "About Landeto".
		tab(main, 4);
		click(main, "Show tour");
		assertEquals(TourScreen.class, phone.follow(5000).getClass());
		// Tapping the second indicator dot should move the pager to page 2, whose first line is
		// then checked.
		phone.screen.findViewById(R.id.nav_img_2).performClick();
		phone.idle(500);
		assertEquals("Chat, send photos and stickers with Landeto", text(phone.screen, R.id.lblTourLine1));
		// Only the dot for the current page carries the "on" drawable, so dot 2 is on and dot 1 is
		// off.
		assertEquals(R.drawable.tour_navigation_status_on, resId(phone.screen, R.id.nav_img_2));
		assertEquals(R.drawable.tour_navigation_status_off, resId(phone.screen, R.id.nav_img_1));
		((ViewPager) phone.screen.findViewById(R.id.vopiumpager)).setCurrentItem(2);
		assertEquals(R.drawable.tour_navigation_status_on, resId(phone.screen, R.id.nav_img_3));
		click(phone.screen, "Get started");
		// "Get started" ends the tour by finishing its activity.
		assertTrue(phone.screen.isFinishing());

		// The tour is finishing, so the test points `phone.screen` back at the home screen before
		// tapping there again.
		phone.screen = main;
		click(main, "About Landeto");
		assertEquals(AboutLandetoScreen.class, phone.follow(5000).getClass());
		// Only the prefix is checked, so the test does not depend on the app's version string.
		assertTrue(text(phone.screen, R.id.tv_about_text).startsWith("Landeto\nVersion "));

		// ChangePassword is reached only through the manifest, so the test opens it with an
		// explicit intent.
		phone.open(new Intent(main, ChangePassword.class));
		((EditText) phone.screen.findViewById(R.id.edtOldPassword)).setText("wrongpass");
		((EditText) phone.screen.findViewById(R.id.edtNewPassword)).setText("abcd1234");
		((EditText) phone.screen.findViewById(R.id.edtconfirmPassword)).setText("abcd1234");
		phone.screen.findViewById(R.id.btnConfirm).performClick();
		// The backend rejects the wrong old password, and the app reports it as a toast; the new
		// passwords match so this is the only error.
		Phone.waitFor(() -> "The old password is not correct.".equals(Phone.toast()));
	}

	@Test
	public void termsFaqAndFeedbackComeFromTheBackend() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone phone = new Phone();
		phone.launch();
		// With no login, the first screen after launch is number entry, which holds the terms
		// link.
		Activity numberScreen = phone.follow(5000);
		phone.idle(1000);
		click(numberScreen, "Terms and conditions");
		assertEquals(TNCScreen.class, phone.follow(5000).getClass());
		// The title comes from the backend, so the test waits for it before reading the
		// description.
		Phone.waitFor(() -> phone.texts().contains("Terms of Use"));
		assertTrue(text(phone.screen, R.id.tv_description_view).contains("By using this service you agree"));

		Utils.termsText = ""; // the process-wide cache of the terms, empty in a fresh process
		phone.open(new Intent(app, TermsOfUse.class));
		Phone.waitFor(() -> text(phone.screen, R.id.tvTerms).contains("Calls and messages between app users are free."));

		phone.open(new Intent(app, FAQ.class));
		// FAQ only loads the `url_faq` string resource into its WebView, so the test compares the
		// shadow's last loaded URL with it.
		assertEquals(app.getString(R.string.url_faq),
				shadowOf((WebView) phone.screen.findViewById(R.id.wvFAQ)).getLastLoadedUrl());

		phone.open(new Intent(app, Feedback.class));
		((RatingBar) phone.screen.findViewById(R.id.feedbackrating)).setRating(4);
		((EditText) phone.screen.findViewById(R.id.id_et_MessageForSupport)).setText("Clear calls");
		click(phone.screen, "Send");
		// The thank-you dialog appears only after the backend accepts the rating and message.
		Phone.waitFor(() -> dialog("Thank you for your feedback!") != null);
	}

	/**
	 * Reads a view's text as a String; it throws ClassCastException if the id is not a TextView.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the drawable resource id an ImageView's current drawable was loaded from, as
	 * recorded by Robolectric, so the test can compare it with the R.drawable constants.
	 */
	private static int resId(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
