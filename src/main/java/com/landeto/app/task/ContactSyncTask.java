/*
 * Uploads the device's locally stored contact numbers, learns which of them the server reports as
 * app users, and marks those in the local contacts tables. On a success reply, doInBackground
 * updates the database, records sync flags in ZaldatiaPreference, starts the contacts observer
 * service and sends presence subscriptions. On a failed reply or an exception it clears both
 * flags. In every case it then broadcasts the outcome, and onPostExecute hands the raw reply and
 * any exception to the listener. The zaldatia_contacts_synced and zaldatia_contacts_syncing flags
 * are the state this shares with other code.
 */
package com.landeto.app.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.log.Logger;
import com.landeto.app.service.ContactsObserverService;
import com.landeto.app.syncadapter.ContactsManager;
import com.landeto.app.template.VMUtilsImp;
import com.landeto.app.ui.Splash;
import com.landeto.app.utils.ContactsLoggingUtils;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

/**
 * This task sends all the contacts on a device to the server to find out
 * which of them are registered app users.
 */

public class ContactSyncTask extends AsyncTask<Void, Void, String>
{
	private ITaskListener<String>	taskListener;
	private Context					invokerContext;
	private Exception				exception;
	
	public ContactSyncTask (ITaskListener<String> _taskListener, Context _context)
	{
		taskListener = _taskListener;
		invokerContext = _context;
		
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
		// All numbers travel in one form field, as the single string ContactsManager builds.
		String userContacts = ContactsManager.getAllNumbersFromLocalDB();
		SharedPreferences userInfo = PreferenceManager.getDefaultSharedPreferences(invokerContext);
		String userName = userInfo.getString("fullPhoneNo", "");
		
		// The stored number is sent without its plus sign, so "+441234" becomes "441234".
		if (userName.startsWith("+"))
			userName = userName.substring(1);
		
		String postUrl = invokerContext.getString(AppVenderResource.string.contact_post_url, invokerContext.getString(AppVenderResource.string.domain));
															
		PhoenixHttpApi httpApi = new PhoenixHttpApi();
		List<NameValuePair> postRequestBody = new ArrayList<NameValuePair>();
		postRequestBody.add(new BasicNameValuePair("username", userName ));
		postRequestBody.add(new BasicNameValuePair("userContacts", userContacts));
		postRequestBody.add(new BasicNameValuePair("type", "set"));
		postRequestBody.add(new BasicNameValuePair("respondBack", "1"));
		postRequestBody.add(new BasicNameValuePair("version", ""));
		
		// This session id comes from ZaldatiaPreference's app preferences, not from the default
		// shared preferences.
		postRequestBody.add(new BasicNameValuePair("sessionid", ZaldatiaPreference.getAppPrefs().getString("session_id", "")));
		String serverResponse = "";
		
		boolean successStatus = false;
		try
		{
			Logger.d("UserName: " + userName);
			Logger.d("userContacts: " + userContacts);

			serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(postUrl, postRequestBody));
			Logger.d("Contact sync response: " + serverResponse);
			// successStatus stays false if the request throws, so the broadcast below then reports
			// failure.
			successStatus = VMUtilsImp.isSuccessResponse(serverResponse);
			
			if (successStatus)
			{
				Logger.i("Contact updating starts");
				long startT = System.currentTimeMillis();
				// Exceptions inside updateAppContacts are caught and printed there, so they do not
				// turn a success reply into a failure here.
				updateAppContacts(serverResponse);
				Logger.i("Contact updating ends");
				
				long totalT = System.currentTimeMillis() - startT;
				Logger.i("Total Time to update:"+totalT);
				
				ZaldatiaPreference.putBoolean("zaldatia_contacts_synced", true);
				ZaldatiaPreference.putBoolean("zaldatia_contacts_syncing", false);
				
				ContactsLoggingUtils.dumpTable("contact_names", "contact_names", "After first update", true);
				ContactsLoggingUtils.dumpTable("contact_numbers", "contact_numbers", "After first update", true);
							
				// The observer service and the presence subscriptions start only after the
				// database marks are written.
				registerContactChangeObserver();
				PresenceIMHandler.getInstance().sendSubscribePacketsAsync(serverResponse);
			}
			else
			{
				ZaldatiaPreference.putBoolean("zaldatia_contacts_syncing", false);
				ZaldatiaPreference.putBoolean("zaldatia_contacts_synced", false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exception = e;
			ZaldatiaPreference.putBoolean("zaldatia_contacts_syncing", false);
			ZaldatiaPreference.putBoolean("zaldatia_contacts_synced", false);
		}
		
		// Runs on the background thread after every outcome, including exceptions, so receivers
		// always get a result.
		sendBroadcast(successStatus);
		showContactSyncResultNotification(successStatus);
		
		return serverResponse;
	}
	
	@Override
	public void onPostExecute (String serverResponse)
	{
		super.onPostExecute(serverResponse);
		if (taskListener != null)
		{
			taskListener.onTaskResult(serverResponse, exception);
			taskListener = null;
		}
	}
	
	private void sendBroadcast(boolean resultFlag)
	{
		Bundle data = new Bundle();
		data.putBoolean("key_contact_sync_result", resultFlag);
		
		// Receivers read the outcome from the key_contact_sync_result boolean extra.
		Intent intent = new Intent("android.intent.action.SYNC_COMPLETION");
		intent.putExtras(data);
		invokerContext.sendBroadcast(intent);
		Logger.i("Sending broadcast");
	}
	
	private void showContactSyncResultNotification(boolean resultFlag)
	{
	}
	
	private void registerContactChangeObserver()
	{
		invokerContext.startService(new Intent(invokerContext, ContactsObserverService.class));
	}
	
	/**
	 * Sets data11 and state to 1 on each number the server returned, then sets the zaldatia flag on
	 * the owning names.
	 */
	private void updateAppContacts(String response)
	{
		// Only the map's values, the numbers, are used; the integer keys serve only for iteration.
		Map<Integer, String> resultMap = VMUtilsImp.parseResponseForUsers(response);
		Set<Integer> indexSet = resultMap.keySet();
		Iterator<Integer> it = indexSet.iterator();
		String num;
		// builder collects the numbers only so the second phase can be skipped when the server
		// returned none.
		StringBuilder builder = new StringBuilder();
		DBWrapper dbWrapper = DBWrapper.getInstance();
						
		dbWrapper.beginTransaction();
		try
		{
			String where = "data = ?";
			
			ContentValues val;
			int index = 0;
			String[] arg = new String[1];
			
			while (it.hasNext())
			{
				num = resultMap.get(it.next());
				builder.append(num);
				builder.append(",");
				// One argument array is reused, and each update binds the current number to the
				// data = ? clause.
				arg[0] = "" + num;
				val = new ContentValues();
				val.put("data11", 1);
				val.put("state", 1);
				dbWrapper.updateInDB("contact_numbers", val, where, arg);
				index++;
				
				// commit in batches to keep transactions small
				if(index >= Splash.TRANSACTION_THRESHOLD)
				{
					// For example, if the threshold were 100, then 250 numbers give commits after
					// 100 and 200, and the last 50 are committed after the loop.
					dbWrapper.setTransaction();
					dbWrapper.endTransaction();

					
					dbWrapper.beginTransaction();
					index=0;
				}
			}

			dbWrapper.setTransaction();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Ends whichever batch is still open, including after an exception, when the
			// setTransaction call for that batch is skipped.
			dbWrapper.endTransaction();
		}
		
		if(builder.length() > 0)
		{
			// Selects every number row with data11 = 1, including rows marked by earlier syncs as
			// well as this run's.
			Cursor cursor = dbWrapper.query("contact_numbers", null, "data11=?", new String[]{"1" }, null);
			long contact_id;
			
			
			ArrayList<ContentValues> lsToUpdate = new ArrayList<ContentValues>();
			
			ContentValues val;
			if ((cursor != null) && cursor.moveToFirst())
			{
				do
				{
					// A contact with several matching numbers yields one entry per number, so the
					// same contact id can appear more than once.
					contact_id = cursor.getLong(cursor.getColumnIndex("data_contact_id"));
					
					val = new ContentValues();
					val.put("name_contact_id", contact_id);
					val.put("zaldatia", 1);
					
					lsToUpdate.add(val);
				}
				while (cursor.moveToNext());
			}
			
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			
			dbWrapper.updateInDB("contact_names", lsToUpdate, "name_contact_id");
			// The count is of matching number rows, which can exceed the number of distinct
			// contacts.
			Logger.i("Total app users after sync: " + lsToUpdate.size());
		}
	}
}
