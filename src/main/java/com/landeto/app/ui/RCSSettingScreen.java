/*
 * Lists the user's packages, as returned by a balance check, with a marker that the request is for
 * rich media. onCreate builds a CheckBalanceRequest from stored user info, string resources and
 * the session id in default preferences, then runs BalanceTask with the activity as listener.
 * onPreExecute shows a progress dialog and onTaskResult removes it. The result fills the list,
 * triggers a logout on status code -1, or reveals the no-items text. While the activity is
 * resumed, a broadcast receiver refreshes the list when a package download event arrives.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.CheckBalanceRequest;
import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.data.beans.RCSPackage;
import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.task.BalanceTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.RCSPackagelistAdapter;

public class RCSSettingScreen extends Activity implements ITaskListener<CheckBalanceResponse>{

	TextView tvNotItemsAvailable;
	ListView list;
	ArrayAdapter<RCSPackage> arrayAdapter;
	public final int DIALOG_CONNECTING = 1;
	
	/**
	 * The adapter is null until a non-empty result arrives, so broadcasts before that are ignored.
	 */
	BroadcastReceiver packageDownloadReceiver = new BroadcastReceiver() {	
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if(arrayAdapter != null){
				arrayAdapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rcs_settings_screen);
		
		View viewTopHeader = (findViewById(R.id.id_ViewTopHeader));
		HeaderUtils.initializeTopBarVisibilities(HeaderUtils.HeaderTypes.E_RCS_SETTING_SCREEN , viewTopHeader);
		
		tvNotItemsAvailable = (TextView) findViewById(R.id.tv_no_items_available);
		tvNotItemsAvailable.setVisibility(View.GONE);
		list = (ListView) findViewById(R.id.rcs_packages_list);
				
		// The stored user info supplies the user name for the request, and the URL is the
		// check-balance format filled with the domain string.
		UserInfo mUserInfo = ZaldatiaPreference.getUserInfo(this);
		String url = getString(R.string.check_balance_url, new Object[]{ getString(R.string.domain) });
		CheckBalanceRequest request = new CheckBalanceRequest();		
		request.setUrl(url);
		request.setUserName(mUserInfo.getUsername());
		request.setMultilang(getString(R.string.multilang));
		request.setLanguage(getString(R.string.language));
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to an empty session id when none is stored.
		String sessionID = sharedPreferences.getString("session_id", "");
		request.setSessionId(sessionID);

		request.setIsRichMedia("Y");
		new BalanceTask(this, request).execute();

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_CONNECTING:
			dialog = ProgressDialog.show(this, getString(R.string.connecting),
					getString(R.string.please_wait));
			dialog.setCancelable(true);
			break;

		}

		return dialog;
		
	}

	@Override
	public void onPreExecute() {
		showDialog(DIALOG_CONNECTING);
	}

@Override
public void onTaskResult(CheckBalanceResponse result, Exception e) {
	try
	{
		// Dialog removal errors are only printed so the result is still processed.
		removeDialog(DIALOG_CONNECTING);
	}
	
	
	
	catch(Exception x){
		x.printStackTrace();
	}
	// Three outcomes: a non-empty package list fills the list, status -1 logs the user out, and
	// anything else shows the no-items text.
	if (result != null && result.getRcsPkgList().size() > 0) {
		
		 arrayAdapter = new RCSPackagelistAdapter(getApplicationContext(),R.layout.rcs_package_list_screen_item, result.getRcsPkgList(), true, this);
		 list.setAdapter(arrayAdapter);

		  
		
	}
	else if(result!=null && result.getStatusCode()==-1){
		 Utils.Logout(getApplicationContext());
	}
	else{
		tvNotItemsAvailable.setVisibility(View.VISIBLE);
	}
	
	// Any error also shows the no-items text, even if one of the branches above already ran.
	if(e !=null)
	{
		tvNotItemsAvailable.setVisibility(View.VISIBLE);
		
	}
}

	@Override
	protected void onPause() {
		
		if(packageDownloadReceiver != null){
			// Pairs with the registration in onResume, so the receiver is active only between
			// resume and pause.
			unregisterReceiver(packageDownloadReceiver);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Registering here rather than in onCreate keeps registrations and unregistrations
		// balanced across pause and resume cycles.
		registerReceiver(packageDownloadReceiver, 
				new IntentFilter("com.landeto.app.chat.message.package.download.EVENT"));
		super.onResume();
	}
}
