/*
 * Uploads a group's avatar image as a multipart form and reacts to the server's JSON reply. On the
 * OK code, it stores the file path under the group id in default preferences, caches the decoded
 * bitmap and posts a group chat message. It also broadcasts an avatar-change event. doInBackground
 * builds and sends the request and keeps the trimmed reply; onPostExecute parses it on the main
 * thread and toasts the server's message. A failed upload leaves the reply empty, so parsing fails
 * and the JSONException is only printed.
 */
package com.landeto.app.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ToastNotificationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.SmackException;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadGroupAvatarTask extends BaseTask {

	private String filePath;
	private String groupID;
	private Exception exception = null;
	/**
	 * Starts empty so a failed upload returns "" rather than null to onPostExecute.
	 */
	private String serverResponse;
	private Context invokercontext = Zaldatia.getMainApplciationContext();

	public UploadGroupAvatarTask(String filePath, String groupID) {
		super(Zaldatia.getMainApplciationContext());
		this.filePath = filePath;
		this.groupID = groupID;
		serverResponse = "";
	}

	@Override
	protected String doInBackground(Void... params) {
		// A new client per run; its connection manager is shut down in the finally block whether
		// or not the request succeeds.
		HttpClient client = new DefaultHttpClient();
		try {
			Log.d("UPLOAD", "making api call fro upload");
			String url = getUrl();
			File sourceFile = new File(filePath);
			HttpPost post = new HttpPost(url);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// Fixed fields come from string resources; phone number and session id come from
			// default preferences and are sent as empty strings when missing.
			builder.addTextBody("wid", invokercontext.getString(R.string.partner_id));
			builder.addTextBody("av", invokercontext.getString(R.string.services_version));
			builder.addTextBody("format", invokercontext.getString(R.string.api_response_format));
			builder.addTextBody("a", invokercontext.getString(R.string.im_upload_group_chat_avator));
			builder.addTextBody("m", invokercontext.getString(R.string.api_method));
			builder.addTextBody("groupid", this.groupID);
			builder.addTextBody("phoneno", PreferenceManager.getDefaultSharedPreferences(invokercontext).getString("fullPhoneNo", ""));
			builder.addTextBody("sessionid", PreferenceManager.getDefaultSharedPreferences(invokercontext).getString("session_id", ""));
			// The image is sent as a file part named uploaded_file, read from filePath.
			builder.addPart("uploaded_file", new FileBody(sourceFile));

			HttpEntity yourEntity = builder.build();
			post.setEntity(yourEntity);

			HttpResponse response = client.execute(post);
			// Only reached when execute succeeded, so serverResponse keeps "" after any exception.
			serverResponse = getContent(response);
			Logger.v(serverResponse);

		} catch (ClientProtocolException e) {
			exception = e;
			e.printStackTrace();
		} catch (ConnectException e) {
			exception = e;
			Logger.e(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			exception = e;
			Logger.e(e.getMessage(), e);
		} catch (IOException e) {
			exception = e;
			Logger.e(e.getMessage(), e);
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return serverResponse;
	}

	/**
	 * Reads the entity line by line, appending "\n" after each, then trims, so lines "a" and "b"
	 * give "a\nb" with no trailing newline. The reader is closed in finally even when readLine
	 * throws.
	 */
	public static String getContent(HttpResponse response) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		String body = "";
		String content = "";

		try {
			while ((body = rd.readLine()) != null) {
				content += body + "\n";
			}
		} finally {
			rd.close();
		}
		return content.trim();
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			String msg;
			// optString returns "" when ResponseCode is absent, so such a reply takes the error
			// branch.
			String responseCode = jsonObject.optString("ResponseCode");
			if (responseCode.equals(invokercontext.getString(R.string.srvr_code_ok))) {

				// The preference key is the group id itself and the value is the local file path;
				// commit writes synchronously.
				PreferenceManager.getDefaultSharedPreferences(invokercontext).edit().putString(groupID, filePath).commit();
				cacheGroupAvatar();

				msg = jsonObject.optJSONObject("Response").optString("msg");
				Log.d("Photo UPLOAD", msg);
				try {
					// When the chat connection is down, a disconnect toast is shown and the change
					// broadcast is still sent.
					MUCUtil.sendMucMessage(groupID, "Group Image updated");
				} catch (SmackException.NotConnectedException e) {
					MUCUtil.showImDisconnectToast();
					invokercontext.sendBroadcast(new Intent("com.landeto.app.notification_group_avatar_change_event"), null);
					// Returning here skips the success toast, although the
					// upload and local cache were already updated.
					return;
				}
				Intent intent = new Intent("com.landeto.app.notification_group_avatar_change_event");
				// Sent without a required permission, so any registered receiver of this action
				// gets it.
				invokercontext.sendBroadcast(intent, null);
			} else {
				// A reply without the nested Errors.error object throws JSONException here,
				// which the JSONException handler catches.
				msg = jsonObject.getJSONObject("Errors").getJSONObject("error").getString("message");
				Log.d("Photo UPLOAD Failed", msg);
			}
			// Shows either the success message or the server's error message.
			ToastNotificationUtil.showMessageToast(invokercontext, msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Decodes the local file at full size as ARGB_8888 and caches it under the group id;
	 * decodeFile returns null when the file cannot be decoded.
	 */
	private void cacheGroupAvatar() {
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmap = BitmapFactory.decodeFile(filePath, options);

		Zaldatia.addBitmapToMemoryCache(groupID, bitmap);
	}

}
