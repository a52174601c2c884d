/*
 * Handles the system broadcast sent when a DownloadManager download finishes, and turns a finished
 * package zip into a loaded package. onReceive looks up the download by id. On success it takes
 * the package id from the local file name, picks a target directory from the stored
 * "rcs_download_type" preference, and starts UnzipFileUtility. When the unzip finishes,
 * unzipStatusListener deletes the zip, reads the package JSON and checks or loads it by the same
 * type, then broadcasts the download event with a success flag. packageID, packageType and
 * directoryName are set in onReceive and read later by the listener, so each receive overwrites
 * what the listener will see.
 */
package com.landeto.app.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.landeto.app.R;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.ui.RingtoneSelector;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.UnzipFileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DownloadListenerService extends BroadcastReceiver {
	/**
	 * These fields are shared between onReceive and the asynchronous unzip callback, which reads
	 * them when the unzip completes.
	 */
	String packageID = "";
	String packageType = "";
	Context context;
	SharedPreferences settings = null;
	private String directoryName;

	@Override
	public void onReceive(Context c, Intent intent) {
		System.out.println("RECEIVED");
		context = c;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Reset on every receive. If the stored type matches no branch below, it stays empty, and
		// the unzip target becomes "/<id>/".
		directoryName = "";
		DownloadManager downloadManager = (DownloadManager)c.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		// If the extra is missing, id 0 is queried. When no row matches, moveToFirst is false and
		// only the cursor is closed.
		long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		query.setFilterById(downloadID);
		Cursor cursor = downloadManager.query(query);
		if(cursor != null) {
			if(cursor.moveToFirst()){		
				int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int columnIndexReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
				int columnIndexFileURI = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				int columnIndexFileDescription = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);

				int status = cursor.getInt(columnIndex);
				int reason = cursor.getInt(columnIndexReason);
				String filename = cursor.getString(columnIndexFileURI);
				String fileType = cursor.getString(columnIndexFileDescription);

				if(status == DownloadManager.STATUS_SUCCESSFUL) {
					packageID = filename.substring(filename.lastIndexOf("/")+1, filename.indexOf("."));
					// The package type is not taken from the download row but from the preference
					// stored for the current download.
					packageType = settings.getString("rcs_download_type", "");
					// A URI such as ".../.zip" yields an empty id, and then nothing is unzipped.
					if(packageID != null && packageID.length() > 0) {
						if(packageType.equalsIgnoreCase("sticker") || packageType.equalsIgnoreCase("gift") || packageType.equalsIgnoreCase("mink")) {
							directoryName = UnzipFileUtility.DirectoryName;
						}else if(packageType.equalsIgnoreCase("mink_not_found")) {
							directoryName = UnzipFileUtility.TEMP_DIRECTORY_NAME;
						}else if (packageType.equalsIgnoreCase("rbt")){
							directoryName = UnzipFileUtility.RBT_DIRECTORY_NAME;
						}
						// The listener runs after extraction and relies on the fields set above.
						UnzipFileUtility unzipFileUtility = new UnzipFileUtility(unzipStatusListener);
						// The source path is rebuilt as <public Downloads>/<id>.zip rather than
						// taken from the cursor URI, so it only matches downloads saved there
						// under that name. The destination is <directoryName>/<id>/.
						unzipFileUtility.execute(Environment.getExternalStorageDirectory()+ "/" + Environment.DIRECTORY_DOWNLOADS + "/" + packageID + ".zip", directoryName + "/" + packageID + "/");
					}
				} else if (status == DownloadManager.STATUS_FAILED && reason != DownloadManager.ERROR_INSUFFICIENT_SPACE) {
					ToastNotificationUtil.showMessageToast(context,context.getString(R.string.msg_pkg_downloading_failed));
					settings.edit().putString("rcs_package_id","").commit();
					settings.edit().putString("rcs_download_type","").commit();
				} else if (status == DownloadManager.STATUS_FAILED && reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
					ToastNotificationUtil.showMessageToast(context,context.getString(R.string.msg_pkg_insufficient_space));
					settings.edit().putString("rcs_package_id","").commit();
					settings.edit().putString("rcs_download_type","").commit();
				}				
				System.out.println("REASON PACKAGE DOWNLOAD :"+reason);
			}
		}
		// This runs on every path, including a cursor with no rows.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Finishes the install once unzipping is done. It works from the fields, not from result or
	 * ex.
	 */
	private ITaskListener<String> unzipStatusListener  = new ITaskListener<String>() {

		@Override
		public void onTaskResult(String result, Exception ex) {
			System.out.println("unZipped :");
			String fileToBeDeletedPath = Environment.getExternalStorageDirectory()+ "/" + Environment.DIRECTORY_DOWNLOADS + "/";
			// The downloaded zip is removed before the extracted contents are read.
			File fileToBeDeleted = new File(fileToBeDeletedPath, packageID+".zip");
			if(fileToBeDeleted.exists()) {
				fileToBeDeleted.delete();
			}
			// The package manifest is expected at <dir>/<id>/<id>.json. If it is absent, text
			// stays empty and that empty string is what gets validated below.
			File file = new File(directoryName+ "/", packageID+"/"+packageID+".json");
			StringBuilder text = new StringBuilder();

			BufferedReader br=null;
			try {
				if(file.exists()){
					br = new BufferedReader(new FileReader(file));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
						// readLine strips line endings, so a newline is added back after each
						// line.
						text.append('\n');
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			System.out.println("going to Load :");			
			// The type checks mirror those in onReceive, so directoryName matches the folder that
			// was extracted to.
			if(packageType.equalsIgnoreCase("sticker") || packageType.equalsIgnoreCase("gift") || packageType.equalsIgnoreCase("mink")) {

				boolean isValidPackageLoaded = EmoticonHelper.getInstance(context).loadCurrentRCSModelFromJSON(text.toString(),directoryName);


				if (isValidPackageLoaded) {
					// Listeners of this action read EXTRA_PACKAGE_DOWNLOAED to learn whether the
					// package was loaded.
					Intent downloadIntent = new Intent("com.landeto.app.chat.message.package.download.EVENT");
					downloadIntent.putExtra(IntentExtraKeys.EXTRA_PACKAGE_DOWNLOAED, true);
					context.sendBroadcast(downloadIntent, null);
					ToastNotificationUtil.showMessageToast(context,context.getString(R.string.msg_pkg_successfully_download));
				} else {
			Intent downloadIntent = new Intent("com.landeto.app.chat.message.package.download.EVENT");
			downloadIntent.putExtra(IntentExtraKeys.EXTRA_PACKAGE_DOWNLOAED, false);
			context.sendBroadcast(downloadIntent, null);
			ToastNotificationUtil.showMessageToast(context,context.getString(R.string.msg_pkg_downloading_failed));
				}


			}else if(packageType.equalsIgnoreCase("mink_not_found")) {

				// For this type, the JSON is loaded from the temporary directory chosen in
				// onReceive.
				boolean isValidPackageLoaded = EmoticonHelper.getInstance(context).loadMinkFromTemp(text.toString());


				if (isValidPackageLoaded) {
					Intent downloadIntent = new Intent("com.landeto.app.chat.message.package.download.EVENT");
					downloadIntent.putExtra(IntentExtraKeys.EXTRA_PACKAGE_DOWNLOAED, true);
					context.sendBroadcast(downloadIntent, null);
					ToastNotificationUtil.showMessageToast(context,context.getString(R.string.msg_pkg_successfully_download));
				} else {
					// An invalid package has its extracted folder <dir>/<id> removed before the
					// failure is reported.
					String deleteDirPath = directoryName+ "/";
					File deleteDir = new File(deleteDirPath,""+packageID);
					if(deleteDir.exists())
						EmoticonHelper.getInstance(context).deleteDirectory(deleteDir);

					Intent downloadIntent = new Intent("com.landeto.app.chat.message.package.download.EVENT");
					downloadIntent.putExtra(IntentExtraKeys.EXTRA_PACKAGE_DOWNLOAED, false);
					context.sendBroadcast(downloadIntent, null);
					ToastNotificationUtil.showMessageToast(context,context.getString(R.string.msg_pkg_downloading_failed));
				}


			}else if(packageType.equalsIgnoreCase("rbt")) {
				// For this type, the JSON is only validated here; nothing is loaded into
				// EmoticonHelper.
				if (RingtoneSelector.isRBTJSONValid(text.toString())) {
					Intent downloadIntent = new Intent("com.landeto.app.chat.message.package.download.EVENT");
					downloadIntent.putExtra(IntentExtraKeys.EXTRA_PACKAGE_DOWNLOAED, true);
					context.sendBroadcast(downloadIntent, null);
					ToastNotificationUtil.showMessageToast(context,context.getString(R.string.msg_pkg_successfully_download));
				} else {
					String deleteDirPath = directoryName+ "/";
					File deleteDir = new File(deleteDirPath,""+packageID);
					if(deleteDir.exists())
						EmoticonHelper.getInstance(context).deleteDirectory(deleteDir);

					Intent downloadIntent = new Intent("com.landeto.app.chat.message.package.download.EVENT");
					downloadIntent.putExtra(IntentExtraKeys.EXTRA_PACKAGE_DOWNLOAED, false);
					context.sendBroadcast(downloadIntent, null);
					ToastNotificationUtil.showMessageToast(context,context.getString(R.string.msg_pkg_downloading_failed));
				}
			}
		}

		// No preparation is needed before unzipping starts.
		@Override
		public void onPreExecute() {

		}
	};
}
