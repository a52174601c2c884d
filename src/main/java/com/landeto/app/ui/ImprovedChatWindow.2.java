package com.landeto.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.landeto.app.audio.AudioRecorder;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.ChatCursorJoinerProvider;
import com.landeto.app.im.muc.ChatCursorJoinerQueryListener;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.interfaces.EditFieldPreImeEvent;
import com.landeto.app.interfaces.FileTransferListener;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.ImprovedChatAdapter;
import com.viewpagerindicator.CirclePageIndicator;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Activity that is also the callback target for the image and video choosers, the audio recorder,
 * the chat adapter, emoticon keys and cursor queries, so all of them report back into the shared
 * fields declared below.
 */
@SuppressWarnings("deprecation") public class ImprovedChatWindow
		extends Activity implements ITaskListener<Bitmap>, OnQueryComplete,
		ChatCursorJoinerQueryListener, EmoticonsGridAdapter.KeyClickListener,
		EditFieldPreImeEvent, ImageChooserListener, VideoChooserListener,
		AdapterView.OnItemClickListener, ActionMode.Callback,
		AbsListView.OnScrollListener, AudioRecorder.RecorderStatusListener,
		ImprovedChatAdapter.IRecyclerViewAdapterCallback {

	/**
	 * Adapter behind rvChatList; it is refreshed through updateAdapter after report updates and
	 * file-status updates.
	 */
	private ImprovedChatAdapter improvedChatAdapter;
	RecyclerView rvChatList = null;

	private ImageView btEmoticons;
	private EmoticonHelper emoticonHelper;

	private PopupWindow copyForwardDeletePopupWindow;

	EmoticonsPagerAdapter emojiAdapter;
	/**
	 * Identifier of the conversation partner. Incoming broadcasts are handled only when their
	 * sender equals it, and when it contains MUCUtil.MUC_DOMAIN the stored messages are flagged as
	 * group messages.
	 */
	private String contactNumber;
	/**
	 * Byte cap passed as android.intent.extra.sizeLimit to the video chooser; 18874368 equals 18 ×
	 * 1024 × 1024.
	 */
	private final long MAX_VIDEO_FILE_SIZE = 18874368;
	/**
	 * Dialog ids for showDialog; the handler below shows DIALOG_FIALED_VIDEO_SIZE when it receives
	 * message 0.
	 */
	private final int DIALOG_SEND_SMS = 10, DIALOG_FIALED_FREE_CHAT = 11,
			DIALOG_CONNECTING_IM = 12, DIALOG_FIALED_VIDEO_SIZE = 13;
	private final int SMS_TEXT_LENGTH = 930;
	private final int IM_TEXT_LENGTH = 960;

	private final int SHOW_MINK_ANIMATION = 0xEED;
	/**
	 * giftPackageID receives the third pipe-separated field of an incoming gift message, e.g.
	 * 'gift|a|p7' gives 'p7'.
	 */
	private String contactName = "", selectedCategoryID = "",
			giftPackageID = "", packageToDownload = "", room = "";
	private boolean isForwardMsg = false;
	HashMap<String, MUCUtil.Affiliation> occupants = null;
	ProgressDialog progressDialog = null;
	/**
	 * While paused is set, chatReceivedReceiver ignores messages. imOnlineStatus mirrors the last
	 * IM status broadcast. blockRecipientSMSIM and isGroupChat decide whether the emoticon button
	 * is shown again after the screen turns on.
	 */
	private boolean paused = false, imOnlineStatus = false, isGroupChat = false,
			isChat = false, chatListEditable = false, isKeyBoardVisible = false,
			blMinkAlreadyPlaying = false, blockRecipientSMSIM = false,
			isLongPressed = false;

	private int chooserType = 0;

	CirclePageIndicator indicator = null;
	ImageView ivCategoryPreview = null;

	boolean temp = true;

	String textToSend = "";

	private Vector<EmoticonHelper.ImImageIcon> lsQueuedMinks = null;

	Bundle extras = null;

	private final int NTHREADS = 5;

	/**
	 * Fixed pool of NTHREADS (5) worker threads, created together with the activity instance.
	 */
	public ExecutorService executorService = Executors
			.newFixedThreadPool(NTHREADS);
	Bitmap vCardBitmap = null;
	private String strCommunityJID = "";
	ChatCursorJoinerProvider cursorJoinerProvider = null;

	/**
	 * Closes the chat screen whenever the broadcast it is registered for arrives.
	 */
	private BroadcastReceiver finishThisActivityNotification = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Logger.i("here in new phoneStateChangedNotification ()--");
			finish();
		}
	};
	/**
	 * Logs the IM session out when the screen turns off. On screen on, user unlock or the app's
	 * network-state broadcast, it cancels the pending logout timer and reconnects.
	 */
	private BroadcastReceiver phoneStateChangedNotification = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Logger.i("here in new phoneStateChangedNotification ()--");
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				PresenceIMHandler.getInstance().logOutIm(false);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)
					|| intent.getAction().equals("com.landeto.app.ui.network.STATE_CHANGED")
					|| intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				PresenceIMHandler.getInstance().cancelLogoutTimer();
				connectIm();
				if ((Utils.blockSenderSMSIM || blockRecipientSMSIM)) {
					btEmoticons.setVisibility(View.VISIBLE);
				}
				if (isGroupChat) {
					btEmoticons.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	/**
	 * Handles incoming messages for this conversation only; while paused, or for another sender,
	 * the broadcast is left untouched for other receivers.
	 */
	private BroadcastReceiver chatReceivedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String msg = "", msgType = "";
			StringBuilder validString = new StringBuilder();
			// Display the chat message in the Chat Window
			Logger.d("New chat Message notification");
			if (!paused && intent.getExtras() != null) {
				String from = intent.getExtras().getString("messageSender");

				if (from != null && contactNumber != null
						&& contactNumber.equals(from)) {
					// Consumes the ordered broadcast so lower-priority receivers do not also
					// handle a message already shown in this window.
					this.abortBroadcast();

					String message = intent.getExtras()
							.getString("messageText");
					String packetID = intent.getExtras()
							.getString("messagePacketId");
					long time = intent.getExtras().getLong("messageTime");
					int reportType = intent.getExtras().getInt(
							"messageReportType");
					int fileState = intent.getExtras().getInt("fileState");
					boolean messageType = intent.getExtras().getBoolean(
							"extra_message_type");
					String groupMsgFrom = intent.getExtras().getString(
							"group_message_from");

					Logger.i("abortMessageNotificationReceiver -----------"
							+ message);

					// Delivery and seen reports only update the stored message
					if (reportType == 1 || reportType == 2) {
						ChatORMManager.getInstance().updateMessage(
								cursorJoinerProvider, from, packetID,
								reportType, fileState, time, isChat ? 0 : 1);
						updateAdapter();
						ChatORMManager.getInstance().setUnreadCountForJid(
								contactNumber, 0);
						return;
					}
					// File messages, recognised by the file qualifier prefix, are handed to
					// handleIncomingFileMessage and never reach the text parsing below.
					if (message != null
							&& message.startsWith(getString(AppVenderResource.string.file_qualifier))) {
						handleIncomingFileMessage(message, packetID,
								reportType, fileState, time, messageType,
								groupMsgFrom);
						return;
					}
					// mesgcount comes from getPipeCount only when the message has no special
					// characters; otherwise it stays 0 and always passes the <= 1 test below.
					int mesgcount = 0;
					if (!EmoticonHelper.getInstance(context)
							.isSpecialCharacterString(message))
						mesgcount = getPipeCount(message);
					// Only 'plain|', 'sticker|' or 'mink|' messages with a payload that pass the
					// mesgcount test are parsed here. Everything else falls to the else branch,
					// which applies report updates and stores the text in its raw or stripped
					// form.
					if (message != null
							&& (message.startsWith("plain|")
									|| message.startsWith("sticker|") || message
										.startsWith("mink|"))
							&& !message.endsWith("plain|") && mesgcount <= 1
							&& !message.endsWith("sticker|")
							&& !message.endsWith("sticker||")
							&& !message.endsWith("mink|")
							&& !message.endsWith("mink||")) {
						// For 'mink|wink', msgType is 'mink' and msg is 'wink'. msg keeps
						// everything after the first pipe, so any further pipes stay in it.
						String messagetype[] = message.split("\\|");
						msgType = messagetype[0];
						msg = message.substring(message.indexOf('|') + 1);

						if (msgType.equals("plain")) {

							int doubleinvalid = 0;

							// Character.getType returns 19 for SURROGATE and 28 for OTHER_SYMBOL.
							// Without special characters the text is copied character by
							// character; with them, the escaping loop below is used.
							if (!EmoticonHelper.getInstance(context)
									.isSpecialCharacterString(msg)) {
								for (int i = 0; i < msg.length(); i++) {
									if (Character.getType(msg.charAt(i)) != 19
											|| Character.getType(msg.charAt(i)) != 28)
										validString.append(Character
												.toString(msg.charAt(i)));
								}
							}

							else {
								int len = 0;

								// When isLastCharacterText is false and the last char is a
								// surrogate, it is left out of the scan, so the pair read at i + 1
								// stays inside the string in that case.
								if (!EmoticonHelper
										.getInstance(getApplicationContext())
										.isLastCharacterText(msg)
										&& Character.getType(msg.charAt(msg
												.length() - 1)) == 19)
									len = msg.length() - 1;
								else
									len = msg.length();

								// Surrogate pairs and symbols are escaped as \\u code points
								for (int i = 0; i < len; i++) {

									if ((Character.getType(msg.charAt(i)) == 19 && doubleinvalid != 1)
											|| (Character.getType(msg.charAt(i)) == 28)) {

										String emNew = "";
										if (Character.getType(msg.charAt(i)) == 28) {
											// A '§' is copied literally instead of being escaped.
											if (msg.charAt(i) == '§')
												validString.append(Character
														.toString(msg
																.charAt(i)));
											else {
												emNew = String.valueOf(msg
														.charAt(i));
												String hex = Integer
														.toHexString(emNew
																.codePointAt(0));
												validString.append("\\u" + hex);
											}

										} else {
											emNew = String.valueOf(msg
													.charAt(i))
													+ String.valueOf(msg
															.charAt(i + 1));
											String hex = Integer
													.toHexString(emNew
															.codePointAt(0));

											validString.append("\\u" + hex);
											doubleinvalid++;
										}

									}
									else doubleinvalid = 0;

									// Surrogates and symbols have already been escaped or
									// deliberately skipped above, so only other characters are
									// appended here.
									if (Character.getType(msg.charAt(i)) == 19
											|| Character.getType(msg.charAt(i)) == 28)
										continue;
									else
										validString.append(Character
												.toString(msg.charAt(i)));
								}

							}
						} else
							validString.append(msg);

						System.out.println(validString);
						// Stored under contactNumber, with the same time for both timestamps. The
						// group flag comes from contactNumber containing MUCUtil.MUC_DOMAIN, and a
						// null groupMsgFrom is stored as an empty string.
						String strChatType = getChatType(msgType);
						ChatORMManager.RemadeMessage msgObject = new ChatORMManager.RemadeMessage(-1,
								validString.toString(), contactNumber,
								contactNumber, messageType, true, packetID,
								time, time, reportType,
								strChatType,
								contactNumber.contains(MUCUtil.MUC_DOMAIN),
								groupMsgFrom == null ? "" : groupMsgFrom,
								fileState,
								false);
						Logger.i("Adding:" + msgObject.getMsg() + "|"
								+ msgObject.getPacketId());
						ChatORMManager.getInstance().addMessage(contactNumber,
								msgObject);
						// The unread count is reset to 0 because the message is being read in the
						// open window.
						ChatORMManager.getInstance().setUnreadCountForJid(
								contactNumber, 0);
						if (copyForwardDeletePopupWindow != null
								&& copyForwardDeletePopupWindow.isShowing()) {
							copyForwardDeletePopupWindow.dismiss();
						}
						String strFrom = from;
						if (strFrom.startsWith("+")) {
							strFrom = strFrom.substring(1);
						}
						if (strFrom.equalsIgnoreCase(strCommunityJID)) {
							String arr[] = message.split("\\|");
							if (arr.length > 2) {
								String localMessage = arr[2];
							}
						}
					} else {
						// A non-parsed message with a packet id is first applied as a report
						// update to the stored message with that id. A leading 'plain|' is also
						// stripped from the text before the checks below.
						if (packetID != null && packetID.length() > 0) {
							if (message != null && message.startsWith("plain|")) {
								message = message
										.substring(message.indexOf("|") + 1);
							}
							ChatORMManager.getInstance().updateMessage(
									cursorJoinerProvider, from, packetID,
									reportType, fileState, time, isChat ? 0 : 1);
							updateAdapter();
							ChatORMManager.getInstance().setUnreadCountForJid(
									from, 0);
						}
						if (message != null && message.length() > 0) {
							// Text with none of the known prefixes is stored under the sender with
							// chat type "0", and Utils.isAgentReplied is set.
							if (!message.startsWith("plain|")
									&& !message.startsWith("sticker|")
									&& !message.startsWith("mink|")
									&& !message.startsWith("gift|")) {
								Utils.isAgentReplied = true;
								ChatORMManager.RemadeMessage msgObject = new ChatORMManager.RemadeMessage(
										-1,
										message,
										from,
										from,
										false,
										true,
										packetID,
										time,
										time,
										reportType,
										"0",
										contactNumber
												.contains(MUCUtil.MUC_DOMAIN),
										groupMsgFrom == null ? "" : groupMsgFrom,
										fileState, false);
								ChatORMManager.getInstance().addMessage(from,
										msgObject);
								ChatORMManager.getInstance()
										.setUnreadCountForJid(from, 0);
								String arr[] = message.split("\\|");
								if (arr.length > 2) {
									String localMessage = arr[1];
								}
							} else if (message.startsWith("gift|")) {
								String[] giftDetails = message.split("\\|");
								giftPackageID = giftDetails[2];
							} else {
								// Messages with a known prefix that failed the checks above are
								// stored with everything up to and including the first pipe
								// removed.
								if (message.contains("|")) {
									message = message.substring(message
											.indexOf('|') + 1);

									String strChatType = getChatType(msgType);
									ChatORMManager.RemadeMessage msgObject = new ChatORMManager.RemadeMessage(
											-1,
											message,
											from,
											from,
											false,
											true,
											packetID,
											time,
											time,
											reportType,
											strChatType,
											contactNumber
													.contains(MUCUtil.MUC_DOMAIN),
											groupMsgFrom == null ? ""
													: groupMsgFrom, fileState,
											false);
									ChatORMManager.getInstance().addMessage(
											from, msgObject);
									ChatORMManager.getInstance()
											.setUnreadCountForJid(from, 0);
								}
							}
						}
					}

					// msgType is set only on the parsed path, so a mink is shown only for messages
					// accepted there. The mink name is the text after the last pipe in msg, e.g.
					// 'pack|wink' gives 'wink'; the keyboard is hidden before the mink is shown.
					if (msgType != null && msgType.equalsIgnoreCase("mink")) {
						if (emoticonHelper != null) {
							String minkName = msg.substring(
									msg.lastIndexOf("|") + 1, msg.length());
							EmoticonHelper.ImImageIcon emo = emoticonHelper
									.getImImageIcon(minkName);
							hideKeyboard();

							handleShowMink(emo);
						}
					}
				}
			}
		}
	};
	/**
	 * Re-checks the room join state whenever a room-joined broadcast arrives, so the send button
	 * can be enabled once joining finishes.
	 */
	private BroadcastReceiver roomJoinedNotification = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Logger.i("roomJoinedNotification received -> chat window"
					+ contactNumber);
			enableSendButtonIfRoomIsJoined();
		}
	};

	/**
	 * Copies the IM status into both this activity and Utils, then refreshes the UI and fires the
	 * seen report. While vCardBitmap is still null and IM is online, it starts FetchUserAvatar
	 * with the number stripped of a leading '+', e.g. '+4512' becomes '4512'.
	 */
	private BroadcastReceiver imOnlineStatusNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			Logger.i("IM Online Status Notification");
			imOnlineStatus = intent.getBooleanExtra("key_im_online", false);
			Utils.imOnlineStatus = imOnlineStatus;
			updateUIBaseOnIMStatus();
			fireMessageSeenReport();

			if (imOnlineStatus && vCardBitmap == null) {
				Logger.d("Fetching User Avatar......");
				String destinationNumber = contactNumber;
				if (destinationNumber.startsWith("+")) {
					destinationNumber = destinationNumber.substring(1);
				}
				new FetchUserAvatar().execute(destinationNumber);
			}
		}
	};

	private BroadcastReceiver updatePictureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context paramContext, Intent paramIntent) {
			Logger.i("Update Picture Broadcast Receiver");
			updateAdapter();
		}
	};

	int roomJoinCont = 0;

	ActionMode actionMode = null;

	private String[] options = null;

	/**
	 * Video chooser option handler. Index 0 uses request code 292 and adds a quality extra of 0,
	 * while index 1 uses 295 without a quality extra; both cap the size at MAX_VIDEO_FILE_SIZE.
	 */
	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			if (0 == which) {
				String filedesc = "Example Chat";
				videoChooserManager = new VideoChooserManager(
						ImprovedChatWindow.this, 292,
						filedesc, false);
				Bundle extras = new Bundle();
				extras.putLong("android.intent.extra.sizeLimit",
						MAX_VIDEO_FILE_SIZE);
				extras.putInt("android.intent.extra.videoQuality", 0); // low quality
				videoChooserManager.setExtras(extras);
			} else if (1 == which) {
				String filedesc = "Example Chat";
				videoChooserManager = new VideoChooserManager(
						ImprovedChatWindow.this, 295,
						filedesc, false);
				Bundle extras = new Bundle();
				extras.putLong("android.intent.extra.sizeLimit",
						MAX_VIDEO_FILE_SIZE);
				videoChooserManager.setExtras(extras);
			}
			// The activity is registered as listener before choose() starts selection. The path
			// that choose returns is kept in filePath, and any exception is only printed.
			videoChooserManager.setVideoChooserListener(ImprovedChatWindow.this);
			try {
				filePath = videoChooserManager.choose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	private String filePath, previewImagePath;
	private Uri uri;
	private VideoChooserManager videoChooserManager;

	/**
	 * Stores the group avatar URL under contactNumber in ZaldatiaPreference only when ResponseCode
	 * equals the OK code. Task errors and JSON errors leave the preference unchanged.
	 */
	private ITaskListener<String> mucAvatarDownloadListener = new ITaskListener<String>() {

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onTaskResult(String serverResponse, Exception exception) {

			if (exception != null) {
				return;
			} else {
				try {
					JSONObject jsonObject = new JSONObject(serverResponse);
					JSONObject response = jsonObject.optJSONObject("Response");
					String responseCode = jsonObject
							.optString("ResponseCode");
					String groupAvatarURL = response
							.optString("group_avatar");
					if (responseCode.equals(getString(AppVenderResource.string.srvr_code_ok))) {
						ZaldatiaPreference.putString(contactNumber, groupAvatarURL);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * On a reply starting with the OK prefix, it refreshes participants through
	 * GetParticipantsTask when IM is logged in. Otherwise, or on any other reply, it dismisses the
	 * progress dialog, adding a disconnect toast when IM is offline. Exceptions, including one
	 * from a null reply, are caught and printed.
	 */
	private ITaskListener<String> leavegroupListerner = new ITaskListener<String>() {

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onTaskResult(String t, Exception e) {
			try {
				if (t.startsWith(getString(AppVenderResource.string.server_java_ok_resp))) {

					if (PresenceIMHandler.getInstance().isImLoggedIn()) {
						new GetParticipantsTask(false).execute();
					} else {
						try {
							if ((progressDialog != null)
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception eww) {
							eww.printStackTrace();
						}
						MUCUtil.showImDisconnectToast();
					}
				} else {
					try {
						if ((progressDialog != null)
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception eww) {
						eww.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Handles participant replies exactly as leavegroupListerner does: a refresh when logged in,
	 * otherwise the dialog is dismissed.
	 */
	private ITaskListener<String> getGroupParticipantListerner = new ITaskListener<String>() {
		@Override
		public void onPreExecute() {
		}

		@Override
		public void onTaskResult(String t, Exception e) {
			try {
				if (t.startsWith(getString(AppVenderResource.string.server_java_ok_resp))) {
					if (PresenceIMHandler.getInstance().isImLoggedIn()) {
						new GetParticipantsTask(false).execute();
					} else {
						try {
							if ((progressDialog != null)
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} catch (Exception eww) {
							eww.printStackTrace();
						}
						MUCUtil.showImDisconnectToast();
					}
				} else {
					try {
						if ((progressDialog != null)
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception eww) {
						eww.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	boolean disableCopyOnContextualAB = false;
	int previousParentHeight = 0;
	int keyBoardHeight = 0;
	/**
	 * Refreshes whichever of the emoji pager adapter and the chat adapter already exist; each may
	 * still be null, so both are checked.
	 */
	BroadcastReceiver packageDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (emojiAdapter != null)
				emojiAdapter.notifyDataSetChanged();
			if (improvedChatAdapter != null)
				improvedChatAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Message 0 reports a video over the size limit. The dialog is skipped while the activity is
	 * finishing, so it is never shown on a closing window.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (!isFinishing())
					showDialog(DIALOG_FIALED_VIDEO_SIZE);
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Both callbacks post to rvChatList, so ChatORMManager writes and adapter refreshes run on the
	 * UI thread whichever thread reports the transfer.
	 */
	private FileTransferListener fileTransferListener = new FileTransferListener() {
		@Override
		public void onSendingFile(final String packetId, final Uri uri,
				final String previewImagePath, final long timestamp,
				final int fileType) {
			rvChatList.post(new Runnable() {

				@Override
				public void run() {
					// Without an IM login, the send is reported as finished at once with status 3
					// and the id 'jsi_' plus the timestamp, e.g. 'jsi_1700'.
					if (!PresenceIMHandler.getInstance().isImLoggedIn()) {
						onFileSent("jsi_" + timestamp,
								3, null,
								timestamp, fileType);
					} else {
						// The own JID has its resource removed, e.g. 'me@host/phone' becomes
						// 'me@host', and it is stored as the group sender only in group chats.
						String myjid = IMCommunicationHandler.getInstance()
								.getXmppConnection().getUser();
						if (myjid.indexOf("/") > -1) {
							myjid = myjid.substring(0, myjid.indexOf("/"));
						}
						String message = "";
						String chatType = "0";
						// File types 101, 102 and 103 map to chat types 5, 6 and 8, with the
						// image, video or audio qualifier followed by 'uri|previewPath'. Any other
						// type stores an empty message with chat type 0.
						if (fileType == 101) {
							message = getString(AppVenderResource.string.image_qualifier)
									+ uri.toString() + "|" + previewImagePath;
							chatType = String.valueOf(5);
						} else if (fileType == 102) {

							message = getString(AppVenderResource.string.video_qualifier)
									+ uri.toString() + "|" + previewImagePath;
							chatType = String.valueOf(6);
						} else if (fileType == 103) {
							message = getString(AppVenderResource.string.audio_qualifier)
									+ uri.toString() + "|" + previewImagePath;
							chatType = String.valueOf(8);
						}
						// Recorded with report type 0 and file state 1 until onFileSent updates it
						// by the same packet id.
						ChatORMManager.RemadeMessage msgObject = new ChatORMManager.RemadeMessage(
								-1,
								message,
								contactNumber,
								contactNumber,
								false,
								false,
								packetId,
								timestamp,
								timestamp,
								0,
								chatType,
								isGroupChat,
								isGroupChat ? myjid : "",
								1,
								false);
						ChatORMManager.getInstance().addMessage(contactNumber,
								msgObject);
						ChatORMManager.getInstance().setUnreadCountForJid(
								contactNumber, 0);
					}
				}
			});
		}

		@Override
		public void onFileSent(final String packetId, final int status,
				Uri uri, final long timestamp, final int fileType) {
			rvChatList.post(new Runnable() {
				@Override
				public void run() {
					// Sets the message with this packet id to the given status and file state 2,
					// refreshes the list and clears the unread count.
					ChatORMManager.getInstance()
							.updateMessage(
									cursorJoinerProvider,
									contactNumber,
									packetId,
									status,
									2,
									timestamp, 0);
					updateAdapter();
					ChatORMManager.getInstance().setUnreadCountForJid(
							contactNumber, 0);
				}
			});
		}

	};
}
