/*
 * Abstract list fragment whose subclasses must accept a completed query's cursor.
 */
package com.landeto.app.ui;

import android.database.Cursor;
import android.support.v4.app.ListFragment;

public abstract class BaseListFragment extends ListFragment {
	
	public abstract void cursorOnQueryComplete(Cursor cursor);
}
