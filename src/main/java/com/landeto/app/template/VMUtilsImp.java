package com.landeto.app.template;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.ActionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The default build's helpers: call feedback page, routing, call splash and the contact-sync
 * answer.
 */
public class VMUtilsImp implements IVMUtils {

	@Override
	public String getCallFeedBackUrl(Context context) {
		return context.getString(R.string.call_feedback_url, context.getString(R.string.domain));
	}

	/**
	 * Closes an open CallSplashScreen once the call screen is up.
	 */
	public static void endCallSplash(Context context) {
		context.sendBroadcast(new Intent(ActionUtils.ACTION_FINISH_CALL_SPLASH));
	}

	/**
	 * The selected country's service number is dialled over the mobile network; any other number
	 * goes on to the routing patterns.
	 */
	public static boolean isCallNeedToRout(Context context, boolean isSupportNumber) {
		return !isSupportNumber;
	}

	public static boolean isSuccessResponse(String response) {
		return getUserList(Zaldatia.getMainApplciationContext(), response) != null;
	}

	/**
	 * The app users of the answer by their index in it; empty when the answer is not a success.
	 */
	public static Map<Integer, String> parseResponseForUsers(String response) {
		Map<Integer, String> users = new HashMap<Integer, String>();
		List<String> list = getUserList(Zaldatia.getMainApplciationContext(), response);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				users.put(i, list.get(i));
			}
		}
		return users;
	}

	/**
	 * The app users of the answer, comma-separated, or null when there are none.
	 */
	public static String getUsers(Context context, String response) {
		List<String> list = getUserList(context, response);
		return list == null || list.isEmpty() ? null : TextUtils.join(",", list);
	}

	/**
	 * Reads the answer of contact_post_url (the contact discovery post), in the envelope style:
	 * {"ResponseCode":"<srvr_code_ok>","Response":{"users":["+4471234567",...]}}
	 * "users" holds the posted numbers, as posted, whose owners use the app. Any other
	 * ResponseCode, or a Response with a non-empty "error", is a failure and gives null.
	 */
	private static List<String> getUserList(Context context, String response) {
		if (response == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(response);
			if (!json.optString("ResponseCode").equals(context.getString(R.string.srvr_code_ok))) {
				return null;
			}
			JSONObject body = json.getJSONObject("Response");
			if (body.optString("error").length() > 0) {
				return null;
			}
			List<String> users = new ArrayList<String>();
			JSONArray array = body.optJSONArray("users");
			for (int i = 0; array != null && i < array.length(); i++) {
				users.add(array.getString(i));
			}
			return users;
		} catch (JSONException e) {
			Logger.e("contact sync answer: " + e.getMessage());
			return null;
		}
	}
}
