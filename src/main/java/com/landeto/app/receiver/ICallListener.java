package com.landeto.app.receiver;

public interface ICallListener {
	
	/**
	 * call-back intent to either Show Call-option Popup
	 */
	void fireCallOptionsIntent(boolean enable);
	
	/**
	 * call-back intent to either Show Modify-Call Screen/floating screen
	 */
	void fireCallIntent(boolean enable);
	
	/**
	 * call-back intent to show verification screen
	 */
	void fireVerificationIntent();

}
