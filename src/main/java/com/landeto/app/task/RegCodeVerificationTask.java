/*
 * Sends a registration code check to the server and hands the raw response text to a listener.
 * doInBackground builds a POST from the username, password, registration code and session id in
 * the RegCodeVerificationRequest, plus several string resources, and sends it to the URL from
 * BaseTask's getUrl. A timeout gives a response starting with "408 ", other request errors only
 * log and leave "", and a failure while building the request stores the exception and returns
 * null. onPostExecute reports once and then drops the listener.
 */
package com.landeto.app.task;

import android.content.Context;

import com.landeto.app.R;
import com.landeto.app.data.beans.RegCodeVerificationRequest;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class RegCodeVerificationTask extends BaseTask {

    private String username;
    private String password;
    private ITaskListener<String> listener;
    private Context context;
    private RegCodeVerificationRequest request;
    private Exception exception;

    /**
     * The constructor calls the request's getters right away, so the request must be set before
     * the task is created.
     */
    public RegCodeVerificationTask(
            ITaskListener<String> regCodeVerificationListerner,
            RegCodeVerificationRequest request, Context context) {
        super(context);
        this.listener = regCodeVerificationListerner;
        this.request = request;
        this.context = context;
        username = request.getUsername();
        password = request.getPassword();
    }

    @Override
    protected void onPostExecute(String result) {
        // super runs first, so BaseTask's own post-execute handling finishes before the listener
        // is called.
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskResult(result, exception);
            // Clearing the listener makes the callback fire at most once; setTaskListener can
            // attach another listener.
            listener = null;
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null)
            listener.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... arg0) {
        // Stays null only when the outer catch runs, so a null result always comes with a non-null
        // exception.
        String serverResponse = null;
        try
        {
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();

            String wid = context.getString(R.string.partner_id);
            postParams.add(new BasicNameValuePair("wid", wid));
            String action = context.getString(R.string.regcode_verification_url_action);
            postParams.add(new BasicNameValuePair("a", action));
            String method =context.getString(R.string.api_method);
            postParams.add(new BasicNameValuePair("m", method));
            String username = request.getUsername();
            postParams.add(new BasicNameValuePair("username", username));
            String password = request.getPassword();
            postParams.add(new BasicNameValuePair("passwd", password));
            String regcode = request.getRegCode();
            postParams.add(new BasicNameValuePair("regcode", regcode));
            String sessionId = request.getSessionId();
            postParams.add(new BasicNameValuePair("sessionid", sessionId));
            String timeOffset = context.getString(R.string.offset_time);
            postParams.add(new BasicNameValuePair("timeoffset", timeOffset));
            String format = context.getString(R.string.api_response_format);
            postParams.add(new BasicNameValuePair("format", format));
            String language = context.getString(R.string.language);
            postParams.add(new BasicNameValuePair("translation", language));

            PhoenixHttpApi httpApi = new PhoenixHttpApi();
            // Reset to "" so that request errors that are only logged reach the listener as ""
            // with a null exception.
            serverResponse = "";
            try {
                serverResponse = httpApi.doHttpRequest(httpApi
                        .createHttpPost(getUrl(), postParams));
                Logger.d("regcode service response: " + serverResponse);
            }catch (ConnectException e){
                Logger.e(e.getMessage(), e);
            }catch (IllegalArgumentException e){
                Logger.e(e.getMessage(), e);
            }catch (ConnectTimeoutException e){
                Logger.e(e.getMessage(), e);
                serverResponse="408 "+e.getMessage();
            }catch (SocketTimeoutException e){
                Logger.e(e.getMessage(), e);
                serverResponse="408 "+e.getMessage();
            }
            catch (IOException e) {
                Logger.e(e.getMessage(), e);
            }

        } catch (Exception e) {
            // Catches failures that happen outside the HTTP call, such as a missing resource or
            // getter error while building parameters; these are the only errors passed to the
            // listener as an exception.
            exception = e;
            Logger.e(e.getMessage(), e);
            serverResponse = null;
        }
        return serverResponse;

    }

    /**
     * Allows a listener to be attached or replaced, for example after onPostExecute has cleared
     * it.
     */
    public void setTaskListener(ITaskListener<String> listener) {
        this.listener = listener;
    }
}
