package com.landeto.app.template;

import android.content.Context;

/**
 * Build-specific helpers reached through an instance.
 */
public interface IVMUtils {

	/**
	 * The page that the call-quality survey is posted to.
	 */
	String getCallFeedBackUrl(Context context);
}
