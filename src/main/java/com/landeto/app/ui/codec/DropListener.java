package com.landeto.app.ui.codec;

/**
 * Receives the from and to positions when a dragged row is released.
 */
public interface DropListener {
	
	/**
     * Called whenever an item is dropped at a new location.
     * 
     * @param from item value is pickup.
     * @param to item will be drop. 
     */
    void onDrop(int from, int to);

}
