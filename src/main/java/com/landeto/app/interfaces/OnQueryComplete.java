/*
 * Callbacks that deliver a finished query's Cursor or signal a completed update.
 */
package com.landeto.app.interfaces;

import android.database.Cursor;

public interface OnQueryComplete {
	
	void cursorOnQueryComplete(Cursor cursor);
	void onUpdateQueryComplete();

}
