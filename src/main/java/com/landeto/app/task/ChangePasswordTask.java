/*
 * Posts a password change for one user to the vendor-configured change-password URL and hands the
 * raw reply and any caught exception to an ITaskListener. The constructor captures every request
 * input. onPreExecute notifies the listener, doInBackground builds and sends the form, and
 * onPostExecute delivers the result. The session id is read from default shared preferences when
 * the request is sent, not passed in.
 */
package com.landeto.app.task;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

public class ChangePasswordTask extends BaseTask
{
	private ITaskListener<String>	taskListener;
	private Exception				exception;
	private String					password;
	private String					newPassword;
	private String					oldPassword;
	private String					username;
	
	/**
	 * Used for the resource lookups and preferences in the background step; if it is null, no
	 * request is made and the empty string comes back with no exception.
	 */
	private Context invokercontext;
	
	public ChangePasswordTask (ITaskListener<String> taskListener, Context context, String username, String password, String oldPassword, String newPassword)
	{
		super(context);
		this.taskListener = taskListener;
		this.username = username;
		this.invokercontext = context;
		this.password = password;
		this.newPassword = newPassword;
		this.oldPassword = oldPassword;
	}
	
	@Override
	protected void onPreExecute ()
	{
		super.onPreExecute();
		if (taskListener != null)
			taskListener.onPreExecute();
	}
	
	@Override
	protected String doInBackground (Void... params)
	{
		String serverResponse="";
		if(this.invokercontext!=null)
		{
			// The URL resource is a format string that takes the domain resource as its argument.
			String url = this.invokercontext.getString(AppVenderResource.string.change_password_url,this.invokercontext.getString(AppVenderResource.string.domain));
			List<NameValuePair> postRequestBody = new ArrayList<NameValuePair>();
			postRequestBody.add(new BasicNameValuePair("username", this.username));
			postRequestBody.add(new BasicNameValuePair("password", this.password));
			postRequestBody.add(new BasicNameValuePair("oldPassword", this.oldPassword));
			postRequestBody.add(new BasicNameValuePair("newPassword", this.newPassword));
			// Falls back to an empty session id when none is stored.
			String sessionID = PreferenceManager.getDefaultSharedPreferences(this.invokercontext).getString("session_id", "");
			postRequestBody.add(new BasicNameValuePair("sessionid", sessionID));
			postRequestBody.add(new BasicNameValuePair("format", this.invokercontext.getString(AppVenderResource.string.api_response_format)));
			postRequestBody.add(new BasicNameValuePair("language", this.invokercontext.getString(AppVenderResource.string.language)));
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
				// Catches runtime errors from building or sending the post, so the task still
				// finishes and reports the failure to the listener.
				exception = e;
				e.printStackTrace();
			}
		}
		else
			Log.e("null", "context is null");
		
		// On any caught failure this is still the empty string, so a listener must check the
		// exception to tell failure from an empty reply.
		return serverResponse;
	}
	
	@Override
	public void onPostExecute (String serverResponse)
	{
		super.onPostExecute(serverResponse);
		
		if (taskListener != null)
		{			
			taskListener.onTaskResult(serverResponse, exception);
			// Cleared so a later onPostExecute call cannot notify the same listener again.
			taskListener = null;
		}
	}
}
