/*
 * Connects the app to an XMPP session. It starts and ends the login, sends chat messages, read
 * receipts, presence and files, and turns incoming messages, presences and file transfers into app
 * broadcasts. A single shared instance registers itself as the listener of IMCommunicationHandler,
 * so authentication, logout, message, presence and file events come back through the
 * IPresenceImListener callbacks here. Login state is read from the live connection by
 * isImLoggedIn, and is also kept in the imLoggedIn and startedLogin flags, which the callbacks and
 * the delayed logout timer update. Callers must run init with a Context first, since context and
 * imHost are only set there. Available presences carry a last-updated time in their status, and
 * that time triggers a background profile fetch written to the contact_profiles table.
 */
package com.landeto.app.im;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.ProfileInformation;
import com.landeto.app.data.beans.UserInfo;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.interfaces.FileTransferListener;
import com.landeto.app.log.Logger;
import com.landeto.app.task.FileDownloader;
import com.landeto.app.template.IStartModule;
import com.landeto.app.template.StartModuleImpl;
import com.landeto.app.template.VMUtilsImp;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.Imageutils;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.SeenReceipt;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;

import resource.whitelabel.vender.AppVenderResource;

/**
 * All state lives in the one process-wide instance from getInstance. Network and disk work is
 * pushed onto new threads, the Timer or the fixed pool in executor, so most public methods return
 * before that work ends.
 */
public class PresenceIMHandler implements IPresenceImListener {
    public static final String KEY_IM_ONLINE = "key_im_online";
    /**
     * Size of the fixed pool that runs FileDownloader tasks; if the pool has been shut down it is
     * rebuilt with this same size.
     */
    public static final int NTHREADS = 20;
    /**
     * Volatile so the double-checked locking in getInstance never hands a partly built instance to
     * another thread.
     */
    private static volatile PresenceIMHandler presenceIMHandler;
    private final String TAG = "PresenceIMHandler";
    public ExecutorService executor = null;
    /**
     * loggedInJID holds the user name taken at login and is compared with presence senders to skip
     * the user's own presences. strCommunityJID keeps the resource value with any leading "+"
     * removed.
     */
    private String imHost, loggedInJID = "", strCommunityJID = "";
    /**
     * 5222 is the standard XMPP client port; it is passed to the login call as a string.
     */
    private String imPort = "5222";
    /**
     * Changed only through setImLoggedIn, which also broadcasts the new state.
     * sendSubscribePacketsAsync reads this flag, while isImLoggedIn asks the connection itself.
     */
    private volatile boolean imLoggedIn = false;
    private Account zaldatiaAccount = null;
    private Context context;
    private String strDefaultStatus = "";
    /**
     * True from the moment a login thread claims the login until onAuthentication or onLogOut
     * clears it, so startLogin calls in between do nothing.
     */
    private volatile boolean startedLogin;
    /**
     * Pending delayed logout created by logOutIm; cancelLogoutTimer and each new login attempt
     * stop it before it fires.
     */
    private Timer imDisconnectDelayedTimer;

    private IMCommunicationHandler imCommunicationHandler;
    /**
     * Users parsed from a server response. They are kept while not logged in, so a later call with
     * a null response can still subscribe them, and cleared once added to the roster.
     */
    Map<Integer, String> usersToSendSubscribe = null;
    /**
     * JIDs whose profile check is in flight; an entry blocks duplicate fetches for the same JID
     * until the fetching thread removes it.
     */
    private HashMap<String, Boolean> hmUserProfileQeue = new HashMap<String, Boolean>();
    /**
     * True while a LogoutAll task is scheduled; the task itself or cancelLogoutTimer sets it back
     * to false.
     */
    private boolean blTimerRunning = false;
    /**
     * Guards the read and the set of startedLogin in the login thread, so only one thread can
     * claim a login.
     */
    private Object presenceIMLock = new Object();
    private IStartModule startModule;


    /**
     * Reads resources through the static Zaldatia.context because init has not run yet.
     * Registering this instance as the listener is what routes authentication, message and file
     * callbacks back here.
     */
    private PresenceIMHandler() {
        startModule = new StartModuleImpl();
        executor = Executors.newFixedThreadPool(NTHREADS);
        strDefaultStatus = Zaldatia.context.getString(AppVenderResource.string.lbl_thought_default);
        strCommunityJID = Zaldatia.context.getString(AppVenderResource.string.lbl_app_number);

        // For example, a resource value "+4412" is stored as "4412".
        if (strCommunityJID.startsWith("+")) {
            strCommunityJID = strCommunityJID.substring(1);
        }

        imCommunicationHandler = IMCommunicationHandler.getInstance();
        imCommunicationHandler.setListner(this);
    }

    /**
     * The unsynchronized check keeps the common path lock-free. The second check inside the lock
     * stops two threads that both saw null from building two instances.
     */
    public static PresenceIMHandler getInstance() {
        if (null == presenceIMHandler) {
            synchronized (PresenceIMHandler.class) {
                if (null == presenceIMHandler) {
                    presenceIMHandler = new PresenceIMHandler();
                }
            }
        }
        return presenceIMHandler;
    }

    /**
     * Must run before logging in, sending or receiving, since imHost and context stay null until
     * it does.
     */
    public void init(Context context) {
        this.context = context;
        imHost = context.getString(AppVenderResource.string.im_server);
    }

    /**
     * Skips the login while the preference flag for a joined-room request is set. Nothing here
     * retries, so a caller has to call again after that request ends.
     */
    public void startLogin() {
        boolean isMyJoinedRoomRequestIsInProgress = ZaldatiaPreference.getBoolean("isMyJoinedRoomRequestIsInProgress", false);
        if (!isMyJoinedRoomRequestIsInProgress) {
            startImLogin();
        }
    }

    /**
     * Cancelling a Timer also drops its scheduled LogoutAll, and that task would have reset the
     * flag itself, so the flag is reset here instead.
     */
    public void cancelLogoutTimer() {

        if (null != imDisconnectDelayedTimer) {
            imDisconnectDelayedTimer.cancel();
            blTimerRunning = false;
        }

    }

    /**
     * Each call starts a new thread for the login. The synchronized modifier only serializes
     * creating and starting those threads; the real guard against two logins is the check under
     * presenceIMLock.
     */
    private synchronized void startImLogin() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // Stops any pending delayed logout first, so a logout scheduled by logOutIm cannot
                // tear down the session this login is about to open.
                cancelLogoutTimer();
                boolean shouldLogin;
                // The check and the set happen under one lock; without it, two threads could both
                // read startedLogin as false and both log in.
                synchronized (presenceIMLock) {
                    shouldLogin = !isImLoggedIn() && !isStartedLogin();
                    if (shouldLogin) {
                        setStartedLogin(true);
                    }
                }
                if (shouldLogin) {

                    UserInfo userInfo = ZaldatiaPreference.getUserInfo(context);
                    Logger.i(userInfo.toString());

                    Logger.i("userInfo.getUsername()" + userInfo.getUsername());
                    // Only this marker line is logged, never the password itself.
                    Logger.i("userInfo.getPassword() is hidden");

                    // Listeners see an offline state until onAuthentication reports success.
                    setImLoggedIn(false);
                    setStartedLogin(true);

                    Log.i("Zaldatia", "StartLogin-----------------");
                    loggedInJID = userInfo.getUsername();

                    try {
                        // Waits 700 ms before calling login; an interrupt only prints the stack
                        // trace and the login still goes ahead.
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Protocol logging is turned on when the enable_smack_logs resource reads
                    // "true"; any other text gives false. The outcome arrives later through
                    // onAuthentication or onLogOut, not from this call.
                    imCommunicationHandler.login(userInfo.getUsername(), userInfo.getPassword(), imHost, imPort, Boolean.parseBoolean(context.getString(AppVenderResource.string.enable_smack_logs)));
                }
            }
        };

        Thread test = new Thread(runnable);
        test.start();

    }

    /**
     * Only numbers that start with "+" are changed: they go through CallUtil.convertToE164 and
     * then lose their first character. Anything else, such as "34600111222", comes back unchanged.
     * The result is the local part that goes before "@" and the host.
     */
    private String getPhoneNumberInZaldatiaFormat(String toAddressLocal) {
        if (toAddressLocal.startsWith("+")) {
            toAddressLocal = CallUtil.convertToE164(context, toAddressLocal);
            toAddressLocal = toAddressLocal.substring(1);
        }
        return toAddressLocal;
    }

    /**
     * Builds "<number>@<imHost>" and returns the id the handler gives the sent message, or "" when
     * there is no handler. A lost connection marks the session offline, which also broadcasts the
     * change, and then the exception is rethrown to the caller.
     */
    public String sendImMessage(String toAddress, String messageBody, String campaignId) throws SmackException.NotConnectedException {
        String messageId = "";
        try {
            if (null != imCommunicationHandler) {
                toAddress = getPhoneNumberInZaldatiaFormat(toAddress);
                toAddress = toAddress + "@" + imHost;

                messageId = imCommunicationHandler.sendMessage(toAddress, messageBody, campaignId);
            }
        } catch (SmackException.NotConnectedException e) {
            setImLoggedIn(false);
            throw new SmackException.NotConnectedException();
        }

        return messageId;
    }

    /**
     * The presence status carries lastUpdatedTime as text. On the receiving side, onStatusEvent
     * reads that status back as the sender's last-updated time and uses it to decide whether to
     * refetch the profile.
     */
    public void sendPresencePacket(long lastUpdatedTime) {
        if (null != imCommunicationHandler) {
            Presence presence = new Presence(Presence.Type.available);
            presence.setStatus("" + lastUpdatedTime);
            presence.setPriority(1);
            imCommunicationHandler.sendMessage(presence);
        }
    }


    /**
     * Sends the read acknowledgement for packetId and returns whether the handler reported it
     * sent; returns false when there is no handler.
     */
    public boolean sendImDisplayedMessage(String fromAddress, String packetId, String campaignID, boolean isGroup) {
        boolean isMessageSent = false;
        if (null != imCommunicationHandler) {

            Logger.x("sendImDisplayedMessage");
            Message message = null;
            // In a group, the room address is used as given when it already contains the host;
            // otherwise the host is appended. In both cases the room is also looked up with a
            // leading "+", so the address matches the form in which the room was joined.
            if (isGroup) {

                if (fromAddress.contains(imHost)) {

                    String roomJID = getPhoneNumberInZaldatiaFormat(fromAddress);

                    MultiUserChat multiUserChat = MUCUtil.getRoom(roomJID);
                    if (null == multiUserChat) {
                        // For example, a room joined as "+1234@host" is not found under
                        // "1234@host", so the "+" form is used as the message address.
                        if (null != MUCUtil.getRoom("+" + roomJID)) {
                            roomJID = "+" + roomJID;
                        }
                    }

                    message = new Message(roomJID, Message.Type.groupchat);
                    message.setFrom(roomJID);
                } else {
                    String roomJID = getPhoneNumberInZaldatiaFormat(fromAddress) + "@" + imHost;

                    MultiUserChat multiUserChat = MUCUtil.getRoom(roomJID);
                    if (null == multiUserChat) {
                        if (null != MUCUtil.getRoom("+" + roomJID)) {
                            roomJID = "+" + roomJID;
                        }
                    }

                    message = new Message(roomJID, Message.Type.groupchat);
                    message.setFrom(roomJID);
                }
            } else {
                // One-to-one acknowledgements also carry a jabber:x:event extension marked
                // delivered and displayed. onMessageReceived on the other side reads that as
                // report type 2.
                fromAddress = getPhoneNumberInZaldatiaFormat(fromAddress) + "@" + imHost;
                message = new Message(fromAddress);
                MessageEvent messageEvent = new MessageEvent();
                messageEvent.setDelivered(true);
                messageEvent.setDisplayed(true);

                messageEvent.setPacketID(packetId);
                message.addExtension(messageEvent);
            }

            // When a campaign id is given, it travels as a custom extension so the receipt can be
            // tied to that campaign.
            if (null != campaignID)
                message.addExtension(new MyCustomExtension(campaignID));


            // The SeenReceipt is attached in both the group and one-to-one cases;
            // onMessageReceived reads it under urn:xmpp:receipts as report type 2.
            SeenReceipt seenRec = new SeenReceipt(packetId);
            // settting the message id on the ack message
            message.addExtension(seenRec);
            isMessageSent = imCommunicationHandler.sendMessage(message);
        }
        return isMessageSent;
    }


    /**
     * Every call broadcasts, even when the value does not change.
     */
    public void setImLoggedIn(boolean imLoggedIn) {

        this.imLoggedIn = imLoggedIn;
        sendIMStatusIntent(imLoggedIn);

    }

    /**
     * True only when the shared handler's connection exists, is connected and is authenticated;
     * any exception during the check counts as offline. The imLoggedIn field is not read here.
     */
    public boolean isImLoggedIn() {

        boolean status = false;
        try {
            if (null != imCommunicationHandler && null != IMCommunicationHandler.getInstance().getXmppConnection() && IMCommunicationHandler.getInstance().getXmppConnection().isConnected()
                    && IMCommunicationHandler.getInstance().getXmppConnection().isAuthenticated()) {
                status = true;
            }
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * On a network disconnect, any pending timer is cancelled and logout follows after 10 ms. Any
     * other call logs out after 5 * 60 * 1000 = 300000 ms, five minutes, and is ignored while such
     * a timer is already running.
     */
    public void logOutIm(boolean isnetworkdisconnect) {

        if (isnetworkdisconnect) {
            cancelLogoutTimer();
        } else if (blTimerRunning) {
            return;
        }


        // LogoutAll checks this flag when it fires. onAuthentication sets it back to false, so a
        // login that succeeds during the delay keeps the session.
        MUCUtil.getInstance().needToStopIM = true;
        imDisconnectDelayedTimer = new Timer();
        if (isnetworkdisconnect) {
            imDisconnectDelayedTimer.schedule(new LogoutAll(isnetworkdisconnect), 10);
        } else {
            imDisconnectDelayedTimer.schedule(new LogoutAll(isnetworkdisconnect), 5 * 60 * 1000);
        }
        blTimerRunning = true;
    }

    /**
     * Called by IMCommunicationHandler after a successful login. It clears the delayed logout and
     * the login-in-progress flag, so later startLogin calls are judged by the live connection.
     */
    @Override
    public void onAuthentication() {

        cancelLogoutTimer();

        MUCUtil.getInstance().needToStopIM = false;
        // The online state is broadcast here and again inside setImLoggedIn(true), so listeners
        // receive it twice.
        sendIMStatusIntent(true);

        Utils.imOnlineStatus = true;
        Utils.isAgentReplied = false;

        setImLoggedIn(true);

        setStartedLogin(false);

        Logger.i("onAuthentication->before joinedAllCacheRoom() method-Commented");

        DBWrapper dbWrapper = DBWrapper.getInstance();
        dbWrapper.getLastUpdatedTime(loggedInJID);
    }

    /**
     * Acts only while the im-save-creds preference is true. It builds a profile from the stored
     * phone number and a 120 by 120 bitmap of the stored photo, saves it on a new thread, and then
     * clears the flag whatever the save returned.
     */
    private void checkIfInfoToPersist() {
        boolean shouldInfoSave = ZaldatiaPreference.getBoolean("im-save-creds", false);
        if (shouldInfoSave) {
            String name = ZaldatiaPreference.getString("fullPhoneNo", "");
            String filePath = ZaldatiaPreference.getString("profile_photo_path", "");
            final Bitmap bitmap = Imageutils.getImageBitmapHandlingOOME(filePath, 120, 120);
            final ProfileInformation information = new ProfileInformation();
            information.setUserFullName(name);
            information.setUserImage(bitmap);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    saveUserProfile(information);
                    ZaldatiaPreference.putBoolean("im-save-creds", false);
                }
            };
            thread.start();
        }
    }

    @Override
    public void onContactEvent(String contactId, String groupId) {
    }

    /**
     * Only available presences from plain user JIDs get past the filter below. They are handed to
     * the background profile check, with the presence status used as the last-updated time.
     */
    @Override
    public void onStatusEvent(Presence presence) {
        String id = presence.getFrom();
        boolean isOnline = (presence.getType() == Presence.Type.available);

        Logger.x(id + "<=>" + presence.getType() + "<=>" + presence.getStatus());

        // Skips null senders, every type other than available, room addresses, and senders with no
        // "@" or with "@" at the start, such as "@host".
        if (null == id || !isOnline || id.contains(MUCUtil.MUC_DOMAIN) || id.indexOf('@') <= 0) {
            return;
        }

        final String jid = getJidFromPresenceFrom(id);

        // The user's own presences are ignored, so the own profile is never fetched this way.
        if (!jid.equalsIgnoreCase(loggedInJID)) {
            final String strLastUpdatedTime = presence.getStatus();
            checkUserStatusAsync(jid, strLastUpdatedTime);
        }
    }

    /**
     * Keeps the part before "@", so "15551234@host/phone" becomes "15551234". A value with no "@",
     * or with "@" first, comes back unchanged.
     */
    private String getJidFromPresenceFrom(String id) {
        String jIdLocal = id;
        if (null != jIdLocal) {
            int slashIndex = jIdLocal.indexOf('@');
            if (slashIndex > 0) {
                jIdLocal = jIdLocal.substring(0, slashIndex);
            }
        }
        return jIdLocal;
    }

    /**
     * Called when the session ends; clearing startedLogin lets the next startLogin try again.
     */
    @Override
    public void onLogOut() {

        setImLoggedIn(false);
        setStartedLogin(false);

        Utils.isAgentReplied = false;
        Utils.imOnlineStatus = false;
        sendIMStatusIntent(false);
    }

    /**
     * Sent as a sticky broadcast, so a receiver registered later still gets the latest online
     * state when it registers.
     */
    public void sendIMStatusIntent(boolean keyImOnline) {
        Logger.i("Sending IM Status Intent:"+keyImOnline);
        Intent i = new Intent("com.landeto.app.ui.im.STATE_CHANGED");
        i.putExtra(KEY_IM_ONLINE, keyImOnline);
        context.sendStickyBroadcast(i);
    }

    /**
     * Turns one-to-one chat messages and receipts into an ordered chat event broadcast; file
     * messages also start a download. Group chat and conference traffic returns early.
     */
    @Override
    public void onMessageReceived(Message message) {
        Logger.x("onMessageReceived");
        String messageString = message.getBody();
        String fromAddress = message.getFrom();
        String messageTpe = message.getType().name();
        // Returns before any parsing for group chat messages and for senders on a conference
        // domain.
        if (messageTpe.equalsIgnoreCase("groupchat") || fromAddress.contains("@conference")) {
            return;
        }

        int indexOf = -1;
        // Keeps the sender's local part, so "15551234@host/res" becomes "15551234".
        if (fromAddress.indexOf('@') > -1) {
            indexOf = fromAddress.indexOf('@');
            fromAddress = fromAddress.substring(0, indexOf);
        }

        MessageEvent me = (MessageEvent) message.getExtension("jabber:x:event");
        DelayInformation inf = (DelayInformation) message.getExtension("jabber:x:delay");
        String messageId = message.getPacketID();

        // Only whether this extension is present matters; it is passed on as extra_message_type to
        // mark a group message.
        Object obj = (Object) message.getExtension("jabber:event:inbox");
        boolean isGroupMessage = obj != null;


        long timeStamp = System.currentTimeMillis();
        // reportType is 0 for a normal message, 1 for delivered and 2 for seen or displayed.
        // iFileState is 2 only for urn:xmpp:receipts receipts. When a receipt is found, messageId
        // switches from this packet's id to the id of the acknowledged message.
        int reportType = 0;
        int iFileState = 0;
        boolean isDeliveryRec = message.getExtension("urn:xmpp:receipts") instanceof DeliveryReceipt;
        boolean isSeenRec = message.getExtension("urn:xmpp:receipts") instanceof SeenReceipt;
        // Receipts under urn:xmpp:receipts take precedence. jabber:x:event is read only when
        // neither receipt is present, and there displayed wins over delivered.
        if (isDeliveryRec || isSeenRec) {
            iFileState = 2;
            if (message.getExtension("urn:xmpp:receipts") instanceof DeliveryReceipt) {
                DeliveryReceipt dr = (DeliveryReceipt) message.getExtension("urn:xmpp:receipts");
                if (dr != null) {
                    reportType = 1;
                    messageId = dr.getId();
                }

            } else if (message.getExtension("urn:xmpp:receipts") instanceof SeenReceipt) {
                SeenReceipt dr = (SeenReceipt) message.getExtension("urn:xmpp:receipts");
                if (dr != null) {

                    reportType = 2;
                    messageId = dr.getId();
                }

            }
        } else if (me != null) {
            if (me.isDisplayed()) {

                reportType = 2;
                messageId = me.getPacketID();
            } else {
                if (me.isDelivered()) {

                    reportType = 1;
                    messageId = me.getPacketID();
                }
            }
		}

        // delayed messages keep the server timestamp
        if (null != inf) {
            timeStamp = inf.getStamp().getTime();
        }

        // A packet that is neither a receipt nor carries a body has nothing to report.
        if (reportType == 0 && messageString == null) {
            return;
        }

        if (messageString != null && messageString.startsWith(this.context.getString(AppVenderResource.string.file_qualifier))) {

            // file messages are "|"-separated: the second token is the url, the third the file name
            String fileName = "";
            String fileUrl = "";
            StringTokenizer st = new StringTokenizer(messageString, "|");
            int i = 0;
            while (st.hasMoreElements()) {
                if (i == 1) {
                    fileUrl = st.nextElement().toString();
                    i++;
                    continue;
                }

                if (i == 2) {
                    fileName = st.nextElement().toString();
                    break;
                }

                String name = st.nextElement().toString();
                i++;
            }

            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            String validatedReceivedFileName = "";
            try {
                // If the name is already taken in the media folder, a numbered name is chosen, and
                // the message text is rewritten to name the file that will really be written.
                validatedReceivedFileName = getValidatedReceivedFilename(path, fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For example, if "a.jpg" already exists, the text now names "a0.jpg".
            if (!validatedReceivedFileName.equalsIgnoreCase(fileName)) {
                messageString = messageString.replace(fileName, validatedReceivedFileName);
                fileName = validatedReceivedFileName;
            }

            // The local file URI in the media folder is appended as a last "|" token, so receivers
            // get both the remote URL and where the download will land.
            Uri imageUri = Uri.parse("file://" + path + File.separator + "Landeto World App" + File.separator + "media" + File.separator + fileName);

            messageString = messageString + "|" + imageUri;
            try {
                // A message with the "retry" property carries its original time in the subject,
                // which replaces the receive time.
                if (JivePropertiesManager.getProperty(message, "retry") != null) {
                    timeStamp = Long.parseLong(message.getSubject());

                }
                // A shut-down pool is replaced with a new one of NTHREADS threads before the
                // download is queued.
                if (executor.isShutdown() || null == executor) {
                    executor = Executors.newFixedThreadPool(NTHREADS);

                }
                // The download runs on the pool, and the chat event below is still broadcast
                // straight away with the rewritten text.
                executor.execute(new FileDownloader(this.context, fileUrl, fileName, message, imageUri, messageString, timeStamp));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Drops the server's "Receipient is not a registered user" error, and anything whose
        // sender, after stripping at "@", equals the IM server host.
        if ((messageString != null && message.getType() == Message.Type.error && messageString.equals("Receipient is not a registered user")) || context.getString(AppVenderResource.string.im_server).equals(fromAddress)) {
            return;
        }

        Intent intent = new Intent("com.landeto.app.chat.message.EVENT");
        intent.putExtra("messageText", messageString);

        // Senders are passed on with a leading "+", so "15551234" becomes "+15551234".
        fromAddress = fromAddress.startsWith("+") ? fromAddress : "+" + fromAddress;

        intent.putExtra("messageSender", fromAddress);
        if (messageId == null) {
            messageId = "";
        }
        intent.putExtra("messagePacketId", messageId);
        // Retried messages are reported as type 5, whatever receipt was found above.
        if (JivePropertiesManager.getProperty(message, "retry") != null) {
            intent.putExtra("messageReportType", 5);
        } else {
            intent.putExtra("messageReportType", reportType);
        }
        intent.putExtra("messageTime", timeStamp);
        intent.putExtra("fileState", iFileState);
        intent.putExtra("extra_message_type", isGroupMessage);
        intent.putExtra("extra_message_chat_type", message.getType().name());
        // Sent as an ordered broadcast, so receivers run one at a time by priority and one of them
        // can stop the event reaching the rest.
        this.context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Room addresses pass through as given; anything else is treated as a phone number and turned
     * into "<number>@<imHost>". Without a handler the call does nothing and the listener is never
     * called.
     */
    public void sendFile(String filePath, String thumbnailData, String number, FileTransferListener fileTransferListener, long messageId, Context context, String extension, int mediaType) {
        if (!number.contains(MUCUtil.MUC_DOMAIN)) {
            number = getPhoneNumberInZaldatiaFormat(number) + "@" + imHost;
        }

        if (null != imCommunicationHandler) {
            imCommunicationHandler.sendFile(number, filePath, thumbnailData, fileTransferListener, messageId, context, extension, mediaType);
        }
    }

    /**
     * Accepts each incoming transfer on a new thread. The chat gets a report type 0 event when the
     * transfer starts. It then gets type 1 when the transfer ends well, or type 3 through
     * onErrorAction when it fails, is refused or cancelled, or there is not enough free space.
     */
    @Override
    public void onFileRequestReceived(final FileTransferRequest request) {
        Log.d(TAG, "onFileRequestReceived");
        new Thread(new Runnable() {

            @Override
            public void run() {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String messageString = null;
                String messageId = null;
                IncomingFileTransfer inTransfer = null;
                String sendersJid = null;

                long timeStamp = System.currentTimeMillis();
                try {
                    inTransfer = request.accept();
                    sendersJid = inTransfer.getPeer();
                    // Keeps only the part of the peer address before "@".
                    sendersJid = sendersJid.substring(0, sendersJid.indexOf("@"));
                    // getName drops any directory part in the sender's file name, so the file
                    // lands in the app folder.
                    String fileName = FilenameUtils.getName(inTransfer.getFileName());
                    File f = getValidatedReceivedFile(path, fileName);

                    Uri imageUri = Uri.parse("file://" + path + File.separator + "Landeto World App" + File.separator + f.getName());
                    messageString = context.getString(AppVenderResource.string.image_qualifier) + imageUri;
                    messageId = inTransfer.getStreamID();
                    // Compares free external storage with the announced size before writing
                    // anything.
                    if (IsMemoryAvailable(inTransfer.getFileSize())) {
                        File atmeDir = new File(path + File.separator + "Landeto World App" + File.separator);
                        // mkdirs returns false when the folder already exists, which is the usual
                        // case after the first file; only the log line depends on the result.
                        if (atmeDir.mkdirs()) {
                            Log.v(TAG, "Dirctory is created");
                        }

                        Log.d(TAG, "FileReceived: " + f.getName());
                        // recieveFile starts the transfer in the background; the loop below polls
                        // every 100 ms until isDone.
                        inTransfer.recieveFile(f);

                        Intent intent = new Intent("com.landeto.app.chat.message.EVENT");
                        intent.putExtra("messageText", messageString);
                        sendersJid = sendersJid.startsWith("+") ? sendersJid : "+" + sendersJid;
                        intent.putExtra("messageSender", sendersJid);
                        messageId = messageId == null ? "" : messageId;
                        intent.putExtra("messagePacketId", messageId);
                        intent.putExtra("messageReportType", 0);
                        intent.putExtra("messageTime", timeStamp);
                        intent.putExtra("extra_message_type", false);
                        intent.putExtra("extra_message_chat_type", Message.Type.chat.name());
                        context.sendOrderedBroadcast(intent, null);

                        while (!inTransfer.isDone()) {
                            Thread.sleep(100);
                            Log.v(TAG, "Stataus: " + inTransfer.getStatus() + " Progress: " + inTransfer.getProgress());
                        }

                        if (inTransfer.isDone()) {
                            FileTransfer.Status s = inTransfer.getStatus();
                            if (s == FileTransfer.Status.cancelled || s == FileTransfer.Status.error || s == FileTransfer.Status.refused) {
                                onErrorAction(inTransfer, messageString, sendersJid, timeStamp, messageId);
                                Log.d(TAG, "Transfer Failed:" + fileName);
                            } else {
                                // The start event's intent is reused, so only the report type
                                // changes to 1; sender, id and time stay those of the start event.
                                intent.putExtra("messageText", messageString);
                                intent.putExtra("messageReportType", 1);
                                context.sendOrderedBroadcast(intent, null);
                                Log.d(TAG, "Transfer Done:" + fileName);
                            }
                        }
                    } else {
                        onErrorAction(inTransfer, messageString, sendersJid, timeStamp, messageId == null ? "" : messageId);
                    }
                } catch (Exception e) {
                    onErrorAction(inTransfer, messageString, sendersJid, timeStamp, messageId == null ? "" : messageId);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reports the transfer as failed with report type 3 and then cancels it, so the chat shows a
     * failed file rather than a pending one.
     */
    private void onErrorAction(IncomingFileTransfer inTransfer, String messageString, String sendersJid, long timeStamp, String messageId) {
        Intent intent = new Intent("com.landeto.app.chat.message.EVENT");
        intent.putExtra("messageText", messageString);
        sendersJid = sendersJid.startsWith("+") ? sendersJid : "+" + sendersJid;
        intent.putExtra("messageSender", sendersJid);
        intent.putExtra("messagePacketId", messageId);
        intent.putExtra("messageReportType", 3);
        intent.putExtra("messageTime", timeStamp);
        intent.putExtra("extra_message_type", false);
        intent.putExtra("extra_message_chat_type", Message.Type.chat.name());
        context.sendOrderedBroadcast(intent, null);
        inTransfer.cancel();
    }

    /**
     * Finds a name not yet used in the app folder by appending a counter to the base name. With
     * "a.jpg" and "a0.jpg" present, it returns a file named "a1.jpg".
     */
    private File getValidatedReceivedFile(String path, String fileName) throws Exception {
        fileName = FilenameUtils.getName(fileName);
        String fullFileName = path + "/Landeto World App/" + fileName;
        File f = new File(fullFileName);
        String baseName = FilenameUtils.getBaseName(fileName);
        String extensionName = FilenameUtils.getExtension(fileName);
        int index = 0;
        while (f.exists()) {
            f = new File(path + "/Landeto World App/" + baseName + index + "." + extensionName);
            index++;
        }
        return f;
    }

    /**
     * Uses the same counter scheme as getValidatedReceivedFile, but inside the media subfolder,
     * and returns only the name. For example, "a.jpg" becomes "a0.jpg" when "a.jpg" is taken
     * there.
     */
    private String getValidatedReceivedFilename(String path, String fileName) throws Exception {
        fileName = FilenameUtils.getName(fileName);
        String fullFileName = path + "/Landeto World App/media/" + fileName;
        File f = new File(fullFileName);
        String baseName = FilenameUtils.getBaseName(fileName);
        String extensionName = FilenameUtils.getExtension(fileName);
        int index = 0;
        while (f.exists()) {
            f = new File(path + "/Landeto World App/media/" + baseName + index + "." + extensionName);
            index++;
        }
        return f.getName();
    }

    /**
     * Free space is available blocks times block size; for example, 1000 blocks of 4096 bytes give
     * 4096000 bytes. The space must be strictly larger than fileLength, so an exact fit returns
     * false.
     */
    private boolean IsMemoryAvailable(long fileLength) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
        if (sdAvailSize > fileLength)
            return true;
        else
            return false;
    }

    /**
     * Builds a jabber:x:event delivered notice for one message id.
     */
    class DeliveredEventExtension implements PacketExtension {

        String id;

        DeliveredEventExtension(String id1) {
            this.id = id1;
        }

        @Override
        public String getElementName() {
            return "x";
        }

        @Override
        public String getNamespace() {
            return "jabber:x:event";
        }

        /**
         * For id "m1" the output is <x xmlns="jabber:x:event"><delivered/><id>m1</id></x>.
         */
        @Override
        public String toXML() {
            StringBuilder builder = new StringBuilder();
            builder.append("<").append(getElementName()).
                    append(" xmlns=\"").append(getNamespace()).append("\">").append("<delivered/>").
                    append("<id>").append(id);
            builder.append("</id>");
            builder.append("</").append(getElementName()).append(">");
            return builder.toString();
        }

    }

    /**
     * Caches the first account of the configured type. When there is none, the field stays null
     * and the lookup runs again on the next call.
     */
    private Account getZaldatiaAccount() {
        if (zaldatiaAccount == null) {
            Resources res = context.getResources();
            String accountType = res.getString(AppVenderResource.string.zaldatia_account_type);
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType(accountType);
            if (accounts.length > 0) {
                zaldatiaAccount = accounts[0];
            }
        }
        return zaldatiaAccount;
    }

    public void setStartedLogin(boolean startedLogin) {
        this.startedLogin = startedLogin;
    }

    public boolean isStartedLogin() {
        return startedLogin;
    }

    /**
     * Passes the call to the handler; returns null when there is no handler.
     */
    public ProfileInformation getUserProfile(String jid) {
        if (null != imCommunicationHandler) {
            return imCommunicationHandler.getUserProfile(jid);
        } else {
            return null;
        }
    }

    public Bitmap getUserAvatar(String jid) {
        if (null != imCommunicationHandler) {
            return imCommunicationHandler.getUserAvatar(jid);
        } else {
            return null;
        }
    }

    public boolean saveUserProfile(ProfileInformation information) {
        if (null != imCommunicationHandler) {
            return imCommunicationHandler.saveUserProfile(information);
        } else {
            return false;
        }
    }


    /**
     * Starts a new thread per call. It compares the last-updated time from a presence with the
     * stored one, and when shouldFetchProfile agrees it loads the profile from the server and
     * stores it. If that profile has a picture, local listeners are told the picture changed.
     */
    public void checkUserStatusAsync(final String jid, final String strLastUpdatedTime) {
        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                if (jid.contains("conference")) {
                    return;
                }
                if (null == hmUserProfileQeue) {
                    hmUserProfileQeue = new HashMap<String, Boolean>();
                }

                // The map works as an in-flight set: a second presence for the same JID while its
                // check runs returns at once. The finally block removes the entry, so later
                // presences are checked again.
                synchronized (hmUserProfileQeue) {
                    if (hmUserProfileQeue.containsKey(jid)) {
                        return;
                    } else {
                        hmUserProfileQeue.put(jid, false);
                    }
                }

                Logger.x("fetching profile for: " + jid);
                try {
                    DBWrapper dbWrapper = DBWrapper.getInstance();
                    // stored as "lastUpdatedTime|contactDataId"
                    String strContactLutAndId = dbWrapper.getContactLUTandID(jid);
                    // The part after "|" is the contact data id. When it is empty or "-1", it is
                    // looked up again from the JID without its first three characters.
                    String strContactDataId = strContactLutAndId.substring(strContactLutAndId.indexOf("|") + 1);
                    if (0 == strContactDataId.length()
                            || strContactDataId.equals("-1")) {
                        String phoneNumber = jid;
                        phoneNumber = phoneNumber.substring(3);
                        strContactDataId = dbWrapper.getContactDataIDFromData(phoneNumber) + "";
                    }

                    // Keeps the part before "|", the stored last-updated time; a stored "-1" sets
                    // isDpSet to false below.
                    strContactLutAndId = strContactLutAndId.substring(0, strContactLutAndId.indexOf("|"));
                    Logger.x("status for jid:" + jid + " is: " + strLastUpdatedTime);
                    Logger.x("saved status for jid:" + jid + " is: " + strContactLutAndId);

                    boolean shouldFetch = shouldFetchProfile(strLastUpdatedTime, strContactLutAndId);

                    if (shouldFetch) {
                        ProfileInformation userProfile = getUserProfile(jid);
                        boolean isDpSet = !strContactLutAndId.equals("-1");

                        saveInDB(jid, userProfile, isDpSet, strLastUpdatedTime, strContactDataId);

                        if (null != userProfile && null != userProfile.getUserImage()) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.landeto.app.action.dp_changed"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when the fetch throws, so one failure does not block this JID from
                    // later checks.
                    synchronized (hmUserProfileQeue) {
                        hmUserProfileQeue.remove(jid);
                    }
                }
            }
        }.start();
    }

    /**
     * Returns false for a null profile, or when no row was updated or inserted. The picture is
     * written to disk through Imageutils.saveImageOnDisk with the jid, and its disk and memory
     * cache entries in the image loader are removed, so views load the new picture from the same
     * path.
     */
    public boolean saveInDB(final String jid, ProfileInformation userProfile, boolean isDpSet, String strLastUpdatedTime, String strContactID) {
        if (null == userProfile) {
            return false;
        }

        userProfile = checkValidValues(userProfile);

        final ContentValues contentValues = new ContentValues();

        strContactID = (strContactID != null) ? strContactID : "-1";

        String strNameToStore = Imageutils.saveImageOnDisk(userProfile.getUserImage(), "jpeg", jid);
        Logger.x("saved image:" + strNameToStore);
        Logger.x("ImageLoader Removing Cache for " + strNameToStore);

        boolean isRemoved2 = DiskCacheUtils.removeFromCache("file://" + strNameToStore, ImageLoader.getInstance().getDiscCache());
        MemoryCacheUtils.removeFromCache("file://" + strNameToStore, ImageLoader.getInstance().getMemoryCache());


        Logger.x("is Cache is Removed2::" + isRemoved2);

        contentValues.put("profile_name", userProfile.getUserFullName());
        contentValues.put("profile_status", userProfile.getUserStatus());
        // A null last-updated time is stored as a fixed marker string rather than null.
        contentValues.put("profile_lut", ((strLastUpdatedTime == null) ? "COMOYO" : strLastUpdatedTime));
        contentValues.put("profile_image", strNameToStore);
        contentValues.put("profile_contact_id", strContactID);
        boolean invalidateCache = false;
        DBWrapper dbWrapper = DBWrapper.getInstance();
        // Updates the row for this JID when one exists, otherwise inserts a new row. The JID
        // column is added to the values only for the insert, because the update already matches on
        // it.
        if (dbWrapper.isValueExist("contact_profiles", "profile_contact_jid", jid)) {
            int updatedRows = dbWrapper.updateInDB("contact_profiles", contentValues, "profile_contact_jid" + "=?", new String[]{jid});
            Logger.x("updated in profiles=" + updatedRows + "-jid=" + jid);
            if (updatedRows > 0) {
                invalidateCache = true;
            }
        } else {
            contentValues.put("profile_contact_jid", jid);

            long id = dbWrapper.insertInDB("contact_profiles", contentValues);
            Logger.x("inserted in profiles=" + id + "-jid=" + jid);

            if (id > 0) {
                invalidateCache = true;
            }
        }

        return invalidateCache;
    }

    /**
     * Fills a null or empty status with the default thought text and a null name with "". It
     * changes and returns the same object, so the caller's profile is altered too.
     */
    private ProfileInformation checkValidValues(ProfileInformation userProfile) {
        if (null == userProfile.getUserStatus() || userProfile.getUserStatus().length() == 0) {
            userProfile.setUserStatus(strDefaultStatus);
        }

        if (null == userProfile.getUserFullName()) {
            userProfile.setUserFullName("");
        }
        return userProfile;
    }

    /**
     * Fetches whenever the presence carried a time, meaning anything other than null or the two
     * marker strings; otherwise it fetches only when the stored value is "-1". For example,
     * "1699999999" fetches, "ONLINE" with a stored "1699999999" does not, and "ONLINE" with a
     * stored "-1" does.
     */
    private boolean shouldFetchProfile(String strServerLUID, String strStatusLUID) {
        boolean shouldFetch = false;
        if (strServerLUID != null && !strServerLUID.equalsIgnoreCase("COMOYO") && !strServerLUID.equalsIgnoreCase("ONLINE")) {
            shouldFetch = true;
        } else {
            if (strStatusLUID.equals("-1"))
                shouldFetch = true;
        }
        return shouldFetch;
    }

    /**
     * Runs on a new thread under the class lock that getInstance also uses, so two calls never
     * work on usersToSendSubscribe at the same time.
     */
    public void sendSubscribePacketsAsync(final String strResponse) {

        new Thread() {
            @Override
            public void run() {

                synchronized (PresenceIMHandler.class) {
                    if (null != strResponse) {
                        usersToSendSubscribe = VMUtilsImp.parseResponseForUsers(strResponse);
                    }


                    // Relies on the imLoggedIn flag rather than the connection; when the flag is
                    // false the parsed users are kept for a later call.
                    if (imLoggedIn) {
                        if (null != usersToSendSubscribe && !usersToSendSubscribe.isEmpty()) {
                            Iterator<Integer> iterator = usersToSendSubscribe.keySet().iterator();
                            while (iterator.hasNext()) {
                                String number = usersToSendSubscribe.get(iterator.next());
                                if (null == number || number.length() == 0) continue;
                                // Each number is converted to E.164, stripped of its "+" and given
                                // the server host before it joins the roster; for example, an
                                // E.164 result "+15551234" becomes "15551234@<host>". Numbers
                                // empty before or after conversion are skipped.
                                number = CallUtil.convertToE164(null, number);

                                if (null == number || number.length() == 0) continue;
                                number = number.startsWith("+") ? number.substring(1) : number;
                                number = number + "@" + Zaldatia.context.getString(AppVenderResource.string.im_server);
                                IMCommunicationHandler.getInstance().addInRoster(number);
                            }

                            usersToSendSubscribe.clear();
                            usersToSendSubscribe = null;
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Asks the server for the peer's idle time and turns it into status text: the online label for
     * zero idle time, a time of day for activity today, or a date and time for earlier. Returns ""
     * when not logged in or when the server gives no answer.
     */
    public String getAndSetLastActivity(XMPPConnection con, String jid, final Activity activity) {
        String statusMessage = "";
        if (null != con && getInstance().isImLoggedIn()) {
            XMPPConnection connection = con;

            // The leading "+" is removed and parseBareAddress drops any resource, so the query
            // goes to the bare address.
            if (null != connection && getInstance().isImLoggedIn() && jid.startsWith("+")) {
                jid = jid.substring(1);
            }

            jid = StringUtils.parseBareAddress(jid);
            statusMessage = "";
            LastActivity activityLocal = null;
            try {
                activityLocal = LastActivityManager.getInstanceFor(connection).getLastActivity(jid);
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            if (activityLocal != null) {
                // Idle seconds become milliseconds and are subtracted from now; for example, 90 s
                // idle gives a time 90000 ms ago. Zero idle leaves onlineStatus equal to now,
                // which is shown as online.
                long iseconds = activityLocal.getIdleTime() * 1000;
                long currentTime = System.currentTimeMillis();
                long onlineStatus = currentTime - iseconds;
                if (onlineStatus != currentTime && onlineStatus != 0) {
                    Date callDate = new Date(onlineStatus);
                    boolean isToday = DateUtils.isToday(onlineStatus);
                    String dateHalf = "yyyy-MM-dd hh:mm";
                    String strLastOnline = "";
                    if (isToday) {
                        dateHalf = "hh:mm";
                    }

                    strLastOnline = (String) DateFormat.format(dateHalf, callDate);

                    // The full pattern yields "yyyy-MM-dd hh:mm", which is split at the space into
                    // a date part and a time part for the two-argument string resource.
                    if (!isToday) {
                        StringTokenizer st = new StringTokenizer(strLastOnline, " ");
                        String ltSeenDate = "";
                        String ltSeenTime = "";
                        int i = 0;
                        while (st.hasMoreElements()) {
                            if (i == 0) {
                                ltSeenDate = st.nextElement().toString();
                                i++;
                                continue;
                            }

                            if (i == 1) {
                                ltSeenTime = st.nextElement().toString();
                                break;
                            }

                            String name = st.nextElement().toString();
                            i++;
                        }
                        statusMessage = this.context.getString(AppVenderResource.string.last_seen_at, ltSeenDate, ltSeenTime);
                    } else {
                        statusMessage = this.context.getString(AppVenderResource.string.last_seen_today_at, strLastOnline);
                    }
                } else {
                    statusMessage = activity.getString(AppVenderResource.string.lbl_online);
                }
            }
            if ((statusMessage.length() > 0)) {
                if (null != activity && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }

        return statusMessage;
    }


    /**
     * Runs the same query as getAndSetLastActivity but returns a word. It gives "online" for zero
     * idle time, "offline" for any other idle time or when the server gives no answer, and "" when
     * not logged in.
     */
    public String getLastActivity(XMPPConnection con, String jid) {
        String status = "";
        if (null != con && getInstance().isImLoggedIn()) {
            XMPPConnection connection = con;

            if (null != connection && getInstance().isImLoggedIn() && jid.startsWith("+")) {
                jid = jid.substring(1);
            }

            jid = StringUtils.parseBareAddress(jid);
            status = "offline";
            LastActivity activity = null;
            try {
                activity = LastActivityManager.getInstanceFor(connection).getLastActivity(jid);
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            if (activity != null) {
                long iseconds = activity.getIdleTime() * 1000;
                long currentTime = System.currentTimeMillis();
                long onlineStatus = currentTime - iseconds;
                if (onlineStatus != currentTime && onlineStatus != 0) {
                    return "offline";
                } else {
                    return "online";
                }
            }

        }
        return status;
    }

    /**
     * Fired by the Timer from logOutIm. It clears blTimerRunning first, so a later logOutIm can
     * schedule again. It logs out only if needToStopIM is still true, so a login that succeeded
     * during the delay cancels the logout.
     */
    class LogoutAll extends TimerTask {

        boolean isnetworkdisconnect;

        public LogoutAll(boolean isnetworkdisconnect) {

            this.isnetworkdisconnect = isnetworkdisconnect;


        }

        @Override
        public void run() {
            Logger.x("timer logout-run");
            Logger.x("Going to Logout");
            blTimerRunning = false;
            if (MUCUtil.getInstance().needToStopIM) {
                if (null != imCommunicationHandler) {
                    if (!isnetworkdisconnect) {
                        // Joined room sessions are cleared only for the delayed logout; a
                        // network-disconnect logout keeps them.
                        MUCUtil.getInstance().clearAllJoinedRoomsSession(isnetworkdisconnect);
                    }
                    imCommunicationHandler.logOut();
                    Logger.x("timer logout");
                }
            }
        }

    }


    /**
     * Packet extension that carries a campaign id as an attribute.
     */
    private static class MyCustomExtension implements PacketExtension {
        public static final String NAMESPACE = "urn:xmpp:customreceipts";
        String elementName = "campaignId";
        String elementVal = "";

        public MyCustomExtension(String campaignID) {
            elementVal = campaignID;

        }

        @Override
        public String getElementName() {
            return elementName;
        }

        @Override
        public String getNamespace() {
            return NAMESPACE;
        }

        @Override
        public CharSequence toXML() {
            // For campaign id "c1" this gives <x xmlns='urn:xmpp:customreceipts'
            // campaignId='c1'/>.
            return "<x xmlns='" + NAMESPACE + "' " + elementName + "='" + elementVal + "'/>";
        }
    }

}
