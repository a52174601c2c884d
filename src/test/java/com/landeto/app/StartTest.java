package com.landeto.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.data.db.ZaldatiaDatabaseHelper;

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

	/** An update from an install whose database is at version 5 gets the contact profiles table. */
	@Test
	public void databaseFromVersion5IsUpgraded() {
		Phone phone = new Phone();
		final Application app = RuntimeEnvironment.getApplication();
		SQLiteOpenHelper version5 = new SQLiteOpenHelper(app, "mobiworldapp.db", null, 5) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				new ZaldatiaDatabaseHelper(app).onCreate(db);
				db.execSQL("DROP TABLE contact_profiles");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		version5.getWritableDatabase();
		version5.close();
		ZaldatiaPreference.putBoolean("isLoggedIn", true);
		phone.launch();
		assertEquals(ZaldatiaMain.class, phone.follow(5000).getClass());
		assertEquals(0, DBWrapper.getInstance().getRowsCount("contact_profiles"));
	}
}
