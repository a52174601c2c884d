/*
 * Uploads a local file as a multipart POST on the thread that runs it, then reports the server
 * reply or the caught exception to an optional listener. Images (type 101) are decoded within size
 * limits and re-encoded into a temp file at the storage root, while types 102 and 103 send the
 * original file. Form fields come from vendor string resources and the stored phone number and
 * session ID. The listener is called once at the end in every case, with "" as the reply when the
 * request did not complete.
 */
package com.landeto.app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landeto.app.R;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.Imageutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import resource.whitelabel.vender.AppVenderResource;

public class FileUploadTask implements Runnable {

	private final int fileType;
	private String filePath; // path of the file to be uploaded
	private Context invokercontext;
	private String serverResponse;
	private ITaskListener<String> listener;
	private Exception e = null;
	private int MAX_IMAGE_WIDTH = 960;
	private int MAX_IMAGE_HEIGHT = 1280;

	public FileUploadTask(Context invokercontext, String filePath,
			ITaskListener<String> listener, int filetype) {
		this.invokercontext = invokercontext;
		this.filePath = filePath;
		this.listener = listener;
		this.fileType = filetype;
		this.serverResponse = "";
	}

	public void run() {

		try {
			Log.d("UPLOAD", "making api call for upload");
			// The endpoint is the base_url format string filled in with the vendor domain.
			String url = invokercontext.getString(
					R.string.base_url,
					invokercontext.getString(AppVenderResource.string.domain));

			String dirPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File file = new File(filePath);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);

			File tempFile = null;
			Bitmap theImage = null;
			// 101: image, re-encoded into a temp file before upload
			if (fileType == 101) {

				theImage = Imageutils.getImageBitmapHandlingOOME(
						file.getAbsolutePath(), MAX_IMAGE_WIDTH,
						MAX_IMAGE_HEIGHT);

				// The temp name is "temp" plus the original name at the storage root, so IMG_1.jpg
				// becomes "<root>/tempIMG_1.jpg".
				tempFile = new File(dirPath + "/" + "temp" + file.getName());

				FileOutputStream fOut = new FileOutputStream(tempFile);
				try {

				// The output format follows the source extension. Png stays PNG, jpg and jpeg
				// become JPEG at quality 85, and anything else is written by BitmapUtils.save.
				if (FilenameUtils.getExtension(file.getName())
						.equalsIgnoreCase("png")) {
					theImage.compress(Bitmap.CompressFormat.PNG, 85, fOut);
				} else {
					if (FilenameUtils.getExtension(file.getName())
							.equalsIgnoreCase("jpeg")
							|| FilenameUtils.getExtension(file.getName())
									.equalsIgnoreCase("jpg")) {

						theImage.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
					} else {
						BitmapUtils bitmapUtils = new BitmapUtils();
						bitmapUtils.save(theImage, tempFile.getAbsolutePath());
					}
				}

				fOut.flush();
				} finally {
					fOut.close();
				}

			// 102: plain file (a video), 103: voice note, uploaded as is
			} else if (fileType == 102 || fileType == 103) {
				tempFile = file;
			}
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			MultipartEntity multipartEntityMiddleman = new MultipartEntity();

			builder.addTextBody(
					"wid",
					invokercontext.getString(AppVenderResource.string.partner_id));
			builder.addTextBody(
					"format",
					invokercontext
							.getString(AppVenderResource.string.api_response_format));
			builder.addTextBody(
					"a",
					invokercontext
							.getString(AppVenderResource.string.upload_url_action));
			builder.addTextBody(
					"m",
					invokercontext
							.getString(AppVenderResource.string.api_method));
			builder.addTextBody("username", PreferenceManager
					.getDefaultSharedPreferences(invokercontext).getString(
							"fullPhoneNo", ""));
			builder.addTextBody("sessionid", PreferenceManager
					.getDefaultSharedPreferences(invokercontext).getString(
							"session_id", ""));

			builder.addPart("uploaded_file", new FileBody(tempFile));

			HttpEntity httpEntity = builder.build();
			httppost.setEntity(httpEntity);

			HttpParams httpParameters = new BasicHttpParams();
			// Only the connection timeout is set, to 5000 ms. Waiting for the reply is left to the
			// client's defaults.
			int timeoutConnection = 5 * 1000;
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, timeoutConnection);
			httpclient.setParams(httpParameters);

			Log.d("UPLOAD", "Executing post");
			try {
				this.serverResponse = EntityUtils.toString(httpclient
						.execute(httppost).getEntity());
				Log.d("UPLOAD", serverResponse);
			} finally {
				// The connection manager is shut down whether or not execute threw, which releases
				// the client's connections.
				httpclient.getConnectionManager().shutdown();
				// Only the re-encoded temp file is deleted, whether or not the upload succeeds; a
				// 102 upload points at the caller's own file.
				if (fileType == 101) {
					tempFile.delete();
				}
			}
		} catch (ClientProtocolException e) {
			// Every failure path stores the exception in e and keeps the earlier serverResponse,
			// so the listener still fires below.
			this.e = e;
			e.printStackTrace();
		} catch (IOException e) {
			this.e = e;
			e.printStackTrace();
		} catch (Exception e) {
			this.e = e;
			e.printStackTrace();
		}
		// The listener runs on this Runnable's thread, so any UI work must be handed over by the
		// listener itself.
		if (listener != null) {
			listener.onTaskResult(this.serverResponse, this.e);
		}

	}
}
