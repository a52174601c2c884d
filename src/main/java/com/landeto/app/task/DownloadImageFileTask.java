/*
 * Downloads the file at a URL on a background thread, then reports the outcome through an ordered
 * broadcast from onPostExecute. The constructor takes the sender number and packet ID out of the
 * chat message. doInBackground makes the folder, picks a free name that stays inside it, fetches
 * the whole body and writes it. It returns false on any failure, and onPostExecute turns that
 * Boolean into the report type.
 */
package com.landeto.app.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

/**
 * Downloads one received file into "Landeto World App" on external storage, then broadcasts a
 * chat message event whose report type is 1 on success and 3 on failure.
 */
public class DownloadImageFileTask extends AsyncTask<Void, Void, Boolean> {

	private String filename;
	private Exception e = null;
	private String url;
	final String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private String serverResponse;
	private Context invokercontext;
	private String from;
	private String number;
	private String id;
	private Message msg;
	private Uri uri;
	private String message;

	public DownloadImageFileTask(Context invokercontext, String url,
			String filename, Message msg, Uri uri, String message) {
		this.invokercontext = invokercontext;
		this.filename = filename;
		this.from = msg.getFrom();
		// The address is cut at the first '@', so "12345@host/res" gives "12345". An address with
		// no '@' is kept whole.
		this.number = from.indexOf('@') > -1 ? from.substring(0,
				from.indexOf('@')) : from;
		this.serverResponse = "";
		this.url = url;
		this.id = msg.getPacketID();
		this.msg = msg;
		this.uri = uri;
		this.message = message;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			File atmeDir = new File( dirPath + "/Landeto World App/");
			// mkdirs also returns false when the folder already exists, so its result is only
			// logged. A folder that cannot be made shows up later as a failure to open the output
			// file.
			boolean success = atmeDir.mkdirs();
			if (success) {
				Log.v("", "Dirctory is created");
			}

			File file = getValidatedReceivedFile(dirPath, filename);

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(this.url);
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status outside 2xx, such as 404, ends the task with false before any file is
			// opened, so no empty file is left.
			if (statusCode < 200 || statusCode >= 300) {
				return false;
			}
			byte[] fileBytesArray = EntityUtils.toByteArray(response
					.getEntity());

			FileOutputStream fos = new FileOutputStream(file.getPath());
			try {
				fos.write(fileBytesArray);
			} finally {
				fos.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}
	
	/**
	 * While a file of that name exists, a counter is put before the extension. With "photo.jpg"
	 * and "photo0.jpg" taken, the result is "photo1.jpg". The canonical path must lie inside the
	 * app folder, so a name like "../x.jpg" throws IOException.
	 */
	private File getValidatedReceivedFile(String dirPath, String fileName)
			throws Exception {
		String filepath = dirPath + "/Landeto World App/" + fileName;
		File receivedFile = new File(filepath);
		String filename = FilenameUtils.getBaseName(fileName);
		String fileExtention = FilenameUtils.getExtension(fileName);
		int counter = 0;

		// append a counter to the base name until the file name is free
		while (receivedFile.exists()) {
			receivedFile = new File(dirPath + "/Landeto World App/"
					+ filename + counter + "." + fileExtention);
			counter++;
		}
		File baseDir = new File(dirPath + "/Landeto World App/");
		// The trailing separator stops a sibling such as "Landeto World App2" from passing the
		// prefix check.
		String basePath = baseDir.getCanonicalPath() + File.separator;
		if (!receivedFile.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return receivedFile;

	}
	
		@Override
		protected void onPostExecute(Boolean result) {
		// The time stamp marks when the download finished, not when the message arrived.
		long time = System.currentTimeMillis();
			
		Intent messageIntent	 = new Intent("com.landeto.app.chat.message.EVENT");
			Bundle bundle1 = new Bundle();
			// put the message, message sender and packet id in the intent extras
			bundle1.putString("messageText", message);
			// The sender always goes out with a leading "+", so "12345" becomes "+12345". A null
			// packet ID is sent as an empty string.
			bundle1.putString("messageSender", (number.startsWith("+")) ? number : "+" + number);
			bundle1.putString("messagePacketId", (this.id == null) ? "" : this.id);
			bundle1.putLong("messageTime", time);
			bundle1.putBoolean("extra_message_type", false);
			bundle1.putSerializable("extra_message_chat_type", msg.getType());
			
		if(result){
			// add the message report type to the extras
			bundle1.putInt("messageReportType", 1);
			messageIntent.putExtras(bundle1);
			invokercontext.sendOrderedBroadcast(messageIntent, null);
			}
		else{
			
			// add the message report type to the extras
			bundle1.putInt("messageReportType", 3);
			messageIntent.putExtras(bundle1);
			invokercontext.sendOrderedBroadcast(messageIntent, null);
		}
			super.onPostExecute(result);
		}
}
