/*
 * Runs a chat screen for one-to-one and group conversations, reacting to taps on message rows and
 * on menu actions. A tap on a row maps the list position to an entry in the loaded message list.
 * In selection mode the tap toggles that message in a shared selection map and updates the
 * contextual action bar. Otherwise the message type decides the action: open or re-download an
 * image, open a video, show a package screen, or offer to download a gift or ring-back package.
 * Menu handlers start the participant, group-edit and contact-selection screens, or leave the
 * group through a background task, and most of them first check that the IM connection is logged
 * in.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.landeto.app.R;
import com.landeto.app.audio.AudioRecorder;
import com.landeto.app.data.beans.CustomEditField;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.ChatCursorJoinerQueryListener;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.EditMUCGroupNameScreen;
import com.landeto.app.im.muc.MUCParticipantListScreen;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.interfaces.EditFieldPreImeEvent;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.LeaveGroupTask;
import com.landeto.app.task.RCSPackageDownloadTask;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.UnzipFileUtility;
import com.landeto.app.widget.BtelDialog;
import com.landeto.app.widget.ImprovedChatAdapter;

import org.jivesoftware.smack.packet.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import resource.whitelabel.vender.AppVenderResource;

public class ImprovedChatWindow extends Activity implements ITaskListener<Bitmap>,
        OnQueryComplete, ChatCursorJoinerQueryListener, EmoticonsGridAdapter.KeyClickListener,
        EditFieldPreImeEvent, ImageChooserListener, VideoChooserListener,
        AdapterView.OnItemClickListener, ActionMode.Callback, AbsListView.OnScrollListener,
        AudioRecorder.RecorderStatusListener, ImprovedChatAdapter.IRecyclerViewAdapterCallback {

    /**
     * Selected messages, kept in tap order. Each value holds the trimmed text, the chat type as a
     * string and the message itself. The map is static, so every instance of this screen shares
     * it, and it outlives any single activity.
     */
    public static LinkedHashMap<ChatORMManager.RemadeMessage, Object[]> selectionContainer = new LinkedHashMap<ChatORMManager.RemadeMessage, Object[]>();
    private String room;
    private String contactNumber;
    /**
     * Text of the last tapped message, cut at its first "|" for most types. It is a field because
     * the package-download dialog reads it after onItemClick has returned.
     */
    private String text;
    private String packageToDownload;
    /**
     * Package ID taken from the last tapped gift or ring-back message. The OK handler of the
     * download dialog reads it later.
     */
    private String giftPackageID;

    private CustomEditField etChatText;
    private ImprovedChatAdapter improvedChatAdapter;
    /**
     * Messages backing the list rows. Row positions are offset by the adapter's header count
     * before they are used as indexes here.
     */
    private ArrayList<ChatORMManager.RemadeMessage> dbMessages;
    private PopupWindow popupWindow;
    private boolean isGroupChat;
    /**
     * True while the list is in multi-select mode. A tap then toggles a checkbox instead of
     * opening the message.
     */
    private boolean chatListEditable;
    private String strCommunityJID;
    /**
     * Copy state last applied to the action bar. onItemClick compares against it so that
     * actionMode is invalidated only when the state actually changes.
     */
    boolean disableCopyOnContextualAB;
    ActionMode actionMode;
    ProgressDialog progressDialog;
    private ITaskListener<String> leavegroupListerner;

    private Uri uri;


    /**
     * Group chats fetch the current participants in a background task. One-to-one chats instead
     * open contact selection with the current contact preselected, which turns the conversation
     * into a group. Either path needs the IM connection to be logged in.
     */
    private void onAddParticipantClicked() {
        if (isGroupChat) {
            hideKeyboard();
            if (PresenceIMHandler.getInstance().isImLoggedIn()) {
                GetParticipantsTask participantsTask = new GetParticipantsTask(true);
                participantsTask.execute();
            } else
                MUCUtil.showImDisconnectToast();
        } else {
            if (!PresenceIMHandler.getInstance().isImLoggedIn()) {
                ToastNotificationUtil.showMessageToast(this, getString(R.string.lbl_chat_server_not_connected));
            } else {
                Intent intent = new Intent(this, AtmeContactsSelectionScreen.class);
                intent.putExtra(AtmeContactsSelectionScreen.KEY_ALREADY_SELECTED_PARTICIPANTS, contactNumber);
                intent.putExtra(AtmeContactsSelectionScreen.KEY_IS_FROM_1_TO_1_CHAT, true);
                intent.putExtra(AtmeContactsSelectionScreen.IS_FROM_GROUP_CHAT_FLOW, false);
                intent.putExtra(AtmeContactsSelectionScreen.KEY_IS_FROM_RECENT_CHAT_FLOW, false);
                // Reduces the connection's user JID to its part before "@" and prefixes "+", so
                // "123@host/res" becomes "+123".
                String myjid = IMCommunicationHandler.getInstance().getXmppConnection().getUser();
                if (myjid.indexOf("@") > -1) {
                    myjid = myjid.substring(0, myjid.indexOf("@"));
                }
                if (!myjid.startsWith("+")) myjid = "+" + myjid;
                intent.putExtra("contact_number", myjid);
                startActivity(intent);
            }
        }
    }

    /**
     * Asks for confirmation before leaving the group. The leave step needs a data connection; it
     * shows a non-cancellable progress dialog and runs LeaveGroupTask, which reports back through
     * leavegroupListerner.
     */
    private void onLeaveGroupClicked() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View messageView = inflater.inflate(R.layout.dialog_message, null);

        TextView messageTextView = (TextView) messageView
                .findViewById(R.id.tv_dialog_message);
        messageTextView.setText(getString(R.string.group_delete_confirmation_msg));
        final BtelDialog btelDialog = new BtelDialog(this);
        btelDialog.enableDonotShowMessageAgainView(false,
                "donot_show_copy_confirmaion_dialog_key");
        btelDialog.setView(messageView);
        btelDialog.setLeftButton(getString(R.string.lbl_cancel),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btelDialog.dismiss();
                    }
                });
        btelDialog.setRightButton(getString(R.string.co_menu_leave_group),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        btelDialog.dismiss();
                        if (NetworkUtils.isDataPlanAvailable()) {
                            progressDialog = new ProgressDialog(ImprovedChatWindow.this);
                            progressDialog.setMessage(getString(R.string.str_loading));
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            String myjid = IMCommunicationHandler.getInstance().getXmppConnection().getUser();
                            String room = contactNumber;
                            // Cuts the MUC domain and the one separator character before it, so
                            // "room@D" becomes "room" when D is MUCUtil.MUC_DOMAIN.
                            if (room.indexOf(MUCUtil.MUC_DOMAIN) > -1) {
                                room = room.substring(0, room.indexOf(MUCUtil.MUC_DOMAIN) - 1);
                            }


                            new LeaveGroupTask(leavegroupListerner, myjid, room, ImprovedChatWindow.this).execute();

                        } else {
                            ToastNotificationUtil.showMessageToast(ImprovedChatWindow.this, getString(R.string.lbl_chat_server_not_connected));
                        }
                    }
                });
        // Showing a dialog on a finishing activity can throw, so it is shown only while the
        // activity is alive.
        if (!isFinishing())
            btelDialog.show();
    }

    private void onParticipantsClicked() {
        Intent intent = new Intent(this, MUCParticipantListScreen.class);
        intent.putExtra("contact_number", contactNumber);
        startActivity(intent);
    }

    /**
     * The group name shown for editing comes from the stored chat record for this contact at index
     * 0.
     */
    private void onEditGroupInfoClicked() {
        Intent intent = new Intent(this, EditMUCGroupNameScreen.class);
        intent.putExtra("contact_number", contactNumber);
        intent.putExtra("roomName", ChatORMManager.getInstance()
                .getChatORM(contactNumber, 0).getContactName());
        intent.putExtra("contact_number", contactNumber);
        startActivity(intent);
    }

    /**
     * Dismisses the emoticon popup as well as the soft keyboard. It needs etChatText to be already
     * set, since its window token is used.
     */
    public void hideKeyboard() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etChatText.getWindowToken(), 0);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Handles a tap on a chat row. It first converts the list position to a message index, then
     * either toggles the row's selection or acts on the message by its numeric chat type. After
     * that it checks for gift and ring-back messages.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        if (dbMessages == null) {
            return;
        }

        // Get data cursor at position.
        final int messageIndex = (position - improvedChatAdapter.getHeader());
        CheckBox myCheckBox = (CheckBox) view.findViewById(R.id.idcbChatCheckbox);
        if (dbMessages != null && dbMessages.size() > messageIndex && messageIndex >= 0) {
            final ChatORMManager.RemadeMessage remadeMessage = dbMessages.get(messageIndex);
            text = remadeMessage.getMsg();
            final int typ = Integer.parseInt(remadeMessage.getChatType());
            boolean rcvd = remadeMessage.isReceived();
            // Extra fields follow the first "|", so "hello|meta" becomes "hello". Gift messages
            // and type 2 keep their full text because later steps parse the fields.
            if (text.contains("|") && !text.contains("gift|")
                    && typ != 2) {
                text = text.substring(0, text.indexOf("|"));
            }
            if (chatListEditable) {
                myCheckBox.setChecked(!myCheckBox.isChecked());
                if (myCheckBox.isChecked()) {
                    if (!selectionContainer.containsKey(messageIndex)) {
                        if (text.contains("|")) {
                            text = text.substring(0, text.indexOf("|"));
                        }
                        final Object[] array = {text, typ + "", remadeMessage};
                        selectionContainer.put(remadeMessage, array);
                    }
                } else {
                    selectionContainer.remove(remadeMessage);
                }
                /**
                 *This condition is used to  disable Copying of 'Call' and other irrelavent strings
                 */
                boolean disableCopy = false;
                // Copy stays enabled only while every selected entry has type "0" or "1" and is
                // not an emoji string. A single other entry turns it off.
                for (Map.Entry<ChatORMManager.RemadeMessage, Object[]> entry : selectionContainer.entrySet()) {
                    String typeValue = (String) entry.getValue()[1];
                    String typeText = (String) entry.getValue()[0];
                    if (!(typeValue.equals("1") || typeValue.equals("0")) || EmoticonHelper.getInstance(ImprovedChatWindow.this.getApplicationContext()).isEmojiString(typeText)) {
                        disableCopy = true;
                    }
                }

                if (disableCopy != disableCopyOnContextualAB) {
                    disableCopyOnContextualAB = disableCopy;
                    // actionMode must already exist in selection mode. Invalidating it makes the
                    // action bar rebuild its items with the new copy state.
                    actionMode.invalidate();
                }

            } else if (typ == 5) {
                String chatText = remadeMessage.getMsg();
                int progress = remadeMessage.getDeliveryStatus();
                String pktId = remadeMessage.getPacketId();
                long dateInMillis = remadeMessage.getUpdatedTime();

                if (rcvd == true) {
                    StringTokenizer st1 = new StringTokenizer(chatText, "|");
                    int tokenCount = 0;
                    String thumbnail = "";
                    String imageURL = "";

                    while (st1.hasMoreElements()) {

                        if (tokenCount == 1) {
                            st1.nextElement().toString();
                        }
                        if (tokenCount == 5) {
                            imageURL = st1.nextElement().toString();
                        } else {
                            thumbnail = st1.nextElement().toString();
                        }


                        tokenCount++;
                    }

                    // Status 3 re-injects the message into PresenceIMHandler as a retry, which
                    // restarts the download. The body has the URL field removed, the sender is
                    // rebuilt as number@im_server/imclient, and the subject carries the stored
                    // time in milliseconds.
                    if (progress == 3) {

                        Message msg = new Message();
                        msg.setBody(chatText.replace("|" + imageURL, ""));
                        msg.setPacketID(pktId);
                        String fromNumber = contactNumber.replace("+", "");
                        msg.setFrom(fromNumber + "@" + getString(R.string.im_server) + File.separator + "imclient");
                        msg.setType(Message.Type.retry);
                        msg.setSubject(dateInMillis + "");
                        PresenceIMHandler.getInstance().onMessageReceived(msg);
                        ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.file_downloading));
                    } else if (progress == 0
                            || progress == 5) {
                        ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.file_retrying));

                    } else {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(imageURL);
                        intent.setDataAndType(uri, getString(R.string.image_mime));
                        startActivity(intent);
                    }

                } else {
                    // Sent image: the second token of the message holds its URI.
                    Log.v("clicked", chatText);
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    String imageURL = "";
                    StringTokenizer st1 = new StringTokenizer(chatText, "|");
                    int tokenCount = 0;

                    while (st1.hasMoreElements()) {
                        if (tokenCount == 1) {
                            imageURL = st1.nextElement().toString();
                            break;
                        }
                        st1.nextElement().toString();
                        tokenCount++;
                    }

                    Uri uri = Uri.parse(imageURL);
                    intent.setDataAndType(uri, getString(R.string.image_mime));
                    startActivity(intent);


                }

            } else if (typ == 6) {
                // Type 6 is handed to the video handler, and types 0 and 1 to the plain-text
                // handler. The gift check below still runs for them.
                onVideoItemClicked(messageIndex);
            } else if (typ == 1 || typ == 0) {
                onPlainItemClicked(messageIndex);
            }

            Message.Type type = Message.Type.chat;
            if (typ == 1) {
                type = Message.Type.chat;
            } else if (typ != 2 && ((text != null && text.startsWith("gift|")) || text.startsWith("rbt|"))) {
                // Field 2 of the message is the package ID, so "gift|a|42|b" gives "42". Messages
                // with fewer than three fields would fail here.
                String arr[] = text.split("\\|");
                giftPackageID = arr[2];
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                File packageFolder = new File(getFilesDir() + UnzipFileUtility.DirectoryName + "/");
                File packageFile = new File(packageFolder, giftPackageID + "");
                // The package file must resolve inside the package folder, otherwise the ID is
                // only logged. A file that already exists means the package is installed.
                if (!isInsideFolder(packageFolder, packageFile)) {
                    Logger.d("Invalid package id " + giftPackageID);
                } else if (packageFile.exists()) {
                    ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.msg_already_have_pkg));
                } else if (settings.getString("rcs_package_id", "").equalsIgnoreCase(""))
                    {


                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                        View messageView = inflater.inflate(R.layout.dialog_message, null);

                        TextView messageTextView = (TextView) messageView
                                .findViewById(R.id.tv_dialog_message);
                        messageTextView.setText(getApplicationContext()
                                .getString(R.string.download_package_confirmation_msg, "this Package"));
                        final BtelDialog btelDialog = new BtelDialog(this);
                        btelDialog.setTitle((getApplicationContext().getString(R.string.lbl_package_download)));
                        btelDialog.setIcon(R.drawable.exclaimation);
                        btelDialog.setView(messageView);
                        btelDialog.setLeftButton(getApplicationContext().getString(R.string.lbl_ok),
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        btelDialog.dismiss();
                                        if (NetworkUtils.isDataPlanAvailable()) {
                                            // Starts the download, then records its package ID and
                                            // its kind ("gift" or "rbt") in preferences. This
                                            // blocks further offers until that entry is cleared.
                                            new RCSPackageDownloadTask(getApplicationContext(), giftPackageID, "Downloading Package", null).execute();
                                            packageToDownload = giftPackageID;
                                            settings.edit().putString("rcs_package_id", packageToDownload).commit();
                                            settings.edit().putString("rcs_download_type",
                                                    (text.startsWith("gift|") ? "gift" : "rbt")).commit();
                                        } else {
                                            ToastNotificationUtil.showMessageToast(getApplicationContext(), getApplicationContext().getString(R.string.lbl_chat_server_not_connected));
                                        }
                                    }
                                });
                        btelDialog.setRightButton(getApplicationContext().getString(R.string.lbl_cancel),
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        btelDialog.dismiss();
                                    }
                                });
                        if (!isFinishing())
                            btelDialog.show();

                    } else
                    ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.pkg_being_downloading));
            }
        } else {
            Logger.d("Cursor cannot move to position" + messageIndex);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The child must
     * start with the folder path plus a separator. That means the folder itself returns false, and
     * "../x" under the folder returns false. An IOException also returns false.
     */
    private static boolean isInsideFolder(File folder, File child) {
        try {
            String folderPath = folder.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            return childPath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Acts only on messages from the community JID whose body splits into exactly four "|" fields.
     * Field 2 is the package ID and field 3 its name. An ID that is empty or "NA" opens nothing;
     * any other ID opens the package detail screen.
     */
    private void onPlainItemClicked(final int position) {
        ChatORMManager.RemadeMessage remadeMessage = dbMessages.get(position);
        String from = remadeMessage.getDialedNumber();
        if (from.contains(strCommunityJID)) {
            String[] strs = remadeMessage.getMsg().split("\\|");
            if (strs.length == 4) {
                String packageID = strs[2];
                String packageName = strs[3];
                if ((packageID != null) && (packageID.length() > 0) && (!packageID.equalsIgnoreCase("NA"))) {
                    startActivity(new Intent(getApplicationContext(), RCSPackageDetailScreen.class).putExtra("key-package-id", packageID).putExtra("key-package-name", packageName));
                }
            }
        }
    }

}
