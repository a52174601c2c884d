package com.landeto.app.interfaces;

public interface ZaldatiaLocationFix {
 
	/**
	 * Location Fix started.
	 */
	public void onLocationFixStarted();
	
	/**
	 * Location fix successfully finished.
	 */
	public void onLocationFixFinished();
	
	
	/**
	 * GPS availability changes, separate from the fix start and finish callbacks.
	 */
	public void onGPSUnavailable();
	
	public void onGpsavailable();
	
}
