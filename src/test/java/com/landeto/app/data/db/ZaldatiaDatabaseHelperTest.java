package com.landeto.app.data.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZaldatiaDatabaseHelperTest {

	@Test
	public void createsTheAppTables() {
		SQLiteDatabase db = new ZaldatiaDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('message_info','message_history','call_history','contact_names','contact_numbers','contact_profiles')", null);
		assertEquals(6, cursor.getCount());
		cursor.close();
	}
}
