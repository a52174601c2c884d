/*
 * Logs in with a phone number and PIN. doInBackground posts them with partner id, action, method,
 * full user agent, app version, OS release and app name to the URL from getUrl. onPostExecute
 * hands the reply and any caught exception to the listener once. A connect or socket timeout
 * yields "408 " plus the exception message; other caught failures leave "".
 */
package com.landeto.app.task;

import android.content.Context;

import com.landeto.app.R;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class VerifyPinTask extends BaseTask {

	private String password;
	private String username;
	private Exception exception;
	private ITaskListener<String> taskListener;
	private Context invokerContext;

	public VerifyPinTask(ITaskListener<String> taskListener, String username, String password, Context context) {
		super(context);
		this.taskListener = taskListener;
		this.username = username;
		this.password = password;
		invokerContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(taskListener != null) {
			taskListener.onPreExecute();
		}
	}

	@Override
	protected String doInBackground(Void... params) {

		String loginServiceResult = "";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		// Strips a single leading plus, so "+123" is posted as "123"; the field itself is changed.
		if(username.startsWith("+"))
			username = username.substring(1);
		
		nameValuePairs.add(new BasicNameValuePair("phoneno", username));
		nameValuePairs.add(new BasicNameValuePair("pincode", password));
		nameValuePairs.add(new BasicNameValuePair("wid", invokerContext.getString(R.string.partner_id)));
		nameValuePairs.add(new BasicNameValuePair("a", invokerContext.getString(R.string.login_url_action)));
		nameValuePairs.add(new BasicNameValuePair("m", invokerContext.getString(R.string.api_method)));

		String userAgent = ZaldatiaUtil.getUserAgent(invokerContext);
		nameValuePairs.add(new BasicNameValuePair("fulluseragent", userAgent));
		
		// The same app_version resource is sent under both av and appVersion.
		nameValuePairs.add(new BasicNameValuePair("av", invokerContext.getString(R.string.app_version)));
		nameValuePairs.add(new BasicNameValuePair("appVersion", invokerContext.getString(R.string.app_version)));
		nameValuePairs.add(new BasicNameValuePair("osv", android.os.Build.VERSION.RELEASE));
		nameValuePairs.add(new BasicNameValuePair("appName", invokerContext.getString(R.string.app_name)));
		
		PhoenixHttpApi api = new PhoenixHttpApi();
		
		try {
			HttpPost httpPost = api.createHttpPost(getUrl(), nameValuePairs);
			loginServiceResult = api.doHttpRequest(httpPost);
			Logger.d("login service response: " + loginServiceResult);
		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
		}catch (ConnectTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			loginServiceResult = "408 "+e.getMessage();
		}catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			exception = e;
			loginServiceResult = "408 "+e.getMessage();
		} catch (IOException e) {
			exception = e;
			Logger.e(e.getMessage(), e);
		}
		return loginServiceResult;
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		if(taskListener != null) {
			taskListener.onTaskResult(result, exception);
			// Clearing the reference means the listener receives at most one result.
			taskListener = null;
		}
	}
}
