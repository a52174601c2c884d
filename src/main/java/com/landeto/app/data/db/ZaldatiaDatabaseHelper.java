/*
 * Creates and migrates the app's local SQLite schema of six tables: message threads, message
 * history, call history, contact names, contact numbers and contact profiles. A fresh install runs
 * onCreate and builds the full version 6 schema at once. An older file instead goes through
 * onUpgrade, which adds the missing columns and tables in version order. message_history rows
 * point at message_info rows through message_id.
 */
package com.landeto.app.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class
 */
public class ZaldatiaDatabaseHelper extends SQLiteOpenHelper {

	public ZaldatiaDatabaseHelper(Context context) {
		// The database file name and schema version; raising the version number makes the
		// framework call onUpgrade with the installed version as oldVersion.
		super(context, "mobiworldapp.db", null, 6);
	}

	/**
	 * Called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables should
	 * happen.
	 * 
	 * @param db
	 *            : The database
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS message_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT,contact_number TEXT NOT NULL,dialed_number TEXT NOT NULL,unread_count INTEGER NOT NULL,seen BOOLEAN NOT NULL,last_update LONG NOT NULL,type_messageinfo INTEGER NOT NULL,contact_id LONG NOT NULL,creation_date LONG NOT NULL,is_groupmsg BOOLEAN NOT NULL);");
		// message_id is declared as a foreign key to message_info._id, so each history row belongs
		// to one message_info row; file_state is the only column here with a default, so every
		// other NOT NULL column must be supplied on insert.
		db.execSQL("CREATE TABLE IF NOT EXISTS message_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,message_id INTEGER NOT NULL,message_heading TEXT NOT NULL,message_text TEXT NOT NULL,type BOOLEAN NOT NULL,direction BOOLEAN NOT NULL,message_link TEXT NOT NULL,date_created LONG NOT NULL,packet_id TEXT NOT NULL,file_state integer default('0'),date_updated LONG NOT NULL,delivery_seen INTEGER NOT NULL,message_text_type INTEGER NOT NULL,groupmsg_from TEXT NOT NULL,FOREIGN KEY(message_id) REFERENCES message_info(_id));");
		db.execSQL("CREATE TABLE IF NOT EXISTS call_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,number TEXT NOT NULL,dialed TEXT NOT NULL,contact_id LONG NOT NULL,direction INTEGER NOT NULL,duration LONG NOT NULL,call_info TEXT NOT NULL,seen BOOLEAN NOT NULL,date LONG NOT NULL);");
		db.execSQL("CREATE TABLE IF NOT EXISTS contact_names (_id INTEGER PRIMARY KEY AUTOINCREMENT,name_contact_id INTEGER NOT NULL,name TEXT NOT NULL,zaldatia BOOLEAN,is_favourite INTEGER NOT NULL);");
		db.execSQL("CREATE TABLE IF NOT EXISTS contact_numbers (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_contact_id LONG NOT NULL,data TEXT NOT NULL,data_e164 TEXT NOT NULL,data2 TEXT,data3 TEXT,data4 TEXT,data5 TEXT,data6 TEXT,data7 TEXT,data8 TEXT,data9 TEXT,data10 TEXT,data11 INTEGER,data12 TEXT,data13 TEXT,data14 TEXT,data15 TEXT,data_id LONG NOT NULL,state INTEGER NOT NULL);");
		// profile_contact_jid is UNIQUE, so inserting a second profile with the same jid fails
		// with a constraint error unless the insert names a conflict strategy.
		db.execSQL("CREATE TABLE IF NOT EXISTS contact_profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT,profile_contact_id TEXT NOT NULL,profile_contact_jid TEXT NOT NULL UNIQUE,profile_name TEXT NOT NULL,profile_status TEXT NOT NULL,profile_lut TEXT NOT NULL,profile_image TEXT NOT NULL);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step runs when the installed file predates it, so a jump from 1 to 6
		// applies the version 2 columns and every later step in order.
		if (oldVersion < 2) {
			// The three statements share one try block, so if any one throws, the statements after
			// it in this block are skipped and the upgrade continues with the next version step.
			try {
				db.execSQL("ALTER TABLE message_info ADD COLUMN "
						+ "type_messageinfo"
						+ " INTEGER NOT NULL DEFAULT 0;");
				db.execSQL("ALTER TABLE message_history ADD COLUMN "
						+ "message_heading"
						+ " TEXT NOT NULL DEFAULT abc;");

				db.execSQL("ALTER TABLE message_history ADD COLUMN "
						+ "message_link"
						+ " TEXT NOT NULL DEFAULT abc;");
			} catch (SQLiteException e) {

				e.printStackTrace();
			}
		}
		// Existing rows get 0 in the new column; unlike the onCreate definition, the column added
		// here allows NULL.
		if (oldVersion < 3) {
			try {
				db.execSQL("ALTER TABLE "
						+ "message_history"
						+ " ADD COLUMN "
						+ "message_text_type"
						+ " INTEGER DEFAULT 0;");
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		// These statements have no try block, so a failure here propagates out of onUpgrade; IF
		// NOT EXISTS makes them no-ops when the tables already exist.
		if (oldVersion < 4) {
			db.execSQL("CREATE TABLE IF NOT EXISTS contact_names (_id INTEGER PRIMARY KEY AUTOINCREMENT,name_contact_id INTEGER NOT NULL,name TEXT NOT NULL,zaldatia BOOLEAN,is_favourite INTEGER NOT NULL);");
			db.execSQL("CREATE TABLE IF NOT EXISTS contact_numbers (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_contact_id LONG NOT NULL,data TEXT NOT NULL,data_e164 TEXT NOT NULL,data2 TEXT,data3 TEXT,data4 TEXT,data5 TEXT,data6 TEXT,data7 TEXT,data8 TEXT,data9 TEXT,data10 TEXT,data11 INTEGER,data12 TEXT,data13 TEXT,data14 TEXT,data15 TEXT,data_id LONG NOT NULL,state INTEGER NOT NULL);");

		}
		// On an upgrade from below 4, contact_names was just created with is_favourite, so this
		// ALTER throws a duplicate-column SQLiteException that the catch logs and skips.
		if (oldVersion < 5) {
			try {
				db.execSQL("ALTER TABLE "
						+ "contact_names" + " ADD COLUMN "
						+ "is_favourite"
						+ " INTEGER DEFAULT 0;");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		// Version 6 only adds the profiles table, with the same definition as onCreate.
		if (oldVersion < 6) {
			db.execSQL("CREATE TABLE IF NOT EXISTS contact_profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT,profile_contact_id TEXT NOT NULL,profile_contact_jid TEXT NOT NULL UNIQUE,profile_name TEXT NOT NULL,profile_status TEXT NOT NULL,profile_lut TEXT NOT NULL,profile_image TEXT NOT NULL);");
		}

	}
}
