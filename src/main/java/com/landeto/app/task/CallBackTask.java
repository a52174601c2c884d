/*
 * Requests a call back for a phone number by posting it with an encrypted token to call_back_url,
 * notifying an ITaskListener before and after. The token is the client id followed by ten random
 * characters from A-Z and 0-9, encrypted with SecurityAlgo under the key from ZaldatiaUtil.getE_K
 * and Base64-encoded. Timeouts are reported as a response starting with "408 ", while other IO
 * failures give an empty response plus the exception.
 */
package com.landeto.app.task;

import android.content.Context;
import android.util.Base64;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.SecurityAlgo;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

public class CallBackTask extends BaseTask {

	private String clientId;
	private String fullNumber;
	private Context invokerContext;
	private ITaskListener<String> taskListener;
	private Exception e;

	public CallBackTask(ITaskListener<String> taskListener, String clientId,
			String fullNumber, Context ctx) {
		super(ctx);
		this.taskListener = taskListener;
		this.clientId = clientId;
		this.fullNumber = fullNumber;
		invokerContext = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(taskListener != null){
			taskListener.onPreExecute();
		}
	}

	@Override
	protected String doInBackground(Void... params) {

		String serverResponse = "";
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		// Uses its own call_back_url rather than the URL resolved by BaseTask.
		String url = invokerContext.getString(AppVenderResource.string.call_back_url,
				invokerContext.getString(AppVenderResource.string.domain));

		// Strips a leading plus from the field itself, so the number stays changed for the life of
		// the task.
		if (fullNumber.startsWith("+")) {
			fullNumber = fullNumber.substring(1);
		}

		valuePairs.add(new BasicNameValuePair("username", fullNumber));
		valuePairs.add(new BasicNameValuePair("token", getAndroidId()));
		PhoenixHttpApi httpApi = new PhoenixHttpApi();

		try {
			serverResponse = httpApi.doHttpRequest(httpApi.createHttpPost(url, valuePairs));
			Logger.d("signup service response: " + serverResponse);
		} catch (ConnectException e) {
			Logger.e(e.getMessage(), e);
			this.e = e;
		} catch (IllegalArgumentException e) {
			Logger.e(e.getMessage(), e);
			this.e = e;
		} catch (ConnectTimeoutException e) {
			Logger.e(e.getMessage(), e);
			this.e = e;
			serverResponse = "408 " + e.getMessage();
		} catch (SocketTimeoutException e) {
			Logger.e(e.getMessage(), e);
			this.e = e;
			serverResponse = "408 " + e.getMessage();
		} catch (IOException e) {
			this.e = e;
			Logger.e(e.getMessage(), e);
		}

		// Runtime exceptions other than IllegalArgumentException are not caught here.
		return serverResponse;
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		if(taskListener != null){
			taskListener.onTaskResult(result, e);
			// Cleared so the result is delivered at most once.
			taskListener = null;
		}
	}

	char[] CHARSET_AZ_09 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	private String getAndroidId() {

		// For example, client id "C1" with random part "K3Q9X0ABCD" gives the plaintext
		// "C1K3Q9X0ABCD".
		String mySlat = randomString(CHARSET_AZ_09, 10);
		String myid = clientId;
		String id = ZaldatiaUtil.getE_K(invokerContext);
		return encryptedNumber(invokerContext, myid + mySlat, id);
	}

	/**
	 * Returns null for a null number; otherwise it encrypts and Base64-encodes without line
	 * breaks, so the token fits in one form field.
	 */
	public String encryptedNumber(Context context, String number, String id) {
		String encrypt_number = null;
		if (number != null) {
			byte[] encrypted = SecurityAlgo.encryptData(context, number, id);
			encrypt_number = Base64.encodeToString(encrypted,
					android.util.Base64.NO_WRAP);
		}
		return encrypt_number;
	}

	/**
	 * Inverse of encryptedNumber: Base64-decodes with the same NO_WRAP flag, then decrypts with
	 * the same id.
	 */
	public String decryptedNumber(Context context, String number, String id) {
		String dec_number = null;
		if (number != null) {
			byte[] Base64formate = Base64.decode(number,
					android.util.Base64.NO_WRAP);
			dec_number = SecurityAlgo
					.decryptData(context, Base64formate, id);
		}
		return dec_number;
	}

	/**
	 * Draws each character independently with SecureRandom, so a 36-character set and length 10
	 * give 36^10 possible strings; an empty set makes nextInt throw.
	 */
	public static String randomString(char[] characterSet, int length) {
		Random random = new SecureRandom();
		char[] result = new char[length];
		for (int i = 0; i < result.length; i++) {
			// picks a random index out of character set > random character
			int randomCharIndex = random.nextInt(characterSet.length);
			result[i] = characterSet[randomCharIndex];
		}
		return new String(result);
	}
}
