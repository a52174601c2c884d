/*
 * Runs the chat screen for one contact. It shows stored messages, opens received or sent videos,
 * offers an emoticon, sticker and mink popup sized to the soft keyboard, and handles clearing or
 * editing the conversation. checkKeyboardHeight's layout listener measures the keyboard and, the
 * first time it appears in a chat, calls enablePopUpView. That method builds the pager, indicator
 * and category strip, then creates the popup at the measured height. Key taps in the popup reach
 * keyClickedIndex, which inserts text, sends a sticker or mink, or queues a mink for playback
 * through the static minkHandler. dbMessages is the list shared with improvedChatAdapter.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.landeto.app.R;
import com.landeto.app.audio.AudioRecorder;
import com.landeto.app.data.beans.CustomEditField;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.ChatCursorJoinerProvider;
import com.landeto.app.im.muc.ChatCursorJoinerQueryListener;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.interfaces.EditFieldPreImeEvent;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.widget.BtelDialog;
import com.landeto.app.widget.ImprovedChatAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class ImprovedChatWindow extends Activity implements ITaskListener<Bitmap>, OnQueryComplete, ChatCursorJoinerQueryListener, EmoticonsGridAdapter.KeyClickListener, EditFieldPreImeEvent,
		ImageChooserListener, VideoChooserListener, AdapterView.OnItemClickListener, ActionMode.Callback, AbsListView.OnScrollListener, AudioRecorder.RecorderStatusListener,
		ImprovedChatAdapter.IRecyclerViewAdapterCallback {

	/**
	 * Row of category preview icons inside popUpView; populateCategoryContainer empties and
	 * rebuilds it for the selected tab.
	 */
	private LinearLayout categoryContainer = null;

	/**
	 * Id of the category last chosen; reset to the first category in enablePopUpView and updated
	 * on each icon tap.
	 */
	private String selectedCategoryID;

	/**
	 * Gates enablePopUpView, so the emoticon popup is only built on the first keyboard detection
	 * when this is true.
	 */
	private boolean isChat;

	/**
	 * Static, so it is shared by every instance; handleShowMink posts only when it is non-null.
	 */
	private static Handler minkHandler = null;

	/**
	 * Backs improvedChatAdapter; positions from list clicks index into it, and clearing the
	 * conversation empties it in place.
	 */
	private ArrayList<ChatORMManager.RemadeMessage> dbMessages;

	private boolean chatListEditable;

	/**
	 * Written by the layout listener; decides whether a pre-IME back press hides the keyboard or
	 * leaves the screen.
	 */
	private boolean isKeyBoardVisible;
	/**
	 * Set true once a mink is posted to minkHandler; while true, later minks are only queued.
	 */
	private boolean blMinkAlreadyPlaying;
	CirclePageIndicator indicator;
	/**
	 * One-shot flag consumed by the first keyboard detection, so the popup setup runs at most once
	 * per time it is set.
	 */
	boolean temp;
	private EmoticonHelper emoticonHelper;
	/**
	 * Vector, so adds are synchronized; minks wait here in tap order, and a null queue means mink
	 * playback requests are ignored.
	 */
	private Vector<EmoticonHelper.ImImageIcon> lsQueuedMinks;

	/**
	 * Created lazily once; its height is fixed at creation, which is why later measurements defer
	 * to it.
	 */
	private PopupWindow popupWindow;
	EmoticonHelper.ImImages emoImages;

	ViewPager pager;
	EmoticonsPagerAdapter emojiAdapter;
	private LinearLayout popUpView;
	private LinearLayout emoticonsCover;

	ChatCursorJoinerProvider cursorJoinerProvider;
	private RelativeLayout parentLayout;
	ImageView ivCategoryPreview;

	private ImprovedChatAdapter improvedChatAdapter;

	private CustomEditField etChatText;
	private String contactNumber;

	boolean disableCopyOnContextualAB;
	/**
	 * previousParentHeight holds the largest visible bottom seen so far, minus 60; keyBoardHeight
	 * is how far the current bottom falls below it.
	 */
	int previousParentHeight, keyBoardHeight;

	private void onVideoItemClicked(int position) {
		ChatORMManager.RemadeMessage remadeMessage = dbMessages.get(position);
		int intPos = 0;
		String chatText = remadeMessage.getMsg();
		int direction = 0;
		String uri = "";

		// 1 = received, 0 = sent
		if (remadeMessage.isReceived()) {
			direction = 1;
		} else {
			direction = 0;
		}
		int progress = remadeMessage.getFileState();
		String pktId = remadeMessage.getPacketId();
		long dateInMillis = remadeMessage.getUpdatedTime();
	
		// StringTokenizer returns no empty tokens, so an empty field between two pipes shifts
		// every later index down by one.
		StringTokenizer stTokens = new StringTokenizer(chatText, "|");
		int breakIndex = (direction == 0) ? 1 : 6;
		while (stTokens.hasMoreElements()) {
			if (intPos == breakIndex) {
				uri = stTokens.nextElement().toString();
				break;
			} else {
				stTokens.nextElement().toString();
				intPos++;
			}
		}

		switch (direction) {
		case 0:
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			Uri videoUri = Uri.parse((uri.startsWith("file:")) ? uri : "file://" + uri);
			intent.setDataAndType(videoUri, getString(R.string.video_mime));
			startActivity(intent);
			break;

		case 1:
			// progress holds the file transfer state of the received video
			switch (progress) {
			// Only state 2 opens the viewer; 0 and 1 and 5 show a toast, 3 re-queues the transfer,
			// and any other value does nothing.
			case 2:
				Intent videoIntent = new Intent();
				videoIntent.setAction(android.content.Intent.ACTION_VIEW);
				
				Uri vidUri = Uri.parse((uri.startsWith("file:")) ? uri : "file://" + uri);
				videoIntent.setDataAndType(vidUri, getString(R.string.video_mime));
				startActivity(videoIntent);
				break;
			case 0:
			case 1:
				ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.file_downloading));
				break;
			case 5:
				ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.file_retrying));
				break;
			case 3:
				// Rebuilds the transfer as a retry message: the body has every "|uri" removed, and
				// the packet id and the update time (as the subject) are kept. The sender is the
				// contact number without "+" (e.g. "+123" gives "123") at the IM server, with
				// resource "mobileapp". The message is then fed back through onMessageReceived as
				// though it had arrived.
				org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
				msg.setBody(chatText.replace("|" + uri, ""));
				msg.setPacketID(pktId);
				String node = contactNumber.replace("+", "");
				IMCommunicationHandler.getInstance();
				msg.setFrom(node+ "@"+getString(R.string.im_server) + File.separator + "mobileapp");
				msg.setType(org.jivesoftware.smack.packet.Message.Type.retry);
				msg.setSubject(dateInMillis+ "");
				Logger.d("Retrying to Send:: " + msg.toXML());
				PresenceIMHandler.getInstance().onMessageReceived(msg);
				ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.file_downloading));
				break;
			}
			break;
		}
	}

	public EmoticonHelper getEmoticonHelper() {
		return emoticonHelper;
	}

	/**
	 * Adds one icon per category of the selected tab, loading bitmaps from app files when the path
	 * starts with "files" and from the SD card otherwise. The first icon starts selected.
	 * ivCategoryPreview ends up holding the last icon.
	 */
	private void populateCategoryContainer() {
		categoryContainer = (LinearLayout) popUpView.findViewById(R.id.pkg_container);

		if (categoryContainer != null && categoryContainer.getChildCount() > 0)
			categoryContainer.removeAllViews();
		List<EmoticonHelper.ImImageCategories> imageCategories = emoImages.getSelTab().getImageCategories();
		final int size = imageCategories.size();
		for (int i = 0; i < size; i++) {

			// Final copies let the click listener remember which category and index it belongs to.
			final int iTemp = i;
			final EmoticonHelper.ImImageCategories imageCategory = imageCategories.get(i);
			ivCategoryPreview = new ImageView(getApplicationContext());
			Bitmap bitmap;
			String path = imageCategory.getPath();
			if (path.startsWith("files")) {
				bitmap = emoticonHelper.getImageBitmap(imageCategory.getPath());
			} else {
				bitmap = emoticonHelper.getImageBitmapfromSDCard(imageCategory.getPath());
			}
			ivCategoryPreview.setImageBitmap(bitmap);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			lp.setMargins(0, 0, 7, 0);
			ivCategoryPreview.setLayoutParams(lp);
			ivCategoryPreview.setPadding(10, 10, 10, 10);
			ivCategoryPreview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					selectedCategoryID = imageCategory.getId();
					emoImages.getSelTab().setSelCategoryIndex(iTemp);
					emojiAdapter.notifyDataSetChanged();
					// Selecting a category resets both the pager and the indicator to page 0,
					// since page counts differ between categories.
					pager.setCurrentItem(0);
					indicator.setCurrentItem(0);
					indicator.notifyDataSetChanged();
					// Clears every highlight before marking the tapped icon, so exactly one icon
					// shows as selected.
					for (int j = 0; j < categoryContainer.getChildCount(); j++) {
						categoryContainer.getChildAt(j).setBackgroundResource(R.drawable.cat_ico_unsel);
					}
					categoryContainer.getChildAt(iTemp).setBackgroundResource(R.drawable.cat_ico_sel);
					categoryContainer.invalidate();
				}
			});

			if (i == 0) {
				ivCategoryPreview.setBackgroundResource(R.drawable.cat_ico_sel);
			} else {
				ivCategoryPreview.setBackgroundResource(R.drawable.cat_ico_unsel);
			}
			categoryContainer.addView(ivCategoryPreview, i);
		}

	}

	/**
	 * Order matters: reload package data, reset the selection to tab 0 category 0, bind the
	 * adapter and indicator, build icons, switch to tab 1 in initializeIMTabs, then create the
	 * popup. The popup is created last so it uses the keyboard height the caller has just
	 * measured.
	 */
	private void enablePopUpView() {
		Logger.i("enablePopupView");
		pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
		pager.setOffscreenPageLimit(3);
		EmoticonHelper.getInstance(getApplicationContext()).loadRCSPackageJSONStringfromSDCard();
		if (emoImages != null) {
			emoImages.setSelTabIndex(0);
			emoImages.getSelTab().setSelCategoryIndex(0);
			// Assumes tab 0 has at least one category; get(0) on an empty list would throw.
			selectedCategoryID = emoImages.getSelTab().getImageCategories().get(0).getId();
		}

		if (emojiAdapter != null) {
			emojiAdapter.notifyDataSetChanged();
			pager.setAdapter(emojiAdapter);
			pager.setCurrentItem(0);
			indicator = (CirclePageIndicator) popUpView.findViewById(R.id.emoticons_pager_indicator);
			indicator.setViewPager(pager);
			populateCategoryContainer();
			initializeIMTabs();
			hidePopUpWindow();
			createPopupWindow();
		}
	}

	/**
	 * Does nothing if a popup already exists. The false focus flag leaves input focus on the chat
	 * field. Dismissing hides emoticonsCover, the space reserved for the popup.
	 */
	private void createPopupWindow() {
		if (popupWindow == null) {
			Logger.i("ChatWindow::createPopupWindow with height:" + keyBoardHeight);
			popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, keyBoardHeight, false);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					emoticonsCover.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Dropping the reference makes the next createPopupWindow build a fresh popup using the
	 * current keyBoardHeight.
	 */
	private void destroyPopupWindow() {
		hidePopUpWindow();
		popupWindow = null;
	}

	/**
	 * Uses the helper's current image set through a local that shadows the emoImages field, and
	 * selects tab 1 with its first category.
	 */
	private void initializeIMTabs() {
		Logger.i("initializeIMTabs");
		EmoticonHelper.ImImages emoImages = emoticonHelper.getEmoImages();
		emoImages.setSelTabIndex(1);
		emoImages.getSelTab().setSelCategoryIndex(0);
		emojiAdapter.notifyDataSetChanged();
		populateCategoryContainer();
	}

	/**
	 * The image type is read three parents above the icon. Stickers and minks require an IM login
	 * and otherwise show a not-connected toast. For minks, showMink "true" queues playback and
	 * "false" sends; other values do nothing.
	 */
	@Override
	public void keyClickedIndex(EmoticonHelper.ImImageIcon emo, String showMink) {

		switch (emo.getParent().getParent().getParent().getImageType()) {

		case EMOTICON:

			String cs = emo.getKey();
			int cursorPosition = etChatText.getSelectionStart();
			// The Java literal is a single backslash, so key "smile" is encoded from "\smile" in
			// plain mode and inserted at the cursor.
			etChatText.getText().insert(cursorPosition, emoticonHelper.encodeChatText(("\\" + cs), "plain"));
			break;

		case STICKER:

			if (!PresenceIMHandler.getInstance().isImLoggedIn()) {
				ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.toast_not_connected));
				break;
			}
			try {
				sendMessage(emo.getKey(), "sticker", emo.getFilename(), "");
			} catch (Exception e) {
				e.printStackTrace();
				ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.toast_unable_to_send));
			}
			break;

		case MINK:

			if (showMink.equals("true")) {

				handleShowMink(emo);
			} else if (showMink.equals("false")) {

				if (!PresenceIMHandler.getInstance().isImLoggedIn()) {
					ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.toast_not_connected));
					break;
				}
				try {
					sendMessage(emo.getKey(), "mink", emo.getFilename(), emo.getMinkInfo().getMinkPreview());
					hideKeyboard();

				} catch (Exception e) {
					e.printStackTrace();
					ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.msg_unable_to_send));
				}
			}

			break;
		default:
		}
	}

	/**
	 * Synchronized so the queue add and the playing flag change together. If two minks arrive
	 * quickly, the first is posted and sets the flag, and the second only waits in the queue.
	 */
	private synchronized void handleShowMink(EmoticonHelper.ImImageIcon emo) {

		if (lsQueuedMinks != null) {
			Logger.d("Mink stack size=" + lsQueuedMinks.size());
			Logger.d("Adding item at last position");
			if (emo != null) {
				lsQueuedMinks.add(emo);
				if (!blMinkAlreadyPlaying && minkHandler != null) {
					Message msg = minkHandler.obtainMessage(3821, emo);
					minkHandler.sendMessage(msg);
					blMinkAlreadyPlaying = true;
				}
			}

		}
	}

	/**
	 * An existing popup's fixed height wins over the measured value, so the cover always matches
	 * the popup it sits under.
	 */
	private void changeKeyboardHeight(int height) {
		if (popupWindow != null) {
			height = popupWindow.getHeight();
		}
		ViewGroup.LayoutParams params = emoticonsCover.getLayoutParams();
		params.height = height;

		emoticonsCover.setLayoutParams(params);
	}

	/**
	 * The listener fires on every layout pass, so keyboard state is recomputed whenever the
	 * visible frame changes.
	 */
	private void checkKeyboardHeight() {

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = parentLayout.getRootView().getHeight();

				// r.bottom is the position above soft keypad or device
				// button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int parentScreenHeight = r.bottom - 60;

				if (previousParentHeight <= parentScreenHeight) {
					previousParentHeight = parentScreenHeight;
					isKeyBoardVisible = false;
				} else {
					keyBoardHeight = previousParentHeight - parentScreenHeight;
					isKeyBoardVisible = true;

					// Only the first detection while temp is set builds the popup; later
					// detections just resize the cover.
					if (temp) {
						temp = false;

						if (isChat) {
							enablePopUpView();
						}
					}

					changeKeyboardHeight(keyBoardHeight);
				}
			}
		});

	}

	@Override
	public void onEditTextBackPressed() {
	}

	/**
	 * Back pressed in the edit field first closes the keyboard and only leaves the screen when no
	 * keyboard is showing.
	 */
	@Override
	public void onEditFieldPreIme() {
		if (isKeyBoardVisible) {
			hideKeyboard();
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onEditFieldPreIme(int key) {
	}

	/**
	 * Asks for confirmation first. The right button then deletes the stored messages, empties
	 * dbMessages, recreates the cursor, refreshes the adapter and resets the unread count to 0, in
	 * that order.
	 */
	private void onClearConversationClicked() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageView = inflater.inflate(R.layout.dialog_message, null);
		TextView txtMsg = (TextView) messageView.findViewById(R.id.tv_dialog_message);
		txtMsg.setText(getString(R.string.group_clear_conversation_confirmation_msg));
		BtelDialog btelDialog = new BtelDialog(ImprovedChatWindow.this);
		btelDialog.enableDonotShowMessageAgainView(false, "donot_show_copy_confirmaion_dialog_key");
		btelDialog.setView(messageView);
		btelDialog.setLeftButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				btelDialog.dismiss();
			}
		});
		btelDialog.setRightButton(getString(R.string.co_menu_clear_conversation), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				btelDialog.dismiss();
				ChatORMManager.getInstance().clearConversation(contactNumber, 0);
				dbMessages.clear();
				ChatORMManager.getInstance().createCursor(cursorJoinerProvider);
				improvedChatAdapter.updateDataModel(dbMessages);
				updateAdapter();
				ChatORMManager.getInstance().setUnreadCountForJid(contactNumber, 0);
			}
		});
		// Showing a dialog on an activity that is finishing would fail for lack of a valid window.
		if (!isFinishing()) {
			btelDialog.show();
		}

	}

	/**
	 * Has no effect when there is no adapter or no messages. Otherwise it switches the adapter
	 * into editable mode, clears disableCopyOnContextualAB and closes the keyboard so the list is
	 * fully visible.
	 */
	private void onEditClicked() {
		if (improvedChatAdapter != null && dbMessages != null && dbMessages.size() > 0) {
			chatListEditable = true;
			disableCopyOnContextualAB = false;
			improvedChatAdapter.setChatEditable(chatListEditable);
			improvedChatAdapter.notifyDataSetChanged();
			hideKeyboard();
		}
	}

	
}
