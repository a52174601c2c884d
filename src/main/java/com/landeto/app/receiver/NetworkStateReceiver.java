/*
 * Reacts to connectivity, data-state, boot and airplane-mode broadcasts. On each one it starts the
 * notifications service and starts or stops the IM connection to match the login, quit and
 * connection preferences. It also refreshes the SIP registration notification on airplane-mode
 * changes and sends a local broadcast when no data plan is available. IM is started or stopped
 * only when the vendor resource should_enable_im_on_foreground is true.
 */
package com.landeto.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.landeto.app.Zaldatia;
import com.landeto.app.log.Logger;
import com.landeto.app.notifications.ZaldatiaNotificationsService;
import com.landeto.app.service.SipNotifications;
import com.landeto.app.template.StartModuleImpl;
import com.landeto.app.template.VMUtilsImp;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ZaldatiaPreference;

import resource.whitelabel.vender.AppVenderResource;

public class NetworkStateReceiver extends BroadcastReceiver {
	/**
	 * Data-state action compared against the received action, alongside the connectivity and boot
	 * actions.
	 */
	private static final String ACTION_DATA_STATE_CHANGED = "android.intent.action.ANY_DATA_STATE";
	/**
	 * Local broadcast action sent when no data plan is available; LocalBroadcastManager delivers
	 * it only inside this app.
	 */
	public static final String ACTION_CONNECTIVITY_OFF_STATUS = "com.landeto.app.ui.action.CONNECTIVITY_OFF_STATUS";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.i("Wifi connectivity:" + NetworkUtils.getWifiSignalLevel(context));
		Logger.i("High speed mobile network connectivity:" + NetworkUtils.isHighSpeedMobileNetworkAvailable());
		Logger.i("Edge connectivity:" + NetworkUtils.isEdgeConnected());
		
		boolean shouldEnableIMonForeground = false; 
		// The flag stays false if reading the resource fails; parseBoolean gives true only for the
		// text true, ignoring case.
		try{
		shouldEnableIMonForeground = Boolean.parseBoolean(context.getString(AppVenderResource.string.should_enable_im_on_foreground));
		}catch(Exception e){}
		Zaldatia zaldatia = (Zaldatia) context.getApplicationContext();
		ZaldatiaPreference prefWrapper = new ZaldatiaPreference(context.getApplicationContext());
		String intentaction = intent.getAction();
		// The notifications service is started on every broadcast, before the action is checked.
		context.startService(new Intent(context, ZaldatiaNotificationsService.class));
		
		// React to data state, connectivity and boot changes
		if (intentaction.equals(ACTION_DATA_STATE_CHANGED) || intentaction.equals(ConnectivityManager.CONNECTIVITY_ACTION) || intentaction.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Logger.d(">>> Data device change detected" + intentaction);
			
			StartModuleImpl startModule = new StartModuleImpl();
			VMUtilsImp vmUtils = new VMUtilsImp();
			//check if im connection can be started....if so start the service 
			if(ZaldatiaPreference.isLoggedIn(context) && prefWrapper.isValidConnectionForIncoming() && !prefWrapper.hasBeenQuit()) {
				Logger.d("Try to start service if not already started");
				if(shouldEnableIMonForeground)
					zaldatia.startIM();
			} else {
				//no valid connection for incoming....shutdown im connection 
				if (!prefWrapper.isValidConnectionForIncoming()) {
					if(shouldEnableIMonForeground)
						zaldatia.stopIM();
				}
			}
			Logger.d("<<< Data device change detected");
		}
		
		if (intentaction.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
			SipNotifications sipNotifications = new SipNotifications(context);
			// Re-posts the SIP account registration notification with the current registration
			// state.
			sipNotifications.notifyAccountRegistration(((Zaldatia)(context.getApplicationContext())).isSipRegisterd());
		} 
		
		// Checked for every action, so any of these broadcasts while no data plan is available
		// triggers the local connectivity-off event.
		if (!NetworkUtils.isDataPlanAvailable()) {
			Intent connectivityOffIntent = new Intent(ACTION_CONNECTIVITY_OFF_STATUS);
			LocalBroadcastManager.getInstance(context).sendBroadcast(connectivityOffIntent);
		}
	}
}
