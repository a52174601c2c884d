/*
 * Handles broadcasts about chat messages. Status reports and file-state changes update a stored
 * message through ChatORMManager. A new message is decoded from its typed prefix, stored as a
 * group or one-to-one message, counted as unread, announced with a sound and a system
 * notification, and then re-broadcast as an event. onReceive does all parsing and storage and
 * calls handleMessageRingtone for the sound; onReceive sets the shared context field before the
 * ringtone code reads it. The decoded text is built in one StringBuilder that becomes both the
 * stored body and, when only one message is unread, the notification text.
 */
package com.landeto.app.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.landeto.app.im.muc.ChatORM;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.log.Logger;
import com.landeto.app.ui.ZaldatiaMain;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;

import org.jivesoftware.smackx.muc.MultiUserChat;

import resource.whitelabel.vender.AppVenderResource;

public class MessageNotificationReceiver extends BroadcastReceiver {
	
	/**
	 * Intent extra keys; onReceive reads the text, sender, packet id, time, report, message type,
	 * chat type, file state, group sender and message chat type keys.
	 */
	public static final String EXTRA_MESSAGE_TEXT = "messageText";
	public static final String EXTRA_SENDER = "messageSender";
	public static final String EXTRA_PACKETID = "messagePacketId";
	public static final String EXTRA_TIME = "messageTime";
	public static final String EXTRA_REPORT = "messageReportType";
	public static final String EXTRA_RECEIVER = "messageReceiver";
	public static final String EXTRA_MESSAGE_TYPE = "extra_message_type";
	public static final String EXTRA_CHAT_TYPE = "extra_message_chat_type_group";
	public static final String EXTRA_KILL_SPLASH = "killsplash"; 
	public static final String EXTRA_KILL_SPLASH_MSG = "killsplashmsg";
	public static final String EXTRA_GROUP_MSG_FROM = "group_message_from";
	public static final String EXTRA_MESSAGE_CHAT_TYPE = "extra_message_chat_type";
	public static final String EXTRA_FILE_STATE = "fileState";
	/**
	 * Set on each onReceive call so handleMessageRingtone can load the ringtone with it.
	 */
	private Context context = null;
	/**
	 * URI of the ringtone last loaded into ringtone; a new Ringtone is created only when the
	 * preference URI differs from this, so later messages on the same instance reuse one object.
	 */
	private String savedRingtoneUri = "";
	Ringtone ringtone = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("MessageNotificationReceiver onReceive===>>>");
		Logger.d("New Message notification");

		String message = "";
		String from = "";
		// Stays plain unless a sticker, mink or file message is recognised below; it selects the
		// chatType code saved with the message.
		String messageType = "plain";
		String packetID = "";
		long time = 0;
		// Report code: 1 or 2 update the stored message and stop, 0 marks a new message, and any
		// other value updates the stored message in the final else branch.
		int messageReport = 0;
		this.context = context;
		boolean isIncomingMessageType = false;
		boolean isGroupChat = false;
		// A non-zero file state means a transfer update for an existing message rather than new
		// text.
		int fileState = 0;

		StringBuilder sb = new StringBuilder();

		if (intent != null) {
			
				// Missing numeric and boolean extras come back from the Bundle as 0 and false.
				message = intent.getExtras().getString(
		                EXTRA_MESSAGE_TEXT);
				from = intent.getExtras().getString(EXTRA_SENDER);
				packetID = intent.getExtras().getString(EXTRA_PACKETID);
				time = intent.getExtras().getLong(EXTRA_TIME);
				messageReport = intent.getExtras().getInt(EXTRA_REPORT);
				isIncomingMessageType = intent.getExtras().getBoolean(EXTRA_MESSAGE_TYPE);
				isGroupChat = intent.getExtras().getBoolean(EXTRA_CHAT_TYPE);
				if(intent.getExtras().containsKey(EXTRA_FILE_STATE)) {
					fileState = intent.getExtras().getInt(
							EXTRA_FILE_STATE);
				}
				// A chat type of groupchat, in any case, marks the message as group chat even when
				// the boolean extra is false.
				String chat_type = intent.getExtras().getString(EXTRA_MESSAGE_CHAT_TYPE);
				if(chat_type!=null && chat_type.equalsIgnoreCase("groupchat"))
					isGroupChat = true;
				
		}
		// Delivery reports 1 and 2 only change the status of an already stored message, so no
		// parsing, sound or notification happens.
		if (messageReport == 1 || messageReport == 2) {
			ChatORMManager.getInstance().updateMessage(from, packetID,
					messageReport, fileState, time, isIncomingMessageType ? 1 : 0);
			return;
		}
		
		// A file-state update is written through, and because the notification block sits inside
		// the else, no new message is stored or announced for it.
		if (fileState != 0) {
			ChatORMManager.getInstance().updateMessage(from, packetID, messageReport, fileState, time, isIncomingMessageType ? 1 : 0);
		} else {
		
			// Counts every '|' in a plain message; more than one sends it to the fallback branch.
			// Example: plain|hello gives 1 and is parsed here, while plain|a|b gives 2 and ends up
			// stored as a|b.
			int plainCount = 0;
			if(message != null && message.length()>0 && message.startsWith("plain|")){
				for(int i = 0 ; i< message.length(); i++){
					if(message.charAt(i) == '|'){
						plainCount++;
					}
				}
			}
			// Messages the emoticon helper flags as special-character strings skip the
			// one-separator limit.
			if(EmoticonHelper.getInstance(context).isSpecialCharacterString(message)){
				plainCount =0;
			}
			// Accepts plain, sticker or mink messages with a non-empty payload. Bare prefixes such
			// as sticker| or mink||, text starting sticker||, and plain text with extra separators
			// fall through to the else branch.
			if(message != null && (message.startsWith("plain|") || message.startsWith("sticker|") || message.startsWith("mink|"))  && !message.endsWith("plain|") && plainCount <=1 && !message.endsWith("sticker|") && !message.startsWith("sticker||") && !message.endsWith("mink|") && !message.endsWith("mink||")){
				 // The text before the first '|' becomes the message type and the rest becomes the
				 // text, so sticker|abc gives type sticker and text abc.
				 messageType = message.split("\\|")[0];
				 message = message.substring(message.indexOf('|') +1);
				 if (messageType.equals("plain")) {
					 int count=0;
					 // Ordinary text is copied one character at a time.
					 if(!EmoticonHelper.getInstance(context).isSpecialCharacterString(message)){
						 for(int i= 0; i< message.length(); i++){
							 if(Character.getType(message.charAt(i)) != 19 || Character.getType(message.charAt(i)) != 28){
									sb.append(Character.toString((char) message.charAt(i)));
								}
						 }
					 }else{
						 int length = message.length();
						 if(!EmoticonHelper.getInstance(context).isLastCharacterText(message)){
							 // Skip a trailing surrogate character
							 if(Character.getType(message.charAt(message.length() -1)) == 19){
								 length = message.length() -1;
							 }
						 }
						 for(int i= 0; i< length; i++){
							 if((Character.getType(message.charAt(i)) == 19  &&  count != 1) || Character.getType(message.charAt(i)) == 28 ){
								 if(Character.getType(message.charAt(i)) == 28){
									 if(message.charAt(i) == 167){
										 sb.append(Character.toString((char) message.charAt(i)));
										 
									 }else{
										 String str = Integer.toHexString(String.valueOf(message.charAt(i)).codePointAt(0));
										 sb.append("\\u" + str);
										 }
									 
								 }else{
								 String str1 = Integer.toHexString((String.valueOf(message.charAt(i))+String.valueOf(message.charAt(i+1))).codePointAt(0));
					             sb.append("\\u" + str1);
					             count++;
								 }
							 }else{
								 count = 0;
							 }
							if(Character.getType(message.charAt(i)) != 19 && Character.getType(message.charAt(i)) != 28 ){
								sb.append(Character.toString((char) message.charAt(i)));
							}
						 }
					 }
				 } else {
					// Sticker and mink payloads are stored as the text after the prefix, without
					// re-encoding.
					sb.append(message);
				}
			}else{
				// Text with no known prefix and no file qualifier is treated as an agent reply: it
				// is recorded in the static Utils fields and stored unchanged.
				if(message != null && message.length() > 0){
						if (!message.startsWith("plain|")
								&& !message.startsWith("sticker|")
								&& !message.startsWith("mink|")
								&& !message.startsWith("gift|")
								&& !message.startsWith(context
										.getString(AppVenderResource.string.file_qualifier))) {

									Utils.isAgentReplied = true;
									Utils.crmMsgReceivedTime = time;
									Utils.crmMessage = message;
									sb.append(message);
									message = sb.toString();
								} else {
									// Gift messages keep their prefix in the stored text.
									if (message.startsWith("gift|")) {
										sb.append(message);
									} else {
										// File messages keep their full text and take their media
										// type from its content: image/jpeg gives image, Video/MP4
										// (case as written) gives video, and anything else gives
										// audio.
										if (message
												.startsWith(
														context.getString(
																AppVenderResource.string.file_qualifier))) {
									if (message.contains("image/jpeg")) {
										messageType = "image";
									} else if (message.contains("Video/MP4")) {
										messageType = "video";
									} else {
										messageType = "audio";
									}

									sb.append(message);
								}else{
									// Prefixed messages rejected by the first check land here;
									// only the text after the first '|' is kept, and messageType
									// is left as it was.
									message = message.substring(message.indexOf('|') + 1);
										sb.append(message);
										message = sb.toString();
								}
					}
				}

			}
			}
			// Only report code 0 creates a new stored message and a notification.
			if (messageReport == 0) {
				
				handleMessageRingtone();
				// Maps the message type to the stored chat type code; unknown types keep 0, the
				// plain code. Example: video gives 6 and audio gives 8.
				String chatType = "0";

				if (messageType.equals("plain")) {
					chatType = "0";
				} else if (messageType.equals("mink")) {
					chatType = "2";
				} else if (messageType.equals("sticker")) {
					chatType = "3";
				} else if (messageType.equals("gift")) {
					chatType = "4";
				} else if (messageType.equals("image")) {
					chatType = "5";
				} else if (messageType.equals("video")) {
					chatType = "6";
				} else if (messageType.equals("audio")) {
					chatType = "8";
				}
				
				if (isGroupChat) {
					ChatORMManager chatOrmManagr = ChatORMManager.getInstance();
					// For group messages the room JID is in from, while the member who sent it
					// comes from EXTRA_GROUP_MSG_FROM.
					String remoteNumber = intent.getExtras().getString(EXTRA_GROUP_MSG_FROM );

					// The room subject, when MUCUtil returns a room that has one, is stored as the
					// display name; otherwise the room JID is used.
					MultiUserChat muc 	= MUCUtil.getRoom(from);
					String fromSubject	= from;
					if(null != muc && null != muc.getSubject()) {
						fromSubject = muc.getSubject();
					}
					// The status passed is messageReport + 1, which is 1 for a new message; empty
					// decoded text is stored as an empty string.
					ChatORMManager.RemadeMessage remadeMsg = new ChatORMManager.RemadeMessage(-1,
							(null != sb && sb.length() > 0) ? sb.toString() : ""
							, from, fromSubject, isIncomingMessageType,
							true, packetID, time, time, messageReport + 1, chatType,
							true, remoteNumber, fileState, false);
					chatOrmManagr.addMessage(from, remadeMsg);
					
					//Update unread count of groups
					ChatORM chatOrm = ChatORMManager.getInstance().getChatORM(from , 0);
					// The unread count is raised after the message is added, and only if a chat
					// entry exists for the room.
					if(null != chatOrm) {
					ChatORMManager.getInstance().setUnreadCountForJid(from, chatOrm.getUnreadCount() + 1);
					}
				}else{
					ChatORMManager chatOrmManagr = ChatORMManager.getInstance();

					ChatORMManager.RemadeMessage remadeMsg = null;
					// One-to-one image messages store messageReport itself (0) as the status,
					// while every other type stores messageReport + 1.
					if (!messageType.equalsIgnoreCase("image"))
						remadeMsg = new ChatORMManager.RemadeMessage(
								-1,
								(null != sb && sb.length() > 0) ? sb.toString()
										: "",
								from,
								from,
								isIncomingMessageType,
								true,
								packetID,
								time,
								time,
								messageReport + 1,
								chatType, false, "",
								fileState, false);
					else
						remadeMsg = new ChatORMManager.RemadeMessage(
								-1,
								(null != sb && sb.length() > 0) ? sb.toString()
										: "", from, from,
								isIncomingMessageType, true, packetID, time,
								time, messageReport, chatType, false, "",
								fileState, false);
					Logger.i("Adding:" + remadeMsg.getMsg() + "|"
							+ remadeMsg.getPacketId());
					chatOrmManagr.addMessage(from, remadeMsg);
					//Update unread count of the contact
					ChatORM chatOrm = ChatORMManager.getInstance().getChatORM(from , isIncomingMessageType ? 1 : 0);
					if(null != chatOrm) {
					ChatORMManager.getInstance().setUnreadCountForJid(from, chatOrm.getUnreadCount() + 1);
					}
				}

				
				int icon = AppVenderResource.drawable.notf_incoming_message;
				long when = System.currentTimeMillis();
				// The total unread count across all chats, read after this message was counted,
				// decides between a summary and the message itself.
				int count = ChatORMManager.getInstance().getTotalUnreadCountInORM();

				NotificationManager notificationManager = SystemServicesUtil
						.getInstance().getNotificationManager();
				ChatORM chatorm = ChatORMManager.getInstance().getChatORM(from , isIncomingMessageType ? 1 : 0);
				String name = "";
				// The display name falls back to the sender JID when there is no chat entry or its
				// contact name is empty; the app's own number is shown as the lbl_landeto_world
				// label.
				if(chatorm ==null){
					name = from;
				}else{
					name = chatorm.getContactName();
				}
				if (TextUtils.isEmpty(name))
					name = from;
				if(context.getString(AppVenderResource.string.lbl_app_number).equalsIgnoreCase(name)){
					name = context.getString(AppVenderResource.string.lbl_landeto_world);
				}

				StringBuffer headingText = new StringBuffer();
				headingText.append(context.getString(AppVenderResource.string.app_name));
				StringBuffer tickerText = new StringBuffer();
				// With more than one unread message the ticker is a summary such as 3 new messages
				// and the heading stays the app name. Otherwise it shows this message, or a media
				// label for file messages, and appends the sender to the heading.
				if (count > 1) {
					tickerText.append(count);
					tickerText.append(" new messages");
				} else {
					if (sb.toString().startsWith(
							context.getString(AppVenderResource.string.file_qualifier))) {
						if (messageType.equalsIgnoreCase("image")) {
							tickerText.append(context
									.getString(AppVenderResource.string.notif_image));
						} else if (messageType.equalsIgnoreCase("video")) {
							tickerText.append(context
									.getString(AppVenderResource.string.notif_video));
						} else if (messageType.equalsIgnoreCase("audio")) {
							tickerText.append(context
									.getString(AppVenderResource.string.notif_audio));
						} else {
							tickerText.append(context
									.getString(AppVenderResource.string.notif_file));
						}
						headingText.append(" - " + name);
					} else {
						tickerText.append(sb);
						headingText.append(" - " + name);
					}
				}
				// When the sender appears within the app-number string, a four-field '|' message
				// replaces the ticker with its first and fourth fields, and NA is dropped.
				// Example: Hi|a|b|NA gives Hi followed by a space.
				if(context.getString(AppVenderResource.string.lbl_app_number).contains(from)){
					String[] msgArray = message.split("\\|");
					if(msgArray.length ==4){
						String number = msgArray[3];
						if(number.equalsIgnoreCase("NA"))
						number="";
						tickerText.setLength(0);
						tickerText.append(msgArray[0]+" "+number);
					}
				}
				// The notification clears itself when tapped and uses the default light pattern.
				Notification new_message_Notification = new Notification(icon,
						tickerText, when);
				new_message_Notification.flags = Notification.FLAG_SHOW_LIGHTS
						| Notification.FLAG_AUTO_CANCEL;

				new_message_Notification.defaults |= Notification.DEFAULT_LIGHTS;

				if (ZaldatiaPreference.getBoolean(
						"in-coming-message-vibration", true)) {
					new_message_Notification.defaults |= Notification.DEFAULT_VIBRATE;
					// Vibration is on unless the preference is false; the pattern waits 0 ms,
					// vibrates 100 ms, pauses 200 ms and vibrates 300 ms.
					new_message_Notification.vibrate = new long[] { 0, 100,
							200, 300 };
				}

				// Aborts the ordered broadcast so receivers of lower priority do not also handle
				// this message.
				abortBroadcast();

				Intent notificationIntent = new Intent(context,
						ZaldatiaMain.class);
				// Tapping opens the main screen on its chat tab and asks it to connect IM;
				// CLEAR_TOP reuses an existing instance and drops the activities above it.
				notificationIntent.putExtra("open_chat_tab", true);
				notificationIntent.putExtra(
						"key_should_connect_im", true);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
				// a tap always carries these extras.
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, notificationIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				new_message_Notification.setLatestEventInfo(context,
						headingText, tickerText, contentIntent);

				// The fixed id 104 means each new message replaces the previous message
				// notification instead of adding another.
				notificationManager.notify(104, new_message_Notification);
				// Tells other components that a message notification was posted.
				Intent in = new Intent("com.landeto.app.notification_message_event");
				context.sendBroadcast(in, null);
				Logger.d("MessageNotificationReceiver onReceive<<<===");
			} else {
				// Report codes other than 0, 1 and 2 update the stored message's status.
				ChatORMManager.getInstance().updateMessage(from, packetID,
						messageReport, fileState, time, isIncomingMessageType ? 1 : 0);
			}
		}

	}
	/**
	 * Plays the message tone only when both the incoming-sound and new-message-tone preferences
	 * are true (each defaults to true) and the chosen URI is not none.
	 */
	private void handleMessageRingtone() {
		boolean isMedassageToneEnable = ZaldatiaPreference.getBoolean(
				"in-coming-message-sound", true);
		Logger.i("Sound Enabled: "+isMedassageToneEnable);
		if(isMedassageToneEnable) {
			isMedassageToneEnable = ZaldatiaPreference.getBoolean(
					"new-message-tone-enable", true);
			Logger.i("New Message Ringtone Enabled: "+isMedassageToneEnable);
			if(isMedassageToneEnable) {
				String ringtoneUri = ZaldatiaPreference.getString("new-message-ringtone-uri", "");
				Logger.i("Ringtone uri for incoming message:"+ringtoneUri);
				if(!ringtoneUri.equalsIgnoreCase("none")) {
					if(!savedRingtoneUri.equalsIgnoreCase(ringtoneUri)){
						ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
						savedRingtoneUri = ringtoneUri;
					}
					if(ringtone != null){
						// The Handler posts to the current thread's looper, so playback runs after
						// the current work finishes; a tone still playing from an earlier message
						// is stopped and restarted.
						new Handler().post(new Runnable() {
							
							@Override
							public void run() {
								if(ringtone.isPlaying()) {
									ringtone.stop();
								}
								ringtone.play();
							}
						});
						Logger.i("playing ringtone");
					} else {
						Logger.i("couldn't play ringtone cz its null :(");
					}
				}
			}
		}
	}
}
