/*
 * Loads a country table from a bundled JSON resource once, inside a lazily created singleton, and
 * uses it to guess the device's calling code. Each entry holds a name, calling code, mobile
 * country code and two-letter ISO code. getCurrentCC first matches the network operator's mobile
 * country code against the table. If that finds nothing, it matches the SIM's ISO country instead.
 * Both lookups get the TelephonyManager from SystemServicesUtil and take the first matching entry.
 */
package com.landeto.app.utils.country;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.landeto.app.data.beans.country.CountrySimple;
import com.landeto.app.utils.SystemServicesUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryCodesUtil {
	
	public static final String THIS_FILE = "CountryCodes";
	
	private ArrayList<CountrySimple> countries = new ArrayList<CountrySimple>();

	Context context;

	private int version = 0;
	
	// singleton model for class
	private static CountryCodesUtil countryCodesUtils = null;

	private CountryCodesUtil(Context ctx){
		context = ctx;
		loadCodes();
	}

	/**
	 * Returns null when no instance exists yet and ctx is null. Once the instance is created, the
	 * first context is kept and later contexts are ignored.
	 */
	public static CountryCodesUtil getInstance(Context ctx){
		if(countryCodesUtils==null&&ctx!=null){
			countryCodesUtils = new CountryCodesUtil(ctx);
		}
		return countryCodesUtils;
	}

	/**
	 * Any exception stops loading and is only printed, so the table keeps whatever entries were
	 * added before the failure, possibly none. Entries that fail isValid are dropped silently.
	 * Entries equal to one already stored are logged and skipped.
	 */
	private void loadCodes(){
		try {
			InputStream iStream = context.getResources().openRawResource(resource.whitelabel.vender.AppVenderResource.raw.country_codes);
			BufferedReader br = new BufferedReader (new InputStreamReader(iStream));
			String str;
			StringBuffer strBuf = new StringBuffer();
			while ((str = br.readLine()) != null) {
				strBuf.append(str);
			}
			iStream.close();

			// create json object 
			JSONObject jo = new JSONObject (strBuf.toString());

			version = jo.getInt("Version");
			Log.i(THIS_FILE, "version : " + version);

			JSONArray ja = jo.getJSONArray("countriesArray");

			Object tempObj;
			int numOfCountries = ja.length();
			for(int i=0; i<numOfCountries; ++i){
				tempObj = ja.get(i);
				if(tempObj!=null&&tempObj instanceof JSONObject){
					JSONObject tempJObj = (JSONObject)tempObj;

					// extract data from JSONObject to CountrySimple
					CountrySimple country = new CountrySimple();

					country.name = tempJObj.getString("Name");
					country.cc = tempJObj.getInt("CC");
					country.mcc = tempJObj.getInt("MCC");
					country.twoCharISOCode = tempJObj.getString("ISO-2");

					// check if CountrySimple object valid
					if(country.isValid()){
						if(!countries.contains(country)){
							countries.add(country);
						} else {
							Log.e(THIS_FILE, "Duplicate " + country.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private int getCCByISOName(){
		int cc = 0;
		SystemServicesUtil ssUtils = SystemServicesUtil.getInstance();

		TelephonyManager tm = ssUtils.getTelephonyManager();

		if(tm!=null){
			String twoCharCountryNameISO = tm.getSimCountryIso();

			if(twoCharCountryNameISO!=null&&twoCharCountryNameISO.length()>0){
				// The match ignores case, so a SIM value of "us" finds an entry stored as "US".
				// The result stays 0 when nothing matches.
				for(int i=0; i<countries.size(); ++i){
					if(countries.get(i).twoCharISOCode.equalsIgnoreCase(twoCharCountryNameISO)){
						cc = countries.get(i).cc;
						break;
					}
				}
			}
		}

		return cc;
	}
	
	private int getCCByMCC(){
		int currentCountryCode = 0;
		SystemServicesUtil ssUtils = SystemServicesUtil.getInstance();
		TelephonyManager tm = ssUtils.getTelephonyManager();

		if(tm!=null){
			String networkOperator = tm.getNetworkOperator();

			if(networkOperator!=null&&networkOperator.length()>=3){
				// The operator string begins with the three-digit mobile country code, so "310260"
				// gives 310. The first table entry with that mcc supplies the calling code.
				String mcc = networkOperator.substring(0, 3);

				if(mcc!=null&&mcc.length()>0){
					int mccInt = Integer.parseInt(mcc);

					for(int i=0; i<countries.size(); ++i){
						if(countries.get(i).mcc==mccInt){
							currentCountryCode = countries.get(i).cc;
							break;
						}
					}
				}
			}
		}

		return currentCountryCode;
	}

	/**
	 * Returns the code as a decimal string, such as "44", or an empty string when neither lookup
	 * finds a positive code.
	 */
	public String getCurrentCC(){
		int countryCode = 0;

		countryCode = getCCByMCC();

		// mcc is not found, try to find the code by ISO
		if(countryCode<=0){
			countryCode = getCCByISOName();
		}

		return countryCode>0 ? ""+countryCode : "";
	}

	
	/**
	 * Orders countries by name using String.compareTo, which is case-sensitive. Because it is an
	 * inner class, creating one needs a CountryCodesUtil instance.
	 */
	public class CustomComparator implements Comparator<CountrySimple> {
	    @Override
	    public int compare(CountrySimple o1, CountrySimple o2) {
	    	return o1.getName().compareTo(o2.getName());
	    }
	}
}
