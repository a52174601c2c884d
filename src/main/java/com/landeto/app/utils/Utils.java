/*
 * Keeps process-wide state in public static fields (text snippets, flags, a catalog list and a
 * comma-separated number prefix list) along with helpers that use it. Logout works through
 * preference storage, the IM handler, push registration and the session id in a fixed order, then
 * returns to the main screen. isAppUserPrefix checks a number against whatever setMdnPrefix last
 * stored.
 */
package com.landeto.app.utils;

import android.content.Context;
import android.content.Intent;

import com.landeto.app.Zaldatia;
import com.landeto.app.c2dm.C2DMessaging;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.ui.ZaldatiaMain;

import java.util.ArrayList;

public class Utils {

	public static final String TAG = "Utils";
	public static final String APP_ID_3 = "YOUR_APP_ID_3";

	public  static String stringPackages = null;
	public static String payloadString = "";
	public static String nonceString = "";
	public static String phoneNumber = "PhoneNumber";
	public static String mdnPrefix = "";
	public static String termsText = "";
	public static String suppportText = "";
	public static String inviteSMSText = "";
	public static String inviteEmailText = "";
	public static String inviteEmailShortText = "";
	public static String facebookText = "";
	public static String twitterText = "";
	public static String tellAFriendSMSText = "";
	public static String tellAFriendEmailText = "";

	public static boolean blockSenderSMSIM = false;
	public static boolean imOnlineStatus = false;
	public static boolean isAgentReplied = false;

	public static long crmMsgReceivedTime = 0;

	public static String crmMessage = "";

	public static final String INMOBI_ADS_KEY = "YOUR_INMOBI_ADS_KEY";

	public final static int AVATAR_WIDTH = 120;
	public final static int AVATAR_HEIGHT = 120;
	
	
	/**
	 * Each part is (int)(r*90+10) with r in [0,1), so it lies in 10..99 and always has two digits;
	 * the result is always 10 digits long and never starts with 0, e.g. r=0.5 gives "55".
	 */
	public static String createRandomNumber() {
		String n1 = "" + (int) ((Math.random() * 90) + 10);
		String n2 = "" + (int) ((Math.random() * 90) + 10);
		String n3 = "" + (int) ((Math.random() * 90) + 10);
		String n4 = "" + (int) ((Math.random() * 90) + 10);
		String n5 = "" + (int) ((Math.random() * 90) + 10);

		return n1 + "" + n2 + "" + n3 + n4 + n5;
	}

	/**
	 * Does nothing unless IS_LOGGED_IN is true, and clears that flag first, so a second call is a
	 * no-op.
	 */
	public static void Logout(Context context) {
		boolean isLoggedIN = ZaldatiaPreference.getAppPrefs().getBoolean(
				ZaldatiaPreferencesKeys.IS_LOGGED_IN, false);

		if (isLoggedIN) {
			ZaldatiaPreference.putBoolean(ZaldatiaPreferencesKeys.IS_LOGGED_IN,
					false);
			// All three IM and message steps share one try, so a failure skips the steps after it
			// but not the rest of the logout.
			try {
				if (PresenceIMHandler.getInstance().isImLoggedIn())
					PresenceIMHandler.getInstance().logOutIm(true);
				PresenceIMHandler.getInstance().executor.shutdownNow();
				ServiceFactory.getInstance().getMessageContentService()
						.normalizeFileMessage(context);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (C2DMessaging.isC2dmRegistered(context)) {
				C2DMessaging.unregister(context);
			}
			ZaldatiaPreference.getAppPrefEditor()
					.putString(ZaldatiaPreferencesKeys.SESSION_ID, "").commit();

			Intent goToRegistrationTab = new Intent(context, ZaldatiaMain.class);
			goToRegistrationTab.putExtra("loggedOut", true);
			// Android needs this flag to start an activity from a context that is not an Activity.
			goToRegistrationTab.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(goToRegistrationTab);
		}
	}

	public static class CatalogEntry {
		public String packageIdentifier;
		public String packageName;
		public Managed managed;

		public CatalogEntry(String packageIdentifier, String packageName,
				Managed managed) {
			this.packageIdentifier = packageIdentifier;
			this.packageName = packageName;
			this.managed = managed;
			
		}
	}

	public static enum Managed {
		MANAGED, UNMANAGED
	}

	public static final ArrayList<CatalogEntry> CATALOG = new ArrayList<CatalogEntry>();

	public static String getMdnPrefix() {
		return mdnPrefix;
	}
	
	/**
	 * With prefixes "91,92", "+9245" fails on 91 and matches "+92", so the result is true. A null
	 * or empty prefix list gives false. The loop's early return at the last index gives the same
	 * result as falling out of it.
	 */
	public static boolean isAppUserPrefix(String number) {
		boolean isAppUser = false;
		if (mdnPrefix != null && mdnPrefix.length() > 0) {
			String[] allowedPrefixes;
			if (mdnPrefix.contains(",")) {
				allowedPrefixes = mdnPrefix.split(",");
			} else {
				String [] tempAllowedPrefix = new String[1];
				tempAllowedPrefix[0] = mdnPrefix;
				allowedPrefixes = tempAllowedPrefix;
			}
			// A single leading 0 is first converted to E.164; "00" is left as it is for the "00"
			// match below.
			if (!number.startsWith("00") && number.startsWith("0")) {
				number = CallUtil.convertToE164(
						Zaldatia.getMainApplciationContext(), number);
			} 
			for (int i = 0; i < allowedPrefixes.length; i++) {
				if (number.startsWith("+" + allowedPrefixes[i])
						|| number.startsWith("00" + allowedPrefixes[i])
						|| number.startsWith(allowedPrefixes[i])) {
					isAppUser = true;
					break;
				} else {
					isAppUser = false;
					if (i == allowedPrefixes.length - 1) {
						return isAppUser;
					} else {
						continue;
					}
				}
			}
		}
		return isAppUser;
	}

	public static void setMdnPrefix(String mdnPrefix) {
		Utils.mdnPrefix = mdnPrefix;
	}
	
	private static String jsonNonce = null;
	
	

}
