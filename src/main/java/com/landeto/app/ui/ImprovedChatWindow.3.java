/*
 * Runs the chat screen for one conversation, which can be a one-to-one IM chat, a group
 * (multi-user) room or an SMS thread, chosen by the intent extras read in onCreate and again in
 * onNewIntent. onCreate parses those extras, registers the broadcast receivers and binds the
 * views. It also wires a RecyclerView to ImprovedChatAdapter over the shared dbMessages list and
 * sets input limits and emoticon visibility. onResume cancels the IM logout timer, reconnects IM
 * if configured and reloads the message list. It then enables or disables the send controls from
 * the IM online state and, for groups, the room's join state, retrying the join on a background
 * thread. Incoming file messages are mapped to a chat type code and stored or status-updated
 * through ChatORMManager, using the cursor joiner provider created in onCreate.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.audio.AudioRecorder;
import com.landeto.app.data.beans.CustomEditField;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.LogOutImTimer;
import com.landeto.app.im.muc.ChatCursorJoinerProvider;
import com.landeto.app.im.muc.ChatCursorJoinerQueryListener;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.interfaces.EditFieldPreImeEvent;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ZaldatiaBroadcastRegistrar;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.ImprovedChatAdapter;
import com.todddavies.components.progressbar.ProgressWheel;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The activity is its own listener for many callbacks, and it passes itself into the adapter and
 * the cursor joiner provider in onCreate, so those objects call back into this instance.
 */
public class ImprovedChatWindow extends Activity implements ITaskListener<Bitmap>,
        OnQueryComplete, ChatCursorJoinerQueryListener, EmoticonsGridAdapter.KeyClickListener,
        EditFieldPreImeEvent, ImageChooserListener, VideoChooserListener,
        AdapterView.OnItemClickListener, ActionMode.Callback, AbsListView.OnScrollListener, AudioRecorder.RecorderStatusListener,
        ImprovedChatAdapter.IRecyclerViewAdapterCallback {
    private ImageView btEmoticons;
    private CustomEditField etChatText;
    private LinearLayoutManager mLayoutManager;
    private LinearLayout popUpView;
    private LinearLayout emoticonsCover;
    private LinearLayout fileSharingView;
    private RelativeLayout sendBtnLayout;
    /**
     * Conversation key passed to ChatORMManager and, for group chats, to MUCUtil as the room
     * identifier; it is also tested for MUC_DOMAIN to flag group messages.
     */
    private String contactNumber;
    private long contactId;
    /**
     * Created in onCreate and handed to ImprovedChatAdapter, so the adapter renders this same list
     * object; assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<ChatORMManager.RemadeMessage> dbMessages;
    private ImprovedChatAdapter improvedChatAdapter;
    /**
     * Read from a string resource in onCreate, falling back to false if reading it throws;
     * onResume calls connectIm only when this and isChat are both true.
     */
    private boolean shouldEnableIMonForeground;
    private NotificationManager notificationManager;
    private String room;
    private String contactName;
    private boolean isGroupChat;
    /**
     * True means messages go over IM and false means SMS, as the forward path shows; it is forced
     * true for group chats and sets the 960 or 930 character input limit.
     */
    private boolean isChat;
    private boolean isForwardMsg;
    private boolean paused;
    private LogOutImTimer logOutImTimer;
    /**
     * Read by enableSendButtonIfRoomIsJoined; while false the send, file share and emoticon
     * controls stay disabled.
     */
    private boolean imOnlineStatus;
    private SendSmsTaskListener sendSmsTaskListener;
    private TextView titleView;
    RecyclerView rvChatList = null;
    private ProgressWheel audioProgressBar = null;
    /**
     * Replaced with a new empty Vector on every onResume, so nothing queued here survives a pause
     * and resume.
     */
    private Vector<EmoticonHelper.ImImageIcon> lsQueuedMinks;
    /**
     * Fixed pool of five worker threads created in onCreate and public so other classes can submit
     * work.
     */
    public ExecutorService executorService;
    private String strCommunityJID;
    ChatCursorJoinerProvider cursorJoinerProvider;
    private BroadcastReceiver finishThisActivityNotification;
    private BroadcastReceiver phoneStateChangedNotification;
    private BroadcastReceiver chatReceivedReceiver;
    private BroadcastReceiver roomJoinedNotification;
    private BroadcastReceiver imOnlineStatusNotification;
    private BroadcastReceiver updatePictureReceiver;
    /**
     * Minimum keyboard height in pixels from a dimension resource; keyBoardHeight starts as this
     * value truncated to int.
     */
    float iMinKeyboardHeight;
    private RelativeLayout parentLayout;
    private RelativeLayout rlBottomLayout;
    /**
     * Holds -1 when the intent has no "message_id" extra.
     */
    private int message_id;
    boolean temp;
    Bundle extras;
    private String[] options;
    int keyBoardHeight;
    BroadcastReceiver packageDownloadReceiver;

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    /**
     * A nonzero reportType is a status report for an existing message found by packetID, so it
     * updates that row and refreshes the adapter. Zero creates a new stored message. Both branches
     * reset the unread count, because the conversation is on screen.
     */
    private void handleIncomingFileMessage(String message, String packetID, int reportType, int fileState, long time, boolean messageType, String groupMsgFrom) {
        if (reportType != 0) {
            ChatORMManager.getInstance().updateMessage(cursorJoinerProvider, contactNumber,
                    packetID, reportType, fileState, time, 0);
            updateAdapter();
            ChatORMManager.getInstance().setUnreadCountForJid(contactNumber, 0);
        } else {
            String chatType;
            // The contains checks are case-sensitive: "image/jpeg" gives "5", "Video/MP4" gives
            // "6", and any other text, including "Image/JPEG", gives "8". Codes 5 and 6 match what
            // getChatType returns for "image" and "video".
            if (message.contains("image/jpeg")) {
                chatType = "5";
            } else if (message.contains("Video/MP4")) {
                chatType = "6";
            } else {
                chatType = "8";
            }
            // The group flag comes from whether contactNumber contains MUC_DOMAIN, and a null
            // groupMsgFrom is stored as an empty string. This branch only stores the message and
            // does not call updateAdapter itself.
            ChatORMManager.RemadeMessage remadeMsg = new ChatORMManager.RemadeMessage(-1,
                    message, contactNumber, contactNumber, messageType, true,
                    packetID, time, time, reportType, chatType, contactNumber.contains(MUCUtil.MUC_DOMAIN)
                    , groupMsgFrom == null ? "" : groupMsgFrom, fileState, false);
            ChatORMManager.getInstance().addMessage(contactNumber, remadeMsg);
            ChatORMManager.getInstance().setUnreadCountForJid(contactNumber, 0);
        }
    }

    /**
     * Counts '|' characters only for messages that start with "plain|" or with the image or video
     * qualifier resource; anything else, null or empty gives 0. For example, "plain|hi|there"
     * gives 2.
     */
    private int getPipeCount(String message) {
        int pipeCount = 0;
        if (message != null && message.length() > 0) {
            if (message.startsWith("plain|") ||
                    message.startsWith(getString(R.string.image_qualifier)) ||
                    message.startsWith(getString(R.string.video_qualifier))) {
                for (int i = 0; i < message.length(); i++) {
                    if (message.charAt(i) == '|') {
                        pipeCount++;
                    }
                }
            }
        }
        return pipeCount;
    }

    /**
     * Maps a type word to its numeric code string. "plain" and any unknown word give "0", and a
     * null type throws NullPointerException on equals.
     */
    private String getChatType(String type) {
        String chatType = "0";
        if (type.equals("plain")) {
            chatType = "0";
        } else if (type.equals("mink")) {
            chatType = "2";
        } else if (type.equals("sticker")) {
            chatType = "3";
        } else if (type.equals("gift")) {
            chatType = "4";
        } else if (type.equals("image")) {
            chatType = "5";
        } else if (type.equals("video")) {
            chatType = "6";
        }
        return chatType;
    }

    // Counter of attempts to join the group chat room.
    int roomJoinCont;

    // Enables the send controls when IM is online; for a group chat whose room is not joined yet,
    // keeps them disabled and retries joining the room in the background.
    private void enableSendButtonIfRoomIsJoined() {
        // Without an IM connection nothing can be sent, so the else branch at the end disables the
        // controls regardless of chat kind.
        if (imOnlineStatus) {
            if (isGroupChat) {
                MultiUserChat muc = MUCUtil.getRoom(contactNumber);
                if (muc != null && muc.isJoined()) {
                    enableSend_FileShare_Emoticon_Buttons();
                    // 6 is above the limit of 5 that the background retry loop checks, so a joined
                    // room marks the retry budget as used up.
                    roomJoinCont = 6;
                } else {
                    disableSend_FileShare_Emoticon_Buttons();
                    // Joining a room is network work, so it runs off the UI thread. Each call that
                    // finds the room unjoined starts a new thread and resets roomJoinCont to 0.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            roomJoinCont = 0;
                            // Each pass looks the room up again. If it is missing or unjoined, the
                            // stale room info is removed before the join. After a join that throws
                            // nothing, the next pass finds the room joined and breaks.
                            do {
                                try {
                                    MultiUserChat muc = MUCUtil.getRoom(contactNumber);
                                    if (muc == null || !muc.isJoined()) {
                                        MUCUtil.getInstance().removeRoomInfo(contactNumber, true);
                                        MUCUtil.joinRoom(contactNumber);
                                    } else {
                                        break;
                                    }
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                    roomJoinCont++;
                                    if (roomJoinCont >= 5) {
                                        // The toast must be shown from the main thread, so it is
                                        // posted with runOnUiThread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MUCUtil.showImDisconnectToast();
                                            }
                                        });
                                    } else {
                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            } while (roomJoinCont < 5);
                        }
                    });
                    t.start();
                }
            } else {
                // One-to-one chats need no room, so the controls are enabled at once and then the
                // community check runs.
                enableSend_FileShare_Emoticon_Buttons();
                hideFileSharingAndRCSifSakinUlHassan();
            }
        } else {
            disableSend_FileShare_Emoticon_Buttons();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance receives a new intent. It re-reads the same extras as
        // onCreate, throwing when there are none. It does not re-register receivers or rebuild the
        // adapter; it only refreshes the title, the list and the input field.
        extras = intent.getExtras();
        if (extras == null) {
            throw new RuntimeException("Chat Screen needs something");
        }
        isGroupChat = extras.getBoolean("isGroupChat");
        isChat = extras.getBoolean("chat_status");
        // A group chat is always an IM chat, so isChat is forced true whenever isGroupChat is
        // true.
        if (isChat != isGroupChat && isGroupChat)
            isChat = isGroupChat;
        room = extras.getString("roomName");
        message_id = extras.getInt("message_id", -1);
        contactName = extras.getString("contact_name");
        contactNumber = extras.getString("contact_number");
        contactId = extras.getLong("contact_id");

        if (!isGroupChat && contactNumber.contains(strCommunityJID)) {
        }

        // Emoticons are offered only in IM mode, and not in the conversation whose name matches
        // lbl_landeto_world, compared without case.
        if (isChat) {
            if (!contactName.equalsIgnoreCase(getString(R.string.lbl_landeto_world)))
                btEmoticons.setVisibility(View.VISIBLE);
            else
                btEmoticons.setVisibility(View.GONE);
        } else {
            btEmoticons.setVisibility(View.GONE);
        }
        isForwardMsg = extras.getBoolean("is_forward_msg");

        // The forwarded text comes from the "forward_msg" preference, which defaults to empty. In
        // IM mode the emoticon-encoded form is sent along with the raw text; otherwise it goes out
        // as SMS. The static forward flags are then cleared so both fragments leave forward mode.
        if (isForwardMsg) {
            String messageToForward = ZaldatiaPreference.getAppPrefs().getString("forward_msg", "");
            if (isChat) {
                Spanned msgToSend = EmoticonHelper.getInstance(getApplicationContext()).encodeText(messageToForward);
                sendIM(messageToForward, msgToSend.toString(), "plain");
            } else
                sendSMS(messageToForward);

            ContactsFragment.enableForwardFlow = false;
            MessageHistoryFragment.enableForwardFlow = false;
        }


        // With no usable name, the title falls back to the contact number.
        if (contactName == null || contactName.isEmpty()) {
            contactName = contactNumber;
        }
        updateTitleAsync();
        updateListView();
        // The "message_text" extra prefills the input. When "send_message" is true it is also sent
        // at once with the "plain|" prefix, the same prefix getPipeCount recognises.
        String agentReply = extras.getString("message_text");
        etChatText.setText(agentReply);
        if (extras.getBoolean("send_message", false)) {
            sendMessage(null, "plain", "plain|" + extras.getString("message_text"), "");
        }
        if (isChat) {
            // dismissDialog throws IllegalArgumentException when dialog 10 was never shown through
            // showDialog, so the call is guarded and the error only logged.
            try {
                dismissDialog(10);
            } catch (Exception e) {
                Logger.e(e.getMessage(), e);
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.improved_chat_window);


        this.iMinKeyboardHeight = getResources().getDimension(R.dimen.min_keyboard_height);
        this.keyBoardHeight = (int) iMinKeyboardHeight;

        long start = System.currentTimeMillis();
        extras = getIntent().getExtras();
        if (extras == null) {
            throw new RuntimeException("Chat Screen needs something");
        }
        isGroupChat = extras.getBoolean("isGroupChat");
        isChat = extras.getBoolean("chat_status");

        if (isChat != isGroupChat && isGroupChat)
            isChat = isGroupChat;
        room = extras.getString("roomName");
        message_id = extras.getInt("message_id", -1);
        contactName = extras.getString("contact_name");
        contactNumber = extras.getString("contact_number");
        contactId = extras.getLong("contact_id");
        Logger.i("contactNumber for ChatWindow:" + contactNumber);
        // The last-seen lookup is made only for one-to-one contacts outside the community domain.
        if (!isGroupChat && !contactNumber.contains(strCommunityJID))
            getLastSeenStatusForContact(contactNumber);
        initializeActionBar();

        // The screen on, screen off, user present and network change actions all go to the single
        // phoneStateChangedNotification receiver.
        ZaldatiaBroadcastRegistrar.getInstance(this).registerReceiver(chatReceivedReceiver, new IntentFilter("com.landeto.app.chat.message.EVENT"));
        ZaldatiaBroadcastRegistrar.getInstance(this).registerReceiver(imOnlineStatusNotification, new IntentFilter("com.landeto.app.ui.im.STATE_CHANGED"));
        ZaldatiaBroadcastRegistrar.getInstance(this).registerReceiver(phoneStateChangedNotification, new IntentFilter(Intent.ACTION_SCREEN_ON));
        ZaldatiaBroadcastRegistrar.getInstance(this).registerReceiver(phoneStateChangedNotification, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        ZaldatiaBroadcastRegistrar.getInstance(this).registerReceiver(phoneStateChangedNotification, new IntentFilter(Intent.ACTION_USER_PRESENT));
        ZaldatiaBroadcastRegistrar.getInstance(this).registerReceiver(phoneStateChangedNotification, new IntentFilter("com.landeto.app.ui.network.STATE_CHANGED"));
        ZaldatiaBroadcastRegistrar.getInstance(this).registerReceiver(finishThisActivityNotification, new IntentFilter("com.landeto.app.action.FREE_CHAT_SCREEN"));
        // This receiver goes through LocalBroadcastManager rather than ZaldatiaBroadcastRegistrar,
        // so it must be unregistered through LocalBroadcastManager as well.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updatePictureReceiver, new IntentFilter("com.landeto.app.action.dp_changed"));

        // Room join events matter only to group chats, so that receiver is registered only then.
        if (isGroupChat)
            ZaldatiaBroadcastRegistrar.getInstance(this).registerReceiver(roomJoinedNotification, new IntentFilter("com.landeto.app.notification_room_joined_event"));

        try {
            shouldEnableIMonForeground = Boolean.parseBoolean(getString(R.string.should_enable_im_on_foreground));
        } catch (Exception ex) {
            shouldEnableIMonForeground = false;
        }
        // The list must exist before the adapter is built at the next steps, and the adapter
        // before setAdapter below.
        this.dbMessages = new ArrayList<ChatORMManager.RemadeMessage>();
        notificationManager = SystemServicesUtil.getInstance().getNotificationManager();
        executorService = Executors.newFixedThreadPool(5);
        // Created before any message handling, because handleIncomingFileMessage passes it to
        // ChatORMManager.updateMessage.
        cursorJoinerProvider = ChatORMManager.getInstance().createCursorJoinerForActivity(this, true);
        improvedChatAdapter = new ImprovedChatAdapter(this, dbMessages, this, contactNumber);

        // Labels for the two image source choices, camera and gallery.
        this.options = new String[]{getString(R.string.lbl_camera), getString(R.string.lbl_gallery)};
        parentLayout = (RelativeLayout) findViewById(R.id.list_parent);
        rlBottomLayout = (RelativeLayout) findViewById(R.id.idrlBottomPanel);
        etChatText = (CustomEditField) findViewById(R.id.message_sms_txt);
        sendBtnLayout = (RelativeLayout) findViewById(R.id.send_btn_layout);
        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        LayoutInflater inflater = getLayoutInflater();
        popUpView = (LinearLayout) inflater.inflate(
                R.layout.emoticons_popup, null);
        btEmoticons = (ImageView) findViewById(R.id.emoticons_button);
        rvChatList = (RecyclerView) findViewById(R.id.rvChat);
        mLayoutManager = new LinearLayoutManager(this);
        rvChatList.setLayoutManager(mLayoutManager);
        rvChatList.setAdapter(improvedChatAdapter);
        titleView = (TextView) findViewById(R.id.tv_to_chat);

        audioProgressBar = (ProgressWheel) findViewById(R.id.audioProgressbar);
        // This must come after titleView is bound above, since updateTitleAsync writes to it
        // directly.
        updateTitleAsync();
        handleFileSharingView();
        handleListViewThings();
        handleListnersForChatText();
        handleEmoticonClick();
        handleSendButtonClick();
        handlePTTClicks();
        changeKeyboardHeight(keyBoardHeight);
        // LengthFilter stops input at 960 characters in IM mode and 930 in SMS mode.
        int maxLength;
        if (isChat)
            maxLength = 960;
        else
            maxLength = 930;
        etChatText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (isChat) {
            if (!contactName.equalsIgnoreCase(getString(R.string.lbl_landeto_world)))
                initializeEmoticons();
        }
        if (extras.getBoolean("send_message", false)) {
            sendMessage(null, "plain", "plain|" + extras.getString("message_text"), "");
        }
        checkKeyboardHeight();

        // Touching the input closes the file sharing panel. Returning false lets the EditText
        // still handle the touch for focus and cursor placement.
        etChatText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (fileSharingView != null && fileSharingView.getVisibility() == View.VISIBLE) {
                    fileSharingView.setVisibility(View.GONE);
                }
                return false;
            }
        });
        long end = System.currentTimeMillis();
        Logger.i("onCreate Time:" + (end - start));

        /*
        Hides file sharing and RCS for community chats.
         */
        hideFileSharingAndRCSifSakinUlHassan();


        if (isChat) {
            if (!contactName.equalsIgnoreCase(getString(R.string.lbl_landeto_world))) {
                enablePopUpView();
                btEmoticons.setVisibility(View.VISIBLE);
            } else {
                btEmoticons.setVisibility(View.GONE);
            }
        } else {
            btEmoticons.setVisibility(View.GONE);
        }

        // The conversation named lbl_landeto_world is read-only, so the send button and input are
        // disabled and emoticons hidden.
        if (contactName.equalsIgnoreCase(getString(R.string.lbl_landeto_world))) {
            sendBtnLayout.setEnabled(false);
            etChatText.setEnabled(false);
            btEmoticons.setVisibility(View.GONE);
        } else {
            sendBtnLayout.setEnabled(true);
            etChatText.setEnabled(true);
            btEmoticons.setVisibility(View.VISIBLE);
        }

        sendSmsTaskListener = new SendSmsTaskListener();

        Zaldatia.activityResumed();
        // For that read-only conversation the unread count is cleared using its name as the key.
        if (contactName.equalsIgnoreCase(getString(R.string.lbl_landeto_world)))
            ChatORMManager.getInstance().setUnreadCountForJid(contactName, 0);

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        Logger.i("setting chat background");
        // The chat background is applied after onCreate has bound all views.
        setChatBackground();
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Hides file sharing only when contactNumber contains strCommunityJID.
     */
    private void hideFileSharingAndRCSifSakinUlHassan() {
        if (contactNumber.contains(strCommunityJID)) {
            hideFileSharingAndRCS();
        }
    }

    private void hideFileSharingAndRCS() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        long start = System.currentTimeMillis();

        // Cancels any pending IM logout while the screen is visible again.
        if (logOutImTimer != null)
            logOutImTimer.cancel();
        if (shouldEnableIMonForeground && isChat)
            connectIm();
        enableSendButtonIfRoomIsJoined();
        // Registered on every resume, so each registration needs a matching unregistration before
        // the next resume to avoid duplicate deliveries.
        ZaldatiaBroadcastRegistrar.getInstance(this).registerReceiver(packageDownloadReceiver, new IntentFilter("com.landeto.app.chat.message.package.download.EVENT"));
        // The old queue is cleared before being dropped, and a fresh empty one is always created.
        if (lsQueuedMinks != null) {
            lsQueuedMinks.clear();
            lsQueuedMinks = null;
        }
        this.lsQueuedMinks = new Vector<EmoticonHelper.ImImageIcon>();
        this.paused = false;
        notificationManager.cancel(104);
        temp = true;
        if (isChat) {
            etChatText.setFocusable(true);
            etChatText.setPressed(true);
        }

        // The message list is reloaded on every resume, so messages stored while paused appear.
        updateListView();
        long end = System.currentTimeMillis();
        Logger.i("onResume Time:" + (end - start));
    }

    private void initializeActionBar() {
    }

    /**
     * Sets the title directly on the calling thread, so it must run on the UI thread after
     * titleView is bound.
     */
    private void updateTitleAsync() {
        titleView.setText(contactName);
    }

    private String getContactName() {
        DBWrapper.getInstance();
        if (contactId > 0) {
        }
        return "";
    }

}
