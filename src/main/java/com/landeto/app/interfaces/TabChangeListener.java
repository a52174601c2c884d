/*
 * Single callback for a tab change, carrying an integer count.
 */
package com.landeto.app.interfaces;

public interface TabChangeListener {
	void onTabChanged(int count);

}
