/*
 * Posts a location request to a configuration URL off the main thread, then applies the returned
 * settings on the main thread. doInBackground sends the request's parameters through
 * PhoenixHttpApi and keeps any failure in the exception field. onPostExecute then parses the
 * response and passes both the response and that exception to the listener. Parsing stores the
 * invite limit and phone number prefix, may show a one-time invite dialog, and turns SIP calling
 * and push registration on or off according to the sipConnection flag.
 */
package com.landeto.app.location;

import android.app.Activity;
import android.os.AsyncTask;

import com.landeto.app.c2dm.C2DMessaging;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.zaldatia.sip.VSipManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class GetConfigTask extends AsyncTask<Void, Void, String>
{

	private LocationRequest				locationRequest;
	private String						url;
	private LocationTaskListener<String>	locationTaskListener;
	/**
	 * Failure caught by doInBackground, handed to the listener alongside the result; it stays null
	 * when the request succeeded.
	 */
	private Exception					exception;
	private Activity activityContext;

	public GetConfigTask(final LocationTaskListener<String> locationTaskListener, final LocationRequest locationRequest, final String url, Activity activityContext)
	{
		this.locationRequest = locationRequest;
		this.url = url;
		this.locationTaskListener = locationTaskListener;
		this.activityContext = activityContext;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		final PhoenixHttpApi httpApi = new PhoenixHttpApi();

		// Starts empty, so a failure that is not a timeout returns an empty string rather than
		// null.
		String serverResponse = "";
		try
		{
			serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(this.url, this.locationRequest.toHttpParams()));
		}
		catch (final ConnectException e)
		{
			Logger.e(e.getMessage(), e);
			this.exception = e;
		}
		catch (final IllegalArgumentException e)
		{
			Logger.e(e.getMessage(), e);
			this.exception = e;
		}
		catch (final ConnectTimeoutException e)
		{
			Logger.e(e.getMessage(), e);
			this.exception = e;
			serverResponse = "408 " + e.getMessage();
		}
		catch (final SocketTimeoutException e)
		{
			Logger.e(e.getMessage(), e);
			this.exception = e;
			serverResponse = "408 " + e.getMessage();
		}
		catch (final IOException e)
		{
			Logger.e(e.getMessage(), e);
			this.exception = e;
		}
		return serverResponse;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (this.locationTaskListener != null)
		{
			this.locationTaskListener.onPreExecute();
		}
	}

	@Override
	protected void onPostExecute(final String result)
	{
		super.onPostExecute(result);
		Logger.e("configuration response:" + result);
		Logger.e("configuration response:" + result);
		Logger.e("configuration response:" + result);
		
		// doInBackground never returns null, so parsing also runs for an empty or 408 string;
		// parseResponse catches its own errors, so the listener is still called afterwards.
		if (null != result)
		{
			parseResponse(result);
		}

		if (this.locationTaskListener != null)
		{
			this.locationTaskListener.onTaskResult(result, this.exception);
		}
	}

	private void parseResponse(final String response)
	{
		try
		{
			// When this yields null, no settings are changed.
			JSONObject JSONResponse = ZaldatiaUtil.extractValidResponse(activityContext, response, activityContext);
			if (null != JSONResponse)
			{
				String sipConnection = JSONResponse.optString("sipConnection");
				// optInt gives 0 for a missing key, so the invite limit and dialog are skipped in
				// that case.
				int inviteCount = JSONResponse.optInt("inviteCount");
				if(inviteCount > 0) {
					ZaldatiaPreference.putInt("app_invite_limit", inviteCount);
					// The dialog opens at most once: landing_status moves from PROFILE to
					// DASHBOARD before it is shown, so later responses no longer match.
					if(ZaldatiaPreference.getAppPrefs().getString("landing_status", "").equalsIgnoreCase("PROFILE")) {
						
						ZaldatiaPreference.putString("landing_status", "DASHBOARD");
						
						ZaldatiaUtil.showInviteDialog(activityContext,
								activityContext.getString(AppVenderResource.string.heading_share_contacts),
								activityContext.getString(AppVenderResource.string.msg_share_contacts, inviteCount)
								);
					}
				}

				String mdnPrefix = JSONResponse.optString("mdnPrefix");
				Utils.setMdnPrefix(mdnPrefix);

				// optString gives an empty string for a missing key, which is not YES and so
				// disables SIP calling and unregisters push messaging.
				if(sipConnection.equalsIgnoreCase("YES")) {
					VSipManager.getInstance().setIsSipCallAllowed(true);
					if (C2DMessaging.isC2dmSupported(activityContext)) {
						C2DMessaging.register(activityContext);
					}
				} else {
					VSipManager.getInstance().setIsSipCallAllowed(false);
					if (C2DMessaging.isC2dmRegistered(activityContext)) {
						C2DMessaging.unregister(activityContext);
					}
				}
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	public interface LocationTaskListener<String>
	{
		public void onPreExecute();

		public void onTaskResult(String response, Exception e);
	}

}
