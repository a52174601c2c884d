/*
 * Abstract base for string-returning tasks that resolves the base URL at construction by filling
 * the domain into the base_url format and exposes it through getUrl.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;

import resource.whitelabel.vender.AppVenderResource;

public abstract class BaseTask extends AsyncTask<Void, Void, String> {

	private String url;

	public BaseTask(Context context) {
		url = context.getString(AppVenderResource.string.base_url,context.getString(AppVenderResource.string.domain));
	}

	public String getUrl() {
		return url;
	}
}
