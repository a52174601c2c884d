/*
 * Posts the stored phone and password with a user agent to the given URL. On the main thread it
 * parses the pipe-separated reply into first name, last name and email, saved into the same
 * preferences. There is no listener: results surface only through those preference keys. Nothing
 * is saved when the request fails, the reply is empty, or its status is not "200".
 */
package com.landeto.app.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class UserInfoGetterFromPaymentService extends AsyncTask<Void, Void, String> {
    /**
     * Both the source of the credentials and the destination of the parsed profile fields.
     */
    SharedPreferences sharedPreferences;
    private String url;
    private String userAgent;

    public UserInfoGetterFromPaymentService(SharedPreferences sharedPreferences, String url, String userAgent) {
        this.sharedPreferences = sharedPreferences;
        this.url = url;
        this.userAgent = userAgent;
    }

    @Override
    protected String doInBackground(Void... space) {
        // Missing keys give empty strings, which are still posted.
        String phone = sharedPreferences.getString("PhoneNo", "");
        String password = sharedPreferences.getString("password", "");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("phone", phone));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("useragent", userAgent));
        PhoenixHttpApi api = new PhoenixHttpApi();

        // Stays null if the request throws; only IllegalArgumentException and IOException are
        // caught here.
        String result = null;
        try {
            HttpPost httpPost = api.createHttpPost(url, nameValuePairs);
            result = api.doHttpRequest(httpPost);
            Logger.d("response from UserInfoGetterFromPaymentService: " + result);
        } catch (IllegalArgumentException e) {
            Logger.e(e.getMessage(), e);
        } catch (IOException e) {
            Logger.e(e.getMessage(), e);
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (result == null || result.length() <= 0) {
            return;
        } else {
            try {
                String[] pieces = result.split("\\|");
                String firstName;
                String lastName;
                String email;
                if (pieces.length >= 4 && pieces[0].equals("200")) { //  pieces[0] == 200 means it is OK.
                    firstName = pieces[1];
                    lastName = pieces[2];
                    email = pieces[3];
                } else {
                    return;
                }
                // commit writes synchronously on the main thread; the three keys are saved
                // together.
                SharedPreferences.Editor prefEditor = sharedPreferences.edit();
                prefEditor.putString("firstName", firstName);
                prefEditor.putString("lastName", lastName);
                prefEditor.putString("email", email);
                prefEditor.commit();
            } catch (Exception e) {
                Logger.e(e.getMessage(), e);
            }

        }
    }
}
