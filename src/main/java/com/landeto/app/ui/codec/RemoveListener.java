package com.landeto.app.ui.codec;

/**
 * Receives the position of a row the list asks to discard.
 */
public interface RemoveListener {
	
	/**
     * Called when an item is removed.
     *
     * @param position Position item will be throw away.
     */
    void onRemove(int position);

}
