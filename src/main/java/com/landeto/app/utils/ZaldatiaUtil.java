/*
 * Collects static helpers used across the app: cleanup of phone numbers from raw strings and
 * incoming intents, version and user-agent strings built from package info, parsing of server JSON
 * replies, and message dialogs built on ZaldatiaDialog. extractValidResponse is the hub for server
 * replies: it returns the inner Response object only on success and otherwise sends the user to
 * logout, to one of two dedicated dialogs, or to a toast. Other helpers query the package manager
 * for receivers, activities and installed apps, start contact sync after login, wipe stored user
 * data, and assemble a key from hex string resources through xorHex, fromHex and toHex. Several
 * methods read the static Zaldatia.context instead of taking a Context, and the chat id map is the
 * only mutable static state here.
 */
package com.landeto.app.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.log.Logger;
import com.landeto.app.service.ContactsObserverService;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.task.ContactSyncTask;
import com.landeto.app.ui.InviteFriendSelectionScreen;
import com.landeto.app.widget.ZaldatiaDialog;
import com.zaldatia.utils.Base64;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZaldatiaUtil {

	public static final float VOICE_DURATION = 3000;
	public static final float PROGRESS_BAR_MULTIPLIER = 0.12f;
	/**
	 * Projection of row id, display name and phone number, in that order, for queries on contact
	 * phone data.
	 */
	public static final String[] COLUMN_NAMES = new String[] {
		ContactsContract.CommonDataKinds.Phone._ID, 
		ContactsContract.Data.DISPLAY_NAME, 
		ContactsContract.CommonDataKinds.Phone.NUMBER
	};
	/**
	 * Shared across callers; setChatIdMap stores the reference it is given instead of copying
	 * entries, so getChatIdMap hands back that same map object.
	 */
	private static Map<Integer, Integer> chatIdMap = new HashMap<Integer, Integer>();
	

	/**
	 * Strips brackets, dashes, separators, spaces and 'N' characters from a phone number.
	 */
	public static String excludeDashesFromNumber(String s) {
		// Null and empty input both return the empty string, so callers never receive null from
		// this method.
		String number = "";
		if(!TextUtils.isEmpty(s) && s != null) {
			StringBuffer str = new StringBuffer();
			for (int i = 0; i < s.length(); i++) {
				// Example: "(555) 123-4567" becomes "5551234567"; '+' is not in the list, so "+1
				// 555" keeps its prefix as "+1555".
				if (s.charAt(i) == '(' || s.charAt(i) == ')' || s.charAt(i) == '-' ||
						s.charAt(i) == '*' || s.charAt(i) == '/' || s.charAt(i) == '#' ||
						s.charAt(i) == '.' || s.charAt(i) == ' ' || s.charAt(i) == 'N') 
					continue;
				str.append(s.charAt(i));
			}
			number = str.toString();
		}
		return number;
	}

	public static boolean isNumberInInternationFormat(String number) {
		// Example: "+44...", "0044..." and "011..." all return true and null returns false; a
		// leading space defeats the prefix test, so numbers are best cleaned first.
		if(number != null && (number.startsWith("+") 
				|| number.startsWith("00") || number.startsWith("011"))) {
			return true;
		}
		return false;
	}

	public static void setChatIdMap(Map<Integer, Integer> chatIdMap) {
		ZaldatiaUtil.chatIdMap = chatIdMap;
	}

	public static Map<Integer, Integer> getChatIdMap() {
		return chatIdMap;
	}

	/**
	 * Returns the text between the first startTag and the next endTag after it. Example:
	 * "a<x>b</x>" with "<x>" and "</x>" gives tagPosition 1, tagEndPos 5, start 1+3=4, so
	 * substring(4,5) is "b". If any step throws, such as substring on a missing end tag or a null
	 * str, the default "Error at server" is returned.
	 */
	public static String catchPattern(String str, String startTag,String endTag) {
		String tag = "Error at server";

		try {
			int tagPosition = str.indexOf(startTag);
			int tagEndPos = str.indexOf(endTag, tagPosition);
			int length = startTag.length();
			int typeStartPosition = tagPosition + length;
			tag = str.substring(typeStartPosition, tagEndPos);
		} catch (Exception e) {

		}

		return tag;
	}

	public static String getUserAgent(Context context) {
		// A null context yields the fixed string "android" instead of the full agent.
		if (context == null)
			return "android";

		String imei = CallUtil.getDeviceId();

		NetworkUtils.isWifiConnected();
		NetworkUtils.isEdgeConnected();

		try {
			Base64.encodeBytes(imei.getBytes());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		StringBuffer userAgentBuffer = new StringBuffer();

		// Produces the app name, "/v", the versionName, then "(Android;" plus the SDK string and
		// ")", for example "AppName/v2.1(Android;19)" for version 2.1 on API 19.
		userAgentBuffer
		.append(context.getString(R.string.app_name))
		.append("/")
		.append("v")
		.append(getAppVersion(context))
		.append("(Android;")
		.append(Build.VERSION.SDK)
		.append(")");

		return userAgentBuffer.toString();
	}

	/**
	 * Returns the "Response" object only when ResponseCode matches srvr_code_ok and that object's
	 * error field is empty; every other path returns null, usually after giving the user feedback.
	 */
	public static JSONObject extractValidResponse(Activity activity, String response, Context context) {
		JSONObject responseJSONObj = null;
		
		// An empty reply returns null with no message shown.
		if(response.isEmpty())
			return responseJSONObj;

		try {
			JSONObject jsonObject = new JSONObject(response);
			String responseCode = jsonObject.optString("ResponseCode");
			// getJSONObject throws when "Response" is absent, so such a reply lands in the catch
			// and returns null without any message, even if the code was OK.
			responseJSONObj = jsonObject.getJSONObject("Response");
			String error = responseJSONObj.optString("error");
			if (responseCode.length() > 0
					&& responseCode.equalsIgnoreCase(context.getString(R.string.srvr_code_ok))) {
				// A success code with a non-empty error still counts as failure: the error is
				// toasted and null is returned.
				if(!error.isEmpty()) {
					ToastNotificationUtil.showMessageToast(context, error);
					responseJSONObj = null;
				}
			} else {
				// Session-expired and authentication-failure codes log the user out instead of
				// showing the error text; an empty code skips this branch.
				if (responseCode.length() > 0 && (responseCode.equalsIgnoreCase(context.getString(R.string.server_java_session_expired_resp)) ||
						responseCode.equalsIgnoreCase(context.getString(R.string.php_code_aut_failure)))) {
					Utils.Logout(context);
				} else if(activity != null && responseCode.equalsIgnoreCase(context.getString(R.string.php_code_location_restriction_failure))) {
					showAuthorizeFailureDialog(activity, error);
				} else if(activity != null && responseCode.equalsIgnoreCase(context.getString(R.string.php_code_limit_exceed_failure))) {
					showLimitExceedDialog(activity, error);
				} else {
					ToastNotificationUtil.showMessageToast(context, error);
				}
				
				// Every non-OK code ends in null, whichever feedback branch ran.
				responseJSONObj = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			responseJSONObj = null;
		}
		return responseJSONObj;
	}

	/**
	 * Used by extractValidResponse for the location-restriction code; the heading comes from a
	 * resource and the body is the server's error text, and OK only dismisses.
	 */
	public static void showAuthorizeFailureDialog(final Activity activity, String error) {
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageView = layoutInflater.inflate(R.layout.dialog_message, null);
		TextView headingTextView = (TextView) messageView.findViewById(R.id.tv_dialog_heading);
		TextView messageTextView = (TextView) messageView.findViewById(R.id.tv_dialog_message);

		headingTextView.setText(activity.getString(R.string.lbl_locations_restriction));
		messageTextView.setText(error);

		final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(activity);
		zaldatiaDialog.setView(messageView);
		zaldatiaDialog.setSingleButton(activity.getString(R.string.lbl_ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				zaldatiaDialog.dismiss();
			}
		});
		zaldatiaDialog.show();
	}
	
	/**
	 * Used by extractValidResponse for the limit-exceeded code, with the same layout and single OK
	 * button as the location dialog.
	 */
	public static void showLimitExceedDialog(final Activity activity, String error) {
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageView = layoutInflater.inflate(R.layout.dialog_message, null);
		TextView headingTextView = (TextView) messageView.findViewById(R.id.tv_dialog_heading);
		TextView messageTextView = (TextView) messageView.findViewById(R.id.tv_dialog_message);

		headingTextView.setText(activity.getString(R.string.lbl_limit_exceed));
		messageTextView.setText(error);

		final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(activity);
		zaldatiaDialog.setView(messageView);
		zaldatiaDialog.setSingleButton(activity.getString(R.string.lbl_ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				zaldatiaDialog.dismiss();
			}
		});
		zaldatiaDialog.show();
	}

	/**
	 * Shows a caller-supplied heading and message with a single OK button that only dismisses.
	 */
	public static void showDialog(final Activity activity, String heading, String message) {
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageView = layoutInflater.inflate(R.layout.dialog_message, null);
		TextView headingTextView = (TextView) messageView.findViewById(R.id.tv_dialog_heading);
		TextView messageTextView = (TextView) messageView.findViewById(R.id.tv_dialog_message);

		headingTextView.setText(heading);
		messageTextView.setText(message);

		final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(activity);
		zaldatiaDialog.setView(messageView);
		zaldatiaDialog.setSingleButton(activity.getString(R.string.lbl_ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				zaldatiaDialog.dismiss();
			}
		});
		// show is skipped for a finishing activity so the dialog is not attached to a window that
		// is being torn down.
		if (!activity.isFinishing()){
			zaldatiaDialog.show();
		}
	}
	
	/**
	 * Same layout as showDialog, but pressing OK also tries to open a mail composer addressed to
	 * support.
	 */
	public static void showSupportHelpDialog(final Activity activity, String heading, String message) {
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageView = layoutInflater.inflate(R.layout.dialog_message, null);
		TextView headingTextView = (TextView) messageView.findViewById(R.id.tv_dialog_heading);
		TextView messageTextView = (TextView) messageView.findViewById(R.id.tv_dialog_message);

		headingTextView.setText(heading);
		messageTextView.setText(message);

		final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(activity);
		zaldatiaDialog.setView(messageView);
		zaldatiaDialog.setSingleButton(activity.getString(R.string.lbl_ok), 
				new DialogInterface.OnClickListener() {
			// The dialog is dismissed first, then any installed mail app is asked to compose.
			public void onClick(DialogInterface dialog, int which) {
				zaldatiaDialog.dismiss();

				// ACTION_SENDTO with a mailto URI limits the match to apps that handle email
				// addresses.
				final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(
						Uri.parse("mailto:support@mail.example"));
				// resolveActivity returns null when no app handles the intent; then nothing is
				// started and no error is shown.
				if (sendIntent.resolveActivity(activity.getPackageManager()) != null)
					activity.startActivity(sendIntent); 
			}
		});
		if (!activity.isFinishing()) {
			zaldatiaDialog.show();
		}
	}
	
	/**
	 * Two-button variant: Skip only dismisses, while OK opens InviteFriendSelectionScreen and then
	 * dismisses.
	 */
	public static void showInviteDialog(final Activity activity, String heading, String message) {
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageView = layoutInflater.inflate(R.layout.dialog_message, null);
		TextView headingTextView = (TextView) messageView.findViewById(R.id.tv_dialog_heading);
		TextView messageTextView = (TextView) messageView.findViewById(R.id.tv_dialog_message);

		headingTextView.setText(heading);
		messageTextView.setText(message);

		final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(activity);
		zaldatiaDialog.setView(messageView);
		zaldatiaDialog.setLeftButton(activity.getString(R.string.lbl_skip), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				zaldatiaDialog.dismiss();
			}
		});
		zaldatiaDialog.setRightButton(activity.getString(R.string.lbl_ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				Intent intent = new Intent(activity, InviteFriendSelectionScreen.class);
				// The extra flags the invite screen as opened through this path.
				intent.putExtra(IntentExtraKeys.EXTRA_FROM_MORE_FRAGMENT, true);
				activity.startActivity(intent);
				zaldatiaDialog.dismiss();
			}
		});
		if (!activity.isFinishing()) {
			zaldatiaDialog.show();
		}
	}

	/**
	 * Overload for callers without an Activity; with only a Context there is no isFinishing check,
	 * so show is always called.
	 */
	public static void showDialog(Context context, String heading, String message) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageView = layoutInflater.inflate(R.layout.dialog_message, null);
		TextView headingTextView = (TextView) messageView.findViewById(R.id.tv_dialog_heading);
		TextView messageTextView = (TextView) messageView.findViewById(R.id.tv_dialog_message);

		headingTextView.setText(heading);
		messageTextView.setText(message);

		final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(context);
		zaldatiaDialog.setView(messageView);
		zaldatiaDialog.setSingleButton(context.getString(R.string.lbl_ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				zaldatiaDialog.dismiss();
			}
		});
		zaldatiaDialog.show();
	}

	/**
	 * Pressing OK dismisses the dialog and also finishes the activity, closing the screen once the
	 * user acknowledges the message.
	 */
	public static void showSipTerminationDialog(final Activity activity, String heading, String message) {
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageView = layoutInflater.inflate(R.layout.dialog_message, null);
		TextView headingTextView = (TextView) messageView.findViewById(R.id.tv_dialog_heading);
		TextView messageTextView = (TextView) messageView.findViewById(R.id.tv_dialog_message);

		headingTextView.setText(heading);
		messageTextView.setText(message);

		final ZaldatiaDialog zaldatiaDialog = new ZaldatiaDialog(activity);
		zaldatiaDialog.setView(messageView);
		zaldatiaDialog.setSingleButton(activity.getString(R.string.lbl_ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				zaldatiaDialog.dismiss();
				activity.finish();
			}
		});
		if (!activity.isFinishing()) {
			zaldatiaDialog.show();
		}
	}

	/**
	 * Compact agent, for example "S19,v2.1,s1.x" for API 19 and versionName 2.1; unlike
	 * getUserAgent it uses SDK_INT and omits the app name.
	 */
	public static String getSipUserAgent(Context context) {
		StringBuilder userAgentBuffer = new StringBuilder();
		userAgentBuffer
		.append("S")
		.append(Build.VERSION.SDK_INT)
		.append(",v")
		.append(getAppVersion(context))
		.append(",s1.x");
		return userAgentBuffer.toString();
	}

	/**
	 * Returns the package versionName, or the empty string when the package lookup throws.
	 */
	public static String getAppVersion(Context context) {

		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Returns the numeric versionCode as text, or "0" when the lookup throws.
	 */
	public static String getAppBuildStamp(Context context) {
		int buildNumber = 0;
		try {
			buildNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Integer.toString(buildNumber);
	}

	/**
	 * Merges the receivers for intentFlterString with the activities for actionStr, so a package
	 * can appear twice. With needFullName set, the list holds raw package names with no filtering.
	 * Otherwise this app and system apps are skipped. The package com.landeto.app.ui gets the
	 * old_zaldatia label instead of its own.
	 */
	public static CompetitorList getCompetitorReceiversAndActivityNames(Context context, String intentFlterString, String actionStr, boolean needFullName) {

		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(intentFlterString);
		// Receiver and activity results both fill ResolveInfo.activityInfo, which is why the loop
		// below reads that one field for every entry of the merged list.
		List<ResolveInfo> list = pm.queryBroadcastReceivers(intent,
				PackageManager.GET_RECEIVERS);

		Intent intentActivityNOtSTarted = new Intent();
		intentActivityNOtSTarted.setAction(actionStr);
		List<ResolveInfo> listActivityNotStatred = pm.queryIntentActivities(intentActivityNOtSTarted, 0);

		list.addAll(listActivityNotStatred);
		CompetitorList nameList = new CompetitorList();
		for (ResolveInfo info : list) {
			if(needFullName) {
				nameList.add(info.activityInfo.packageName);
			}
			else {
				if (info.activityInfo.packageName.equals("com.landeto.app") || (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
					continue;
				if (info.activityInfo.packageName.equals("com.landeto.app.ui")) {
					nameList.add(context.getString(R.string.old_zaldatia, context.getString(R.string.app_name)));
					continue;
				} else {
					// loadLabel gives the user-visible application name for the package.
					nameList.add(info.activityInfo.applicationInfo.loadLabel(pm).toString());
				}
			}
		}
		return nameList;
	}

	/**
	 * Handles tel:, sms: and smsto: URIs by cleaning their scheme-specific part, and content: URIs
	 * through a contacts lookup; other schemes and missing data return null.
	 */
	public static String getPhoneNumberFromIntentData(Context context, Intent intent, boolean isGoogleVoice) {
		String phone = null;
		Uri data = intent.getData();
		if(data != null) {
			if (data.getScheme().equalsIgnoreCase("tel")) {
				// Example: "tel:555-1234" has scheme-specific part "555-1234", which is cleaned to
				// "5551234".
				phone = excludeDashesFromNumber(data.getSchemeSpecificPart());
			} else if (data.getScheme().equalsIgnoreCase("content")) {
				// The last path segment is used as a row id in the contacts Data table, and NUMBER
				// is read from the first row returned.
				String id = data.getLastPathSegment();
				Uri uri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, Uri.encode(id));
				Cursor cursor = context.getContentResolver().query(uri, new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
				try {
					if (cursor != null && cursor.moveToFirst()) {
						phone = excludeDashesFromNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
					} 
				} finally {
					// Runs in finally, so the cursor is closed even when reading the column
					// throws.
					if(cursor != null) {
						cursor.close();
						cursor = null;
					}
				}
			} else if(data.getScheme().equalsIgnoreCase("smsto") || data.getScheme().equalsIgnoreCase("sms")) {
				phone = excludeDashesFromNumber(data.getSchemeSpecificPart());
			}
		}
		
		return phone;
	}

	/**
	 * getPreferredActivities is called with this app's own package name, so it only reports
	 * preferred activities of this package that match the action and categories; any entry found
	 * means this app is the chosen default.
	 */
	public static boolean isZaldatiaDefaultAppForIntent(Context context, Intent intent) {

		/* make our intent filter */
		IntentFilter intentFilter = new IntentFilter(intent.getAction());

		/* add the given category (if any) to the filter */
		if (intent.getCategories() != null)
			for (String s : intent.getCategories())
				intentFilter.addCategory(s);

		/* construct a list of suitable filters */
		List<IntentFilter> intentList = new ArrayList<IntentFilter>();
		intentList.add(intentFilter);

		/* construct a list of suitable activities */
		List<ComponentName> prefActList = new ArrayList<ComponentName>();

		/* get the package manager */
		PackageManager pm = context.getPackageManager();

		/* get the preferred activities */
		pm.getPreferredActivities(intentList, prefActList, context.getPackageName());

		/* loop through the preferred activities */
		for (ComponentName cn : prefActList) {
			/* return true if our package name matches the component package name */
			if (cn.getPackageName().equalsIgnoreCase(context.getPackageName()))
				return true;
		}

		/* return false if no preference matched */
		return false;
	}

	// Flag to determine if next call is free or not
	public static boolean isFreeCallPossible(Context context, boolean isLowVersion) {

		// Free when Wi-Fi calling is enabled and Wi-Fi is connected, or mobile-data calling is
		// enabled and the network qualifies; isLowVersion picks the data-plan check instead of the
		// high-speed mobile check.
		return ((ZaldatiaPreference.getWifiCalling(context) && NetworkUtils.isWifiConnected()) || 
				(ZaldatiaPreference.getMobileDataCalling(context) && (isLowVersion ? NetworkUtils.isDataPlanAvailable() :NetworkUtils.isHighSpeedMobileNetworkAvailable())));
	}

	/**
	 * Parses a query string into a Bundle. Example: "a=1&b&c=x=y" yields only a=1, because "b"
	 * splits into one part and "c=x=y" into three, and only pairs of exactly two are kept. A
	 * repeated key keeps its last value. Null input gives an empty Bundle.
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			String array[] = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				if(v.length==2)
					params.putString(URLDecoder.decode(v[0]),
							URLDecoder.decode(v[1]));
			}
		}
		return params;
	}


	public static boolean getBooleanFromString(String string) { 
		boolean value; 
		// Case-insensitive: "1", "y", "Y", "TRUE" and "true" give true; null and every other
		// string give false.
		value = "1".equalsIgnoreCase(string) || "Y".equalsIgnoreCase(string) || "TRUE".equalsIgnoreCase(string);
		return value;
	}

	public static String getLanguageCode(Context context) {
		// Read from a string resource, so the code follows the resource set that matches the
		// current locale.
		return context.getString(R.string.language);
	}

	/**
	 * Linear scan of installed applications for an exact package-name match, so appName must be a
	 * package name rather than a label.
	 */
	public static boolean isPhoenixInstalled(Context context, String appName) {
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);

		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.equals(appName)) return true;
		}
		return false;
	}
	
	/**
	 * Returns the usercache directory path with a trailing slash, or null when anything throws,
	 * including when getExternalCacheDir returns null because external storage is unavailable.
	 */
	public static String getUserCacheDir(Context context) {
		String path = null;
		try {
			File fd = new File(context.getExternalCacheDir().getAbsolutePath()+ "/usercache");
			if(!fd.exists()) fd.mkdir();
			path = fd.getAbsolutePath() + "/";

		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return path;
	}
	
	/**
	 * Instance method, unlike the rest of the class; it gets the input method service from the
	 * static Zaldatia.context, not from the view.
	 */
	public void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)Zaldatia.context.
				getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Acts only when the contacts-copied flag is set: it starts the contacts observer service,
	 * then marks a sync as running and launches a ContactSyncTask. Otherwise it does nothing.
	 */
	public static void checkSynconLoginSuccessfull() {
		boolean copied = ZaldatiaPreference.getBoolean("zaldatia_contacts_copied",false);
		if(copied) {
			registerForContactsChange();
			Logger.i("Sending contacts to server");
			postOnServer();
		}
		
	}
	private static void registerForContactsChange() {
		Zaldatia.context.startService(new Intent(Zaldatia.context, ContactsObserverService.class));
	}
	
	private static void postOnServer() {
		ZaldatiaPreference.putBoolean("zaldatia_contacts_syncing", true);
		new ContactSyncTask(null,Zaldatia.context).execute();
	}
	
	/**
	 * Nothing is cleared when Zaldatia.context is null. Otherwise preferences, call history, both
	 * message tables, chat cache, notifications, social tokens and emoji packages are wiped in
	 * sequence, with no exception handling, so a throw in one step leaves the later steps undone.
	 */
	public static void clearOldUserData() {
		if(Zaldatia.context != null) {
			ZaldatiaPreference.clearAllNotRequiredPrefs();
			ServiceFactory.getInstance().getLogContentService().deleteCallHistory(Zaldatia.context);
			DBWrapper.getInstance().clearTable("message_history");
			DBWrapper.getInstance().clearTable("message_info");
			ChatORMManager.getInstance().clearAllCache();
			SystemServicesUtil.getInstance().getNotificationManager().cancel(104);			
			ZaldatiaPreference.saveTwitterAuthToken(Zaldatia.context,null);
			FacebookPreference.saveFacebookAccessToken(null, Zaldatia.context);
			SystemServicesUtil.getInstance().cancelAllNotifications();
			EmoticonHelper.getInstance(Zaldatia.context).deletePackagesFromEmojiCacheAndDirectory();
		}
	}
	
	public static void setAlpha(View v, float pAlpha)
	{
		// A zero-length AlphaAnimation with fillAfter keeps the view drawn at pAlpha; it changes
		// only how the view is drawn, not the view's own alpha property.
		AlphaAnimation alpha = new AlphaAnimation(pAlpha, pAlpha);
		alpha.setDuration(0); // Make animation instant
		alpha.setFillAfter(true); // Tell it to persist after the animation ends

		v.startAnimation(alpha); // Apply it to the view
	}

	// Combines the key parts stored in the string resources by XOR-ing their hex digits
	public static String getE_K(Context context){

		String m_1			= context.getResources().getString(R.string.m_1);

		String c_2			= context.getResources().getString(R.string.c_2);

		String c_3			= context.getResources().getString(R.string.c_3);

		String c_4			= context.getResources().getString(R.string.c_4);

		String c_5			= context.getResources().getString(R.string.c_5);

		String c_6			= context.getResources().getString(R.string.c_6);

		String c_7			= context.getResources().getString(R.string.c_7);

		String m_2			= context.getResources().getString(R.string.m_2);

		// Concatenates six xorHex results in a fixed order: m_1 paired with c_2 through c_6, then
		// c_7 paired with m_2. Each first string sets its chunk length.
		return xorHex(m_1, c_2) + xorHex(m_1, c_3) + xorHex(m_1, c_4) + 

		xorHex(m_1, c_5) + xorHex(m_1, c_6) + xorHex(c_7, m_2);
	}


	/**
	 * Output length follows a, and b must be at least as long or charAt throws. Example:
	 * xorHex("0F", "FF") gives "F0", since 0^F is F and F^F is 0. Output is always uppercase,
	 * whatever case the input uses.
	 */
	private static String xorHex(String a, String b){

		char[] chars = new char[a.length()];

		for(int i = 0; i < chars.length; i++){
			chars[i] = toHex(fromHex(a.charAt(i)) ^ fromHex(b.charAt(i)));
		}

		return new String(chars);
	}

	/**
	 * Any character outside 0-9, A-F and a-f throws IllegalArgumentException, which getE_K does
	 * not catch.
	 */
	private static int fromHex(char c){
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'A' && c <= 'F') return c - 'A' + 10;
		if (c >= 'a' && c <= 'f') return c - 'a' + 10;

		throw new IllegalArgumentException();
	}

	private static char toHex(int nybble){
		// An XOR of two values in 0-15 stays in 0-15, so from xorHex this check never trips.
		if (nybble < 0 || nybble > 15){
			throw new IllegalArgumentException();
		}
		return "0123456789ABCDEF".charAt(nybble);
	}
	
	/**
	 * Looks only at the most recent task: true when its top activity belongs to another package,
	 * false when the task list is empty or the app's own activity is on top.
	 */
	public boolean isApplicationSentToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);

		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
    }

}
