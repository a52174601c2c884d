/*
 * Runs one chat conversation screen: typed text goes out as SMS through a background task,
 * received messages are marked as displayed over IM on a worker thread, and an IM online flag
 * decides how the UI is drawn. Messages are loaded through ChatORMManager using
 * cursorJoinerProvider, and each finished query pushes dbMessages into the adapter. Picker results
 * either forward a chosen message by starting a new instance of this activity or are passed on to
 * the image and video chooser managers. onDestroy releases receivers, the cursor joiner, static
 * state and possibly the IM session in one pass, and onPause sets the paused flag that stops seen
 * reports.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.landeto.app.R;
import com.landeto.app.audio.AudioPlayer;
import com.landeto.app.audio.AudioRecorder;
import com.landeto.app.data.beans.CustomEditField;
import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.ChatCursorJoinerProvider;
import com.landeto.app.im.muc.ChatCursorJoinerQueryListener;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.interfaces.EditFieldPreImeEvent;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.log.Logger;
import com.landeto.app.providers.AppContactData;
import com.landeto.app.providers.MessageInfo;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.SendSMSTask;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.Methods;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaBroadcastRegistrar;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.BtelDialog;
import com.landeto.app.widget.ImprovedChatAdapter;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Vector;

public class ImprovedChatWindow extends Activity implements ITaskListener<Bitmap>,
        OnQueryComplete, ChatCursorJoinerQueryListener, EmoticonsGridAdapter.KeyClickListener,
        EditFieldPreImeEvent, ImageChooserListener, VideoChooserListener, AdapterView.OnItemClickListener, ActionMode.Callback,
        AbsListView.OnScrollListener, AudioRecorder.RecorderStatusListener,ImprovedChatAdapter.IRecyclerViewAdapterCallback {

    /**
     * Static, so every instance shares it; onDestroy clears it, but only when it is non-empty.
     */
    public static LinkedHashMap<ChatORMManager.RemadeMessage, Object[]> selectionContainer = new LinkedHashMap<>();
    /**
     * Static handler reference; onDestroy sets it back to null.
     */
    private static Handler minkHandler = null;
    boolean temp;
    /**
     * Holds the last text given to sendSMS; it is assigned before the empty check, so it may hold
     * an empty string.
     */
    String textToSend;
    private ImprovedChatAdapter improvedChatAdapter;
    private SendSmsTaskListener sendSmsTaskListener;
    private QueryHandler queryHandler;
    /**
     * Set true in onPause; while it is true, fireMessageSeenReport returns without sending
     * anything.
     */
    private boolean paused;
    /**
     * Written only by connectIm; it is true only when IM was already logged in at the time of that
     * call.
     */
    private boolean imOnlineStatus;
    /**
     * Row id used as the _id filter in updateReadCount's update.
     */
    private int message_id;
    /**
     * uri, where and params are reused as the query arguments for the forward-target contact
     * lookup in onActivityResult.
     */
    private Uri uri;
    private String where;
    private String[] params;
    private String contactNumber;
    private boolean isGroupChat;
    /**
     * Sent to ChatORMManager as 0 when true and 1 when false.
     */
    private boolean isChat;
    /**
     * Shared by the seen-report worker thread and the adapter refresh in cursorOnQueryComplete;
     * onDestroy clears it.
     */
    private ArrayList<ChatORMManager.RemadeMessage> dbMessages;
    /**
     * onDestroy calls removeAllElements on it and then sets it to null, so it must be non-null by
     * the time the activity is destroyed.
     */
    private Vector<EmoticonHelper.ImImageIcon> lsQueuedMinks;
    private String strCommunityJID;
    /**
     * When false, onDestroy logs IM out; when true, onPause unregisters packageDownloadReceiver.
     */
    private boolean shouldEnableIMonForeground;
    /**
     * Text passed as message_text to the forward target; it is reset to null after the forward
     * dialog's OK path.
     */
    private String selectedMessage;
    private ImageChooserManager imageChooserManager;
    private String filePath;
    private int chooserType;
    private VideoChooserManager videoChooserManager;
    private CustomEditField etChatText;
    private ImageView btEmoticons;
    /**
     * Checked second, after Utils.blockSenderSMSIM, in the forward confirmation.
     */
    private boolean blockRecipientSMSIM;

    /**
     * Handle passed to every ChatORMManager cursor call; onDestroy stops it, unregisters it and
     * then sets it to null.
     */
    ChatCursorJoinerProvider cursorJoinerProvider;

    /**
     * The URL comes from the send_sms_url string filled with the domain string; the send goes
     * through SendSMSTask and its outcome goes to sendSmsTaskListener.
     */
    private void sendSMS(String msgToSend) {
        String strUrl = getString(R.string.send_sms_url, getString(R.string.domain));

        textToSend = msgToSend;
        // check for empty string :)
        if (textToSend != null && textToSend.length() > 0) {
            // The input field is cleared only when there is text to send; null or empty input
            // leaves the field untouched and sends nothing.
            etChatText.setText("");
            String strNo = contactNumber;
            // Strips a single leading plus, e.g. "+123" becomes "123"; other characters are kept.
            if (strNo.startsWith("+"))
                strNo = strNo.substring(1);

            SendSmsTaskListener sendSmsTask = this.sendSmsTaskListener;
            // Besides the text and number, the task gets the multilang and language resource
            // strings; execute() starts it asynchronously.
            new SendSMSTask(this, sendSmsTask, strUrl, textToSend, strNo,
                    getResources().getString(
                            R.string.multilang),
                    getResources().getString(
                            R.string.language)).execute();
        }
    }

    /**
     * Sends IM displayed receipts for received messages and persists their new status; it does
     * nothing without a contact number, without an IM login, or while paused.
     */
    private void fireMessageSeenReport() {

        if (contactNumber == null || contactNumber.length() == 0
                || !PresenceIMHandler.getInstance().isImLoggedIn() || paused) {
            Logger.i("Returning before sending seen reports, stat:"
                    + contactNumber + "|pause:" + paused + "|IM:" + PresenceIMHandler
                    .getInstance().isImLoggedIn());
            return;
        }
        Logger.i("FireMessageSeenReport");
        // The loop runs on a new thread rather than the calling one, so dbMessages may change
        // while it is being walked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The unread count for this contact is set to 0 before any message is examined,
                // even when the list is null.
                ChatORMManager.getInstance().setUnreadCountForJid(contactNumber, 0);
                ArrayList<ChatORMManager.RemadeMessage> list = dbMessages;
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        ChatORMManager.RemadeMessage message = list.get(i);
                        // Only received messages with status 0 or 1 are moved to 2, so running
                        // this again skips messages already reported.
                        if (message.isReceived() && (message.getDeliveryStatus() == 0 || message.getDeliveryStatus() == 1)) {
                            message.setDeliveryStatus(2);

                            String campaignId = null, from = contactNumber;

                            // Same plus stripping as sendSMS, so the receipt and the DB update use
                            // the bare number.
                            if (from.startsWith("+"))
                                from = from.substring(1);

                            // For the community JID, the message text is split on "|"; for "a|b|c"
                            // the length is 3, so campaignId is "b", while "a|b" has length 2 and
                            // leaves campaignId null.
                            if (from.equalsIgnoreCase(strCommunityJID)) {
                                String[] strs = message.getMsg().split("\\|");
                                if (strs.length > 2) {
                                    campaignId = strs[1];
                                }

                            }

                            // Sends the displayed receipt keyed by the message's packet id, with
                            // the group flag taken from the message itself.
                            PresenceIMHandler.getInstance().sendImDisplayedMessage(from,
                                    message.getPacketId(), campaignId, message.isGroupMsg());

                            // Persists the new delivery status together with the message's current
                            // file state and updated time; the last argument follows the same
                            // isChat mapping of 0 or 1.
                            ChatORMManager.getInstance().updateMessage(cursorJoinerProvider,
                                    from,
                                    message.getPacketId(),
                                    message.getDeliveryStatus(),
                                    message.getFileState(),
                                    message.getUpdatedTime(),
                                    isChat ? 0 : 1);

                        }
                    }
                }

            }
        }).start();

    }

    /**
     * Decides imOnlineStatus and refreshes the UI to match it.
     */
    private void connectIm() {
        Logger.i("connectIm");
        // A login is started only when the service preference is on and a data plan is available.
        // Starting a login leaves the flag false, because it reflects only the state at the time
        // of this call.
        if (ZaldatiaPreference.isZaldatiaServiceOn(this)
                && NetworkUtils.isDataPlanAvailable()) {
            if (!PresenceIMHandler.getInstance().isImLoggedIn()) {
                PresenceIMHandler.getInstance().startLogin();
                imOnlineStatus = false;
            } else {
                imOnlineStatus = true;
            }
        } else {
            // With the service off or no data, the flag just mirrors the current login state and
            // no login is attempted.
            if (PresenceIMHandler.getInstance().isImLoggedIn()) {
                imOnlineStatus = true;
            } else {
                imOnlineStatus = false;
            }
        }
        // Runs on every path, so the UI always matches the flag just set.
        updateUIBaseOnIMStatus();
    }

    /**
     * Receivers released in onDestroy, except packageDownloadReceiver, which onPause unregisters
     * when shouldEnableIMonForeground is set.
     */
    private BroadcastReceiver imOnlineStatusNotification;
    private BroadcastReceiver finishThisActivityNotification;
    private BroadcastReceiver phoneStateChangedNotification;
    private BroadcastReceiver updatePictureReceiver;
    private BroadcastReceiver chatReceivedReceiver;
    private BroadcastReceiver roomJoinedNotification;
    BroadcastReceiver packageDownloadReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i("ChatWindow::onDestroy");
        AudioPlayer.releaseMediaPlayer();
        // chunkSize is static, so it is reset to 20 for the next chat screen.
        ChatCursorJoinerProvider.chunkSize = 20;
        ZaldatiaBroadcastRegistrar.getInstance(this).unregisterReceiver(finishThisActivityNotification);
        ZaldatiaBroadcastRegistrar.getInstance(this).unregisterReceiver(phoneStateChangedNotification);
        ZaldatiaBroadcastRegistrar.getInstance(this).unregisterReceiver(chatReceivedReceiver);
        ZaldatiaBroadcastRegistrar.getInstance(this).unregisterReceiver(imOnlineStatusNotification);
        // The room-joined receiver is unregistered only for group chats.
        if (isGroupChat)
            ZaldatiaBroadcastRegistrar.getInstance(this).unregisterReceiver(roomJoinedNotification);
        // Logs IM out on destroy unless foreground IM is enabled, and only if IM is logged in.
        if (!shouldEnableIMonForeground && PresenceIMHandler.getInstance().isImLoggedIn())
            PresenceIMHandler.getInstance().logOutIm(false);
        minkHandler = null;
        // This fails if lsQueuedMinks is already null.
        lsQueuedMinks.removeAllElements();
        lsQueuedMinks = null;
        if (selectionContainer != null && selectionContainer.size() > 0) selectionContainer.clear();
        // The order matters: the query handler is stopped and the listener removed while the
        // provider reference is still set, and only then is it set to null.
        ChatORMManager.getInstance().stopChatCursorJoinerQueryHandler(cursorJoinerProvider);
        ChatORMManager.getInstance().removeListener(cursorJoinerProvider);
        cursorJoinerProvider = null;
        // Passes false to saveDataToDB.
        ChatORMManager.getInstance().saveDataToDB(false);
        if (dbMessages != null && dbMessages.size() > 0) dbMessages.clear();
        // Any exception from this unregister is caught and printed, so teardown still reaches
        // destroyPopupWindow.
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updatePictureReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        destroyPopupWindow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.i("ChatWindow::onPause");
        if (shouldEnableIMonForeground)
            ZaldatiaBroadcastRegistrar.getInstance(this).unregisterReceiver(packageDownloadReceiver);
        // From here on, seen reports are suppressed.
        paused = true;
        temp = false;
    }

    @Override
    protected void onStop() {
        // Only logs.
        super.onStop();
        Logger.i("ChatWindow::onStop");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.i("ChatWindow::onDetachedFromWindow");
    }

    @Override
    public void cursorOnQueryComplete(Cursor cursor) {
        if (improvedChatAdapter != null) {
            improvedChatAdapter.updateDataModel(dbMessages);
            improvedChatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onTaskResult(Bitmap bitmap, Exception e) {
        updateAdapter();

    }

    public void updateListView() {
        // The cursor is created before the query runs on the same provider; the query uses the
        // contact number, the chat-type flag of 0 or 1, and true.
        ChatORMManager.getInstance().createCursor(cursorJoinerProvider);
        ChatORMManager.getInstance().executeChatCursorJoinerQuery(cursorJoinerProvider, contactNumber, isChat ? 0 : 1, true);
    }

    public void updateReadCount(int seen) {
        // Only seen == 0 triggers an update; it sets unread_count to 0 and seen to true on the row
        // whose _id equals message_id, using token 5 and a null cookie.
        if (seen == 0) {
            ContentValues values = new ContentValues();
            values.put("unread_count", 0);
            values.put("seen", true);
            queryHandler
                    .startUpdate(
                            5,
                            null,
                            MessageInfo.PhoenixMessageInfo.CONTENT_URI,
                            values,
                            "_id=" + message_id, null);
        }
    }

    public void showFailureMessageToast(Context context, Exception e) {
        // Maps the exception type to a toast message, and any unlisted type gets the service-down
        // message; a null exception shows nothing.
        if (e != null) {
            if (e instanceof IllegalArgumentException) {
                ToastNotificationUtil.showMessageToast(context,
                        context.getString(R.string.error_invalid_params));
            } else if (e instanceof UnknownHostException) {
                ToastNotificationUtil
                        .showMessageToast(
                                context,
                                context.getString(R.string.error_while_prcessing));
            } else if (e instanceof ConnectException) {
                ToastNotificationUtil
                        .showMessageToast(
                                context,
                                context.getString(R.string.lbl_chat_server_not_connected));
            } else {
                ToastNotificationUtil.showMessageToast(context,
                        context.getString(R.string.error_service_down));
            }
        }
    }

    private void onSessionExpired() {
        // Logs out first, then closes this screen.
        Utils.Logout(this);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 10:
                dialog = ProgressDialog.show(ImprovedChatWindow.this,
                        getString(R.string.sending_sms),
                        getString(R.string.please_wait), true);
                break;
            case 11:
                dialog = new AlertDialog.Builder(this)
                        .setPositiveButton(getString(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ImprovedChatWindow.this.dismissDialog(11);
                                    }
                                })
                        .setTitle(getString(R.string.lbl_free_chat_failed_title))
                        .setMessage(getString(R.string.lbl_free_chat_failed_desc))
                        .show();
                break;
            case 12:
                dialog = ProgressDialog.show(ImprovedChatWindow.this,
                        getString(R.string.lbl_connecting_im),
                        getString(R.string.please_wait));
                break;

            case 13:
                dialog = new AlertDialog.Builder(this)
                        .setPositiveButton(getString(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ImprovedChatWindow.this.dismissDialog(13);
                                    }
                                })
                        .setTitle(getString(R.string.lbl_free_chat_failed_title))
                        .setMessage(getString(R.string.lbl_free_video_failed_desc))
                        .show();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onUpdateQueryComplete() {


    }

    private void reinitializeImageChooser() {
        // Keeps 294 when chooserType is 294; any other value, including 0, becomes 291. The new
        // manager gets this activity as its listener and is reinitialized with filePath.
        if (chooserType == 294) {
            imageChooserManager = new ImageChooserManager(this,
                    294,
                    "Example Messenger", true);
            chooserType = 294;
        } else {
            imageChooserManager = new ImageChooserManager(this,
                    291,
                    "Example Messenger", true);
            chooserType = 291;
        }
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 returns a picked contact; its contact_id, phone_number and display_name extras
        // drive the forward confirmation dialog.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            final String data_id = data.getExtras().getString("contact_id");
            final String selectedNumber = data.getExtras().getString("phone_number");
            final String name = data.getExtras().getString("display_name");
            BtelDialog dialog = new BtelDialog(this);
            dialog.setTitle(getString(R.string.lbl_forward_to, name))
                    .setLeftButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                    .setRightButton(getString(R.string.lbl_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // The sender block is checked before the recipient block.
                                    // Either one hides the emoticon button and shows a toast, and
                                    // the dialog stays open because only the else path dismisses
                                    // it.
                                    if (Utils.blockSenderSMSIM) {
                                        btEmoticons.setVisibility(View.GONE);
                                        ToastNotificationUtil
                                                .showMessageToast(
                                                        getApplicationContext(),
                                                        getString(R.string.lbl_block_sender_sms_im));
                                    } else if (blockRecipientSMSIM) {
                                        btEmoticons.setVisibility(View.GONE);
                                        ToastNotificationUtil.showMessageToast(getApplicationContext(),
                                                getString(R.string.lbl_block_recipient_sms_im));
                                    } else {
                                        uri = AppContactData.PhoenixContactData.CONTENT_URI;
                                        where = "data_id=?";
                                        params = new String[]{"" + data_id};
                                        // Looks up the picked contact's row by data_id to read its
                                        // data11 column.
                                        Cursor tempcursor = getContentResolver().query(uri, null, where, params, null);
                                        if (tempcursor != null && tempcursor.moveToFirst()) {
                                            // Opens a new chat window for the picked number, with
                                            // message_id -1, send_message true and selectedMessage
                                            // as message_text; chat_status is true only when
                                            // data11 equals 1.
                                            Intent chatIntent = new Intent(getApplicationContext(), ImprovedChatWindow.class);
                                            chatIntent.putExtra("message_id", -1);
                                            chatIntent.putExtra("seen", 1);
                                            chatIntent.putExtra("contact_name", name);
                                            chatIntent.putExtra("from_screen", "conversation");
                                            chatIntent.putExtra("contact_number", selectedNumber);
                                            chatIntent.putExtra("chat_status", tempcursor.getInt(tempcursor.getColumnIndex("data11")) == 1 ? true : false);
                                            chatIntent.putExtra("sms_rate", "-1");
                                            chatIntent.putExtra("message_text", selectedMessage);
                                            chatIntent.putExtra("send_message", true);
                                            startActivity(chatIntent);
                                            tempcursor.close();
                                        }
                                        // Runs whether or not the lookup found a row, so the
                                        // selection is dropped and the dialog closes in both
                                        // cases.
                                        selectedMessage = null;
                                        dialog.dismiss();
                                    }

                                }
                            }).show();
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // The defaults of "" apply only when the result has no extras bundle.
            String strName = "";
            String strNumber = "";
            if (data.getExtras() != null) {
                strName = data.getExtras().getString("display_name");
                strNumber = data.getExtras().getString("phone_number");
            }
            if (!strName.equalsIgnoreCase("") && !strNumber.equalsIgnoreCase("")) {
            }
        } else if (resultCode == RESULT_OK && (requestCode == 291 || requestCode == 294)) {
            // If the manager is missing, it is rebuilt from chooserType and filePath before the
            // result is submitted.
            if (imageChooserManager == null) {
                reinitializeImageChooser();
            }
            try {
                // For request 294 on Samsung or Sony devices, the file path comes from
                // Methods.getImagePathForSamsungPhones and is passed to submit. An empty or null
                // path shows the invalid-image toast instead.
                if ((imageChooserManager.isSamsung() || imageChooserManager.isSony()) && requestCode == 294) {
                    Logger.d("Its Samsung");
                    filePath = Methods.getImagePathForSamsungPhones(ImprovedChatWindow.this);
                    if (filePath != null && filePath.length() > 0) {
                        imageChooserManager.submit(requestCode, data, filePath);
                    } else {
                        Logger.i("Invalid File Path::" + filePath);
                        Toast.makeText(getApplicationContext(), R.string.invalid_image, Toast.LENGTH_LONG).show();
                    }
                } else {
                    imageChooserManager.submit(requestCode, data);
                }
            } catch (Exception e) {
                // Any exception while submitting is logged with the current filePath and shown as
                // an invalid-image toast, so no result failure ends the activity.
                Logger.i("Invalid File Path::" + filePath);
                ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.invalid_image));
                e.printStackTrace();
            }
        } else if (resultCode == RESULT_OK && (requestCode == 292 || requestCode == 295)) {
            try {
                // Request codes 292 and 295 go to the video chooser, and a failure shows the same
                // invalid-image toast used for pictures.
                videoChooserManager.submit(requestCode, data);
            } catch (Exception e) {
                Logger.i("Invalid File Path::" + filePath);
                e.printStackTrace();
                ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.invalid_image));
            }
        }
    }
}
