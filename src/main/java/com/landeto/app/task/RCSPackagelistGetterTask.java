/*
 * Fetches a list of packages from the server and passes the parsed RCSPackage list to a listener.
 * The constructor used chooses the filter: a group and type, a category id, or the featured flag.
 * doInBackground still sends every filter field, with defaults for those not given. onPostExecute
 * parses the response with populateRCSPackages. An OK code fills the list, an auth-failure code
 * calls Utils.Logout, and any other code becomes the exception that is passed with the list.
 */
package com.landeto.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.landeto.app.R;
import com.landeto.app.data.beans.RCSPackage;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RCSPackagelistGetterTask extends
		AsyncTask<Void, Void, String> {
	private Context invokerContext;
	private ITaskListener<ArrayList<RCSPackage>> listener;
	private String packageGroup;
	private String packageType;
	/**
	 * Set by a failed request or by populateRCSPackages, which only fills it when it is still
	 * empty.
	 */
	private Exception exception;
	/**
	 * Sent as "featured" with the value "Y" or "N"; only the boolean constructor can make it true.
	 */
	private boolean isfeatured = false;
	
	/**
	 * Created in every constructor and appended to by populateRCSPackages, so parsing twice
	 * accumulates entries.
	 */
	private ArrayList<RCSPackage> rcsPackages;
	

	public RCSPackagelistGetterTask(Context ctx,
			ITaskListener<ArrayList<RCSPackage>> listener) {
		this.invokerContext = ctx;
		this.listener = listener;
		rcsPackages = new ArrayList<RCSPackage>();
	}

    /**
     * The other constructors leave categoryId at 0, so they send "category_id" as "0".
     */
    public RCSPackagelistGetterTask(Context ctx,
                                        ITaskListener<ArrayList<RCSPackage>> listener, int categoryId) {
        this.invokerContext = ctx;
        this.listener = listener;
        rcsPackages = new ArrayList<RCSPackage>();
        this.categoryId = categoryId;
    }

	/**
	 * Only this constructor sets packageGroup and packageType; with the others both are still null
	 * when added as parameter values.
	 */
	public RCSPackagelistGetterTask(Context ctx,
			ITaskListener<ArrayList<RCSPackage>> listener, String packageGroup, String packageType) {
		this.invokerContext = ctx;
		this.listener = listener;
		rcsPackages = new ArrayList<RCSPackage>();
		this.packageGroup = packageGroup;
		this.packageType = packageType;
	}
	public RCSPackagelistGetterTask(Context ctx,
			ITaskListener<ArrayList<RCSPackage>> listener, boolean featured) {
		this.invokerContext = ctx;
		this.listener = listener;
		rcsPackages = new ArrayList<RCSPackage>();
		this.isfeatured = featured;
	}
	/**
	 * Although declared after the constructors, this is an ordinary field that holds 0 before any
	 * constructor body runs.
	 */
	private int categoryId;

	@Override
	protected String doInBackground(Void... arg0) {
		String serverResponse = "";
		if (invokerContext != null) {
			// The phone number comes from ZaldatiaPreference, not the default preferences, and a
			// leading "+" is dropped, so "+4912345" is sent as "4912345".
			String phone_number = ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo", "");
        	if(phone_number.startsWith("+"))
        		phone_number = phone_number.substring(1);
			String domain = invokerContext.getString(R.string.domain);
			String url = invokerContext.getString(R.string.base_url, domain);
		
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			String wid = invokerContext.getString(R.string.partner_id);
			postParams.add(new BasicNameValuePair("wid", wid));
	        String session_id = ZaldatiaPreference.getAppPrefs().getString("session_id","");
			postParams.add(new BasicNameValuePair("sessionid",
					session_id));
			postParams.add(new BasicNameValuePair("phoneno", phone_number));
			String action = invokerContext.getString(R.string.rcs_packagelist_url_action);
			postParams.add(new BasicNameValuePair("a", action));
			String method = invokerContext.getString(R.string.rcs_api_method);
			postParams.add(new BasicNameValuePair("m", method));
			// Here the app_version resource is the value of "av"; the download task uses the same
			// resource as a parameter name.
			String appVersion = invokerContext.getString(R.string.app_version);
			postParams.add(new BasicNameValuePair("av", appVersion));
			String format = invokerContext.getString(R.string.api_response_format);
			postParams.add(new BasicNameValuePair("format", format));
			// Every filter field is sent whichever constructor ran, so the server receives
			// defaults for the filters that were not chosen.
			postParams.add(new BasicNameValuePair("package_group", packageGroup));
			postParams.add(new BasicNameValuePair("category_id", ""+categoryId));
			String strisFeatured="N";
			if(isfeatured)
				strisFeatured="Y";
			postParams.add(new BasicNameValuePair("featured", strisFeatured));
			postParams.add(new BasicNameValuePair("package_type", packageType));
			
			PhoenixHttpApi httpApi = new PhoenixHttpApi();
			try {
				serverResponse = httpApi.doHttpRequest(httpApi
						.createHttpPost(url, postParams));
				Logger.d("PackagesList response: " + serverResponse);
				
			}catch (ConnectException e){
				exception = e;
				Logger.e(e.getMessage(), e);
			}catch (IllegalArgumentException e){
				exception = e;
				Logger.e(e.getMessage(), e);
            }catch (IOException e) {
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
	protected void onPostExecute(String packagesresponseString) {
		// Runs on the UI thread; the domain is passed on but not needed to build the list.
		String domain = invokerContext.getString(R.string.domain);
		rcsPackages = populateRCSPackages(packagesresponseString, domain);
		if (listener != null) {
			listener.onTaskResult(rcsPackages, exception);

		}
		super.onPostExecute(packagesresponseString);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null)
			listener.onPreExecute();
	}
	
	/**
	 * On a parse error the returned list may be partial and exception is set if not already set.
	 */
	public ArrayList<RCSPackage> populateRCSPackages(
			String packagesresponseString, String domain) {

		try {
			JSONObject jsonObj = new JSONObject(packagesresponseString);

			String ResponseCode = jsonObj.getString("ResponseCode");

			if (ResponseCode
					.equalsIgnoreCase(invokerContext.getString(R.string.srvr_code_ok))) {
				// Read once from the top level and copied into every package; if it is missing,
				// the exception comes before any package is added, so the list is empty.
				String currencySymbol = jsonObj.getString("currencySymbol");

				JSONArray rcsPackagesArray = jsonObj.getJSONArray("Response");

				for (int i = 0; i < rcsPackagesArray.length(); i++) {
					RCSPackage pkg = new RCSPackage();
					pkg.setId(rcsPackagesArray.getJSONObject(i).getString("id"));
					pkg.setName(rcsPackagesArray.getJSONObject(i).getString("name"));
					// getInt accepts a numeric string and truncates a decimal toward zero, so a
					// price of 4.99 becomes 4.
					pkg.setSize(rcsPackagesArray.getJSONObject(i).getInt("size"));
					pkg.setPrice(rcsPackagesArray.getJSONObject(i).getInt("price"));
					pkg.setType(rcsPackagesArray.getJSONObject(i).getString("type"));
					pkg.setIconImageURL(rcsPackagesArray.getJSONObject(i)
							.getString("icon"));
					pkg.setPreviewImageURL(rcsPackagesArray.getJSONObject(i).getString("preview"));
					pkg.setCoverImageURL(rcsPackagesArray.getJSONObject(i)
							.getString("cover"));
					// True only for "Y" in either case; any other value gives false, while a
					// missing key throws.
					pkg.setFeatured(rcsPackagesArray.getJSONObject(i)
							.getString("featured").equalsIgnoreCase("Y"));
					pkg.setCurrencySymbol(currencySymbol);

					rcsPackages.add(pkg);
				}
			} else if (ResponseCode.equalsIgnoreCase(invokerContext.getString
					(R.string.php_code_aut_failure))) {
				// Logs the user out and leaves exception null, so the listener receives an empty
				// list with no error.
				Utils.Logout(invokerContext);
			}
			else
			{
				// Any other code is wrapped so that the cause's message is the code itself.
				exception = new Exception(new Throwable(
						jsonObj.getString("ResponseCode")));
			}

		} catch (Exception e) {
			if (exception == null)
				exception = e;
			e.printStackTrace();
		}
		return rcsPackages;

	}
}
