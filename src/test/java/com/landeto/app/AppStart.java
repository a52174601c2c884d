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
 * -Dlogged.in=true starts as a logged-in user.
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
		phone.launch();
		Activity reached = phone.follow(5000);
		System.out.println("Screen reached: " + (reached == null ? phone.screen : reached).getClass().getName());
		System.out.println("Texts: " + phone.texts());
		System.out.println("Screenshot: " + phone.screenshot(new File("target/screen.png")).getAbsolutePath());
	}
}
