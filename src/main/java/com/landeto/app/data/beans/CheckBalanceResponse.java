/*
 * Parses the JSON body of a balance check into one object through the static parseFromString,
 * which is the only way to create one because the constructor is private. The result is null for a
 * null or empty body, for JSON that fails to parse, or when neither recognised status is present.
 * A resultCode of 100000 gives an object with status -1 and nothing else filled. A statusCode of
 * 100500 fills amount, currency, the response text, package details from the scanned list, the
 * rich-media package list and the skip-date flags.
 */
package com.landeto.app.data.beans;

import android.text.format.DateFormat;

import com.landeto.app.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckBalanceResponse {
	private double amount;
	private String currency;
	private long packageDuration;
	private String packageName;
	private String expiryDate;
	private String balanceResponse;
	private long smsCount;
	private int statusCode;
	private int packageId;
	private boolean isEprSkipped = false;
	private String skipEprDate;
	private boolean isEprSkippedExpired;
	
	//Richmedia
	public ArrayList<RCSPackage> rcsPkgList = new ArrayList<RCSPackage>();

	private CheckBalanceResponse() {
	}
	
	public String getSkipEprDate() {
		return skipEprDate;
	}

	public void setSkipEprDate(String skipEprDate) {
		this.skipEprDate = skipEprDate;
	}

	public boolean isEprSkippedExpired() {
		return isEprSkippedExpired;
	}

	public void setEprSkippedExpired(boolean isEprSkippedExpired) {
		this.isEprSkippedExpired = isEprSkippedExpired;
	}

	public boolean isEprSkiped() {
		return isEprSkipped;
	}

	public void setEprSkiped(boolean isEprSkiped) {
		this.isEprSkipped = isEprSkiped;
	}
	
	public ArrayList<RCSPackage> getRcsPkgList() {
		return rcsPkgList;
		
	}
	/**
	 * A null package is ignored, so this method never adds a null entry to the list.
	 */
	public void addRcsPkgList(RCSPackage rcsPackage) {
		if (rcsPackage != null)
			this.rcsPkgList.add(rcsPackage);
	}

	public int getPackageId() {
		return packageId;
	}

	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}

	public static CheckBalanceResponse parseFromString( final String response )
	{
		CheckBalanceResponse balanceResponse = null;
		// A null or empty body skips parsing entirely and the method returns null.
		if( response != null && response.length() > 0)
		{
			try
			{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				JSONObject balance = new JSONObject(response);
				
				// A resultCode key takes priority over statusCode, and any resultCode other than
				// 100000 leaves the result null.
				if (balance.has("resultCode")){
					int resultCode = balance.optInt("resultCode");
					if (resultCode == 100000){
						balanceResponse = new CheckBalanceResponse();
						balanceResponse.setStatusCode(-1);
					}
					
				}else{
					
					// optInt yields 0 when the key is missing, so only an exact 100500 builds a
					// filled result.
					if(balance.optInt("statusCode" )== 100500)
					{
						balanceResponse = new CheckBalanceResponse();
						balanceResponse.statusCode = balance.optInt("statusCode");
						balanceResponse.amount = balance.optDouble("balance");
						balanceResponse.currency =  balance.optString("currencysymbol");
						balanceResponse.setBalanceResponse(balance.optString( "responseString" ));
						// Starts at 0, and only a package with a duration above 60 replaces it.
						balanceResponse.packageDuration = 0;
						
						//get Package details
						JSONArray packagelist = balance.getJSONArray( "userPackagesList" );
						for(int i = 0; i< packagelist.length(); i ++){
							RCSPackage rcsPackage  = new RCSPackage();
	 						JSONObject pkg = packagelist.getJSONObject( i );
							long duration = pkg.optLong("duration" , 0);
							
							// Every package visited overwrites the sms count, expiry date and
							// non-rich-media name and id, so the values that remain come from the
							// last package read before the loop ends or breaks.
							balanceResponse.setSmsCount(pkg.optLong("sms", 0));
							Date expiryDate;
							try {
								// A missing or malformed expirydate throws ParseException, which
								// is caught here; the loop then goes on and keeps the previous
								// expiry date. A readable value is reformatted from yyyy-MM-dd
								// HH:mm:ss to dd/MM/yyyy.
								expiryDate = format.parse(pkg.optString( "expirydate" ));	
								balanceResponse.setExpiryDate(DateFormat.format("dd/MM/yyyy", expiryDate)
										.toString());
								} catch (ParseException e) {
									e.printStackTrace();
								}
							if (pkg.optString("isRichMedia").equalsIgnoreCase("Y")){
								
								rcsPackage.setName(pkg.optString("name"));
								rcsPackage.setId(pkg.optString("packageId"));
								rcsPackage.setType(pkg.optString("richMediaType"));
								balanceResponse.addRcsPkgList(rcsPackage);
								
							}else{
								balanceResponse.setPackageName(pkg.optString( "name" ));
								// Integer.parseInt throws NumberFormatException for an empty or
								// non-numeric packageId, and because only JSONException is caught,
								// that exception leaves this method.
								balanceResponse.setPackageId(Integer.parseInt(pkg.optString( "packageId" )));
							}
							
							// The first package longer than 60 stops the scan. For example,
							// durations 30, 90 and 120 stop at the second package, so
							// packageDuration is 90 and the third package is never read.
							if (duration > 60){
								balanceResponse.packageDuration = duration;
								break;
								
							}
						}	
						String accountSkipDate = balance.optString("skipEprDate");
						if(accountSkipDate!= null && accountSkipDate.length() > 0)
						{	
							// Dashes become slashes. An empty skipEprDate leaves the field null.
							accountSkipDate = accountSkipDate.replace('-','/');
							balanceResponse.setSkipEprDate(accountSkipDate);
						}
						// The account counts as skipped only when skipEprExpired is "N" (any case)
						// and a skip date is present. The expired flag needs only "Y", so when
						// skipEprExpired is absent both flags are false.
						boolean isSkipped = balance.optString("skipEprExpired").equalsIgnoreCase("N") && ((balance.optString("skipEprDate")).length() > 0)?true:false;
						balanceResponse.setEprSkiped(isSkipped);
						boolean isEPRSkippedExpired = balance.optString("skipEprExpired").equalsIgnoreCase("Y")? true:false;
						balanceResponse.setEprSkippedExpired(isEPRSkippedExpired);
					}
					
				}
			} catch (JSONException e) {
				// Any JSON failure throws away the partly built result and returns null.
				balanceResponse = null;
				Logger.e(e.getMessage(), e);
			} 
		}
		
		return balanceResponse;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public long getPackageDuration() {
		return packageDuration;
	}

	public void setPackageDuration(long packageDuration) {
		this.packageDuration = packageDuration;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	
	public String getBalanceResponse() {
		return balanceResponse;
	}

	public void setBalanceResponse(String balanceResponse) {
		this.balanceResponse = balanceResponse;
	}

	public long getSmsCount() {
		return smsCount;
	}

	public void setSmsCount(long smsCount) {
		this.smsCount = smsCount;
	}

	
	public long getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}	
}
