/*
 * Defines intent action strings, plus one extra key, as shared constants. Most are built by
 * appending a suffix to APP_PACKAGE, which keeps them apart from other apps' actions; a few are
 * plain literals, some of them platform actions. A sender and a receiver only meet when both use
 * the identical string, so changing any value breaks every pairing that depends on it.
 */
package com.landeto.app.utils;

public class ActionUtils
{
    /**
     * Prefix for most actions below; as they are compile-time constants, changing it changes every
     * derived string.
     */
    public static final String APP_PACKAGE = "com.landeto.app";
    
    /**
     * Unlike most actions here it has no package prefix, so it is a bare string.
     */
    public static final String ACTION_TERMS_DATA_RECEIVED = "terms_data_received";
    /*
     * Notification Events
     */
    public static final String ACTION_NOTIFICATION_MESSAGE_EVENT = APP_PACKAGE + ".notification_message_event";
    /**
     * Its value ends in group_avatar_change_event; matching is exact, so use the constant rather
     * than retyping the text.
     */
    public static final String ACTION_NOTIFICATION_GROUP_AVATAR_CHANGED_EVENT = APP_PACKAGE + ".notification_group_avatar_change_event";
    /**
     * The name says call event, but the value is the missed-call string.
     */
    public static final String ACTION_NOTIFICATION_CALL_EVENT = APP_PACKAGE + ".notification_missed_call_event";
    public static final String ACTION_ROOM_JOINED_ACTIVITY = APP_PACKAGE + ".notification_room_joined_event";
    public static final String ACTION_FINISH_SELF = APP_PACKAGE + ".ui.screen.FINISH_EVENT";
    public static final String ACTION_FINISH_CALL_SPLASH = APP_PACKAGE + ".CALL_SPLASH";
    public static final String ACTION_FINISH_CALL_SPLASH_SUPPORT = APP_PACKAGE + ".CALL_SPLASH_SUPPORT";
    /*
     * Global Events
     */
    public static final String ACTION_PHOENIX_INSTALLED = APP_PACKAGE + ".ui.action.PHOENIX_INSTALLED";
    public static final String ACTION_INVALID_USER = APP_PACKAGE + ".ui.im.INVALID_USER";
    /**
     * The value is the platform connectivity-change action, which covers any change in network
     * connectivity, not only Wi-Fi.
     */
    public static final String ACTION_WIFI_STATE = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_IM_STATE_CHANGED = APP_PACKAGE + ".ui.im.STATE_CHANGED";
    public static final String ACTION_NETWORK_STATE_CHANGED = APP_PACKAGE + ".ui.network.STATE_CHANGED";
    /**
     * Uses the android.intent.action prefix rather than APP_PACKAGE.
     */
    public static final String ACTION_SYNC_COMPLETION = "android.intent.action.SYNC_COMPLETION";
    /**
     * SCREEN_ON and SCREEN_OFF are platform broadcasts that Android delivers only to receivers
     * registered at runtime, not to ones declared in the manifest.
     */
    public static final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
    public static final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
    public static final String ACTION_HANDLE_APP_CRASHED = APP_PACKAGE + ".crash.EXCEPTION_HANDLING";
    /*
     * Contacts
     */
    public static final String ACTION_CONTACTS_COPIED = APP_PACKAGE + ".action.COPY_COMPLETE";
    public static final String ACTION_LOCAL_SYNC_COMPLETION = APP_PACKAGE + ".action.LOCAL_SYNC_COMPLETE";
    public static final String ACTION_CONTACTS_DROPDOWN_EVENT = APP_PACKAGE + ".action.DROPDOWN_CHANGED";
    public static final String ACTION_FAV_CONTACTS_DROPDOWN_EVENT = APP_PACKAGE + ".action.DROPDOWN_FAV_LIST_CHANGED";
    public static final String ACTION_UPDATE_PICTURE = APP_PACKAGE + ".action.dp_changed";
    /*
     * Chat
     */
    public static final String ACTION_MESSAGE_EVENT = APP_PACKAGE + ".chat.message.EVENT";
    public static final String ACTION_USER_ONLINE_STATUS = APP_PACKAGE + ".ui.user.online.status.EVENT";
    public static final String ACTION_FINISH_CHAT_ACTIVITY = APP_PACKAGE + ".action.FREE_CHAT_SCREEN";
    public static final String ACTION_CRM_MESSAGE_EVENT = APP_PACKAGE + ".chat.message.crm.EVENT";
    public static final String ACTION_FINISH_GROUP_ACTIVITY = APP_PACKAGE + ".action.FREE_GROUP_NAME";

    /**
     * Placed under the chat.message. path, so its string sits beside the chat events even though
     * it concerns package downloads.
     */
    public static final String ACTION_PACKAGE_DOWNLOAD_EVENT = APP_PACKAGE + ".chat.message.package.download.EVENT";

    /*
     * VoIP
     */
    public static final String ACTION_SIP_REGISTRATION_COMPLETE = APP_PACKAGE + ".service.SIP_REGISTRATION_COMPLETE";
    /**
     * These SIP actions share the .service. segment and differ only in their final suffix.
     */
    public static final String ACTION_SIP_MEDIA_CHANGED = APP_PACKAGE + ".service.MEDIA_CHANGED";
    public static final String ACTION_SIP_REGISTRATION_CHANGED = APP_PACKAGE + ".service.REGISTRATION_CHANGED";
    public static final String ACTION_SIP_ACCOUNT_ACTIVE_CHANGED = APP_PACKAGE + ".service.ACCOUNT_ACTIVE_CHANGED";
    public static final String ACTION_SIP_CAN_BE_STOPPED = APP_PACKAGE + ".service.ACTION_SIP_CAN_BE_STOPPED";
    /**
     * A key for an intent extra rather than an action, so it carries no package prefix.
     */
    public static final String EXTRA_SIP_ACCOUNT_REGISTRATION_STATUS = "sipAccountRegistrationStatus";


    public static final String ACTION_ZRTP_SHOW_SAS = APP_PACKAGE + ".service.SHOW_SAS";
    public static final String ACTION_CALL_OPTIONS = APP_PACKAGE + ".action.OUTGOING_CALL_OPTIONS";
    public static final String ACTION_CALL_DIRECT = APP_PACKAGE + ".action.OUTGOING_CALL_DIRECT";
    public static final String ACTION_VERIFICATION_ON_CALL = APP_PACKAGE + ".action.VERIFICATION_ON_OUTGOING_CALL";
    public static final String ACTION_CALL_PROGRESS = APP_PACKAGE + ".action.CALL_PROGRESS";

    /**
     * Uses a .mvoip. segment, unlike the other VoIP actions above.
     */
    public static final String ACTION_HANDLE_ON_PAUSE = APP_PACKAGE + ".mvoip.ON_PAUSE";
    public static final String ACTION_REWARD_VALUES_EVENT = APP_PACKAGE + ".ui.reward.values.EVENT";
    public static final String ACTION_SHOP_UPDATED = APP_PACKAGE + ".action.SHOP_PACKAGE_UPDATED";
    /**
     * Like most actions in this class, it is formed from APP_PACKAGE plus a fixed suffix.
     */
    public static final String ACTION_CALL_FEEDBACK_OPTION = APP_PACKAGE + ".action.call.FEEDBACK_OPTION";

 }
