/*
 * Downloads a received file into the app's media folder on whichever thread runs it. It then
 * broadcasts the chat message event with report type 1 or 3, and on success adds the file to the
 * gallery. Download, broadcast and gallery insert all happen in run, and the message time comes
 * from the caller. The name is checked for containment before any network request is made.
 */
package com.landeto.app.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.packet.Message;

public class FileDownloader implements Runnable {

	private String filename;
	private Exception e = null;
	private String url;
	private String dirPath;
	private String serverResponse;
	private Context invokercontext;
	private String from;
	private String number;
	private String id;
	private Message msg;
	private Uri uri;
	private String message;
	/**
	 * Set only after the body has been read in full, so it stays null when the request or read
	 * fails.
	 */
	private File receivedFile;
	private long time;
	private final String TAG = "FileDownloader";

	public FileDownloader(Context invokercontext, String url, String filename,
			Message msg, Uri uri, String message, long time) {
		this.invokercontext = invokercontext;
		this.filename = filename;
		this.from = msg.getFrom();
		this.number = from.indexOf('@') > -1 ? from.substring(0,
				from.indexOf('@')) : from;
		this.serverResponse = "";
		this.url = url;
		this.id = msg.getPacketID();
		this.msg = msg;
		this.uri = uri;
		this.message = message;
		this.dirPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		this.time = time;
	}

	public void run() {

		boolean result;
		try {
			File atmeDir = new File(dirPath + File.separator
					+ "Landeto World App" + File.separator + "media"
					+ File.separator);
			boolean success = atmeDir.mkdirs();
			if (success) {
				Log.v(TAG, "Dirctory is created");
			}

			// The name is used as given, so an existing file at that path is overwritten. The
			// check below rejects names such as "../x.jpg" before any request.
			File targetFile = new File(atmeDir, filename);
			if (!isInsideDirectory(atmeDir, targetFile)) {
				throw new IOException("Invalid file name: " + filename);
			}
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(this.url);
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			// A status outside 2xx is turned into an exception so it takes the same failure path
			// as network errors.
			if (statusCode < 200 || statusCode >= 300) {
				throw new IOException("Unexpected status: " + statusCode);
			}
			byte[] fileBytesArray = EntityUtils.toByteArray(response
					.getEntity());
			receivedFile = targetFile;
			FileOutputStream fos = new FileOutputStream(receivedFile.getPath());
			try {
				fos.write(fileBytesArray);
			} finally {
				fos.close();
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		Intent messageIntent = new Intent("com.landeto.app.chat.message.EVENT");
		Bundle bundle1 = new Bundle();
		// put the message, message sender and packet id in the intent extras
		bundle1.putString("messageText", message);
		bundle1.putString("messageSender",
				(number.startsWith("+")) ? number : "+" + number);
		bundle1.putString("messagePacketId", (this.id == null) ? "" : this.id);
		bundle1.putLong("messageTime", time);
		bundle1.putBoolean("extra_message_type", false);
		bundle1.putSerializable("extra_message_chat_type", msg.getType());

		if (result) {
			// add the message report type to the extras
			bundle1.putInt("messageReportType", 1);
			messageIntent.putExtras(bundle1);
			invokercontext.sendOrderedBroadcast(messageIntent, null);
			// This is only reached when result is true, and that means receivedFile was set.
			addImageToGallery(receivedFile.getAbsolutePath(), invokercontext);

		} else {
			// Clears any partial file; receivedFile stays null when the failure came
			// before writing began.
			if (receivedFile != null) {
				receivedFile.delete();
			}
			// add the message report type to the extras
			bundle1.putInt("messageReportType", 3);
			messageIntent.putExtras(bundle1);
			invokercontext.sendOrderedBroadcast(messageIntent, null);
		}

	}

	/**
	 * Inserts a media store row that points at the path. The row gets the current time as the date
	 * taken and is labelled image/jpeg whatever the file holds.
	 */
	public static void addImageToGallery(final String filePath,
			final Context context) {

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_TAKEN,
				System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, filePath);

		context.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * While the name is taken, a counter goes before the extension: "a.jpg" leads to "a0.jpg",
	 * then "a1.jpg". The result must pass the containment check inside the media folder.
	 */
	private File getValidatedReceivedFile(String dirPath, String fileName)
			throws Exception {
		String filepath = dirPath + File.separator + "Landeto World App"
				+ File.separator + "media" + File.separator + fileName;
		File receivedFile = new File(filepath);
		String filename = FilenameUtils.getBaseName(fileName);
		String fileExtention = FilenameUtils.getExtension(fileName);
		int counter = 0;

		// append a counter to the base name until the file name is free
		while (receivedFile.exists()) {
			receivedFile = new File(dirPath + File.separator
					+ "Landeto World App" + File.separator + "media"
					+ File.separator + filename + counter + "."
					+ fileExtention);
			counter++;
		}
		File mediaDir = new File(dirPath + File.separator
				+ "Landeto World App" + File.separator + "media");
		if (!isInsideDirectory(mediaDir, receivedFile)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return receivedFile;

	}

	/**
	 * Canonical paths resolve "..". The added separator keeps a sibling such as "media2" from
	 * matching the prefix "media".
	 */
	private static boolean isInsideDirectory(File dir, File file)
			throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

}
