/*
 * Holds shared constants: a dialog id, a progress dialog id and a response token.
 */
package com.landeto.app.utils;

public class DialogUtils {

	public static final int DIALOG_CONNECTING = 1;
	public static final int PROGRESS_DIALOG_HARDWARE_CHECK = 100001;
	public static final String RESPONSE_TOKEN_VERIFIED = "VERIFIED";
}
