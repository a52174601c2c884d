/*
 * Single callback that reports a clicked item by its view type code.
 */
package com.landeto.app.interfaces;

public interface OnItemClickListener {

	
	void onItemClicked(int selectedViewType);
}
