/*
 * Fetches the user's call and SMS packages from the server and shows each one as an expandable
 * group whose single child is its description. When the list arrives, it fills the adapter's lists
 * in place and can open the group given in the launch intent. A key tap on a group opens a
 * confirmation dialog, and confirming starts a subscription task. The task's result becomes a
 * success dialog, a top-up prompt, a toast or a logout. mPackages, currentPosition and
 * isCheckBoxChecked carry state from the tap to the result, so taps do nothing until the list has
 * loaded.
 */
package com.landeto.app.ui;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.Package;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.PackagesListGetterTask;
import com.landeto.app.task.SubscribeaPackageTask;
import com.landeto.app.ui.AllPackagesListScreen.PackageTypes;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.HeaderUtils.HeaderTypes;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.StringUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.MyExpandableAdapter;
import com.landeto.app.widget.PackagesListAdapter;
import com.landeto.app.widget.ZaldatiaDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements KeyClickListener so the adapter can report a tap on a group's key through
 * keyClickedIndex.
 */
public class CallSMSPackageDetailScreen extends ExpandableListActivity implements MyExpandableAdapter.KeyClickListener
{

	ExpandableListView		expandableList;
	MyExpandableAdapter		adapter;

	private PackagesListAdapter	pkgListadapter;

	/**
	 * Stays null until a fetch succeeds, and keyClickedIndex checks it before doing anything. Its
	 * indexes match the group positions in parentItems.
	 */
	private ArrayList<Package>	mPackages;

	/**
	 * Both lists are handed to the adapter when it is built and later filled in place by the fetch
	 * listener. Each childItems entry is a one-element list that holds a package description.
	 */
	private ArrayList<String>	parentItems	= new ArrayList<String>();
	private ArrayList<Object>	childItems	= new ArrayList<Object>();
	private ArrayList<Package>	packages;

	/**
	 * Shared id for showDialog and removeDialog in both task listeners, and the only id that
	 * onCreateDialog answers.
	 */
	public final int		DIALOG_CONNECTING		= 1;

	View					viewTopHeader;

	/**
	 * Set by keyClickedIndex and read later by the subscription result, which uses it to name the
	 * package in the success message.
	 */
	int currentPosition = 0;

	/**
	 * Read twice: when the subscribe request is sent (as "Y" or "N") and when the success dialog
	 * decides whether to show its third line.
	 */
	boolean isCheckBoxChecked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callsms_packages_layout);

		viewTopHeader = findViewById(R.id.id_ViewTopHeader);

		HeaderUtils.initializeTopBarVisibilities(HeaderTypes.E_CALLSMS_PACKAGE_LIST_SCREEN, viewTopHeader);

		HeaderUtils.updateTitle(viewTopHeader, PackageTypes.PACKAGES);

		expandableList = getExpandableListView();
		expandableList.setGroupIndicator(null);
		expandableList.setChildIndicator(null);
		// Makes the child and group dividers invisible; a group divider height of 0 removes the
		// spacing too.
		expandableList.setChildDivider(getResources().getDrawable(R.color.transparent));
		expandableList.setDivider(getResources().getDrawable(R.color.app_background));
		expandableList.setDividerHeight(0);

		expandableList.setClickable(true);
		adapter = new MyExpandableAdapter(parentItems, childItems, this);

		adapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);

		expandableList.setAdapter(adapter);
		expandableList.setOnChildClickListener(this);

		// Drops a single leading plus, so "+123" is sent as "123". A missing preference is sent as
		// an empty string.
		String userName = ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo", "");
		if (userName.startsWith("+"))
			userName = userName.substring(1);
		new PackagesListGetterTask(this, listener, userName).execute();
	}

	@Override
	protected void onResume()
	{
		// Looks the header view up again if it is null, so the balance refresh always has a view
		// to update.
		if(viewTopHeader == null)
			viewTopHeader = findViewById(R.id.id_ViewTopHeader);
		HeaderUtils.updateBalance(viewTopHeader, HeaderTypes.E_CALLSMS_PACKAGE_LIST_SCREEN);
		super.onResume();
	}

	public void onHomeClicked(View v)
	{
		Intent intent = new Intent(this.getApplicationContext(), ZaldatiaMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Handles the package-list fetch: it shows the progress dialog before the fetch and fills the
	 * list when the result comes back.
	 */
	private ITaskListener<ArrayList<Package>>	listener		= new ITaskListener<ArrayList<Package>>()
															{

		@Override
		public void onPreExecute()
		{
			showDialog(DIALOG_CONNECTING);
		}

		@Override
		public void onTaskResult(ArrayList<Package> t, Exception e)
		{
			// A failure while removing the progress dialog is only logged, so the result is still
			// handled.
			try
			{
				removeDialog(DIALOG_CONNECTING);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			if (e == null)
			{
				// For each package, adds one group title and one child list. The adapter gets the
				// full list and is refreshed on every pass.
				for (int i = 0; i < t.size(); i++)
				{
					parentItems.add(t.get(i).getPackageName());
					ArrayList<String> childItem = new ArrayList<String>();
					childItem.add(t.get(i).getDescription());
					childItems.add(childItem);
					adapter.setCallSMSPackages(t);
					adapter.notifyDataSetChanged();
				}
				mPackages = t;
				// With any extras present, the stored group is expanded. Bundle.getInt returns 0
				// for a missing key, so extras without "call_sms_pkg_index" expand the first
				// group.
				Bundle b = getIntent().getExtras();
				if(b != null )
				{
					int groupIndex = b.getInt("call_sms_pkg_index");
					// API 14 and later use the animated overload of expandGroup.
					if(Build.VERSION.SDK_INT >= 14)						
					{
						expandableList.expandGroup(groupIndex,true);
					}
					else
					{
						expandableList.expandGroup(groupIndex);
					}
					expandableList.addStatesFromChildren();
					return;
				}
			}
			else
			{
				// On failure, the exception message is parsed as JSON with a statusCode. The
				// auth-failure code logs the user out, and any other code is shown raw as a toast.
				// A parse error is only logged.
				if (t.size() <= 0)
				{
					try
					{
						JSONObject statusObject = new JSONObject(e.getMessage());
						String statusCode = statusObject.getString("statusCode");
						if(statusCode.equalsIgnoreCase(getString(R.string.java_code_aut_failure)))
						{
							onSessionExpired();
						}
						else
						ToastNotificationUtil.showMessageToast(getApplicationContext(), statusObject.getString("statusCode"));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

				}
			}

		}
															};

	/**
	 * Package-private so that SubscribeNoRenewListener can pass it to its own subscription task.
	 */
	ITaskListener<String> subscriptionListener = new ITaskListener<String>() {

		@Override
		public void onPreExecute() {
			showDialog(DIALOG_CONNECTING);
		}

		@Override
		public void onTaskResult(String result, Exception ex) {
			try
			{
			// Sits inside the try, so if removing the dialog throws, none of the result handling
			// below runs.
			removeDialog(DIALOG_CONNECTING);
				if (ex != null) {
					ToastNotificationUtil.showFailureMessageToast(getApplicationContext(), ex);
				} else {
					JSONObject response = new JSONObject(result);
					// Each status code is matched without regard to case against string resources.
					// A code that matches none of them shows nothing.
					String statusCode = response.getString("statusCode");
					if (statusCode.equalsIgnoreCase(getApplicationContext().getString(R.string.server_java_ok_resp))) {

						LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
						View pkgActivatedView = layoutInflater.inflate(R.layout.dialog_package_activated, null);
						TextView pkgLine1txtview = (TextView) pkgActivatedView.findViewById(R.id.pkg_line_1);
						TextView pkgLine3txtview = (TextView)pkgActivatedView.findViewById(R.id.pkg_line_3);
						if(isCheckBoxChecked)
						{
							pkgLine3txtview.setVisibility(View.VISIBLE);
						}
						else
						{
							pkgLine3txtview.setVisibility(View.GONE);
						}
						// The server's expiryDate is parsed as "yyyy-MM-dd HH:mm:ss" and shown as
						// dd/MM/yyyy. A parse failure falls to the outer catch, so no dialog
						// appears.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = simpleDateFormat.parse(response.getString("expiryDate"));
						String dateString = DateFormat.format("dd/MM/yyyy", date).toString();
						// The name and description come from the group that was last tapped,
						// through currentPosition.
						pkgLine1txtview.setText(Html.fromHtml(StringUtils.replacer(new StringBuffer(getString(R.string.activated_success,mPackages.get(currentPosition).getPackageName(),mPackages.get(currentPosition).getDescription(),dateString)))));
						final ZaldatiaDialog btelDialog = new ZaldatiaDialog(CallSMSPackageDetailScreen.this);
						btelDialog.setTitle(getApplicationContext().getString(R.string.pckg_activated));
						btelDialog.setIcon(R.drawable.tick_icon);
						btelDialog.setView(pkgActivatedView);
						btelDialog.setSingleButton(getApplicationContext().getString(R.string.btn_ok), new DismissDialogListener(CallSMSPackageDetailScreen.this, btelDialog));
						btelDialog.show();
					} else if (statusCode.equalsIgnoreCase(getApplicationContext().getString(R.string.java_code_aut_failure))) {

						onSessionExpired();
					} else if (statusCode.equalsIgnoreCase(getApplicationContext().getString(R.string.srvr_operation_not_allowed))) {
						ToastNotificationUtil.showMessageToast(getApplicationContext(), getApplicationContext().getString(R.string.msg_operation_not_allowed));
					} else if (statusCode.equalsIgnoreCase(getApplicationContext().getString(R.string.server_insufficient_balance))) {
						LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
						View dialogView = layoutInflater.inflate(R.layout.dialog_subscribe, null);
						TextView line1 = (TextView) dialogView.findViewById(R.id.sub_line_1);
						Button button = (Button) dialogView.findViewById(R.id.subscribe_now_btn);
						button.setText(getApplicationContext().getString(R.string.lbl_topup_now));
						// Fills the description's format argument with an empty string.
						line1.setText(getApplicationContext().getString(R.string.lbl_insufficent_balance_desc, ""));
						final ZaldatiaDialog btelDialog = new ZaldatiaDialog(CallSMSPackageDetailScreen.this);
						
						// The top-up button closes the dialog before it opens TopUpScreen.
						button.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								btelDialog.dismiss();
								Intent intent = new Intent(getApplicationContext(), TopUpScreen.class);
								startActivity(intent);
								
							}
						});
						
						btelDialog.setTitle(getApplicationContext().getString(R.string.lbl_insufficent_balance));
						btelDialog.setIcon(R.drawable.exclaimation);
						btelDialog.setView(dialogView);
						btelDialog.setSingleButton(getApplicationContext().getString(R.string.lbl_verify_later), new DismissDialogListener(CallSMSPackageDetailScreen.this, btelDialog));
						btelDialog.show();

					}

				}
			} catch (Exception ex2) {
				ex2.printStackTrace();
				if(ex2 instanceof JSONException)
				{
					
				}
			}
			
		}
	};

	/**
	 * Builds the cancelable progress dialog for DIALOG_CONNECTING. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dialog = null;
		switch (id)
		{
		case DIALOG_CONNECTING:
			dialog = ProgressDialog.show(this, getString(R.string.connecting), getString(R.string.please_wait));
			dialog.setCancelable(true);
			break;
		}
		return dialog;
	}

	/**
	 * Logs out first, then closes this screen.
	 */
	private void onSessionExpired()
	{
		Utils.Logout(this);
		this.finish();
	}

	/**
	 * Records the tapped group and asks the user to confirm buying that package, with a checkbox
	 * for auto-renewal. Confirming sends the subscription through subscriptionListener.
	 */
	@Override
	public void keyClickedIndex(int groupPosition)
	{
		currentPosition = groupPosition;
		if (mPackages != null && mPackages.size() > 0)
		{
			// Captured as final so that the confirm button's listener can send it later.
			final String packageId = mPackages.get(groupPosition).getPackageId();
			if(packageId != null && !mPackages.get(groupPosition).getIsAlreadySubscribed().equalsIgnoreCase("N"))
			{

			}
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View messageTextView = layoutInflater.inflate(R.layout.dialog_package_confirmation, null);
			TextView messageView = (TextView) messageTextView.findViewById(R.id.pkg_line_1);

			// The message is filled with the package's name, description and price. It goes
			// through StringUtils.replacer before it is rendered as HTML.
			String message = getString(R.string.msg_package_activate_confirmation,mPackages.get(groupPosition).getPackageName(),mPackages.get(groupPosition).getDescription(),mPackages.get(groupPosition).getPackagePrice());
			messageView.setText(Html.fromHtml(StringUtils.replacer(new StringBuffer(message))));
			final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(CallSMSPackageDetailScreen.this);
			CheckBox checkBox = (CheckBox)messageTextView.findViewById(R.id.checkbox);
			// The auto-renewal flag follows the checkbox of the dialog being shown
			isCheckBoxChecked = checkBox.isChecked();
			// Keeps the field in step with the checkbox, so the value sent on confirm is the box's
			// last state.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked)
					{
						isCheckBoxChecked = true;
					}
					else
					{
						isCheckBoxChecked = false;
					}
				}
			});
			zaldatiaDialog.setTitle(getString(R.string.lbl_package_purchase));
			zaldatiaDialog.setIcon(R.drawable.exclaimation);
			zaldatiaDialog.setView(messageTextView);
			// Confirm closes the dialog first. Without a data connection it only shows a toast.
			// Otherwise it sends the session id from the default preferences (empty if missing),
			// the package id and the renewal flag.
			zaldatiaDialog.setRightButton(getString(R.string.lbl_confirm), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					zaldatiaDialog.dismiss();
					if(NetworkUtils.isDataPlanAvailable())
					{
						new SubscribeaPackageTask(getApplicationContext(), subscriptionListener, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", ""),
							packageId,isCheckBoxChecked ? "Y":"N","").execute();
					}
					else
					{
						ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.gprs_wifi_not_available));
					}
					
				}
			});
			zaldatiaDialog.setLeftButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					zaldatiaDialog.dismiss();
				}
			});
			// The dialog is not shown when the activity is already finishing.
			if (!isFinishing()) {
				zaldatiaDialog.show();
			}
		}

	}

}
