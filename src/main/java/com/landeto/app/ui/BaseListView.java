/*
 * Abstract list activity whose subclasses must accept a completed query's cursor.
 */
package com.landeto.app.ui;

import android.app.ListActivity;
import android.database.Cursor;

public abstract class BaseListView extends ListActivity {
	public abstract void cursorOnQueryComplete(Cursor cursor);

}
