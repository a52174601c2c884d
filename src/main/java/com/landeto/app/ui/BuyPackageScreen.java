/*
 * Loads the packages offered to the user's stored phone number, shows them in a list and sells
 * them through the in-app billing helper. onCreate starts the helper's setup and the package-list
 * task at the same time. When the list arrives, its package IDs are collected and the inventory is
 * queried, so any of those items the user already owns is consumed. Tapping a package starts a
 * purchase flow. A successful purchase whose payload matches is consumed, and each consume is
 * reported to the server by a task whose success reloads the list. The isPackagePurchaed flag lets
 * one purchase flow start at a time.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.Package;
import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.task.IAPPackgeConsumeTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.PackagesListGetterTask;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.utils.billing.IabHelper;
import com.landeto.app.utils.billing.IabResult;
import com.landeto.app.utils.billing.Inventory;
import com.landeto.app.utils.billing.Purchase;
import com.landeto.app.widget.PackagesListAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Lists the available packages and lets the user buy them through in-app
 * billing. Purchased items are consumed and reported to the server.
 */
public class BuyPackageScreen extends Activity implements PackagesListAdapter.KeyClickListener {
	static final String TAG = "IAP-Landeto";
	private String url;
	private ArrayList<Package> packages;
	private ListView packagesList;
	private PackagesListAdapter adapter;
	private UserInfo userInfo;
	private TextView balanceView;
	private final int BACKSPACE_EVENT = 67;
	private TextView currencySymbolView;
	private EditText codeTxt1;
	private EditText codeTxt2;
	private EditText codeTxt3;
	private SharedPreferences settings;
	String packageID="";
	/**
	 * Stored phone number without its leading plus; it is sent with both the package-list request
	 * and every consumption report.
	 */
	String fullNumber="";
	/**
	 * Gate for keyClickedIndex: true lets a new purchase flow start. It becomes false when a flow
	 * launches, and true again when launching throws, on pause, when the inventory query throws,
	 * or after a consumption reply parses.
	 */
	private boolean isPackagePurchaed=true;

	/**
	 * Price from the most recent keyClickedIndex call, forwarded with every consumption report.
	 */
	String pacakgePrice;
	
	// Public key used by the billing helper to verify purchase signatures.
	String base64EncodedPublicKey;

	// The helper object
	IabHelper mHelper;
	/**
	 * Package IDs from the latest list load, in list order; the inventory listener checks each one
	 * for an owned purchase.
	 */
	public  List<String> productIDsList=new ArrayList<String>();
	/**
	 * Payload built for the latest purchase launch; a finished purchase is consumed right away
	 * only when its payload equals this value.
	 */
	private String developerPayload;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.packages_screen);
		
		initialize();
		
		base64EncodedPublicKey="YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		
		 mHelper = new IabHelper(this, base64EncodedPublicKey);

		 // enable debug logging
		 mHelper.enableDebugLogging(true);
		 // Start setup. This is asynchronous and the specified listener
		 // will be called once setup completes.
		
		 mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		 public void onIabSetupFinished(IabResult result) {
		 Log.d(TAG, "Setup finished.");
		 if (!result.isSuccess()) {
		 complain("Problem setting up in-app billing: " + result);
		 return;
		 }
		 // onDestroy clears the helper, so a setup callback that arrives after the activity is
		 // gone stops here.
		 if (mHelper == null) return;
		 Log.d(TAG, "Setup successful. Querying inventory.");
		 }
		 });
		 
		// Defaults to empty when nothing is saved; a leading plus is dropped, e.g. +441234 becomes
		// 441234.
		fullNumber = settings.getString("fullPhoneNo","");
		if (fullNumber.startsWith("+")){
			fullNumber = fullNumber.substring(1);
		}
		
		// The list load and billing setup run at the same time, so either may finish first.
		new PackagesListGetterTask(this, getPackageslistener, fullNumber).execute();
	}
	
	
	/**
	 * This method handle the event for back clicked
	 * 
	 * @param view
	 */
	public void onBackClicked(View view) {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 
		 // Hands the result to the helper so the flow launched with request code 10001 can finish
		 // and call mPurchaseFinishedListener.
		 mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	 IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	 = new IabHelper.OnIabPurchaseFinishedListener() {
		 public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		 {
			 if (purchase != null) {
				 // Each write replaces IAP.txt in the app's files directory, so it holds only the
				 // latest purchase result.
				 write("IAP",	result.getMessage() + 
						 "Puchase Info JSON: " + purchase.getOriginalJson() + ""+
						 "Purchase Signature: " +purchase.getSignature()+""+
						 "Purchase Item Type: " +purchase.getItemType()+""+
						 "Purchase Developer Payload: " +purchase.getDeveloperPayload()				 
						 );
			 } else {
				 write("IAP",result.getMessage() +result.getResponse());
			 }
			 if (result.isFailure()) {
				 Log.d(TAG, "Error purchasing: " + result);
				 return;
			 }
			 else if (verifyDeveloperPayload(purchase)) {
				 // A purchase whose payload does not match stays unconsumed here; the inventory
				 // check after the next list load consumes it.
				 mHelper.consumeAsync(purchase, onConsumeFinishedListener);
			 }

		 }
	 };

	 private boolean verifyDeveloperPayload(Purchase purchase){
		 String payload = purchase.getDeveloperPayload();
		 // Exact, case-sensitive match against the payload built in keyClickedIndex.
		 return (payload.equals(developerPayload)?true:false);
	 }

	 /**
	  * Called after a consume, either straight after buying or from the inventory check; only a
	  * successful consume is reported, with the purchase JSON, phone number and last tapped price.
	  */
	 IabHelper.OnConsumeFinishedListener onConsumeFinishedListener =
			 new IabHelper.OnConsumeFinishedListener() {
		 public void onConsumeFinished(Purchase purchase, IabResult result) {
			 if (result.isFailure()) {
				 Log.d(TAG, "Error consuming: " + result);
				 return;
			 }
			 else {
				 Log.d(TAG, "Consumed: " + result);
				 // Task to call api to send to server.
				 new IAPPackgeConsumeTask(BuyPackageScreen.this,consumptionListener,fullNumber,purchase.getOriginalJson(),
						 pacakgePrice).execute();
			 }
		 }
	 };

	 /**
	  * Creates the file if it is absent and replaces its contents; returns false when any
	  * IOException occurs.
	  */
	 public Boolean write(String fname, String fcontent){
		 Boolean written;
		 try
		 {
			 File file = new File(getFilesDir(), fname+".txt");

			 // If file does not exists, then create it
			 if (!file.exists()) {
				 file.createNewFile();
			 }
			 FileWriter fw = new FileWriter(file.getAbsoluteFile());
			 BufferedWriter bw = new BufferedWriter(fw);
			 bw.write(fcontent);
			 bw.close();
			 Log.d("Suceess","Sucess");
			 written = true;
		 } catch (IOException e){
			 e.printStackTrace();
			 written = false;
		 }
		 return written;
	 }	 
	 
	// We're being destroyed. It's important to dispose of the helper here!
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 try{
		 if (mHelper != null) mHelper.dispose();
		 // Clearing the field makes callbacks that check for null skip their work.
		 mHelper = null;
		 }catch(IllegalArgumentException e){
			 e.printStackTrace();
		 }
	 }
	
	void complain(String message) {
		Log.e(TAG, "**** IAP-Landeto Error: " + message);
		// Logs the error, then shows it in a dialog with a single OK button.
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		Zaldatia.activityResumed();
	}
	/**
	 * This method will initialize the data field values. Find handles to the
	 * views and set the required fields.
	 */
	private void initialize() {
		// The adapter is built on this same list, so clearing and refilling packages and then
		// calling notifyDataSetChanged updates the rows.
		packages = new ArrayList<Package>();

		balanceView = (TextView) findViewById(R.id.balance_view);

		packagesList = (ListView) findViewById(R.id.packages_list);

		// The android.R.id.empty view is shown while the list has no rows.
		packagesList.setEmptyView(findViewById(android.R.id.empty));

		adapter = new PackagesListAdapter(this, packages,this);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		packagesList.setAdapter(adapter);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// No dialog is built once the activity is finishing; every id gets the same spinner, which
		// cannot be cancelled.
		if (isFinishing())
			return null;

		// Show Wheel Dialog
		final ProgressDialog dialog = ProgressDialog.show(this, null,
				getString(R.string.please_wait), true, false);

		return dialog;
	}

	/**
	 * Shows a progress dialog while the package list is loaded and handles
	 * the result returned by the API.
	 */
	private ITaskListener<ArrayList<Package>> getPackageslistener = new ITaskListener<ArrayList<Package>>() {
		@Override
		public void onPreExecute() {
			try {
				// Dialog id 1 is shared by both tasks; removeDialog(1) in each result drops it, so
				// the next showDialog builds a fresh one.
				showDialog(1, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTaskResult(ArrayList<Package> t, Exception e) {
			try {
				removeDialog(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// An error only shows a toast, and an empty list only shows a message, so in both
			// cases the rows already shown stay; otherwise the rows are replaced.
			if (e != null) {
				ToastNotificationUtil.showFailureMessageToast(
						getApplicationContext(), e);

			} else if (t != null && t.isEmpty()) {
				ToastNotificationUtil.showMessageToast(getApplicationContext(),
						getString(R.string.desc_pkg_not_available));
			} else if (e == null) {
				packages.clear();

				if (t != null) {
						packages.addAll(t);						

						adapter.notifyDataSetChanged();
						
					// Clears the IDs from an earlier load so a reload after a purchase does not
					// add them twice.
					if(!(productIDsList==null || productIDsList.isEmpty())){
						productIDsList.clear();
					}
					
					// Adding the Package Ids 
					for(int i=0;i<packages.size();i++){
						
						productIDsList.add(packages.get(i).getPackageId());
					}
					
					
					try{
					// Asks the helper which of these IDs the user owns; the answer arrives in
					// mGotInventoryListener.
					mHelper.queryInventoryAsync(mGotInventoryListener);
					}catch(IllegalStateException ex){
						ex.printStackTrace();
						// If the helper cannot query now, the gate stays open so a purchase can
						// still start.
						isPackagePurchaed=true;
					}
				}				
			}
			else{
				if (t.size() > 0) {
				}
				else{
					try {
						JSONObject j = new JSONObject(e.getMessage());
						if(j.getString("resultCode").equalsIgnoreCase(getString(R.string.java_code_aut_failure))){
							onSessionExpired();
						}
						else{
							ToastNotificationUtil.showMessageToast(BuyPackageScreen.this, j.getString("resultDesc"));
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	};
	
	private void onSessionExpired(){
		// Logs the user out and closes this screen.
		Utils.Logout(this);
		finish();
	}
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (mHelper != null) {
				// Is it a failure?
				if (result.isFailure()) {
					complain("Failed to query inventory: " + result);
					return;
				}else{
					// Each listed package that the inventory still holds is consumed, and
					// consumeAsync then reports it through onConsumeFinishedListener.
					for(int i=0;i<productIDsList.size();i++){
				Purchase purchasedItem=	inventory.getPurchase(productIDsList.get(i));
				if(purchasedItem!=null){
					Log.d(TAG, "We have items. Consuming it. Index: "+i);
					mHelper.consumeAsync(purchasedItem,onConsumeFinishedListener);
				}
				}
				}

			}
		}
	};

	
	private ITaskListener<String> consumptionListener = new ITaskListener<String>() {
		@Override
		public void onPreExecute() {
			try {
				showDialog(1, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onTaskResult(String t, Exception e) {
			try {
				removeDialog(1);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

				
				// Expects a JSON array whose first object has status and message; a status equal
				// to lbl_success, ignoring case, shows the message and reloads the packages.
				if(e==null && t!=null && !t.isEmpty()){
					try {

						JSONArray obj = new JSONArray(t);
						JSONObject opt = obj.optJSONObject(0);
						String status = opt.optString("status");
						if(status.equalsIgnoreCase(getString(R.string.lbl_success))){
							String message = opt.optString("message");
							ZaldatiaUtil.showDialog(BuyPackageScreen.this, getString(R.string.lbl_landeto_world), message);
							new PackagesListGetterTask(BuyPackageScreen.this, getPackageslistener, fullNumber).execute();
					
							}			
						// Reset once the array parses, whatever the status, so the user can buy
						// again.
						isPackagePurchaed = true;
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
		}
	};
	
	@Override
	public void keyClickedIndex(String packageID,int position,String pacakgePrice) {
		
		this.pacakgePrice=pacakgePrice;
		// The package ID, a question mark, the position, then the ID again; e.g. ID gold at
		// position 2 gives gold?2gold.
		developerPayload=packageID+"?"+position+packageID;
		if(isPackagePurchaed){
			isPackagePurchaed=false;
			try{
			// 10001 is the request code that returns through onActivityResult; if launching
			// throws, the gate reopens.
			mHelper.launchPurchaseFlow(this, packageID, 10001,mPurchaseFinishedListener, developerPayload);
			}catch(Exception ex){
				ex.printStackTrace();
				isPackagePurchaed=true;
			}
		}
	}
	
	@Override
		protected void onPause() {
			
			super.onPause();
			// Reopens the purchase gate each time the screen pauses.
			isPackagePurchaed=true;
		} 
}
