package com.landeto.app.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Google Play In-app Billing (the IabHelper of its v3 API), which cannot be had here.
 * It answers unpaid, always: setup ends with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, as on a
 * phone without the store, so no inventory, purchase or consume can start (each throws, as the real
 * helper does before setup). Listeners are called before the method returns.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static final String TAG = "IabHelper";

	private boolean debugLog;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key would verify purchase signatures; the stand-in signs nothing.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (debugLog) {
			Log.d(TAG, "Setup finished: billing unavailable.");
		}
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		notSetUp("queryInventory");
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		notSetUp("launchPurchaseFlow");
	}

	/**
	 * No purchase flow starts an activity, so no result belongs to this helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		notSetUp("consume");
	}

	public void dispose() {
	}

	private void notSetUp(String operation) {
		throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}
}
