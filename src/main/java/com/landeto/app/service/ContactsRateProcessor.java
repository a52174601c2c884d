/*
 * Tracks phone numbers whose call and SMS rates must be fetched, requests those rates and writes
 * the results into contact data rows. A process-wide singleton keeps a map from E.164 number to
 * RateInfo, guarded by ratesLock: addRateInfo fills it, processRates starts a fetch, and
 * onRateResponse fills each matching entry, queues a contact update, drops the entry and commits
 * the batch. init must run before any fetch or commit, since it sets the context and profile MIME
 * type they use.
 */
package com.landeto.app.service;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.landeto.app.data.beans.CallRateResponse;
import com.landeto.app.syncadapter.ContactsManager;
import com.landeto.app.utils.CallRateUtil;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resource.whitelabel.vender.AppVenderResource;

public class ContactsRateProcessor {

	/**
	 * volatile makes the double-checked creation in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile ContactsRateProcessor contactsRateProcessor = null;
	private Context context;

	private String zaldatiaProfileMimeType;
	private Uri uri;
	private String where;
	private String[] params;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
	 */
	private long expiryTime = 1000 * 60 * 60 * 24;// 1 day

	/**
	 * Keyed by E.164 number; every read and write of the map goes through ratesLock.
	 */
	private Map<String, RateInfo> rates;
	private Object ratesLock;

	private RateResponse rateResponse;
	private CallRateUtil.OnRateResponse onMultiRateResponse;

	ArrayList<RateInfo> rateInfoBundle = new ArrayList<ContactsRateProcessor.RateInfo>();

	private ContactsRateProcessor() {
		rates = new HashMap<String, RateInfo>();
		ratesLock = new Object();
	}

	private SharedPreferences sharedPreferences;

	/**
	 * The unsynchronized check avoids locking once the instance exists, and the second check
	 * inside the class lock stops two threads from each creating one.
	 */
	public static ContactsRateProcessor getInstance() {
		if (null == contactsRateProcessor) {
			synchronized (ContactsRateProcessor.class) {
				if (null == contactsRateProcessor) {
					contactsRateProcessor = new ContactsRateProcessor();
				}
			}
		}
		return contactsRateProcessor;
	}

	/**
	 * Resolves the vendor profile MIME type once, so later writes use the stored string.
	 */
	public void init(Context ctx) {
		context = ctx;
		zaldatiaProfileMimeType = context.getResources().getString(
				AppVenderResource.string.zaldatia_profile_mime_type);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

	}

	/**
	 * Returns true when the number needs a rate fetch. A missing or not-yet-fetched entry is
	 * replaced by a new one holding only this id, so ids added earlier to an unfetched entry are
	 * dropped; a fetched entry just gains the id. getRateInfo takes ratesLock again, which Java's
	 * reentrant monitors allow.
	 */
	public boolean addRateInfo(int id, String number, String e164Number) {

		boolean needLookup = false;
		synchronized (ratesLock) {
			RateInfo info = getRateInfo(e164Number);
			if (info == null || !info.rateFetched) {
				info = new RateInfo(id, number, e164Number);
				rates.put(e164Number, info);
				needLookup = true;
			} else {
				info.getDataIdList().add(id);
			}
		}
		return needLookup;
	}

	/**
	 * An empty id does nothing; otherwise the string is passed unchanged to the rate fetch, whose
	 * reply arrives in onRateResponse.
	 */
	public void processRates(String contactId) {
		if (contactId.length() > 0) {
			fetchRate(contactId.toString());
		}
	}

	/**
	 * With synced contacts, selects this contact's data rows carrying the profile MIME type;
	 * otherwise the contact's phone rows.
	 */
	private void setUri(String contactId) {
		if (ZaldatiaPreference.getBoolean(
				"zaldatia_contacts_synced", false)) {
			uri = ContactsContract.Data.CONTENT_URI;
			where = ContactsContract.Data.CONTACT_ID + "=? AND "
					+ ContactsContract.Data.MIMETYPE + "=?";
			params = new String[] { contactId, zaldatiaProfileMimeType };
		} else {
			uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
			params = new String[] { contactId };
		}
	}

	private void fetchRate(String destNumbers) {
		CallRateUtil.getInstance().fetchCallRate(context, onRateResponse, destNumbers);
	}

	public RateInfo getRateInfo(String e164Number) {
		synchronized (ratesLock) {
			return rates.get(e164Number);
		}
	}

	/**
	 * Returns the removed entry, or null when the number was not tracked.
	 */
	public RateInfo removeRateInfo(String e164Number) {

		RateInfo info;
		synchronized (ratesLock) {
			info = rates.remove(e164Number);
		}

		return info;
	}

	/**
	 * Pushes already fetched rates to contact data, but only while the contacts-synced preference
	 * is true; otherwise nothing is written or removed.
	 */
	public void updateRate() {

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		synchronized (ratesLock) {

			// Keys are collected and removed after the loop because removing from the map while
			// iterating its key set throws ConcurrentModificationException.
			List<String> toRemove = new ArrayList<String>();
			for (String number : rates.keySet()) {
				RateInfo info = getRateInfo(number);
				if (ZaldatiaPreference.getBoolean(
						"zaldatia_contacts_synced", false)
						&& info.rateFetched) {
					ContactsManager.updateRate(operations, info,
							zaldatiaProfileMimeType);

					toRemove.add(number);
				}
			}

			for (String number : toRemove) {
				rates.remove(number);
			}
		}

		// The batch is committed outside ratesLock, so the provider write does not block other
		// threads using the map.
		if (operations.size() > 0) {
			ContactsManager
					.commitChanges(context.getContentResolver(), operations);
		}

	}

	public void setRateResponse(RateResponse rateResponse) {
		this.rateResponse = rateResponse;
	}

	public void setMultiRateResponse(CallRateUtil.OnRateResponse onRateResponse) {
		this.onMultiRateResponse = onRateResponse;
	}

	public RateResponse getRateResponse() {
		return rateResponse;
	}

	/**
	 * Inner (non-static) class, so each instance is tied to the singleton; its fields have no
	 * synchronization of their own.
	 */
	public class RateInfo {
		private List<Integer> idList;
		private String number;
		private String e164Number;
		private int rate;
		private String callPackageInfo;
		private String smsPackageInfo;
		private boolean zaldatiaUser;
		private int mintues;
		private String currencySymbol;
		private boolean routable;
		private long expiryTime;
		private boolean signUpPacakge;
		private int smsRate;
		/**
		 * Set to true only in onRateResponse; addRateInfo and updateRate use it to tell pending
		 * entries from completed ones.
		 */
		private boolean rateFetched;
		private int smsCount;
		private boolean blockRecipientSMSIM;
		
		public boolean isBlockRecipientSMSIM() {
			return blockRecipientSMSIM;
		}

		public void setBlockRecipientSMSIM(boolean blockRecipientSMSIM) {
			this.blockRecipientSMSIM = blockRecipientSMSIM;
		}

		public RateInfo() {
		}

		public RateInfo(int rawContactId, String number, String e164Number) {
			setNumber(number);
			setE164Number(e164Number);
			idList = new ArrayList<Integer>();
			idList.add(rawContactId);
		}

		public void addDataId(int id) {
			idList.add(id);
		}

		public List<Integer> getDataIdList() {
			return idList;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getNumber() {
			return number;
		}

		public void setE164Number(String e164Number) {
			this.e164Number = e164Number;
		}

		public String getE164Number() {
			return e164Number;
		}

		public void setRate(int rate) {
			this.rate = rate;
		}

		public int getRate() {
			return rate;
		}

		public void setSmsPackageInfo(String smsPackageInfo) {
			this.smsPackageInfo = smsPackageInfo;
		}

		public String getSmsPackageInfo() {
			return smsPackageInfo;
		}

		public void setCallPackageInfo(String callPackageInfo) {
			this.callPackageInfo = callPackageInfo;
		}

		public String getCallPackageInfo() {
			return callPackageInfo;
		}

		public void setZaldatiaUser(boolean zaldatiaUser) {
			this.zaldatiaUser = zaldatiaUser;
		}

		public boolean isZaldatiaUser() {
			return zaldatiaUser;
		}

		public void setExpiryTime(long expiryTime) {
			this.expiryTime = expiryTime;
		}

		public long getExpiryTime() {
			return expiryTime;
		}

		public void setMintues(int mintues) {
			this.mintues = mintues;
		}

		public int getMintues() {
			return mintues;
		}

		public String getCurrencySymbol() {
			return currencySymbol;
		}

		public void setCurrencySymbol(String currencySymbol) {
			this.currencySymbol = currencySymbol;
		}

		public void setSmsRate(int smsRate) {
			this.smsRate = smsRate;
		}

		public int getSmsRate() {
			return smsRate;
		}

		public void setRoutable(boolean routable) {
			this.routable = routable;
		}

		public boolean isRoutable() {
			return routable;
		}

		public void setSmsCount(int smsCount) {
			this.smsCount = smsCount;
		}

		public int getSmsCount() {
			return smsCount;
		}

		public void setSignUpPacakge(boolean signUpPacakge) {
			this.signUpPacakge = signUpPacakge;
		}

		public boolean isSignUpPacakge() {
			return signUpPacakge;
		}
	}

	/**
	 * Each response is matched to a tracked entry by its destination, so that string must equal
	 * the E.164 key given to addRateInfo; null or unmatched responses are skipped. Matched entries
	 * are filled, queued for the contact update and removed from the map before one batch commit.
	 */
	private CallRateUtil.OnRateResponse onRateResponse = new CallRateUtil.OnRateResponse() {

		@Override
		public void onCallRateResponse(CallRateResponse[] rateResponses) {

			if (rateResponses != null) {

				rateInfoBundle = new ArrayList<ContactsRateProcessor.RateInfo>();
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				for (CallRateResponse response : rateResponses) {

					if (response != null) {
						RateInfo info = getRateInfo(response.getDestination());
						if (info != null) {

							info.setSignUpPacakge(response.isSignupPackage());
							info.setSmsPackageInfo(response.getSmsPackageName());
							info.setCallPackageInfo(response
									.getCallPackageName());
							info.setMintues(response.getFreeMinutes());
							// Integer.parseInt throws NumberFormatException for a rate or SMS rate
							// string that is not a whole number, such as "1.5".
							info.setRate(Integer.parseInt(response.getRate()));

							info.setCurrencySymbol(response.getBaseCurrency());
							info.setZaldatiaUser(response.isZaldatiaUser());
							// Records the fetch moment in milliseconds since the epoch.
							info.setExpiryTime(System.currentTimeMillis());
							info.setSmsRate(Integer.parseInt(response
									.getSmsRate()));
							info.setRoutable(response.isRoutable());
							info.setSmsCount(response.getAvailableSmsCount());
						   info.setBlockRecipientSMSIM(response.getRecipientBlockSMSIMStatus());
							info.rateFetched = true;
							
							
							// rateInfoBundle is renewed per response, so each callback reports
							// only entries from its own response.
							rateInfoBundle.add(info);

							ContactsManager.updateRate(operations, info,
									zaldatiaProfileMimeType);

							removeRateInfo(response.getDestination());
						}

					}
				}

				if (operations.size() > 0) {
					ContactsManager.commitChanges(
							context.getContentResolver(), operations);
				}

				// The listener set through setRateResponse receives the list even when it is empty
				// because no response matched.
				rateResponse.onCallRateResponse(rateInfoBundle);

			} else {
				// A null array means the lookup failed; only a toast is shown and no entries
				// change.
				ToastNotificationUtil.showMessageToast(context,
						context.getString(AppVenderResource.string.lbl_cannot_fetch_rates));
			}
		}
	};

	public interface RateResponse {
		void onCallRateResponse(ArrayList<RateInfo> arrayList);
	}
}
