/*
 * Callback contract for task results that also carry a country name and code.
 */
package com.landeto.app.task;

public interface CountryITaskListener<T> {
	public void onPreExecute();

	public void onTaskResult(T result, String iNSCounryName, String iNSCounryCode,
			Exception exception);
}
