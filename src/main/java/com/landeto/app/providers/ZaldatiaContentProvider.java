package com.landeto.app.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.landeto.app.data.db.ZaldatiaDatabaseHelper;

/**
 * Serves one table of ZaldatiaDatabaseHelper under one content URI. The selection goes to
 * SQLiteQueryBuilder, which wraps it in parentheses, so callers may close it early to append a
 * GROUP BY ("1=1) GROUP BY (number").
 */
public abstract class ZaldatiaContentProvider extends ContentProvider {

	private final String table;
	private final String queryTables;
	private final Uri contentUri;
	private ZaldatiaDatabaseHelper dbHelper;

	protected ZaldatiaContentProvider(String table, Uri contentUri) {
		this(table, table, contentUri);
	}

	/**
	 * queryTables is the FROM clause of queries; inserts, updates and deletes go to table.
	 */
	protected ZaldatiaContentProvider(String table, String queryTables, Uri contentUri) {
		this.table = table;
		this.queryTables = queryTables;
		this.contentUri = contentUri;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new ZaldatiaDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(queryTables);
		Cursor cursor = builder.query(dbHelper.getReadableDatabase(), projection,
				selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = dbHelper.getWritableDatabase().insert(table, null, values);
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(contentUri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Syncs are requested by ContactsObserver alone, so changes here ask for none.
	 */
	protected void notifyChange() {
		getContext().getContentResolver().notifyChange(contentUri, null, false);
	}
}
