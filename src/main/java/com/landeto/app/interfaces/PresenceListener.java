package com.landeto.app.interfaces;

/**
 * Use for the call back regarding the change in the Presence of the contacts.
 * 
 *
 */

public interface PresenceListener {
	
	/**
	 * 
	 * This call back is used when any change occur in availability of 
	 * the contacts.
	 */
	
	public void onPresenceChanged();

}
