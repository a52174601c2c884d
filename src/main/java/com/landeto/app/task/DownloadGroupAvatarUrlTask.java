/*
 * Fetches the avatar details of one chat group by posting the partner id, session, username,
 * action, method, format and group id to the vendor base URL. onPostExecute hands the reply and
 * any caught exception to a new DownloadGroupAvatarTask for that group, which loads and caches the
 * image. A failed request leaves the reply empty and sets the exception.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

public class DownloadGroupAvatarUrlTask extends AsyncTask<Void, Void, String>
{
	private ITaskListener<String>	listener;
	private String					serverResponse;
	private Exception				exception			= null;
	private Context					context;
	private String					groupID;

	public DownloadGroupAvatarUrlTask(Context context, ITaskListener<String> listener, String groupID)
	{
		this.context = context;
		this.listener = listener;
		this.groupID = groupID;
		serverResponse = "";
		
		
	}
	
	/**
	 * Builds the task without a listener; onPostExecute still passes the reply to
	 * DownloadGroupAvatarTask.
	 */
	public DownloadGroupAvatarUrlTask(Context context, String groupID)
	{
		this.context = context;
		this.listener = null;
		this.groupID = groupID;
		serverResponse = "";
		
		
	}

	@Override
	protected String doInBackground(Void... params)
	{
		// Stays empty on any caught failure, when exception is set instead.
		String serverResponse = "";
		String url = context.getString(AppVenderResource.string.base_url, context.getString(AppVenderResource.string.domain));
		List<NameValuePair> postRequestBody = new ArrayList<NameValuePair>();
		postRequestBody.add(new BasicNameValuePair("wid", context.getString(AppVenderResource.string.partner_id)));
		// The session id and username come from default shared preferences and default to empty
		// strings when not stored.
		postRequestBody.add(new BasicNameValuePair("sessionid", PreferenceManager
				.getDefaultSharedPreferences(context).getString("session_id",
						"")));
		postRequestBody.add(new BasicNameValuePair("username", PreferenceManager
				.getDefaultSharedPreferences(context).getString("fullPhoneNo",
						"")));
		postRequestBody.add(new BasicNameValuePair("a", context.getString(AppVenderResource.string.im_download_group_chat_avator)));
		postRequestBody.add(new BasicNameValuePair("m", context.getString(AppVenderResource.string.api_method)));
		postRequestBody.add(new BasicNameValuePair("format", context.getString(AppVenderResource.string.api_response_format)));
		postRequestBody.add(new BasicNameValuePair("groupid", groupID));
		
		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		try
		{
			serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(url, postRequestBody));
			Logger.d("PackagesList response: " + serverResponse);
		}
		catch (ConnectException ce)
		{
			exception = ce;
			Logger.e(ce.getMessage(), ce);
		}
		catch (IllegalArgumentException iae)
		{
			exception = iae;
			Logger.e(iae.getMessage(), iae);
		}
		catch (IOException ie)
		{
			exception = ie;
			Logger.e(ie.getMessage(), ie);
		}
		catch (Exception e)
		{
			// Catches runtime errors from building or sending the post, so onPostExecute always
			// runs with a result.
			exception = e;
			e.printStackTrace();
		}

		return serverResponse;
	}

	@Override
	protected void onPostExecute(String result)
	{
		// A new handler is made for each result, keyed by this task's group id; the image load it
		// starts goes on after this method returns.
		DownloadGroupAvatarTask task= new DownloadGroupAvatarTask(groupID);
		// Called directly on the main thread rather than run as a separate task.
		task.onTaskResult(result, exception);
		super.onPostExecute(result);
		
		
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
