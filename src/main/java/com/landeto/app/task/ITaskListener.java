/*
 * Callback contract for the background tasks: onPreExecute before the work starts, then
 * onTaskResult with the result and any caught exception.
 */
package com.landeto.app.task;

public interface ITaskListener<T> {
	void onTaskResult(T t, Exception exception);
	void onPreExecute();
}
