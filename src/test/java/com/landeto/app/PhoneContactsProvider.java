/*
 * Keeps raw contacts and their data rows in an in-memory SQLite database and answers contacts URIs
 * from two views that join them. query maps the path prefix to a table or view, then narrows it by
 * phone mimetype or by a trailing numeric id. insert, update and delete write to raw_contacts for
 * /raw_contacts paths and to data for every other path. The inBatch flag, shared by applyBatch and
 * changed, holds back change notifications until a batch ends. install has to run before the app
 * resolves the contacts authority.
 */
package com.landeto.app;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;

import org.robolectric.Robolectric;

/**
 * Test-only stand-in for the phone's contacts provider (authority com.android.contacts), which
 * Robolectric does not have: raw contacts and their data rows in an in-memory database, each raw
 * contact being its own contact. Serves the URIs the app reads (data, data/phones, contacts,
 * phone_lookup) and notifies Contacts.CONTENT_URI once per change or batch.
 */
public class PhoneContactsProvider extends ContentProvider {

	/**
	 * Null until onCreate runs; create(null) gives a database that lives only in memory.
	 */
	private SQLiteDatabase db;
	/**
	 * Set only while applyBatch runs; while it is true, changed() sends nothing.
	 */
	private boolean inBatch;

	/**
	 * Creates the provider and registers it under the contacts authority, so the app's content
	 * resolver reaches it.
	 */
	public static void install() {
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(PhoneContactsProvider.class).create(info);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		StringBuilder cols = new StringBuilder();
		// Builds the generic data1 to data15 columns as TEXT, so any data kind's values fit one
		// table.
		for (int i = 1; i <= 15; i++) {
			cols.append(", data").append(i).append(" TEXT");
		}
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT" + cols + ")");
		// contact_id simply equals raw_contact_id, and the inner join drops data rows whose raw
		// contact is gone.
		db.execSQL("CREATE VIEW v_data AS SELECT data.*, raw_contact_id AS contact_id, display_name FROM data"
				+ " JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
		// has_phone_number is 1 when the raw contact has at least one phone data row, and 0
		// otherwise.
		db.execSQL("CREATE VIEW v_contacts AS SELECT _id, display_name, EXISTS (SELECT 1 FROM data WHERE raw_contact_id = raw_contacts._id"
				+ " AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String table;
		String path = uri.getPath();
		if (path.startsWith("/phone_lookup/")) {
			// Matches on the last 7 digits. For example, "+44 7911 428101" gives digits
			// 447911428101 and tail 1428101; a stored "+44 7911 428101" loses its spaces, dashes
			// and plus and matches LIKE '%1428101'. A number with no digits gives '%', which
			// matches every phone row.
			String digits = uri.getLastPathSegment().replaceAll("\\D", "");
			String tail = digits.substring(Math.max(0, digits.length() - 7));
			// Returns early, so the caller's projection, selection and sort order are not applied
			// here.
			return db.rawQuery("SELECT contact_id AS _id, display_name FROM v_data WHERE mimetype = ?"
					+ " AND replace(replace(replace(data1, ' ', ''), '-', ''), '+', '') LIKE ?",
					new String[] { Phone.CONTENT_ITEM_TYPE, "%" + tail });
		} else if (path.startsWith("/data/phones")) {
			table = "v_data";
			// The phone mimetype filter goes first, and the caller's selection is ANDed after it.
			selection = where("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'", selection);
		} else if (path.startsWith("/data")) {
			table = "v_data";
		} else if (path.startsWith("/contacts") && uri.getPathSegments().size() <= 2) {
			table = "v_contacts";
		} else if (path.startsWith("/raw_contacts")) {
			table = "raw_contacts";
		} else {
			// Any unserved path gets a null cursor, not an empty one.
			return null;
		}
		// An id filter is added only for exactly two segments with a numeric last one, e.g.
		// /raw_contacts/3 gives _id = 3. /data/phones is skipped because "phones" is not numeric.
		if (uri.getPathSegments().size() == 2 && uri.getLastPathSegment().matches("\\d+")) {
			selection = where("_id = " + ContentUris.parseId(uri), selection);
		}
		return db.query(table, projection, selection, args, null, null, sortOrder);
	}

	private static String where(String own, String selection) {
		// The parentheses keep an OR in the caller's selection from escaping the added AND.
		return selection == null ? own : own + " AND (" + selection + ")";
	}

	private static String table(Uri uri) {
		return uri.getPath().startsWith("/raw_contacts") ? "raw_contacts" : "data";
	}

	private static String byId(Uri uri, String selection) {
		// Unlike query, this checks only that the last segment is numeric, not how many segments
		// there are.
		return uri.getLastPathSegment().matches("\\d+") ? where("_id = " + ContentUris.parseId(uri), selection) : selection;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// On a failing insert, SQLiteDatabase.insert returns -1, so the returned URI then ends in
		// -1.
		long id = db.insert(table(uri), null, values);
		// A structured-name row copies its display name onto its raw contact, which is where both
		// views read display_name.
		if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
			ContentValues name = new ContentValues();
			name.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
			db.update("raw_contacts", name, "_id = ?", new String[] { values.getAsString(ContactsContract.Data.RAW_CONTACT_ID) });
		}
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = db.update(table(uri), values, byId(uri, selection), args);
		changed();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Deleting raw contacts first removes their data rows. The subquery reuses the same
		// selection and args, and a null selection becomes "1", which matches every raw contact.
		if (table(uri).equals("raw_contacts")) {
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + (byId(uri, selection) == null ? "1" : byId(uri, selection)) + ")", args);
		}
		// Runs after the data delete because that subquery needs the raw_contacts rows still
		// present.
		int n = db.delete(table(uri), byId(uri, selection), args);
		changed();
		return n;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		inBatch = true;
		try {
			// super.applyBatch calls insert, update or delete for each operation, and each call's
			// changed() is suppressed.
			return super.applyBatch(operations);
		} finally {
			// The finally block clears the flag and notifies even when an operation throws.
			inBatch = false;
			changed();
		}
	}

	private void changed() {
		if (!inBatch) {
			// Always notifies Contacts.CONTENT_URI, whichever URI actually changed.
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		}
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI.
		return null;
	}
}
