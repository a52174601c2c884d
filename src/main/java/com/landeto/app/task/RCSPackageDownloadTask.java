/*
 * Queues the download of one package archive with the system DownloadManager and stores the
 * download id in default shared preferences. doInBackground builds a GET URL by appending a query
 * string to the base_url2 resource, sets up a request titled with the package name that saves to
 * <packageID>.zip in the public Downloads folder, and enqueues it unless a file named packageID
 * already exists in the external storage root. On success it returns packageID. Otherwise it
 * returns null, and onPostExecute then reports to the listener only if an exception was caught.
 */
package com.landeto.app.task;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.landeto.app.R;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.File;

public class RCSPackageDownloadTask extends AsyncTask<Void, Void, String> {
	
	/**
	 * Set true only after the request is enqueued and its id is saved; together with e it decides
	 * whether the listener hears anything.
	 */
	private boolean result = false;
	Context context = null;
	String packageID = "";
	String packageName = "";
	ITaskListener<String> taskListener = null;
	SharedPreferences settings = null;
	Exception e = null;

	/**
	 * Preference key for the download id; each enqueue overwrites it, so only the most recent id
	 * is kept.
	 */
	public static final String Download_ID = "downloadID";
	public static final String RCS_DOWNLOAD_TYPE = "rcs_download_type";

	
	public RCSPackageDownloadTask(Context ctx, String packageID,
			String packageName, ITaskListener<String> taskListener) {
		this.context = ctx;
		this.packageID = packageID;
		this.packageName = packageName;
		this.taskListener = taskListener;
	}

	@Override
	protected String doInBackground(Void... arg0) {

		if (context != null) {
			// With a null context, the getString call below throws NullPointerException, which the
			// catch stores in e, so the listener still receives it.
			settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		}
		try {
			String url = context.getString(R.string.base_url2, context.getString(R.string.domain));
			if (android.os.Build.VERSION.SDK_INT < 11)
				url = context.getString(R.string.base_url2, context.getString(R.string.domain));

			
			String wid = context.getString(R.string.partner_id);
	        String session_id = PreferenceManager.getDefaultSharedPreferences(context).getString("session_id","");
	        // Reads "fullPhoneNo", while the category task reads "PhoneNo"; the value is URL
	        // encoded into mdn below.
	        String phone_number = PreferenceManager.getDefaultSharedPreferences(context).getString("fullPhoneNo","");
			String action = context.getString(R.string.rcs_packagedownload_url_action);
			String method = context.getString(R.string.rcs_api_method);
			String format = context.getString(R.string.api_response_format);
			String appversion = context.getString(R.string.app_version);
			String app_ver = ZaldatiaUtil.getAppVersion(context);

			// Built by concatenation with only the phone number URL encoded, so another value
			// containing '&', '=' or spaces changes the query. The app_version resource supplies the parameter name here,
			// not its value.
			String requestString = "wid=" +wid+ "&sessionid="
					+session_id + "&mdn="
					+ Uri.encode(phone_number)
					+ "&a="
					+action
					+ "&m="
					+method
					+ "&format="
					+ format
					+ "&"
					+ appversion
					+"="
					+ app_ver 
					+ "&package_id="
					+ packageID;
			
			
			// The query is appended after "?"; for packageID "42" the URL ends in
			// "&package_id=42".
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url+"?"+requestString));
			Logger.d("url: "+Uri.parse(url));
			request.setTitle(packageName);
			// allowScanningByMediaScanner and setNotificationVisibility need API level 11, so they
			// are called only from that level on.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			}
			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, packageID + ".zip");
			
			// This path is <external storage root>/<packageID>, with no extension; when it exists
			// nothing is enqueued, result stays false and null is returned.
			File file = new File(Environment.getExternalStorageDirectory() + "/","" + packageID);
			if ((file != null) && (file.exists())) {
				Logger.d(file.getAbsolutePath()+"already exists");
			}
			else {
				DownloadManager manager = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
				// enqueue returns the id that DownloadManager uses for this download; it is what
				// gets stored under Download_ID.
				long downloadID = manager.enqueue(request);
				Logger.d("Enqueueing new download"+packageName);
				// Save the request id
				SharedPreferences.Editor PrefEdit = settings.edit();
				PrefEdit.putLong(Download_ID,  downloadID);
				// commit writes synchronously, which is acceptable here because this still runs on
				// the background thread.
				PrefEdit.commit();

			// Only a successful enqueue sets result, so the listener is told nothing when the file
			// exists; a failure is passed to it with the exception.
			result = true;
			return packageID+"";

			}
		} catch (Exception ex) {
			e = ex;
			ex.printStackTrace();
			result = false;
		}

		return null;
	}

	@Override
	protected void onPostExecute(String packageID) {
		// When the file already existed, result is false and e is null, so the listener is not
		// called at all.
		if (taskListener != null && (result || e != null))
			taskListener.onTaskResult(packageID, e);

		super.onPostExecute(packageID);
	}
}
