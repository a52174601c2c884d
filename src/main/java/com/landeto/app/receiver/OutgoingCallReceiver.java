/*
 * Intercepts dialled calls when the intercept preference is on and the user is logged in. It asks
 * CallUtil whether the number can be routed through the app, and for certain call types it cancels
 * the operator call and opens an app screen that offers or places the call. onReceive stores the
 * number, settings, application object and routing decision in fields that fireCallOptionsIntent
 * then reads, so onReceive must run first. Whenever both preference checks pass, onReceive leaves
 * the application's capture flag set to true.
 */
package com.landeto.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.landeto.app.Zaldatia;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.ZaldatiaUtil;

import resource.whitelabel.vender.AppVenderResource;

public class OutgoingCallReceiver extends BroadcastReceiver {
	/**
	 * Dialled number with dashes removed; originalNumber keeps the text as received, and both
	 * travel in the launched intent.
	 */
	private String phoneNumber;
	private String originalNumber;
	private SharedPreferences settings;
    /**
     * Kept in a field so fireCallOptionsIntent can attach it to the intent as an extra.
     */
    CallUtil.RoutingDecision routingDecision;
    CallUtil callUtil;
    private Zaldatia zaldatia;
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		zaldatia =(Zaldatia) context.getApplicationContext();
		settings = PreferenceManager.getDefaultSharedPreferences(zaldatia);
		if (settings.getBoolean(context.getString(AppVenderResource.string.intercept_operator_call_key_pref), false)
				        && settings.getBoolean("isLoggedIn", false))
		 {	
			originalNumber = phoneNumber = intent
					.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			// An empty number is let through unchanged, but capture is still re-enabled for the
			// next call.
			if(TextUtils.isEmpty(phoneNumber)) {
				 zaldatia.setCaptureCall(true);
				return;
			}
			phoneNumber = ZaldatiaUtil.excludeDashesFromNumber(phoneNumber);
			// When the application has turned capture off, the call is not examined, and capture
			// is turned back on afterwards.
			if (zaldatia.shouldCaptureCall()) {
				// Routing and call type use the E.164 form, while the launched intent carries the
				// dash-free number.
				String convertedNumber = CallUtil.convertToE164(context, phoneNumber);
				callUtil = new CallUtil(zaldatia, convertedNumber);
				routingDecision = callUtil.shouldZaldatiaRout();
		        if (routingDecision.isRoutable()) {
		        	int calltype = callUtil.calculateCallType(zaldatia, convertedNumber, zaldatia.isCallFromApp(),
		        	        (routingDecision == null || !(routingDecision.isRoutable())) ? false : true);
		        	// Operator call types that are offered to the user
		        	switch (calltype) {
					// Types 2, 4 and 6 are sent with callFrom true and types 9 to 11 with false;
					// any other type lets the operator call proceed.
					case 2:		
					case 4:		
					case 6:
						fireCallOptionsIntent(calltype, true);
						break;
                    case 9:
                    case 10:
                    case 11:
                    	fireCallOptionsIntent(calltype, false);
                    	break;
					}	        	
		        }
			}
			zaldatia.setCaptureCall(true);
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
	 * context rather than from an activity.
	 */
	private static Intent createIntent(String action, String pPhoneNumber, String originalNumber) {
		Intent activityIntent =new Intent();
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activityIntent.setAction(action);
		activityIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, pPhoneNumber);
		activityIntent.putExtra("original_number", originalNumber);
		return activityIntent;
	}

	public void fireCallOptionsIntent(int call_type, boolean callFrom) {
		Intent intent;
		// With always-ask on, which is the default, the options screen is opened; otherwise the
		// direct-call action is used.
		if (settings.getBoolean(zaldatia.getString(AppVenderResource.string.always_ask_intercept_key_pref), true)) {
			intent = createIntent("com.landeto.app.action.OUTGOING_CALL_OPTIONS", phoneNumber, originalNumber);			
		}
		else
			intent = createIntent("com.landeto.app.action.OUTGOING_CALL_DIRECT", phoneNumber, originalNumber);

		// Contact name looked up by the dash-free number, falling back to the unknown-contact
		// label.
		String name = ServiceFactory.getInstance().getContactsContentService().getContactName(zaldatia.getApplicationContext(), phoneNumber);
		if (TextUtils.isEmpty(name))
			name = zaldatia.getString(AppVenderResource.string.contact_name_unknown);
		intent.putExtra("name_key", name);
		intent.putExtra("call_from_receiver", callFrom);
		intent.putExtra("call_type", call_type);
		intent.putExtra("should_zaldatia_routing_decision", routingDecision);
		zaldatia.startActivity(intent);
		// A null result cancels the operator's outgoing call, and aborting stops later receivers
		// from seeing the broadcast.
		setResultData(null);
		abortBroadcast();
	}
}
