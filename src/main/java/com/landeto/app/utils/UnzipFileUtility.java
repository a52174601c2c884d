/*
 * Extracts a zip file into a target directory on a background thread and reports the outcome to an
 * optional listener on the UI thread. doInBackground takes the zip path and the target path,
 * streams each entry to disk, and stops at the first entry that would resolve outside the target.
 * A failure is kept in a field so that onPostExecute can pass it along with a null result.
 */
package com.landeto.app.utils;

import android.os.AsyncTask;

import com.landeto.app.Zaldatia;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Unzips a downloaded package in the background: execute(zipPath, targetDirectory). The listener
 * gets the target directory, or null and the exception when unzipping failed.
 */
public class UnzipFileUtility extends AsyncTask<String, Void, String> {

	/**
	 * Absolute folders of the unpacked packages, one sub-folder per package id.
	 */
	public static final String DirectoryName = Zaldatia.getMainApplciationContext().getFilesDir() + "/files";
	/**
	 * Like the other folder constants, these are built once, when the class is first loaded, so
	 * Zaldatia's application context must already be set by then.
	 */
	public static final String RBT_DIRECTORY_NAME = Zaldatia.getMainApplciationContext().getFilesDir() + "/rbt";
	public static final String TEMP_DIRECTORY_NAME = Zaldatia.getMainApplciationContext().getFilesDir() + "/temp";

	/**
	 * Cleared after the result is delivered, so the listener is called only once and is not kept
	 * by the task afterwards.
	 */
	private ITaskListener<String> listener;
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask makes that write
	 * visible on the UI thread.
	 */
	private Exception exception;

	public UnzipFileUtility(ITaskListener<String> listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onPreExecute();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// params[0] is the zip file and params[1] the target directory.
		File target = new File(params[1]);
		ZipInputStream zip = null;
		try {
			zip = new ZipInputStream(new FileInputStream(params[0]));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				String targetPath = target.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				// The trailing separator stops a sibling folder from passing the check. For
				// example, with target /d/pkg, an entry named ../pkg2/a gives /d/pkg2/a, which
				// starts with "/d/pkg" but not with "/d/pkg/". Files written before the rejected
				// entry stay on disk.
				if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Zips may list files without listing their folders first, so the parent
					// folders are created here.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						// Copies only the current entry, because ZipInputStream reports end of
						// stream at the end of each entry.
						IOUtils.copy(zip, out);
					} finally {
						out.close();
					}
				}
			}
			// Returns the target path exactly as it was passed in, not in canonical form.
			return params[1];
		} catch (IOException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			return null;
		} finally {
			// Also covers the case where opening the file failed and zip is still null.
			IOUtils.closeQuietly(zip);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onTaskResult(result, exception);
			listener = null;
		}
	}
}
