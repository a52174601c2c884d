package com.landeto.app.interfaces;

/**
 * This interface is used for taking key event call back.
 * 
 *specially used for searchable list screen
 *
 */

public interface EditFieldPreImeEvent
	
{
	/**
	 * call back when user press back button when 
	 * edit field is in focus state.
	 */
	
	public void onEditTextBackPressed();
	
	/**
	 * Any key pressed while focus is on the 
	 * Editfield(search field).
	 */
	
	public void onEditFieldPreIme();
	
	/**
	 * Variant carrying the pressed key's code.
	 */
	public void onEditFieldPreIme(int keyCode);

}
