/*
 * Fetches the category list from the server on a background thread and hands the parsed list to a
 * listener. doInBackground builds a POST from string resources and from the session id and phone
 * number in default shared preferences, then sends it through PhoenixHttpApi; a failed request is
 * kept in exception and leaves the response as "". onPostExecute then runs on the UI thread,
 * parses the body with populateRCSCategories into the list created in the constructor, and passes
 * that list and any exception to the listener.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landeto.app.R;
import com.landeto.app.data.beans.RCSCategory;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RCSCategorylistGetterTask extends
		AsyncTask<Void, Void, String> {
	private Context context;
	private ITaskListener<ArrayList<RCSCategory>> listener;
	private String package_group;
	/**
	 * Written by a failed request in doInBackground or by populateRCSCategories; since populate
	 * only fills it when empty, a request failure wins over the parse error of the "" body that
	 * follows it.
	 */
	private Exception exception;

	/**
	 * Created once in the constructor and only appended to, so each call to populateRCSCategories
	 * adds to the same list rather than replacing it.
	 */
	private ArrayList<RCSCategory> rcsCategory;

	public RCSCategorylistGetterTask(Context ctx,
			ITaskListener<ArrayList<RCSCategory>> listener) {
        this.context = ctx;
		this.listener = listener;
        rcsCategory = new ArrayList<RCSCategory>();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Stays "" when the context is null or the request throws, and new JSONObject("") then
		// fails in populateRCSCategories.
		String serverResponse = "";
		if (context != null) {
            String rcsCategoryList_url = context.getString(
                    R.string.base_url, context.getString(R.string.domain));
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            String wid = context.getString(R.string.partner_id);
            postParams.add(new BasicNameValuePair("wid", wid));
            // Missing keys give "", so the request is still sent, with a blank sessionid or mdn.
            String session_id = PreferenceManager.getDefaultSharedPreferences(context).getString("session_id","");
            postParams.add(new BasicNameValuePair("sessionid", session_id));
            String phone_number = PreferenceManager.getDefaultSharedPreferences(context).getString("PhoneNo","");
            postParams.add(new BasicNameValuePair("mdn", phone_number));
            String action = context.getString(R.string.rcs_categorylist_url_action);
            postParams.add(new BasicNameValuePair("a", action));
            String method = context.getString(R.string.rcs_api_method);
            postParams.add(new BasicNameValuePair("m", method));
            String format = context.getString(R.string.api_response_format);
            postParams.add(new BasicNameValuePair("format", format));

            PhoenixHttpApi VhttpApi = new PhoenixHttpApi();
            // ConnectException is a subclass of IOException, so it must be caught first; all four
            // branches end the same way, storing the exception and logging it.
            try
            {
                serverResponse = VhttpApi.doHttpRequest(VhttpApi
                        .createHttpPost(rcsCategoryList_url, postParams));
                Logger.d("PackagesList response: " + serverResponse);


            }catch (ConnectException e){
                exception = e;
                Logger.e(e.getMessage(), e);
            }catch (IllegalArgumentException e){
                exception = e;
                Logger.e(e.getMessage(), e);
            } catch (IOException e) {
                exception = e;
                Logger.e(e.getMessage(), e);
            }catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }
        } else {
            Log.e("null", "context is null");
        }
			return serverResponse;
	}

    @Override
    protected void onPostExecute(String serverResponse) {
        // Runs on the UI thread after doInBackground returns, so the listener is called on the UI
        // thread.
        rcsCategory = populateRCSCategories(serverResponse, context.getString(R.string.domain));
        listener.onTaskResult(rcsCategory, exception);
        super.onPostExecute(serverResponse);
    }

    @Override
	protected void onPreExecute() {
		listener.onPreExecute();
		super.onPreExecute();
	}

    /**
     * Never throws. Any parse failure, such as a missing key or a non-JSON body, is kept in
     * exception unless one is already set, and the list is returned as filled so far, which may be
     * partial.
     */
    public ArrayList<RCSCategory> populateRCSCategories(String packagesresponseString, String domain) {
        try {
            JSONObject jsonObj = new JSONObject(packagesresponseString);

            String ResponseCode = jsonObj.getString("ResponseCode");
            // Compared case-insensitively with srvr_code_ok; any other code becomes an Exception
            // whose cause carries the code as its message, and the list stays empty.
            if (ResponseCode.equalsIgnoreCase(context.getString(R.string.srvr_code_ok))) {

                JSONArray rcsPackagesArray = jsonObj.getJSONArray("Response");

                for (int i = 0; i < rcsPackagesArray.length(); i++) {
                    RCSCategory category = new RCSCategory();
                    // getInt throws when "id" is missing or not a number; entries added before
                    // that one stay in the returned list.
                    category.setId(rcsPackagesArray.getJSONObject(i).getInt("id"));
                    category.setName(rcsPackagesArray.getJSONObject(i).getString("name"));
                    category.setIconImageURL(rcsPackagesArray.getJSONObject(i).getString("icon"));
                    rcsCategory.add(category);
                }
            } else {
                exception = new Exception(new Throwable(
                        jsonObj.getString("ResponseCode")));
            }
        } catch (Exception e) {
            if (exception == null) {
                exception = e;
            }
            e.printStackTrace();
        }
        return rcsCategory;
    }
}
