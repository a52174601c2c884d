/*
 * Shows the signed-in user's name, alternate number and rounded profile photo, all read from app
 * preferences, and lists the user's consumed packages. onCreate fills the views and then starts
 * PackageConsumptionGetterTask with this activity as its listener. The task's onPreExecute shows
 * progress dialog 1 through onCreateDialog. onTaskResult removes that dialog and then shows an
 * error toast, shows a "not available" toast, or hands the list to the adapter. onResume reads the
 * same preferences again, so values changed while the activity was hidden show up when it returns.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.c2dm.C2DMessaging;
import com.landeto.app.data.beans.ConsumedPackage;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.PackageConsumptionGetterTask;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.Imageutils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.ConsumedPackagesAdapter;

import java.util.ArrayList;

public class MyAccount extends Activity implements ITaskListener<ArrayList<ConsumedPackage>>
{
	TextView tvAccountName,tvPhoneNo;
	private ImageView ivAccountImg;
	TextView tvMyCurrentPackageName, tvCallstoLandeto,
			tvCallstoOther, tvExpiryDate;
	ListView consumedPackagesList;
	private ConsumedPackagesAdapter adapter;
	String strActiveUntil = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);
		// Initialize must run before any view field is touched, because the setText and
		// setImageBitmap calls below read those fields.
		Initialize();
		Logger.e("Alternate Number:  "+ZaldatiaPreference.getAppPrefs().getString("alternateNo", ""));
		String alternateNo = ZaldatiaPreference.getAppPrefs().getString("alternateNo", "");
		tvPhoneNo.setText(alternateNo);
		tvAccountName.setText(ZaldatiaPreference.getAppPrefs().getString("userFullName", ""));
		
		String path = ZaldatiaPreference.getAppPrefs().getString("profile_photo_path", "");
		// An empty stored path means no photo has been saved, so the image view keeps whatever its
		// layout gives it.
		if(path != null && path.length() > 0)
		{
			Bitmap bitmap = Imageutils.getImageBitmapHandlingOOME(path, -1, -1);
			// The decoded photo is cropped to rounded corners, using the profile size and radius
			// from BitmapUtils, before it is displayed.
			bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, BitmapUtils.getResolutionForProfileImage(), BitmapUtils.getResolutionForProfileImageRadius());
			ivAccountImg.setImageBitmap(bitmap);
		}
		
		// The task runs in the background, and its callbacks on this activity control the dialog
		// and fill the list later.
		new PackageConsumptionGetterTask(getApplicationContext(),this).execute();
	}
	private void Initialize()
	{
		tvAccountName = (TextView) findViewById(R.id.tv_account_name);
		tvPhoneNo = (TextView)findViewById(R.id.tv_phone_no);
		ivAccountImg = (ImageView)findViewById(R.id.iv_account_img);
		tvMyCurrentPackageName = (TextView) findViewById(R.id.tv_my_current_pkg_name);
		tvCallstoLandeto = (TextView) findViewById(R.id.tv_val_calls_to_landeto);

		consumedPackagesList = (ListView) findViewById(R.id.consumed_packages_list);

		// The adapter starts with no list, and onTaskResult supplies one once the task finishes.
		adapter = new ConsumedPackagesAdapter(this, null);

		consumedPackagesList.setAdapter(adapter);
	}
	
	public void onBackClicked(View v)
	{
		super.onBackPressed();
	}
	public void onEditProfileClicked(View v)
	{
		Intent intent = new Intent(getApplicationContext(), EditProfileScreen.class);
		// Tells EditProfileScreen that it was opened from this account screen and not during
		// registration.
		intent.putExtra(EnterPINScreen.KEY_isFromRegistration, false);
		startActivity(intent);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		Zaldatia.activityResumed();
		
		// This repeats the work in onCreate, so a photo, name or number changed elsewhere is shown
		// again each time the activity resumes.
		String path = ZaldatiaPreference.getAppPrefs().getString("profile_photo_path", "");
		if(path != null && path.length() > 0)
		{
			Bitmap bitmap = Imageutils.getImageBitmapHandlingOOME(path, -1, -1);
			bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, BitmapUtils.getResolutionForProfileImage(), BitmapUtils.getResolutionForProfileImageRadius());
			ivAccountImg.setImageBitmap(bitmap);
		}
		
		tvAccountName.setText(ZaldatiaPreference.getAppPrefs().getString("userFullName", ""));
		String alternateNo = ZaldatiaPreference.getAppPrefs().getString("alternateNo", "");
		tvPhoneNo.setText(alternateNo);
	}
	
	private void onSessionExpired()
	{
		Utils.Logout(this);
		C2DMessaging.unregister(getApplicationContext());
		finish();
	}

	@Override
	public void onPreExecute() {
		// Id 1 matches the ProgressDialog case in onCreateDialog, and the dialog stays up until
		// onTaskResult calls removeDialog(1).
		showDialog(1);
	}
	
	/**
	 * Only id 1 builds a dialog here, a spinner with the please-wait text; every other id is left
	 * to the Activity default.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 1:
			
			dialog = ProgressDialog.show(this, null,
					getString(R.string.please_wait));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	
	

	@Override
	public void onTaskResult(
			ArrayList<ConsumedPackage> consumedPackagesList, Exception ex) {
    try
    {
		// Any exception from removeDialog is caught and logged, so the result below is still
		// handled.
		removeDialog(1);
    } 
    catch (Exception e) 
    {
    	e.printStackTrace();
    }
		
			
		// An exception takes priority over the list, and an empty list only produces a toast,
		// leaving the adapter's current content in place.
		if(ex != null)
		{
			ToastNotificationUtil.showFailureMessageToast(getApplicationContext(), ex);
		}
		else if(consumedPackagesList != null && consumedPackagesList.isEmpty())
		{
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.desc_pkg_not_available));
		}
		else if (ex == null)
		{
			adapter.setConsumedPackageList(consumedPackagesList);
			// The adapter must be notified after its list is replaced so the ListView redraws its
			// rows.
			adapter.notifyDataSetChanged();
		}
	}
}
