/*
 * Fetches the package history for the stored full phone number with PackageHistoryGetterTask and
 * shows it in a list. The anonymous taskListener shows a cancelable connecting dialog before the
 * request and then parses the JSON reply. An OK status refills the displayed list with the
 * packageHistory entries. An auth-failure or not-allowed status logs the user out, and any other
 * status shows the server's description in a toast. The adapter is bound to packageNTopupList,
 * which is cleared and refilled in place so the adapter sees the new items.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.landeto.app.R;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.PackageHistoryGetterTask;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.widget.PackageHistoryAdapter;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

public class PackageHistoryScreen extends Activity
{
	/**
	 * Assigned in initialize, which must run before onCreate reads fullPhoneNo from it.
	 */
	private SharedPreferences settings;
	private List<com.landeto.app.data.beans.Package> topUps;
	private List<com.landeto.app.data.beans.Package> packageNTopupList;
	private List<String> pkgHisotyList;
	private List<com.landeto.app.data.beans.Package> packages;
	private ListView list;
	private PackageHistoryAdapter adapter;
	public final int DIALOG_CONNECTING = 1;

	private ITaskListener<String> taskListener = new ITaskListener<String>()
	{

		@Override
		public void onPreExecute()
		{
			showDialog(DIALOG_CONNECTING);
		}

		@Override
		public void onTaskResult(String result, Exception ex)
		{
			try
			{
				removeDialog(DIALOG_CONNECTING);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Host-unreachable and unknown-host failures are dropped without any message. A reply
			// that comes with another exception can still lead to logout or a toast, but never to
			// a list update, because the OK branch also requires ex to be null.
			if (!(ex instanceof HttpHostConnectException || ex instanceof UnknownHostException))
			{
				if (result != null)
				{
					JSONObject rootObj;
					try
					{
						// An empty reply body is ignored, and the list keeps its current content.
						if (result.length() > 0)
						{
							rootObj = new JSONObject(result);
							// optString returns an empty string when statusCode is missing, so
							// such a reply falls through to the description toast.
							String statusCode = rootObj.optString("statusCode");

							if (statusCode.equalsIgnoreCase(getString(R.string.server_java_ok_resp)) && ex == null)
							{
								// The list is cleared and refilled rather than replaced, because
								// the adapter holds a reference to this exact list object.
								packageNTopupList.clear();
								packages = populatePackages(rootObj, "packageHistory");
								topUps = populatePackages(rootObj, "topupHistory");
								// Only the package entries go into the displayed list; the parsed
								// top-up entries stay in topUps.
								packageNTopupList.addAll(packages);
								adapter.notifyDataSetChanged();
							}
							else if (statusCode.equalsIgnoreCase(getString(R.string.java_code_aut_failure))
									|| statusCode.equalsIgnoreCase(getString(R.string.srvr_operation_not_allowed)))
							{
								onSessionExpired();
							}
							else
							{
								ToastNotificationUtil.showMessageToast(PackageHistoryScreen.this,
										rootObj.optString("description"));
							}
						}
					}
					catch (Exception e)
					{
						// A JSON parse error is only logged, and the list keeps whatever it showed
						// before.
						e.printStackTrace();
					}
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pckg_history_screen);
		View viewTopHeader = findViewById(R.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(HeaderUtils.HeaderTypes.E_PACKAGE_HISTORY_SCREEN, viewTopHeader);
		// initialize must come first because it creates the adapter list and the settings used by
		// the task below.
		initialize();

		// load package history
		new PackageHistoryGetterTask(this, this.taskListener, settings.getString("fullPhoneNo", "")).execute();
	}

	public void onTopBarBackClicked(View view)
	{
		finish();
	}

	private void initialize()
	{
		list = (ListView) findViewById(R.id.history_list);

		packageNTopupList = new ArrayList<com.landeto.app.data.beans.Package>();
		pkgHisotyList = new ArrayList<String>();
		pkgHisotyList.add(getString(R.string.pckg_history));
		pkgHisotyList.add(getString(R.string.topup_history));

		adapter = new PackageHistoryAdapter(this, packageNTopupList, 7293);
		list.setAdapter(adapter);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{

		ProgressDialog diag = null;
		switch (id)
		{
		// Only DIALOG_CONNECTING builds a dialog; any other id returns null. The dialog can be
		// dismissed with back.
		case DIALOG_CONNECTING:
			diag = ProgressDialog.show(this, getString(R.string.connecting), getString(R.string.please_wait));
			diag.setCancelable(true);
		}
		return diag;
	}

	private List<com.landeto.app.data.beans.Package> populatePackages(JSONObject rootObj, String listToParse)
	{
		List<com.landeto.app.data.beans.Package> pkgList = new ArrayList<com.landeto.app.data.beans.Package>();
		int length = 0;
		try
		{
			// optJSONArray returns null for a missing key, so length() throws and the catch
			// returns an empty list. A failure part way through returns the entries parsed so far.
			JSONArray packagesArray = rootObj.optJSONArray(listToParse);
			length = packagesArray.length();
			for (int i = 0; i < length; i++)
			{
				JSONObject pkgObj = packagesArray.optJSONObject(i);
				com.landeto.app.data.beans.Package pkg = new com.landeto.app.data.beans.Package(pkgObj);
				pkgList.add(pkg);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return pkgList;
	}

	/**
	 * This event is called when session expired on server side and will force user to logout
	 *
	 */
	private void onSessionExpired()
	{
		// Logs out first, then closes this screen.
		Utils.Logout(this);
		finish();
	}
}
