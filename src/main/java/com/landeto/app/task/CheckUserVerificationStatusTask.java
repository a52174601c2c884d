/*
 * Asks the server for a user's verification status by posting the phone number with partner,
 * action, method, user-agent and app version fields, and passes the reply to an ITaskListener.
 * Failures reach the listener in three shapes. Connection, argument and I/O errors give an empty
 * reply with an exception. Timeouts give a reply starting with 408 and no exception. Any other
 * error gives a null reply with an exception. setTaskListener can swap the listener before the
 * result arrives.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

public class CheckUserVerificationStatusTask extends AsyncTask<Void, Void, String>
{

	private ITaskListener<String> listener;
	private Context invokerContext;
	private String username;
	private Exception exception;
	
	public CheckUserVerificationStatusTask(ITaskListener<String> _listener, Context _context, String _username)
	{
		listener 		= _listener;
		invokerContext 	= _context;
		username = _username;
		
		
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		if (listener != null)
		{			
			listener.onTaskResult(result, exception);
			// Cleared so the result is delivered at most once.
			listener = null;
		}
	}
	
	@Override
	protected void onPreExecute ()
	{
		super.onPreExecute();
		
			if (listener != null)
			listener.onPreExecute();
	}
	
	@Override
	protected String doInBackground(Void... params) 
	{
		// Connection, argument and I/O failures leave this empty and set the exception, so the
		// listener can tell them from a server reply.
		String serverResponse	= "";

		// The outer try also covers building the request, so errors there, such as a null context,
		// end in the outer catch.
		try
		{
			String url 				= invokerContext.getString(AppVenderResource.string.user_verification_status_url,invokerContext.getString(AppVenderResource.string.domain));
	        List<NameValuePair> postRequestBody = new ArrayList<NameValuePair>();
	        // The username is sent in the phone number field.
	        postRequestBody.add(new BasicNameValuePair("phoneno", username));
	        postRequestBody.add(new BasicNameValuePair("wid", invokerContext.getString(AppVenderResource.string.partner_id)));
	        postRequestBody.add(new BasicNameValuePair("a", invokerContext.getString(AppVenderResource.string.login_url_action)));
			postRequestBody.add(new BasicNameValuePair("m",invokerContext.getString(AppVenderResource.string.api_method)));
			postRequestBody.add(new BasicNameValuePair("fulluseragent",ZaldatiaUtil.getUserAgent(invokerContext)));
			postRequestBody.add(new BasicNameValuePair("av", invokerContext.getString(AppVenderResource.string.app_version)));
			PhoenixHttpApi httpApi 	= new PhoenixHttpApi();

			try
			{
				serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(url, postRequestBody));
				Logger.d("login service response: " + serverResponse);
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
			catch (ConnectTimeoutException cte)
			{
				// timeouts are reported as an HTTP 408 style response
				Logger.e(cte.getMessage(), cte);
				// For example, a timeout whose message is "Read timed out" returns "408 Read timed
				// out" to the listener with a null exception.
				serverResponse = 408 + " " + cte.getMessage();
			}
			catch (SocketTimeoutException ste)
			{
				Logger.e(ste.getMessage(), ste);
				serverResponse = 408 + " " + ste.getMessage();
			}
			catch (IOException ie)
			{
				// Reached only by I/O errors other than the two timeouts, which are IOException
				// subclasses and so must be caught in the clauses above.
				exception = ie;
				Logger.e(ie.getMessage(), ie);
			}
		}
		catch(Exception ex)
		{
			exception = ex;
			Logger.e(ex.getMessage(), ex);
			// This case reaches the listener as a null result rather than the empty string the
			// inner catches leave.
			serverResponse = null;
		}
		return serverResponse;
	}
	
	/**
	 * A listener set after onPostExecute has run is never called, since the result is delivered
	 * once and the field is then cleared.
	 */
	public void setTaskListener(ITaskListener<String> _listener)
	{
		listener = _listener;
	}
}
