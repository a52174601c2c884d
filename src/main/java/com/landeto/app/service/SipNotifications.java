/*
 * Posts and cancels the SIP service's status-bar notifications and broadcasts registration
 * changes. Missed calls use id 101: the count from the call log and the contact name build one
 * notification that opens the recents tab. The ongoing call uses id 102: one Notification object
 * is created lazily and then shared by the call and disconnecting methods, which only swap its
 * text and tap intent. A static flag makes the first instance created in the process clear the
 * call notification. The cancel methods remove notifications by id.
 */
package com.landeto.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.landeto.app.R;
import com.landeto.app.log.Logger;
import com.landeto.app.notifications.ZaldatiaNotificationsService;
import com.landeto.app.ui.SipCallScreen;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.StringUtils;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.zaldatia.sip.VSipCall;

/**
 * This class manages sip notifications
 */
public class SipNotifications {
    /**
     * Context used to start services, send broadcasts, resolve strings and build PendingIntents.
     */
    private Context sipService;
    private NotificationManager notificationManager;
    private Notification missedCallNotification;
    /**
     * Created on first use and kept for the life of the instance, so its icon, ticker and flags
     * come from whichever call method ran first.
     */
    private Notification inCallNotification;

    /**
     * Static, so it is shared by every instance: only the first constructor run in the process
     * clears notifications.
     */
    private static boolean isInit = false;

    public SipNotifications(Context context) {
        sipService = context;
        notificationManager = SystemServicesUtil.getInstance().getNotificationManager();
        if (!isInit) {
            cancelAll();
            cancelCalls();
            isInit = true;
        }
    }

    /**
     * Posts no notification itself; it starts the notifications service and then broadcasts
     * REGISTRATION_CHANGED with the status as a boolean extra.
     */
    public synchronized void notifyAccountRegistration(boolean isSipRegistered) {
        Logger.d("Account registration Notifications.");
        sipService.startService(new Intent(sipService, ZaldatiaNotificationsService.class));
        Intent intent = new Intent("com.landeto.app.service.REGISTRATION_CHANGED");
        intent.putExtra("sipAccountRegistrationStatus", isSipRegistered);
        sipService.sendBroadcast(intent);
    }

    /**
     * Notify user about new missed call
     */
    public void showNotificationForMissedCall(String numnber) {
        Intent notificationIntent;
        PendingIntent contentIntent;        
        
        // The default is true, so a missing preference counts as enabled.
        boolean blNotification = ZaldatiaPreference.getBoolean("call-notification", true);
        
        if (!blNotification) {
            Logger.d("Missed call notification is not enabled");            
        }
        else
        {
        	Logger.d("Missed call notification is enabled");
        	
        	notificationManager = SystemServicesUtil.getInstance().getNotificationManager();
            // A count of zero or less posts nothing, and any earlier missed-call notification is
            // left unchanged.
            int missedCallCount =  ServiceFactory.getInstance().getLogContentService().getMissedCallCount(sipService);

            if (missedCallCount > 0) {
                int icon = R.drawable.missed_call_notification_icon;
                String name = ServiceFactory.getInstance().getContactsContentService().getContactName(sipService, numnber);

                StringBuffer tickerText = new StringBuffer();
                StringBuffer contentTitle = new StringBuffer();
                contentTitle.append(sipService.getString(R.string.app_name));
                
                // With a count of 3, the text is "3 " plus the plural string and the title is just
                // the app name. With a count of 1, it is the singular string and the title becomes
                // "app name - contact name".
                tickerText.append(missedCallCount).append(" ");
                if (missedCallCount>1) {                   
                    tickerText.append(sipService.getString(R.string.missed_calls));
                } else {                   
                    tickerText.append(sipService.getString(R.string.missed_call));                    
                    contentTitle.append(" - " + name);
                }
                
                missedCallNotification = new Notification(icon, contentTitle, System.currentTimeMillis());
                // Alerts only once per post, shows lights, and is removed when tapped.
                missedCallNotification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                missedCallNotification.defaults |= Notification.DEFAULT_LIGHTS;
                missedCallNotification.defaults |= Notification.DEFAULT_SOUND                        
                        ;
        
                notificationIntent = new Intent(sipService, ZaldatiaMain.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra(IntentExtraKeys.EXTRA_OPEN_RECENTS_HISTORY_TAB, true);
                // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so the tap
                // always carries the current extras.
                contentIntent = PendingIntent.getActivity(sipService, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
                missedCallNotification.setLatestEventInfo(sipService, contentTitle, tickerText, contentIntent);
                // Id 101 is the same one cancelMissedCalls uses, so a new post replaces the old
                // one.
                notificationManager.notify(101, missedCallNotification);
            }
        }
    }

    public void cancelRegisters() {
        notificationManager.cancel(100);
    }

    public void cancelCalls() {
        notificationManager.cancel(102);
    }

    public void cancelMissedCalls() {
        notificationManager.cancel(101);
    }

    public void cancelAll() {
    }

    /**
     * Shows the ongoing call notification
     */
    public void showNotificationForCall(VSipCall pCurrentCallInfo) {
        int icon = android.R.drawable.stat_sys_phone_call;
        CharSequence tickerText = sipService.getString(R.string.call);
        long when = System.currentTimeMillis();

        if (inCallNotification == null) {
            inCallNotification = new Notification(icon, tickerText, when);
            inCallNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        }

        Intent notificationIntent = new Intent(sipService, SipCallScreen.class);
        notificationIntent.putExtra("callIdExtra", (pCurrentCallInfo.getId()));
        // 1 means outgoing, 0 means incoming, and -1 means any other call type.
        int callState = -1;
        if(pCurrentCallInfo.getCallType()== VSipCall.CallType.Outgoing)
            callState = 1;
        else if(pCurrentCallInfo.getCallType()== VSipCall.CallType.Incoming)
            callState = 0;
        notificationIntent.putExtra("call_state",callState);
        notificationIntent.putExtra("free_call",pCurrentCallInfo.isSipTerminated());
        notificationIntent.putExtra("notification_call",true);
        // SINGLE_TOP lets a call screen that is already on top take the intent instead of stacking
        // a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(sipService, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        inCallNotification.setLatestEventInfo(sipService,
                sipService.getString(R.string.calling),
                StringUtils.extractNumberFromSipUri(pCurrentCallInfo.getRemoteContactNumber()),
                contentIntent);

        // Id 102 matches cancelCalls, so each update replaces the notification in place.
        notificationManager.notify(102, inCallNotification);
        Logger.d("showNotificationForCall():" + pCurrentCallInfo.getId());
    }

    /**
     * Shows the call disconnecting notification
     */
    public void showNotificationForDisconnecting(VSipCall pCurrentCallInfo) {
        int icon = android.R.drawable.stat_sys_phone_call;
        CharSequence tickerText = sipService.getString(R.string.call_disconnecting);
        long when = System.currentTimeMillis();

        if (inCallNotification == null) {
            inCallNotification = new Notification(icon, tickerText, when);
            inCallNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        }

        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(sipService, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Only the title, the number taken from the SIP URI and the tap intent change; the flags
        // stay as they were on the shared notification.
        inCallNotification.setLatestEventInfo(sipService,
                sipService.getString(R.string.call_disconnecting),
                StringUtils.extractNumberFromSipUri(pCurrentCallInfo.getRemoteContactNumber()),
                contentIntent);

        notificationManager.notify(102, inCallNotification);
        Logger.d("showNotificationForCall():" + pCurrentCallInfo.getId());
    }
}
