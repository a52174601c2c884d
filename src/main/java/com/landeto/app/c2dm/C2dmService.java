/*
 * Handles push-messaging intents of three kinds: registration callbacks, incoming messages and
 * retry alarms. Registration results are reported to the server on a shared background
 * HandlerThread while a partial wake lock is held. Failed registrations set an alarm that retries
 * after a delay that doubles each time. Incoming messages are routed by their messageType extra:
 * call pushes either start the SIP service or open a prompt, depending on network and calling
 * preferences. Missed-call pushes pull records into the call log and post a notification; chat and
 * marketing pushes post a notification, and country-list and friend-joined pushes start their own
 * work.
 */
package com.landeto.app.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.landeto.app.data.beans.DTKRegistrationResponse;
import com.landeto.app.data.beans.MissedCallServiceRequest;
import com.landeto.app.data.beans.MissedCallServiceResponse;
import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.log.Logger;
import com.landeto.app.notifications.ZaldatiaNotificationsService;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.service.SipService;
import com.landeto.app.service.interfaces.ILogContentService;
import com.landeto.app.ui.IncommingCallRoamingDialog;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.StringUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.country.CurrentLocation;
import com.zaldatia.utils.Ringer;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import resource.whitelabel.vender.AppVenderResource;

public class C2dmService extends IntentService {

    /**
     * Static, so the one executor thread is reused by later instances of this service in the same
     * process, and their queued tasks run one after another.
     */
    private static HandlerThread executorThread;
    /**
     * Created lazily by getExecutor; each instance wraps the shared executorThread looper.
     */
    private C2dmServiceExcutor mExecutor;

    private Context mContext;
    /**
     * Created in onCreate, which runs on the main thread, so it is bound to the main looper.
     */
    private Handler mHandler;

    /**
     * Action for an incoming push message; onHandleIntent sends it to onMessage.
     */
    private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

    // Extras in the registration callback intents.
    public static final String EXTRA_UNREGISTERED = "unregistered";

    public static final String EXTRA_ERROR = "error";

    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * Action of the broadcast that scheduleBackOff sets as an alarm; onHandleIntent answers it by
     * registering again.
     */
    private static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";

    // C2dm messageTypes
    private static final String MESSAGE_TYPE_CALL = "100";
    /**
     * The message type codes are compared with the messageType extra in onMessage; an unmatched or
     * missing type is ignored.
     */
    private static final String MESSAGE_TYPE_MISSED_CALL = "101";
    private static final String MESSAGE_TYPE_IM = "200";
    private static final String MESSAGE_TYPE_TOPUP = "301";
    private static final String MESSAGE_TYPE_MARKETING = "303";
    private static final String MESSAGE_TYPE_COUNTRYLIST_UPDATE = "401";

    private static final String MESSAGE_FRIEND_JOINED = "500";

    // ERROR_CODES
    public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    /**
     * Of these error codes, only SERVICE_NOT_AVAILABLE and ACCOUNT_MISSING change what
     * handleRegistration does.
     */
    public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
    public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
    public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
    public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
    public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";

    // others
    private static final String KEY_CALLER_ID = "callerid";
    /**
     * Keys read from the extras of incoming push intents.
     */
    private static final String KEY_MESSAGE_TYPE = "messageType";
    private static final String KEY_MESSAGE_NUMBER = "messageNumber";
    private static final String KEY_MESSAGE_MARKETING_TEXT = "marketingText";
    private static final String KEY_MESSAGE_MARKETING_TEXT_HEADING = "heading";
    private static final String KEY_MESSAGE_MARKETING_LINK = "link";
    private static final String KEY_MESSAGE_MARKETING_SHOW_LINK = "showLink";
    private static final String KEY_UPDATE_COUNTRY = "filever";
    private static final String KEY_UPDATE_COUNTRY_FORMAT = "fileformat";

    private static final String KEY_FJ_MESSAGE = "message";
    private static final String KEY_FJ_ALTERNATE_NUMBER = "alternateNumber";

    /**
     * Window in milliseconds (45 s) within which a repeated call push from the same caller is
     * dropped.
     */
    private static final long TTL_PUSH = 45000;

    /**
     * The sentinel "-1" means no remembered caller. Both fields are static, so duplicate detection
     * works across service instances in the same process.
     */
    private static String lastCallerID = "-1";
    private static long lastCallTime = System.currentTimeMillis();
    private NotificationManager notificationManager;
    /**
     * Partial wake lock that keeps the CPU running while executor tasks run, which can be after
     * onHandleIntent has returned.
     */
    private PowerManager.WakeLock c2dmWakeLock;
    private PowerManager powerManager;
    /**
     * URI that the current ringer was created for; it starts empty, so the first ringtone request
     * always creates a Ringer.
     */
    private String savedRingtoneUri = "";
    private Ringer ringer;

    public C2dmService() {
        super("c2dm service");

    }

    /**
     * Sets up the wake lock, notification manager and main-thread handler before any intent
     * arrives, since every handler relies on them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        c2dmWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "C2dmService.WakeLock");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mHandler = new Handler();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Any action other than the
     * three known ones is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.i("C2dmService-->onHandleIntent");

        if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {
            handleRegistration(intent);
        } else if (intent.getAction().equals(C2DM_INTENT)) {
            onMessage(intent);
        } else if (intent.getAction().equals(C2DM_RETRY)) {
            C2DMessaging.register(getApplicationContext());
        }

    }

    /**
     * Clears the stored registration id before anything else, so a stale id is never kept. It is
     * stored again only once the server accepts a new one. The branches are checked in order:
     * unregistered, then error, then a non-empty new id. An intent with none of these only clears
     * the id.
     */
    private void handleRegistration(final Intent intent) {
        final String registrationId = intent
                .getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);

        C2DMessaging.clearRegistrationId(this);

        if (unregistered != null) {

            // Server calls go to the executor thread so they can outlive onHandleIntent under the
            // wake lock.
            getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    updateRegistrationIdToServer(registrationId, false);
                }
            });
        }

        else if (error != null) {

            onError(error);

            // This comparison is case-sensitive, while the ACCOUNT_MISSING comparison below
            // ignores case.
            if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
                scheduleBackOff();

            } else if (ERR_ACCOUNT_MISSING.equalsIgnoreCase(error)) {

                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                Intent googleAccountAdderLauncherIntent = new Intent(this,
                        GoogleAccountAdderLauncher.class);
                googleAccountAdderLauncherIntent
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(googleAccountAdderLauncherIntent);
            }
        }

        else if (!TextUtils.isEmpty(registrationId)) {
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    updateRegistrationIdToServer(registrationId, true);
                }
            });
        }

    }

    /**
     * Logs every extra read as a string, then dispatches by type. Call, missed-call and chat
     * pushes need a logged-in user; marketing, top-up, country-list and friend-joined pushes are
     * handled either way.
     */
    private void onMessage(Intent intent) {

        Logger.i("C2dmService-->>onMessage");

        Bundle extras = intent.getExtras();
        StringBuffer buffer = new StringBuffer();
        buffer.append("c2dm received -->").append("\n");

        if (extras != null) {
            for (String key : extras.keySet()) {
                buffer.append(key).append(":").append(extras.getString(key));
                buffer.append("\n");
            }
        }

        Logger.d(buffer.toString());

        boolean loggedIn = ZaldatiaPreference.isLoggedIn(this);
        String messageType = intent.getExtras().getString(KEY_MESSAGE_TYPE);

        if (MESSAGE_TYPE_CALL.equalsIgnoreCase(messageType) && loggedIn) {
            handleCallMessage(intent);
        } else if (MESSAGE_TYPE_MISSED_CALL.equalsIgnoreCase(messageType)
                && loggedIn) {
            handleMissedCallMessage(intent);
        } else if (MESSAGE_TYPE_IM.equalsIgnoreCase(messageType) && loggedIn) {
            showMessageNotification(getResources().getString(AppVenderResource.string.notif_new_message), true);
        } else if (MESSAGE_TYPE_MARKETING.equals(messageType) ||
                MESSAGE_TYPE_TOPUP.equals(messageType)) {
            handleMarketingMessage(intent);
        } else if (MESSAGE_TYPE_COUNTRYLIST_UPDATE.equals(messageType)) {
            handleLiveUpdateMessage(intent);
        } else if (MESSAGE_FRIEND_JOINED.equals(messageType)) {
            handleFriendJoiningNotification(intent);
        }
    }

    /**
     * Sets a one-shot alarm for now plus the stored backoff, then doubles the stored value.
     * Example: a backoff of 4000 fires in 4 s and stores 8000, so the next failure waits 8 s and
     * then 16 s. ELAPSED_REALTIME_WAKEUP wakes the device, and reusing an equal PendingIntent
     * (request code 0, same action) replaces any pending alarm instead of adding one.
     */
    private void scheduleBackOff() {
        long backoff = C2DMessaging.getBackoff(this);

        Logger.d("Scheduling registration retry, backoff = " + backoff);
        Intent retryIntent = new Intent(C2DM_RETRY);
        PendingIntent retryPIntent = PendingIntent.getBroadcast(this,
                0 /* requestCode */, retryIntent, 0 /* flags */);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + backoff, retryPIntent);

        // Next retry should wait longer.
        backoff *= 2;
        C2DMessaging.setBackoff(this, backoff);
    }

    private void onError(String error) {

    }

    /**
     * Drops a repeat push for the same call. The caller must match lastCallerID, messageNumber
     * must be 2 or more, and fewer than 45 s must have passed. Example: caller X at t=0 is
     * remembered, and X with messageNumber 2 at t=10 s is ignored. The same push at t=50 s is
     * treated as a new call.
     */
    private void handleCallMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        String callerID = extras.getString(KEY_CALLER_ID).trim();
        Logger.i("callerID:" + callerID);
        Logger.i("lastCallerID:" + lastCallerID);

        if (lastCallerID.equals(callerID)) {
            if (extras.containsKey(KEY_MESSAGE_NUMBER)) {
                int messageNumber = Integer.parseInt(extras
                        .getString(KEY_MESSAGE_NUMBER));

                if (messageNumber >= 2
                        && (System.currentTimeMillis() - lastCallTime) < TTL_PUSH) {
                    Logger.i("Ignoring second push");
                    // Resetting the caller after a drop means a further push from that caller is
                    // handled as a new call.
                    lastCallerID = "-1";
                    return;
                } else {
                    Logger.i("Looks like a new call");
                }
            } else {
                Logger.i("Looks like a new call");
            }

        }

        // Recorded for every call that gets past the duplicate check, including ones that end in a
        // prompt.
        lastCallerID = callerID;
        lastCallTime = System.currentTimeMillis();

        boolean edgeCallingEnabled = false;
        try {
            // Boolean.parseBoolean returns true only for "true" in any case; the catch covers a
            // failure to read the resource.
            edgeCallingEnabled = Boolean
                    .parseBoolean(getString(AppVenderResource.string.should_enable_calling_on_edge));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The lowest network subtype accepted for calling: GPRS when calling on EDGE is allowed,
        // otherwise UMTS. The branches below compare info.getSubtype() against it.
        int minDataNetworkSubType = 0;
        if (edgeCallingEnabled) {
            minDataNetworkSubType = TelephonyManager.NETWORK_TYPE_GPRS;
        } else {
            minDataNetworkSubType = TelephonyManager.NETWORK_TYPE_UMTS;
        }

        NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
        boolean shouldStartService = false;
        // The first matching branch wins, so the order sets priority: Wi-Fi with Wi-Fi calling
        // off, mobile data with data calling off, a slow non-Wi-Fi link with EDGE calling off,
        // then roaming without roaming or data-calling permission. Each of these opens its own
        // prompt; only the last two cases can start the SIP service.
        if (NetworkUtils.isWifiConnected()
                && !ZaldatiaPreference.getWifiCalling(this)) {

            fireIncomingCallPrompt(
                    "com.landeto.app.action.INCOMMING_CALL_WIFI_PROMPT",
                    extras.getString(KEY_CALLER_ID));
        } else if (NetworkUtils.isMobileDataConnected()
                && !ZaldatiaPreference.getMobileDataCalling(this)) {

            fireIncomingCallPrompt(
                    "com.landeto.app.action.INCOMMING_CALL_MOBILE_DATA_PROMPT",
                    extras.getString(KEY_CALLER_ID));
        } else if (!edgeCallingEnabled
                && !NetworkUtils.isWifiConnected() && info != null
                && !NetworkUtils.isHighSpeedSubtype(info.getSubtype())) {
            fireIncomingCallPrompt(
                    "com.landeto.app.action.INCOMMING_CALL_SETTINGS_DISABLED_PROMPT",
                    extras.getString(KEY_CALLER_ID));
        } else if (NetworkUtils.isNetworkRoaming() && info != null
                && info.getSubtype() >= minDataNetworkSubType
                && (!ZaldatiaPreference.isDataRoamingAllowed(this) || !ZaldatiaPreference.getMobileDataCalling(this))) {
            fireIncomingCallPrompt(
                    "com.landeto.app.action.INCOMMING_CALL_ROAMING_PROMPT",
                    extras.getString(KEY_CALLER_ID));
        } else if (info != null
                && info.getSubtype() >= minDataNetworkSubType) {

            if (ZaldatiaPreference.getMobileDataCalling(this)) {
                shouldStartService = true;
            } else if (ZaldatiaPreference.getWifiCalling(this)) {
                shouldStartService = true;
            } else {

                fireIncomingCallPrompt(
                        "com.landeto.app.action.INCOMMING_CALL_MOBILE_DATA_PROMPT",
                        extras.getString(KEY_CALLER_ID));
            }

        } else {
            // Reached when there is no active network info or the subtype is below the minimum;
            // the service is started anyway.
            shouldStartService = true;
        }

        if (shouldStartService) {
            Intent intentOpen = new Intent(this, SipService.class);
            intentOpen.setAction("com.landeto.app.service.SipService.START_FOR_INCOMMING_CALL");
            startService(intentOpen);
        }

    }

    /**
     * The action string tells IncommingCallRoamingDialog which prompt to show, and the caller id
     * travels as EXTRA_PHONE_NUMBER. A new task is needed because the activity is started from a
     * service.
     */
    private void fireIncomingCallPrompt(String callPromptAction, String callerID) {
        Intent voipIntent = new Intent(this, IncommingCallRoamingDialog.class);
        voipIntent.setAction(callPromptAction);
        voipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        voipIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, callerID);
        startActivity(voipIntent);
    }

    private void handleMarketingMessage(Intent intent) {
        if (ZaldatiaPreference.isServiceUpdateMessagesEnabled(this)) {
            String headingText = intent.getExtras().getString(KEY_MESSAGE_MARKETING_TEXT_HEADING);
            String data = intent.getExtras().getString(KEY_MESSAGE_MARKETING_TEXT);
            String linkTag = "";
            if (!TextUtils.isEmpty(intent.getExtras().getString(KEY_MESSAGE_MARKETING_LINK))) {
                String link = intent.getExtras().getString(KEY_MESSAGE_MARKETING_LINK);
                if (!link.startsWith("http://") && !link.startsWith("https://"))
                    link = "http://" + link;
                String linkText = intent.getExtras().getString(KEY_MESSAGE_MARKETING_SHOW_LINK);
                linkTag = "<a href=\"" + TextUtils.htmlEncode(link) + "\">"
                        + TextUtils.htmlEncode(String.valueOf(linkText)) + "</a>";
            }
            saveMarketingMessage(headingText, data, linkTag);
        }

    }

    /**
     * Shows the notification first and then records the message under a conversation keyed by the
     * app name. If that conversation exists, its unread count goes up by one (3 becomes 4), it is
     * marked unseen and its update time is set to now. Otherwise a row is inserted and its id is
     * taken from the last path segment of the returned Uri. A history entry is then added to that
     * row in either case.
     */
    private void saveMarketingMessage(String headingText, String data, String linkTag) {
        showMessageNotification(data, false);
        int messageRowId;

        Date date = new Date();
        Cursor info = ServiceFactory.getInstance().getMessageContentService()
                .getMessageInfo(this, getString(AppVenderResource.string.app_name));

        if (info != null && info.moveToFirst()) {
            ContentValues values = new ContentValues();

            int unreadCount = info.getInt(info.getColumnIndex("unread_count"));
            values.put("last_update", date.getTime());
            values.put("unread_count", unreadCount + 1);
            values.put("seen", false);
            messageRowId = info.getInt(info.getColumnIndex("_id"));

            ServiceFactory.getInstance().getMessageContentService()
                    .updateMessageInfo(
                            this, values, messageRowId);
        } else {
            messageRowId = Integer.parseInt(ServiceFactory
                    .getInstance()
                    .getMessageContentService()
                    .insertMessageInfo(this, "",
                            getString(AppVenderResource.string.app_name), getString(AppVenderResource.string.app_name), 1, false,
                            date.getTime(), 2, -1, date.getTime(), false)
                    .getLastPathSegment());
        }

        ServiceFactory.getInstance().getMessageContentService()
                .insertMessageHistory(this, messageRowId, headingText, data,
                        2, false, linkTag, date.getTime(), "", 0, "normal", getString(AppVenderResource.string.app_name), 0);

        // The cursor is closed only after its row id has been used for the history insert.
        if (info != null)
            info.close();
    }

    /**
     * Opens the main screen with flags that make it show the friend-joined dialog with the pushed
     * message text.
     */
    private void handleFriendJoiningNotification(Intent intent) {
        String joiningInfo = intent.getExtras().getString(KEY_FJ_MESSAGE);
        intent.getExtras().getString(KEY_CALLER_ID);
        Intent voipIntent = new Intent(this, ZaldatiaMain.class);
        voipIntent.putExtra(IntentExtraKeys.EXTRA_SHOW_FRIEND_JOIN_DIALOG, true);
        voipIntent.putExtra(IntentExtraKeys.EXTRA_FRIEND_JOIN_MSG, joiningInfo);
        voipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(voipIntent);
    }

    /**
     * Updates the country list only when the pushed format is 5 and the pushed version is strictly
     * greater than the stored one. For example, 2.1 against 2.0 updates, while 2.0 against 2.0
     * does not. Values that are missing or not numbers throw inside the try and are only logged.
     */
    private void handleLiveUpdateMessage(Intent intent) {

        String fileVersion = intent.getExtras().getString(
                KEY_UPDATE_COUNTRY);
        String fileFormat = intent.getExtras().getString(
                KEY_UPDATE_COUNTRY_FORMAT);

        try {
            CurrentLocation currentLocation = CurrentLocation
                    .getInstance(this);
            int format = Integer.parseInt(fileFormat);
            double version = Double.parseDouble(fileVersion);
            double localStorageVersion = Double
                    .parseDouble(currentLocation.getVersion());

            if (format == 5 && version > localStorageVersion) {
                currentLocation.updateCountryList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Plays the message tone through Ringer rather than through notification defaults. It then
     * posts the notification under the fixed id 104, so a newer message replaces the earlier one.
     * FLAG_UPDATE_CURRENT makes the shared PendingIntent carry the latest connectToIM value.
     */
    private void showMessageNotification(String message, boolean connectToIM) {
        
        handleMessageRingtone();

        int icon = AppVenderResource.drawable.notf_incoming_message;
        StringBuffer sb = new StringBuffer();
        sb.append(message);

        Notification notification = new Notification(icon, sb,
                System.currentTimeMillis());
        notification.flags = Notification.FLAG_SHOW_LIGHTS
                | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // Vibrates unless this preference is true. The pattern waits 0 ms, then vibrates 100 ms,
        // pauses 200 ms and vibrates 300 ms.
        if (!ZaldatiaPreference.getBoolean("in-coming-message-vibration", false)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.vibrate = new long[]{0, 100, 200, 300};
        }

        Intent notificationIntent = new Intent(this, ZaldatiaMain.class);
        notificationIntent.putExtra("open_chat_tab", true);
        notificationIntent.putExtra("key_should_connect_im", connectToIM);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(this, sb, sb, contentIntent);

        notificationManager.notify(104, notification);
    }

    /**
     * No tone plays when "in-coming-message-sound" is true, when the tone preference is off, or
     * when the stored URI is "none". An empty URI falls back to the system default notification
     * sound. A new Ringer is created only when the resolved URI differs from the one already in
     * use.
     */
    private void handleMessageRingtone() {
        boolean soundIsDisable = ZaldatiaPreference.getBoolean("in-coming-message-sound", false);
        Logger.i("Sound Enabled: " + soundIsDisable);

        if (!soundIsDisable) {

            boolean isRingtoneEnabled = ZaldatiaPreference.getBoolean(
                    "new-message-tone-enable", true);
            Logger.i("New Message Ringtone Enabled: " + isRingtoneEnabled);

            if (isRingtoneEnabled) {

                String ringtone = ZaldatiaPreference.getString(
                        "new-message-ringtone-uri", "");
                Logger.i("Ringtone uri for incoming message:" + ringtone);

                if (!(ringtone.equalsIgnoreCase("none"))) {

                    if (ringtone != null && ringtone.isEmpty()) {
                        ringtone = Settings.System.DEFAULT_NOTIFICATION_URI
                                .toString();
                    }

                    if (!(savedRingtoneUri.equalsIgnoreCase(ringtone))) {
                        ringer = new Ringer(getApplicationContext(), false);
                        savedRingtoneUri = ringtone;
                    }

                    if (savedRingtoneUri != null) {
                        playRingtone(savedRingtoneUri);
                        Logger.i("playing ringtone");
                    } else {
                        Logger.i("couldn't play ringtone cz its null :(");
                    }

                }
            }
        }
    }

    /**
     * Runnable that shows its stored text as a toast using the service context.
     */
    private class DisplayToast implements Runnable {
        String mText;

        public DisplayToast(String text) {
            mText = text;
        }

        @Override
        public void run() {
            ToastNotificationUtil.showMessageToast(mContext, mText);
        }

    }

    /**
     * Stops any tone that is still ringing so two tones never overlap; does nothing before a
     * Ringer has been created.
     */
    public void playRingtone(String ringtoneUri) {
        if (ringer != null) {
            if (ringer.isRinging()) {
                stopRing();
            }
            ringer.ring("", ringtoneUri);
        }
    }

    public void stopRing() {
        if (ringer != null) {
            if (ringer.isRinging()) {
                ringer.stopRing();
            }
        }
    }

    /**
     * Runs on the executor thread so the network fetch is not done on the intent worker. The
     * broadcast is sent before the fetch starts.
     */
    private void handleMissedCallMessage(Intent intent) {
        getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                sendBroadcast(new Intent("com.landeto.app.action.ACTION_DESTROY_SCREEN_RECEIVER"));
                fetchMissedCallsFromServer();

            }
        });

    }

    /**
     * Starts the shared thread on first use only. getLooper waits until the thread's looper is
     * ready, so the Handler built from it can be used right away.
     */
    private static Looper createLooper() {
        if (executorThread == null) {
            Logger.w("Creating new handler thread");
            executorThread = new HandlerThread("C2dmService.Executor");
            executorThread.start();
        }
        return executorThread.getLooper();
    }

    /**
     * Creates the executor lazily. Its presence also tells onDestroy that the wake lock belongs to
     * queued work.
     */
    public C2dmServiceExcutor getExecutor() {

        if (mExecutor == null) {
            mExecutor = new C2dmServiceExcutor();
        }
        return mExecutor;
    }

    private class C2dmServiceExcutor extends Handler {

        C2dmServiceExcutor() {
            super(createLooper());
        }

        /**
         * Synchronized, so the check-then-acquire on the wake lock is not interleaved between
         * callers. The lock is acquired only when it is not already held, and the task is posted
         * as the message object.
         */
        public synchronized void execute(Runnable r) {
            if (!c2dmWakeLock.isHeld()) {
                c2dmWakeLock.acquire();
            }
            Message.obtain(this, 0 /* don't care */, r).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Runnable) {
                executeInternal((Runnable) msg.obj);
            } else {
                Logger.w("can't handle msg: " + msg);
            }
        }

        /**
         * Catches every Throwable so one failing task cannot stop the shared looper. The finally
         * block releases the wake lock after each task, whether it succeeded or not.
         */
        private void executeInternal(Runnable r) {
            try {
                r.run();
            } catch (Throwable t) {
                Logger.e("run task: " + r, t);
            } finally {
                if (c2dmWakeLock.isHeld()) {
                    c2dmWakeLock.release();
                }

            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once work has been queued, the executor releases the wake lock after its task.
        if (mExecutor == null) {
            while (c2dmWakeLock.isHeld()) {
                c2dmWakeLock.release();
            }
        }

    }

    /**
     * Returns silently, with no retry, unless both a session id and a username are stored. A
     * status of 200 stores the id, resets the backoff to 4000 ms and returns. Any other status
     * clears the id, and status 100000 also logs the user out. The finally block starts
     * ZaldatiaNotificationsService on every path that reaches the request, including the early
     * return. A failed insert then schedules a retry; a failed removal does not.
     */
    private void updateRegistrationIdToServer(String regId, boolean enable) {

        Logger.i("C2dmService-->>updateRegistrationIdToServer");
        UserInfo userInfo = ZaldatiaPreference.getUserInfo(this);
        getString(AppVenderResource.string.sip_server);
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        String sessionId = sharedPrefs.getString("session_id", "");
        if (sessionId.length() == 0 || userInfo.getUsername().length() == 0) {

            return;
        }

        List<NameValuePair> dtkParams = new ArrayList<NameValuePair>();
        dtkParams.add(new BasicNameValuePair("username", userInfo.getUsername()));
        // The operation is "insert" for a new registration and "remove" for an unregistration.
        dtkParams.add(new BasicNameValuePair("operation", enable ? "insert" : "remove"));
        dtkParams.add(new BasicNameValuePair("dtk", regId));
        dtkParams.add(new BasicNameValuePair("platform", "android"));
        dtkParams.add(new BasicNameValuePair("sessionid", sessionId));
        dtkParams.add(new BasicNameValuePair("pushversion", "1"));

        PhoenixHttpApi httpApi = new PhoenixHttpApi();

        try {
            Logger.i("Sending c2dm reg id to callnest");
            String response = httpApi
                    .doHttpRequest(httpApi
                            .createHttpPost(
                                    getString(AppVenderResource.string.c2dm_registration_update_service,
                                            getString(AppVenderResource.string.domain)),
                                    dtkParams));

            DTKRegistrationResponse dtkResp = new DTKRegistrationResponse(
                    response);

            Logger.i("Response from c2dm token service: " + response);

            if (dtkResp.getStatusCode() == 200) {
                C2DMessaging.setRegistrationId(this, regId);
                C2DMessaging.setBackoff(this, 4000L);
                return;
            } else {
                C2DMessaging.clearRegistrationId(this);
                if (dtkResp.getStatusCode() == 100000) {
                    Utils.Logout(getApplicationContext());
                }
            }

        } catch (ConnectException e) {
            Logger.e(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            Logger.e(e.getMessage(), e);
        } catch (IOException e) {
            Logger.e(e.getMessage(), e);
        } finally {

            startService(new Intent(this, ZaldatiaNotificationsService.class));
        }

        if (enable) {
            scheduleBackOff();
        }
    }

    /**
     * Authenticates with an MD5 hash of "username:sipServer:password". Each returned record is
     * written to the call log with the caller id used as both number and name. Its timestamp is in
     * seconds and is multiplied by 1000 to get milliseconds, so 12 becomes 12000. Only the first
     * record's caller is passed to the notification.
     */
    private void fetchMissedCallsFromServer() {
        UserInfo userInfo = ZaldatiaPreference.getUserInfo(this);
        String sipDomain = getString(AppVenderResource.string.sip_server);
        String md5hash = StringUtils.getMd5hash(userInfo.getUsername() + ":"
                + sipDomain + ":" + userInfo.getPassword());

        try {
            MissedCallServiceRequest request = new MissedCallServiceRequest();
            request.setUrl(getString(AppVenderResource.string.mcr_url,
                    getString(AppVenderResource.string.domain)));
            request.setUserName(userInfo.getUsername());
            request.setMd5Hash(md5hash);

            MissedCallServiceResponse response = ServiceFactory.getInstance()
                    .getMissedCallService().fetchMissedCalls(request);
            ILogContentService iLogContentService = ServiceFactory.getInstance()
                    .getLogContentService();

            List<MissedCallServiceResponse.MissedCallRecord> missedCallRecords = response.getMissedCallRecords();

            for (MissedCallServiceResponse.MissedCallRecord mcr : response.getMissedCallRecords()) {

                iLogContentService.insertCallLog(this,
                        mcr.getCallerId(),
                        mcr.getCallerId(),
                        getString(AppVenderResource.string.free),
                        3,
                        mcr.getTimeStamp() * 1000,
                        0,
                        false);

            }

            if (missedCallRecords != null && missedCallRecords.size() > 0) {
                showNotificationForMissedCall(missedCallRecords.get(0)
                        .getCallerId());
            }


        } catch (IllegalArgumentException e) {
            Logger.e(e.getMessage(), e);
        } catch (ConnectException e) {
            Logger.e(e.getMessage(), e);
        } catch (IOException e) {
            Logger.e(e.getMessage(), e);
        }

    }

    /**
     * The count comes from the call log, not from this fetch. With more than one missed call, the
     * text uses the plural string and the title is just the app name. With one or fewer, the text
     * is singular and the contact name is added to the title. The fixed id 101 makes each new
     * notification replace the last, and unlike chat notifications it uses the default sound.
     */
    public void showNotificationForMissedCall(String number) {
        boolean blNotification = ZaldatiaPreference.getBoolean("call-notification", true);
        if (!blNotification) {
            Logger.d("Missed call notification is not enabled");
        } else {
            Logger.d("Missed call notification is enabled");
            int missedCallCount = ServiceFactory.getInstance()
                    .getLogContentService().getMissedCallCount(this);
            int icon = AppVenderResource.drawable.missed_call_notification_icon;

            String name = ServiceFactory.getInstance()
                    .getContactsContentService().getContactName(this, number);

            StringBuffer contentTitle = new StringBuffer();
            contentTitle.append(getString(AppVenderResource.string.app_name));
            StringBuffer contentText = new StringBuffer();
            contentText.append(missedCallCount).append(" ");
            if (missedCallCount > 1) {
                contentText.append(getString(AppVenderResource.string.missed_calls));
            } else {
                contentText.append(getString(AppVenderResource.string.missed_call));
                contentTitle.append(" - " + name);
            }

            Notification missedCallNotification = new Notification(icon,
                    contentTitle, System.currentTimeMillis());

            missedCallNotification.flags = Notification.FLAG_SHOW_LIGHTS
                    | Notification.FLAG_ONLY_ALERT_ONCE
                    | Notification.FLAG_AUTO_CANCEL;

            missedCallNotification.defaults |= Notification.DEFAULT_LIGHTS;

            missedCallNotification.defaults |= Notification.DEFAULT_SOUND;

            Intent missedCallNotificationIntent = new Intent(this,
                    ZaldatiaMain.class);
            missedCallNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    missedCallNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            missedCallNotification.setLatestEventInfo(this, contentTitle,
                    contentText, contentIntent);
            notificationManager.notify(101, missedCallNotification);
        }
    }

}
