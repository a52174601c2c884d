/*
 * Runs the chat screen: it enables or disables sending to match the IM connection state, routes
 * options-menu and contextual-action-bar choices, sends typed text, and records push-to-talk voice
 * notes. Edit mode is shared state. The chatListEditable flag, the static selectionContainer and
 * the adapter's editable flag are set together and must be cleared together, which the back
 * handlers and onDestroyActionMode both do. Push-to-talk runs as a long press that starts the
 * recorder and a timer. Touch events then end it, either by sending or by cancelling on a sideways
 * slide. A timeout also ends it and sends.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.landeto.app.Zaldatia;
import com.landeto.app.audio.AudioRecorder;
import com.landeto.app.data.beans.CustomEditField;
import com.landeto.app.im.muc.ChatCursorJoinerQueryListener;
import com.landeto.app.im.muc.ChatORM;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.interfaces.EditFieldPreImeEvent;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.widget.ImprovedChatAdapter;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Chat screen: IM-status UI, the options and contextual action menus, the text
 * entry and send handling, and push-to-talk audio recording.
 */
public class ImprovedChatWindow extends Activity implements ITaskListener<Bitmap>, OnQueryComplete, ChatCursorJoinerQueryListener, EmoticonsGridAdapter.KeyClickListener,
        EditFieldPreImeEvent, ImageChooserListener, VideoChooserListener, AdapterView.OnItemClickListener, ActionMode.Callback, AbsListView.OnScrollListener, AudioRecorder.RecorderStatusListener,
        ImprovedChatAdapter.IRecyclerViewAdapterCallback {

    private String contactName;
    private String contactNumber;
    private long contactId;
    private RelativeLayout rlPTT;
    private ImageView btEmoticons;

    private RelativeLayout sendBtnLayout;

    private PopupWindow popupWindow;
    private boolean imOnlineStatus;
    /**
     * Static, so the selected messages are shared by every instance of this screen and outlive any
     * one of them. The LinkedHashMap keeps selections in the order they were added.
     */
    public static LinkedHashMap<ChatORMManager.RemadeMessage, Object[]> selectionContainer = new LinkedHashMap<>();
    private boolean isGroupChat;
    private boolean isChat;
    private ImprovedChatAdapter improvedChatAdapter;
    private boolean chatListEditable;
    private LinearLayout fileSharingView;
    private PopupWindow copyForwardDeletePopupWindow;

    private CustomEditField etChatText;
    private LinearLayout llFileSharingOptions;

    private EmoticonHelper emoticonHelper;
    EmoticonHelper.ImImages emoImages;
    EmoticonsPagerAdapter emojiAdapter;
    /**
     * Read only when initializeEmoticons builds the pager adapter.
     */
    int keyBoardHeight;

    ActionMode actionMode;

    /**
     * True while a push-to-talk recording is in progress. It blocks a second long press from
     * starting another recording, and it tells the touch listener whether there is anything to
     * stop.
     */
    private boolean isLongPressed;
    private ProgressWheel audioProgressBar = null;
    private Timer timerPTT = null;
    private TimerTask timerTaskPTT = null;
    /**
     * Counts 10 ms timer ticks since the recording started, so 3000 ticks is 30 seconds. It is
     * written on the Timer thread and read in the posted UI runnable.
     */
    private float recordTime = 0;

    /**
     * Copies the status into Utils.imOnlineStatus so other code sees the same value. When online,
     * a one-to-one chat also asks for the contact's last-seen status, which a group chat does not.
     * When offline, the send and emoticon buttons are turned off.
     */
    private void updateUIBaseOnIMStatus() {
        Logger.i("updating ui base on IM Status:" + imOnlineStatus);
        Utils.imOnlineStatus = imOnlineStatus;
        if (imOnlineStatus) {
            if (isGroupChat) {
                enableSend_FileShare_Emoticon_Buttons();
                hideFileSharingAndRCSifSakinUlHassan();
            } else {
                enableSend_FileShare_Emoticon_Buttons();
                hideFileSharingAndRCSifSakinUlHassan();
                getLastSeenStatusForContact(contactNumber);
            }
        } else {
            disableSend_FileShare_Emoticon_Buttons();
        }
    }

    private void enableSend_FileShare_Emoticon_Buttons() {
        Logger.i("enabling send");
        ((TextView) this.findViewById(AppVenderResource.id.idtvSendChat)).setEnabled(true);
        // The emoticon button appears only in a chat whose contact name differs, ignoring case,
        // from the lbl_landeto_world string. Otherwise it keeps whatever visibility it had.
        if (isChat && !contactName.equalsIgnoreCase(getString(AppVenderResource.string.lbl_landeto_world))) {
            btEmoticons.setVisibility(View.VISIBLE);
        }
    }

    private void disableSend_FileShare_Emoticon_Buttons() {
        Logger.i("disabling send");
        ((TextView) this.findViewById(AppVenderResource.id.idtvSendChat)).setEnabled(false);
        btEmoticons.setVisibility(View.GONE);
    }

    /**
     * keyBoardHeight is an int passed by value, so the adapter keeps the height as it was at this
     * call. Set the field first, because later changes to it are not seen by the adapter.
     */
    private void initializeEmoticons() {
        emoticonHelper = EmoticonHelper.getInstance(getApplicationContext());
        emoImages = EmoticonHelper.getInstance(getApplicationContext()).getEmoImages();
        emojiAdapter = new EmoticonsPagerAdapter(ImprovedChatWindow.this, emoImages, this, keyBoardHeight);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Uses reflection to call MenuBuilder's non-public setOptionalIconsVisible so overflow
        // items show their icons. If the method is missing or the call fails, the exception is
        // swallowed and the menu opens without icons.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                } catch (Exception e) {
                }
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Home marks the event as handled here. The other recognised items run their handler
        // and then still fall through to the superclass result.
        boolean returnValue = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            returnValue = true;
        } else if (id == AppVenderResource.id.idmenu_clear_conversation) {
            onClearConversationClicked();
        } else if (id == AppVenderResource.id.idmenu_edit_messages) {
            onEditClicked();
        } else if (id == AppVenderResource.id.idmenu_view_contact_profile) {
            onContactProfileClicked();
        } else if (id == AppVenderResource.id.idmenu_invite_to_conversation) {
            onAddParticipantClicked();
        } else if (id == AppVenderResource.id.idmenu_leave_group) {
            onLeaveGroupClicked();
        } else if (id == AppVenderResource.id.idmenu_participants) {
            onParticipantsClicked();
        } else if (id == AppVenderResource.id.idmenu_edit_group_info) {
            onEditGroupInfoClicked();
        }

        return returnValue ? returnValue : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();

        if (id == AppVenderResource.id.idmenu_copy) {
            onCopyClicked();
            mode.finish(); //Finish the copy clicked mode.
        } else if (id == AppVenderResource.id.idmenu_delete) {
            onDeleteClicked();
        }
        // Returns false even after handling copy or delete. Copy closes the mode itself, while
        // delete leaves it open.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater menuInflater = mode.getMenuInflater();
        menuInflater.inflate(AppVenderResource.menu.menu_chat_window_contextual_copy_enable, menu);

        // Kept so other code can finish or refresh the contextual bar later.
        actionMode = mode;
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode arg0) {
        // Leaving the contextual bar ends edit mode. It clears the shared selection and redraws
        // the list without selection state, the same reset the back handlers do.
        if (chatListEditable) {
            selectionContainer.clear();
            chatListEditable = false;
            improvedChatAdapter.setChatEditable(chatListEditable);
            improvedChatAdapter.notifyDataSetChanged();
        }
    }

    boolean disableCopyOnContextualAB;

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The item comes from the menu inflated in onCreateActionMode. Copy is hidden whenever
        // disableCopyOnContextualAB is set, for example after invalidating the mode.
        MenuItem item = menu.findItem(AppVenderResource.id.idmenu_copy);
        item.setVisible(!disableCopyOnContextualAB);
        return true;
    }

    private void onContactProfileClicked() {
        // If no chat record exists for this number, the name held by the screen is passed to the
        // contact card instead.
        ChatORM orm = ChatORMManager.getInstance().getChatORM(contactNumber, 0);
        String s = orm == null ? contactName : orm.getContactName();
        startActivity(new Intent(getApplicationContext(), ContactCard.class)
                .putExtra("contact_name", s)
                .putExtra("is_zaldatia_user", true)
                .putExtra("contact_id", contactId)
                .putExtra("phone_number", contactNumber)
        );
    }

    private void handleListViewThings() {

    }

    /**
     * Touch x at ACTION_DOWN on the record button. The slide-to-cancel distance is measured from
     * this point.
     */
    float startX;

    float endX;

    /**
     * Only looks the views up, so it must run after the content view is set, or findViewById
     * returns null.
     */
    private void handleFileSharingView() {
        fileSharingView = (LinearLayout) findViewById(AppVenderResource.id.footer_for_attachments);
        llFileSharingOptions = (LinearLayout) findViewById(AppVenderResource.id.idllOptions);
        rlPTT = (RelativeLayout) findViewById(AppVenderResource.id.idrlPTT);
    }

    public void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Each press closes one layer at a time: the attachment footer first, then the popup, then the
     * copy/forward/delete popup. Only when none is showing does it leave edit mode, hide the
     * keyboard and let the activity close.
     */
    @Override
    public void onBackPressed() {
        if (fileSharingView != null && fileSharingView.getVisibility() == View.VISIBLE) {
            fileSharingView.setVisibility(View.GONE);
        } else if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else if (copyForwardDeletePopupWindow != null && copyForwardDeletePopupWindow.isShowing()) {
            copyForwardDeletePopupWindow.dismiss();
        } else {
            if (chatListEditable) {
                selectionContainer.clear();
                chatListEditable = false;
                improvedChatAdapter.setChatEditable(chatListEditable);
                improvedChatAdapter.notifyDataSetChanged();
            }
            hideKeyboard();
            super.onBackPressed();
        }
    }


    /**
     * Same layering as onBackPressed, but it never closes the activity and does not dismiss the
     * copy/forward/delete popup. A back press while the keyboard is up only tidies the screen.
     */
    private void onBackPressedFromKeyboard() {
        if (fileSharingView != null && fileSharingView.getVisibility() == View.VISIBLE) {
            fileSharingView.setVisibility(View.GONE);
        } else if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            if (chatListEditable) {
                selectionContainer.clear();
                chatListEditable = false;
                improvedChatAdapter.setChatEditable(chatListEditable);
                improvedChatAdapter.notifyDataSetChanged();
            }
            hideKeyboard();
        }
    }

    private void handleListnersForChatText() {
        etChatText.setListener(this);

        etChatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text field closes the popup and resets the emoticon toggle to its
                // smiley icon, so both agree that the keyboard is in use.
                hidePopUpWindow();
                btEmoticons.setImageResource(AppVenderResource.drawable.icon_input_smiley);
            }
        });

        etChatText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hidePopUpWindow();

                    // Keeps the soft keyboard shown whenever the field gains focus.
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    );
                }
            }
        });


        final ImageView pttIcon = (ImageView) findViewById(AppVenderResource.id.idivShowPTT);
        final TextView sendText = (TextView) findViewById(AppVenderResource.id.idtvSendChat);


        etChatText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void hidePopUpWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }


    private void handleSendButtonClick() {
        sendBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (copyForwardDeletePopupWindow != null && copyForwardDeletePopupWindow.isShowing()) {
                    copyForwardDeletePopupWindow.dismiss();
                }

                // A null number always shows the toast. An empty number shows it only in a chat,
                // and when isChat is false with an empty number nothing happens.
                if (contactNumber == null || (contactNumber.length() == 0 && isChat)) {
                    ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(AppVenderResource.string.please_select_a_contact_first));
                } else if (contactNumber != null && contactNumber.length() > 0) {

                    // The check uses the trimmed text, but the untrimmed text is sent with a
                    // "plain|" prefix. For example, "  hi " sends "plain|  hi ", while "   " shows
                    // the enter-text toast.
                    if (etChatText.getText().toString().trim().length() > 0) {
                        sendMessage(null, "plain",
                                "plain|" + etChatText.getText().toString(), "");
                    } else {
                        ToastNotificationUtil.showMessageToast(ImprovedChatWindow.this, getString(AppVenderResource.string.enter_message_text));
                    }
                }
            }
        });
    }

    private void handlePTTClicks() {
        ImageView ivStartPTT = (ImageView) findViewById(AppVenderResource.id.idivStartRecording);
        ivStartPTT.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                // Guards against a repeated long-click while a recording is already running.
                if (isLongPressed) return true;
                if (!NetworkUtils.isDataPlanAvailable()) {
                    ToastNotificationUtil.showMessageToast(Zaldatia.getMainApplciationContext(), getString(AppVenderResource.string.lbl_chat_server_not_connected));
                } else {
                    startRecord();
                    isLongPressed = true;
                    // Fades between full and half opacity every 300 ms, reversing forever, so the
                    // progress wheel blinks while recording.
                    AlphaAnimation blinkanimation = new AlphaAnimation(1, 0.5f);
                    blinkanimation.setDuration(300);
                    blinkanimation.setInterpolator(new LinearInterpolator());
                    blinkanimation.setRepeatCount(Animation.INFINITE);
                    blinkanimation.setRepeatMode(Animation.REVERSE);

                    recordTime = 0;
                    audioProgressBar.setAnimation(blinkanimation);
                    timerPTT = new Timer();
                    // Runs on the Timer's own thread, so the progress update is posted to the
                    // view's UI thread. Progress is recordTime × 0.12, so 150 ticks (1.5 s) gives
                    // 18 and 3000 ticks gives 360.
                    timerTaskPTT = new TimerTask() {
                        @Override
                        public void run() {
                            recordTime += 1;
                            if (recordTime <= 3000) {
                                audioProgressBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        audioProgressBar.setProgress((int) (recordTime * 0.12f));
                                    }
                                });
                            } else {
                                // Past 3000 ticks the value is clamped and the recording is ended
                                // as a normal send, not a cancel.
                                recordTime = 3000;
                                cancelTimerAndSendMessage(false);
                            }
                        }
                    };
                    // No initial delay, then one tick every 10 ms.
                    timerPTT.scheduleAtFixedRate(timerTaskPTT, 0, 10);

                }
                return true;
            }
        });

        ivStartPTT.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true below consumes the event, so the view's own handling is called by
                // hand to keep long-click detection working.
                v.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        endX = event.getX();
                        // Only horizontal distance counts. For example, startX 200 and endX 40
                        // gives 160, which passes the 150 threshold and cancels.
                        float distance = endX > startX ? endX - startX : startX - endX;
                        // Sliding far enough sideways cancels the recording
                        if (distance >= 150 && isLongPressed) {
                            cancelTimerAndSendMessage(true);
                            isLongPressed = false;
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger, or a cancelled gesture, finishes an active recording
                        // as a send. Clearing the flag lets the next long press start a new one.
                        if (isLongPressed) {
                            cancelTimerAndSendMessage(false);
                            isLongPressed = false;
                        }
                        return true;
                }
                return false;
            }
        });


    }

    private void vibrate() {
        // Any exception from getting or using the vibrator is printed and ignored, so recording
        // goes on without feedback.
        try {
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 100 milliseconds
            v.vibrate(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private AudioRecorder mRecorder;

    private void startRecord() {
        Logger.i("startRecord");
        try {
            // The file name is the current time in milliseconds. This listener receives the
            // recorder's status callbacks.
            mRecorder = new AudioRecorder("/SampleApp/Media/Audio/" + System.currentTimeMillis() + ".3gp", this);
            mRecorder.start();
            vibrate();
        } catch (IOException e) {
            // If the recorder cannot start it is cleared, which makes a later stopRecord do
            // nothing.
            mRecorder = null;
            e.printStackTrace();
        }
    }

    private void stopRecord(boolean isCanceled) {
        if (mRecorder != null) {
            Logger.i("stoprecord");
            vibrate();
            try {
                mRecorder.stop();
                String path = mRecorder.path;
                int audioRecordedTime = getDuration(path);

                // A cancelled recording, or one whose measured duration is under 1, is deleted
                // from disk. Anything else is handed to onAudioChosen with its path and duration.
                if (isCanceled || audioRecordedTime < 1) {
                    File mFile = new File(path);
                    boolean isDeleted = mFile.delete();
                    if (isDeleted) {
                        Log.e("ChatWindow", "Deleted File::" + path);
                    } else {
                        Log.e("ChatWindow", "Failed delete:: " + path);
                    }
                } else {
                    onAudioChosen(path, audioRecordedTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Always cleared, even when stopping or measuring fails, so repeated stop calls
                // are no-ops and the next long press creates a fresh recorder.
                mRecorder = null;
            }
        }
    }

}
