package com.landeto.app;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Robolectric starts the application and its launcher activity as a phone
 * would, lets Splash's timer run, prints the screen reached and saves a screenshot of it.
 * -Dlogged.in=true starts as a logged-in user; -Dsignup=+49,15123456789 signs up and logs in with that
 * country code and number through the screens (Phone.logIn) and prints the screens passed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("logged.in")) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean("isLoggedIn", true).commit();
		}
		Phone phone = new Phone();
		String signup = System.getProperty("signup", "");
		Activity reached;
		if (signup.contains(",")) {
			reached = phone.logIn(signup.split(",")[0], signup.split(",")[1]);
			System.out.println("Screens passed: " + phone.trail + ", PIN " + Phone.pin(signup.replaceAll("\\D", "")));
		} else {
			phone.launch();
			reached = phone.follow(5000);
		}
		System.out.println("Screen reached: " + (reached == null ? phone.screen : reached).getClass().getName());
		System.out.println("Texts: " + phone.texts());
		System.out.println("Screenshot: " + phone.screenshot(new File("target/screen.png")).getAbsolutePath());
	}
}
