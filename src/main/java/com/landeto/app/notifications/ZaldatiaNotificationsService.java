/*
 * On each intent it receives, the service works out the status notification afresh from the login
 * and status-bar preferences, the service on/off setting, SIP registration, airplane mode,
 * network, operator and push registration state. It either cancels the notification under the
 * status ID or builds a title and message for the current situation and posts them under that same
 * ID, replacing the previous notification. IntentService handles intents one at a time on its
 * worker thread, so repeated triggers simply check the state again.
 */
package com.landeto.app.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.c2dm.C2DMessaging;
import com.landeto.app.ui.Splash;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.zaldatia.sip.VSipManager;

public class ZaldatiaNotificationsService extends IntentService {
	
	/**
	 * Fetched again at the start of every handled intent.
	 */
	NotificationManager notificationManager;

public ZaldatiaNotificationsService(){
	super("Zaldatia Notifications Service");
}
	
	@Override
	protected void onHandleIntent(Intent paramIntent) {
		notificationManager = SystemServicesUtil.getInstance().getNotificationManager();

		// Hide the status bar icon if user logged out
		if (!ZaldatiaPreference.isLoggedIn(this) ||
				!ZaldatiaPreference.shouldShowStatusBarIcon(this)) {
			// Logged out or icon disabled: remove any status notification and do nothing more.
			notificationManager.cancel(NotificationIds.NOTIFICATION_STATUS);
			return;
		}
		
		VSipManager sipManager = VSipManager.getInstance();
		
		boolean sipRegStatus     = sipManager.isSipRegistered();      // Check SIP registration status
		boolean zaldatiaServiceOn  = ZaldatiaPreference.isZaldatiaServiceOn(this);    // Zaldatia service On/off
		int notificationIcon     = getApplicationInfo().icon;
		String title             = "";
		String message           = "";
		String packageName       = getString(R.string.app_name);
		String zaldatiaServiceStatus = "";
		
		// zaldatia off
		if(!zaldatiaServiceOn) {
			// Service off: the notification is removed, and because the notify call sits in the
			// else branch, nothing is posted.
			notificationManager.cancel(NotificationIds.NOTIFICATION_STATUS);
		} else {
			// Every branch below replaces both values, so these defaults never reach the
			// notification.
			title = getString(R.string.notif_zaldatia_on_offline, packageName);
			message = getString(R.string.internation_calls_intercepted,getString(R.string.app_name));
			
			
			// Always the on string here, since this branch runs only when the service is on; the
			// Wi-Fi check below compares against it.
			zaldatiaServiceStatus = (zaldatiaServiceOn) ? getString(R.string.on) : getString(R.string.off);
			// Check Airplanemode On / Off
			if(NetworkUtils.isAirplaneModeOn(this)) {
				
				// In airplane mode, a SIP registration comes first, then Wi-Fi together with push
				// registration, and otherwise the offline-in-flight text is shown.
				if(sipRegStatus) {
					/* 
					 * Title : notif_zaldatia_on_online
					 * Msg: Call in progress
					 * */
					
					title = getString(R.string.notif_zaldatia_on_online, packageName, getString(R.string.lbl_wifi));
					message = getString(R.string.notif_call_in_progress);
					
				} else if(NetworkUtils.isWifiConnected() && C2DMessaging.isC2dmRegistered(this)){
					/*Title: notif_fligh_mode_zaldatia_online
					 * Msg: internation_calls_intercepted
					 */
					
					title = getString(R.string.notif_fligh_mode_zaldatia_online, packageName);
					message = getString(R.string.internation_calls_intercepted);
					
				} else {
					/*Title : notif_fligh_mode_zaldatia_offline
					 *Msg: notif_wifi_off_message
					 * 
					 */
					
					title = getString(R.string.notif_fligh_mode_zaldatia_offline, packageName);
					message = getString(R.string.notif_wifi_off_message, getString(R.string.lbl_wifi));
				}
			} else {
				// Outside airplane mode, a registered SIP session shows call in progress, labelled
				// Wi-Fi or mobile data by the type of the application's SIP network.
				if(sipRegStatus) {
					// title : notif_zaldatia_on_online
					//message : Call in progress
					
					if(getActiveNetworkInfo() == ConnectivityManager.TYPE_WIFI && zaldatiaServiceStatus.equals(getString(R.string.on))) {
						
						title = getString(R.string.notif_zaldatia_on_online, packageName, getString(R.string.lbl_wifi));
						message = getString(R.string.notif_call_in_progress);
					} else {
						title = getString(R.string.notif_zaldatia_on_online, packageName, getString(R.string.lbl_mobile_data));
						message = getString(R.string.notif_call_in_progress);
					}
					
				} else {
					NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
					
					// With no operator, the standby no-SIM text is shown unless push registration
					// or the data plan is missing, in which case the not-intercepted text replaces
					// it.
					if(!NetworkUtils.isOperatorAvailable()) {
						
						title = getString(R.string.app_standby_no_sim, packageName);
						message = getString(R.string.internation_calls_intercepted, getString(R.string.app_name));
						
						if(!C2DMessaging.isC2dmRegistered(this) || !NetworkUtils.isDataPlanAvailable()) {
							
							title = getString(R.string.notif_no_sim_zaldatia_online, packageName);
							message =  getString(R.string.internation_calls_not_intercepted);
						}
						
					}
					else if (C2DMessaging.isC2dmRegistered(this) && NetworkUtils.isDataPlanAvailable()) {
						
						// Title : app_standby
						// Message : notif_ready_to_make_call
						title = getString(R.string.app_standby, packageName);
						message = getString(R.string.notif_ready_to_make_call);
						
						if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI){
							
						} else {
							//Mobile
						}
						
					} 
					else {
						/* Title : notif_zaldatia_on_offline
						 * Message : internation_calls_not_intercepted
						 */
						
						title = getString(R.string.notif_zaldatia_on_offline, packageName);
						message = getString(R.string.internation_calls_not_intercepted);
					}
				}
			}
			// Built with the legacy Notification constructor and setLatestEventInfo; FLAG_NO_CLEAR
			// stops clear-all from removing it.
			if (Zaldatia.showNotifications()) {
                Notification notification = new Notification(notificationIcon, title, System.currentTimeMillis()); 
				notification.flags |= Notification.FLAG_NO_CLEAR;
				Intent notificationIntent = new Intent(this, Splash.class);
				// The current time, cut to an int, serves as request code so each PendingIntent is
				// distinct, and FLAG_CANCEL_CURRENT replaces any matching one; tapping opens
				// Splash.
				PendingIntent contentIntent = PendingIntent.getActivity(
						this, 
						(int) System.currentTimeMillis(), 
						notificationIntent, 
						PendingIntent.FLAG_CANCEL_CURRENT);
				notification.setLatestEventInfo(
						ZaldatiaNotificationsService.this, 
						title, 
						message, 
						contentIntent);
		    	notificationManager.notify(NotificationIds.NOTIFICATION_STATUS, notification);
			}
		}
	}
	
	
	/**
	 * Returns the connectivity type of the application's SIP network, or 1 when there is none;
	 * ConnectivityManager.TYPE_WIFI is 1, so having no network counts as Wi-Fi.
	 */
	private int getActiveNetworkInfo(){
		int type =    1; // Default wifi
		
		NetworkInfo activeNetwork = ((Zaldatia) getApplication()).getActiveNetworkForSip();
		
		if(activeNetwork != null) {
			type = activeNetwork.getType();
		}
		
		return type;
	}
	
	
	private boolean isSipRegistered(){
		return ((Zaldatia)getApplication()).isSipRegisterd();
		
	}
	


}
