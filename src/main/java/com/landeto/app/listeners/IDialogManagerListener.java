/*
 * Callbacks that show a progress dialog and close it.
 */
package com.landeto.app.listeners;

public interface IDialogManagerListener {

	
	public void showProgressDialog();
	
	public void closeDialog();
	
}
