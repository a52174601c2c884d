/*
 * Keeps the app's chosen home country and region and answers dialing questions from them: access
 * and service numbers, minimum length and number rules by type. The region's value is used first
 * and the country's value is the fallback. A single lazily created instance holds selectedMCC,
 * selectedCountry and selectedRegion, and every change to selectedMCC is followed by init(), which
 * looks up the country in the parsed list and then picks a region. Whether the user is at home is
 * decided on each call by comparing selectedMCC with the first three characters of the network
 * operator code. updateCountryList starts a background task whose answer arrives in onTaskResult,
 * which reparses the list, re-runs init and schedules the next update.
 */
package com.landeto.app.utils.country;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.landeto.app.data.beans.country.Country;
import com.landeto.app.data.beans.country.RE;
import com.landeto.app.data.beans.country.Region;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.UpdateCountryListTask;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import resource.whitelabel.vender.AppVenderResource;

public class CurrentLocation implements ITaskListener<String>
{
	public static final String THIS_FILE 								= "CurrentLocation";
	public static final String LIVE_UPDATED_COUNTRY_LIST_FILE_NAME 		= "countrylist.xml";
	/**
	 * Margin added to the current time after a successful update; the small margin is used after a
	 * failed or unusable one.
	 */
	public static final long LIST_EXPIRY_TIME_MARGIN 					= 43200000L;				// 43200000ms = 12hr
	public static final long LIST_EXPIRY_TIME_MARGIN_SMALL 				= 3600000;					// 3600000 1 hour
	public static final String LOCAL_MOBILE_RE_TAG 						= "Local Mobile";
	public static final String NATIONAL_MOBILE_RE_TAG 					= "National Mobile";
	public static final String INTERNATIONAL_MOBILE_RE_TAG 				= "International Mobile";
	public static final String LOCAL_FIX_RE_TAG 						= "Local Fix";
	public static final String NATIONAL_FIX_RE_TAG 						= "National Fix";
	public static final String INTERNATIONAL_FIX_RE_TAG 				= "International Fix";

	/**
	 * Single shared instance, created on the first getInstance call that has a non-null context.
	 */
	private static CurrentLocation currentLocation 						= null;
	private Country selectedCountry 									= null;
	private Region selectedRegion 										= null;
	/**
	 * Empty means no country can be resolved; otherwise it is compared with the first three
	 * characters of the network operator code.
	 */
	private String selectedMCC 											= "";
	/**
	 * Last result of getCurrentCountry; it is kept when the operator code cannot be read, so the
	 * previous lookup is returned.
	 */
	private Country currentCountry 										= null;

	Context context 													= null;
	CountryListParser countryListParser 								= null;

	/**
	 * The parser must be set before getDefaultCountryMCC, which returns "" without it; the default
	 * MCC is then replaced by the saved preference if one exists.
	 */
	private CurrentLocation(Context pContext)
	{
		context = pContext;
		countryListParser = CountryListParser.getInstance(context);
		selectedMCC = getDefaultCountryMCC();
		setSelectedMCC();
	}

	private void setSelectedMCC()
	{
		// An empty saved preference keeps the current MCC, but init still runs so the country and
		// region are resolved either way.
		String mcc = ZaldatiaPreference.getVOPSelectedCountryPreference(context);
		if (mcc.length() > 0)
		{
			selectedMCC = mcc;
		}

		init();
	}

	public void updateCountryList()
	{
		// The trimmed domain resource is substituted into the live_update_url format string.
		String urlString = context.getString(AppVenderResource.string.live_update_url,context.getString(AppVenderResource.string.domain).trim()).trim();

		String oldLiveCountryListVersion = getVersion();

		// With no version from the parser, "1.0" is sent as the current list version.
		if (oldLiveCountryListVersion == null || oldLiveCountryListVersion.length() < 1)
		{
			oldLiveCountryListVersion = "1.0";
		}

		String app_id = ZaldatiaUtil.getUserAgent(context);

		String multilang = context.getResources().getString(AppVenderResource.string.multilang);

		String lang = context.getResources().getString(AppVenderResource.string.language);

		UpdateCountryListTask task = new UpdateCountryListTask(this,urlString,oldLiveCountryListVersion,app_id,multilang,lang);
		// Runs asynchronously; the result comes back to onTaskResult on this instance.
		task.execute();
	}
	public String getVersion()
	{
		String version = "";
		if (countryListParser!= null)
		{
			version = countryListParser.getXmlVersion();
		}

		return version;
	}
	/**
	 * Order matters: setSelectedRegion needs selectedCountry, so the country lookup must run
	 * first.
	 */
	private void init()
	{
		setCountryWithMCC();
		setSelectedRegion(ZaldatiaPreference.getVOPSelectedRegionPreference(context));
	}
	
	public static CurrentLocation getInstance(Context pContext)
	{
		// With no instance yet and a null context, null is returned.
		if (currentLocation == null && pContext != null)
		{
			Log.i(THIS_FILE,"getInstance(...)");
			currentLocation = new CurrentLocation(pContext);
		}

		return currentLocation;
	}

	public boolean isInit()
	{
		boolean result = false;
		Log.i(THIS_FILE,"isInit() --- checking init stat");
		if (currentLocation != null)
		{
			// A null region still counts as initialized; only a region that exists but is not
			// initialized makes this false.
			if (selectedCountry != null && selectedCountry.isInit() && selectedMCC != null && selectedMCC.length() > 0)
			{
				if (selectedRegion != null && !selectedRegion.isInit())
				{
					Log.i(THIS_FILE,"isInit() --- selectedRegion is not init");
					return result;
				}
				else
					{
						Log.i(THIS_FILE,"isInit() --- its init");
						return true;
					}
			}
			else
			{
				Log.i(THIS_FILE,"isInit() ---  selectedMCC : " + selectedMCC);
				Log.i(THIS_FILE,"isInit() ---  selectedCountry : " + selectedCountry);
			}
		}

		Log.i(THIS_FILE,"isInit() --- currentLocation is NOT init");

		return result;
	}
	public Country getSelectedCountry()
	{
		Log.i(THIS_FILE,"getSelectedCountry(...)");
		return selectedCountry;
	}
	public Region getSelectedRegion()
	{
		Log.i(THIS_FILE,"getSelectedRegion(...)");
		Region region = null;

		// A stale region is hidden while no country is selected.
		if (selectedCountry != null)
		{
			region = selectedRegion;
		}

		return region;
	}
	private void setSelectedRegion(String pRegionName)
	{
		Log.i(THIS_FILE,"pRegionName: " +  pRegionName);
		if (selectedCountry != null)
		{
			Log.i(THIS_FILE,"selectedCountry - Name: " +  selectedCountry.getCountryName());
			// If the stored name does not match, the country's first region is used; a country
			// with no regions leaves selectedRegion null.
			selectedRegion = selectedCountry.getSelectedRegion(pRegionName);
			if (selectedRegion == null)
			{
				String[] regionNamesList = selectedCountry.getRegionNames();
				if (regionNamesList.length > 0)
				{
					selectedRegion = selectedCountry.getSelectedRegion(regionNamesList[0]);
				}
			}
		}
		else
		{
			Log.e(THIS_FILE,"selectedCountry is null");
		}

		 
	}
	private void setCountryWithMCC()
	{
		Log.i(THIS_FILE,"setCountryWithMCC()");
		// With an empty MCC, selectedCountry keeps its previous value.
		if (selectedMCC != null && selectedMCC.length() > 0)
		{
			selectedCountry = countryListParser.getCountry(selectedMCC);
		}
	}

	public String getSelectedMCC()
	{
		Log.i(THIS_FILE,"setCountryWithMCC()");
		String mcc = "";
		if (selectedCountry != null)
		{
			mcc = selectedMCC;
		}
		
		return mcc;
	}
	public String getSelectedAN()
	{
		Log.i(THIS_FILE,"getSelectedAN()");
		String aN = "0";
		Country inCountry;
		
		// Away from home, the country of the current network is used, and the region's number
		// applies only when that is the selected country. Example: selectedMCC "234" and operator
		// "310260" give inCountry from MCC "310", unless should_hard_code makes isInLand true.
		if (isInLand())
		{
			inCountry = selectedCountry;
		}
		else
		{
			inCountry = getCurrentCountry();
		}

		if (inCountry != null)
		{
			if (selectedRegion != null && inCountry == selectedCountry)
			{
				String tempAN = selectedRegion.getRegionAN();
				if (tempAN != null && tempAN.length() > 0)
				{
					aN = tempAN;
				}
				else
				{
					aN = inCountry.getCountryAN();
				}
			}
			else
			{
				aN = inCountry.getCountryAN();
			}
		}
		
		return aN;
	}
	public int getSelectedMinLength()
	{
		Log.i(THIS_FILE,"getSelectedMinLength()");
		// -1 is returned when no country is selected.
		int minLength = -1;
		if (selectedCountry != null)
		{
			if (selectedRegion != null)
			{
				minLength = selectedRegion.getRegionMinLength();
			}
			else
			{
				minLength = selectedCountry.getMinLength();
			}
		}
		return minLength;
	}
	public String getSelectedSN()
	{
		Log.i(THIS_FILE,"getSelectedSN()");
		// "0" is returned when no country is set; a non-empty region SN takes precedence over the
		// country SN.
		String sN = "0";
		if (selectedCountry != null)
		{
			if (selectedRegion != null)
			{
				String tempSN = selectedRegion.getRegionSN();
				if (tempSN != null && tempSN.length() > 0)
				{
					sN = tempSN;
				}
				else
				{
					sN = selectedCountry.getCountrySN();
				}
			}
			else
			{
				sN = selectedCountry.getCountrySN();
			}
		}
		return sN;
	}

	public RE getREByType(String reType)
	{
		Log.i(THIS_FILE,"getSelectedSN()");
		RE re  = null;
		if (selectedCountry != null && selectedCountry.isInit())
		{
			// The region's rule is used only when both the region and its rule are initialized;
			// isInLand selects the home or roaming variant.
			if (selectedRegion != null && selectedRegion.isInit())
			{
				RE tempRE = selectedRegion.getREByType(reType,isInLand());
				if (tempRE != null && tempRE.isInit())
				{
					re = tempRE;
				}
				else
				{
					re = selectedCountry.getREByType(reType,isInLand());
				}
			}
			else
			{
				re = selectedCountry.getREByType(reType,isInLand());
			}
		}

		return re;
	}

	@Override
	public void onPreExecute() {
		
	}

	@Override
	public void onTaskResult(String countryXmlAsString, Exception exception) {
		
		boolean isUpdateSuccessful = false;
		if (countryXmlAsString != null)
		{
			// Only text containing both VPConfig tags is parsed; otherwise any text containing
			// "201" counts as success without changing the list.
			if (countryXmlAsString.contains("<VPConfig>") && countryXmlAsString.contains("</VPConfig>"))
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(countryXmlAsString.getBytes());
				
				// The parser's data is replaced before init, so the selected country and region
				// are resolved against the new list; the list is saved only if that leaves the
				// state usable.
				countryListParser.parseData(bis);
				init();
				if (isInit())
				{
					try
					{
						// A write failure leaves isUpdateSuccessful false, so the short retry
						// margin is applied.
						saveCountryListToAppStorage(countryXmlAsString);
						isUpdateSuccessful = true;
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				else
				{
					countryListParser = CountryListParser.getInstance(context);	// reset parser, as the parsed data was unusable.
					init();														// init, to reset bad data.
				}
			}
			else if (countryXmlAsString.contains("201"))
			{
				isUpdateSuccessful = true;
			}
		}
		
		// Example: an update finishing at time T sets the next expiry to T + 43,200,000 ms on
		// success, or T + 3,600,000 ms otherwise.
		if (isUpdateSuccessful)
		{
			// reset time for next update call
			ZaldatiaPreference.saveCountryListExpiryTimeStamp(context, System.currentTimeMillis() + LIST_EXPIRY_TIME_MARGIN);			
		}
		else
		{
			ZaldatiaPreference.saveCountryListExpiryTimeStamp(context, System.currentTimeMillis() + LIST_EXPIRY_TIME_MARGIN_SMALL);
		}
	}

	private void saveCountryListToAppStorage(String countryListAsString) throws IOException
	{
		// MODE_PRIVATE replaces any earlier copy of the file; close runs in finally even if the
		// write throws, and the IOException reaches the caller.
		FileOutputStream fOut = context.openFileOutput(LIVE_UPDATED_COUNTRY_LIST_FILE_NAME, Context.MODE_PRIVATE);
		OutputStreamWriter osw = new OutputStreamWriter(fOut);
		try
		{
			osw.write(countryListAsString);
			osw.flush();
		}
		finally
		{
			osw.close();
		}
	}

	public boolean isSupportNumber(String phNum)
	{
		boolean isSupport = false;
		if (selectedCountry != null)
		{
			String tempSN = getSelectedSN();
			// An SN of "0" or an empty SN means no service number, so nothing matches.
			if (tempSN != null && tempSN.length() > 0 && !tempSN.equals("0"))
			{
				// Example: SN "112" and CC "44" match "112", "0112", "+44112" and "0044112".
				if (tempSN.equals(phNum) || ("0" + tempSN).equals(phNum) || ("+" + selectedCountry.getCountryCC() + tempSN).equals(phNum) || ("00" + selectedCountry.getCountryCC() + tempSN).equals(phNum))
				{
					isSupport = true;
				}
			}
		}
		return isSupport;
	}

	private String getDefaultCountryMCC()
	{
		return (countryListParser != null) ? countryListParser.getDefaultCountryMCC() : "";
	}

	public boolean isInLand()
	{
		// Defaults to at home when telephony is unavailable or the operator code is shorter than
		// three characters.
		boolean isInLandTemp = true;

		TelephonyManager tm = SystemServicesUtil.getInstance().getTelephonyManager();
		if (tm != null)
		{
			String networkOperator = tm.getNetworkOperator();
			Log.i(THIS_FILE,"Network MCC+MNC(on country selection)--" + networkOperator);
			if (selectedMCC != null && networkOperator != null && networkOperator.length() >= 3)
			{
				if(selectedMCC.equals(networkOperator.substring(0, 3)))
				{
					isInLandTemp = true;
				}
				else
				{
					boolean shouldHardCode = false;
					try
					{
						// parseBoolean gives true only for "true", ignoring case, so any other
						// resource value counts as roaming.
						shouldHardCode = Boolean.parseBoolean(context.getString(AppVenderResource.string.should_hard_code));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					isInLandTemp = shouldHardCode;
				}
			}
		}

		return isInLandTemp;
	}

	public void setHomeCountryMCC(String homeCountryMCCStr)
	{
		if (homeCountryMCCStr != null && homeCountryMCCStr.length() > 0)
		{
			try
			{
				// parseInt drops leading zeros and rejects non-numeric text; a
				// NumberFormatException is caught, which leaves the state unchanged.
				selectedMCC = "" + Integer.parseInt(homeCountryMCCStr);
				init();
				if (isInit())
				{
					ZaldatiaPreference.setVOPSelectedCountryPreference(selectedMCC, context);
				}
				else
				{
					// An unresolvable MCC falls back to the default, then to the saved preference,
					// and is not stored.
					selectedMCC = getDefaultCountryMCC();
					setSelectedMCC();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	public Country getCurrentCountry()
	{
		TelephonyManager tm = SystemServicesUtil.getInstance().getTelephonyManager();
		if (tm != null)
		{
			String networkOperator = tm.getNetworkOperator();
			if (networkOperator != null && networkOperator.length() >= 3)
			{
				// The first three characters of the operator code are the network's MCC.
				String mcc = networkOperator.substring(0, 3);
				if (mcc != null && mcc.length() > 0)
				{
					currentCountry = countryListParser.getCountry(mcc);
				}
			}
		}

		return currentCountry;
	}

}
