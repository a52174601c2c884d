/*
 * Runs the chat screen for one-to-one or group conversations. It toggles an emoticon popup and a
 * file-sharing or push-to-talk panel, opens image and video choosers, sends recorded audio on a
 * background thread, and composes text, sticker and mink messages. One-to-one chats send through
 * PresenceIMHandler and group rooms through MUCUtil. Each send returns a packet id, which is then
 * stored in a RemadeMessage through ChatORMManager before the unread count for that jid is reset
 * to 0. The send paths read the shared fields contactNumber, isGroupChat, isChat, extras and
 * selectedCategoryID, so these must be set before a send.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v7.view.ActionMode;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.audio.AudioRecorder;
import com.landeto.app.data.beans.CustomEditField;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.ChatCursorJoinerQueryListener;
import com.landeto.app.im.muc.ChatORM;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.interfaces.EditFieldPreImeEvent;
import com.landeto.app.interfaces.FileTransferListener;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.widget.ImprovedChatAdapter;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import org.jivesoftware.smack.SmackException;

/**
 * Implements many callback interfaces so the activity itself receives chooser, recorder, scroll,
 * action-mode and adapter events.
 */
public class ImprovedChatWindow extends Activity implements ITaskListener<Bitmap>, OnQueryComplete,
		ChatCursorJoinerQueryListener,  EmoticonsGridAdapter.KeyClickListener, EditFieldPreImeEvent, ImageChooserListener, VideoChooserListener, AdapterView.OnItemClickListener, ActionMode.Callback, 
		AbsListView.OnScrollListener, AudioRecorder.RecorderStatusListener, ImprovedChatAdapter.IRecyclerViewAdapterCallback {

	/**
	 * Built again on every sharing click for the selected chooser type, with this activity as its
	 * listener.
	 */
	private ImageChooserManager imageChooserManager;
	
	/**
	 * Path of the file being chosen or sent; it is saved across recreation and read by the audio
	 * send thread when that thread runs.
	 */
	private String filePath;
	/**
	 * For audio this holds a duration label such as "00:07", not an image path, and is passed to
	 * sendFile as the preview.
	 */
	private String previewImagePath;
	/**
	 * Decides whether emoticonsCover is shown when the emoticon popup opens.
	 */
	private boolean isKeyBoardVisible  = false  ;
	Bundle extras;
	private int chooserType;
	private LinearLayout fileSharingView;
	private LinearLayout llFileSharingOptions;
	private RelativeLayout rlPTT;
	private ImageView btEmoticons;
	private PopupWindow popupWindow;
	private LinearLayout popUpView;
	
	private RelativeLayout parentLayout;
	private LinearLayout emoticonsCover;
	
	private CustomEditField etChatText;
	private String text;
	private boolean isChat;

	float iMinKeyboardHeight  ;

	/**
	 * The popup height is the larger of keyBoardHeight and iMinKeyboardHeight; with 300 and 250.5
	 * the popup gets 300.
	 */
	int keyBoardHeight  ;
	
	// Audio Message.
	private ProgressWheel audioProgressBar = null;
	private Timer timerPTT = null;
	private TimerTask timerTaskPTT = null;
	private float recordTime = 0.0f;
	/**
	 * Becomes the third field of sticker and mink payloads.
	 */
	private String selectedCategoryID;
	
	// file sharing. 
	private String[] options;
	private DialogInterface.OnClickListener listener;
	private String room;
	
	/**
	 * Used as the record id for stored text messages, while sticker and mink records use -1.
	 */
	private int message_id;

	private FileTransferListener fileTransferListener;
	private String contactNumber ;
	/**
	 * Chooses between the room (MUC) send path and the one-to-one send path.
	 */
	private boolean isGroupChat;

	/**
	 * Set only once an audio file passes the size check; the finally block starts a send only when
	 * this is non-null.
	 */
	private Uri fUri;

	/**
	 * Receives a message with what set to 0 when a chosen audio file is too large.
	 */
	Handler handler ;
	
	/**
	 * Makes the emoticon button toggle the popup: it opens when hidden and is dismissed when
	 * showing, and the button icon switches between keyboard and smiley.
	 */
	private void handleEmoticonClick( ) {
		btEmoticons.setOnClickListener (new View.OnClickListener () {
			
			@Override
			public void onClick ( View v ) {
				
				// Hides the sharing panel so it is never shown together with the emoticon popup.
				if ( fileSharingView != null && fileSharingView.getVisibility () == View.VISIBLE )
					fileSharingView.setVisibility ( View.GONE );
				
				if ( popupWindow == null )
					createPopupWindow ();
				
				// The toggle runs only while the popup holds popUpView; with any other content
				// view a click does nothing.
				if ( popupWindow != null && popupWindow.getContentView () == popUpView ) {
					
					if ( !popupWindow.isShowing () ) {
						
						btEmoticons.setImageResource (R.drawable.icon_keyboard);
						
						
						// The Handler binds to the click thread's looper, so sizing and showing
						// happen 50 ms later on that thread.
						new Handler().postDelayed ( new Runnable () {
							
							@Override
							public void run () {
								
								popupWindow.setHeight ( (int) ( keyBoardHeight > iMinKeyboardHeight ? keyBoardHeight : iMinKeyboardHeight ));
						
								changeKeyboardHeight( (int) ( keyBoardHeight > iMinKeyboardHeight ? keyBoardHeight : iMinKeyboardHeight ) );
								
								// The cover is made visible only when the keyboard is not showing.
								if ( isKeyBoardVisible )
									emoticonsCover.setVisibility ( View.GONE );
								else 
									emoticonsCover.setVisibility ( View.VISIBLE );
								
								popupWindow.showAtLocation ( parentLayout, Gravity.BOTTOM, 0, 0 );	
							} 
						}, 50 );
					}
					else {
						// The close path also hides the cover and restores the smiley icon.
						popupWindow.dismiss ();
						emoticonsCover.setVisibility ( View.GONE );
						btEmoticons.setImageResource (R.drawable.icon_input_smiley );
					}
					
				}
				
			}
		} );
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		// Reads the keys written in onSaveInstanceState; if a key is missing, filePath becomes
		// null and chooserType 0.
		filePath = savedInstanceState.getString("filePath");
		chooserType = savedInstanceState.getInt("chooserType");
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		// These keys must match the ones read in onRestoreInstanceState.
		outState.putString("filePath", filePath);
		outState.putInt("chooserType", chooserType);
		super.onSaveInstanceState( outState );
	}
	
	/**
	 * Checks the audio file size, builds a duration label from audioRecordedTime (7 gives "00:07",
	 * 42 gives "00:42"), then sends from the finally block.
	 */
	private void onAudioChosen ( final String path, final int audioRecordedTime ) {
		System.gc();
		// Cleared first, so an oversized, null or failing file never starts a send from the
		// finally block.
		fUri = null;
		Logger.i("Selected Audio:"+path);
		if ( path != null ) 
			try { 
				//Store Audio path, used by the sending thread below.
				filePath = path;
				
				final File audFile = new  File( filePath);
				
				// Files larger than 18 MB are rejected.
				if(audFile.length()>18874368){
					// The return below still runs the finally block, but fUri is null at that
					// point, so nothing is sent.
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage( msg );
					return ;
				}

				fUri = Uri.fromFile(new File(filePath));
				
				if ( audioRecordedTime < 10 )
					previewImagePath = "00:0" + audioRecordedTime;
				else
					previewImagePath = "00:" + audioRecordedTime;
				
			}
			catch ( Exception e ) {
				e.printStackTrace(); 
			}
			finally {
				// Runs on every exit, including the early return, and starts a send only after
				// fUri was set.
				if(fUri!=null){
					new Thread(new  Runnable (){
						
						@Override
						public void run () {
							
							Process.setThreadPriority ( Process.THREAD_PRIORITY_BACKGROUND );
							// Reads the filePath and previewImagePath fields when the thread runs,
							// not values captured at start.
							PresenceIMHandler.getInstance ().sendFile ( filePath,
									previewImagePath, contactNumber, fileTransferListener, System.currentTimeMillis(), ImprovedChatWindow.this, "Audio/3gp", 103 );
						          
						}
					}).start();     		
				}
				
			}
	}

	/**
	 * Converts the player's millisecond duration to whole seconds by integer division (7850 ms
	 * gives 7); any exception, including a failed create, returns 0.
	 */
	private int getDuration(String path){
		MediaPlayer mp=null;
		int seconds=0;
		try{
			mp = MediaPlayer.create(this, Uri.fromFile(new File(path)));
			int duration = mp.getDuration(); 
			seconds= duration / 1000;
			mp.release();
		}catch(Exception e){
			e.printStackTrace();
		}
		return seconds;
		
	}
	
	/**
	 * A tag of "camera", ignoring case, selects chooser type 294 and any other tag selects 291;
	 * chooserType is kept so it survives recreation.
	 */
	public void onSharingClicked ( View view ) {
		if ( view.getTag ().toString ().equalsIgnoreCase ( "camera" ) ) {
			imageChooserManager = new ImageChooserManager (ImprovedChatWindow.this, 294, "Landeto World App", true);
			chooserType = 294;
		}
		else {
			imageChooserManager = new ImageChooserManager (ImprovedChatWindow.this, 291, "Landeto World App", true);
			chooserType = 291;
		}
		
		imageChooserManager.setImageChooserListener(ImprovedChatWindow.this);
		try {
			// The path returned by choose() is kept in filePath; the panel is hidden only when
			// choose() does not throw.
			filePath = imageChooserManager.choose();
			fileSharingView.setVisibility(View.GONE);	

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Hides the sharing panel and offers the options array in a dialog whose clicks go to the
	 * listener field.
	 */
	public void onVideoSharingClicked ( View view ) {
		fileSharingView.setVisibility ( View.GONE );
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder ( ImprovedChatWindow.this );
		alertDialogBuilder.setAdapter (new ArrayAdapter<String>(ImprovedChatWindow.this, R.layout.city_spinner_dropdown_item, options), listener);
		alertDialogBuilder.setTitle (R.string.choose_prompt);
		alertDialogBuilder.create ();
		alertDialogBuilder.show ();
	}
	
	/**
	 * Hides the panel if it is visible; otherwise shows it 25 ms later with the sharing options,
	 * not push-to-talk. The keyboard is hidden in both cases.
	 */
	public void onShareClicked ( View view ) {	
		
		if ( fileSharingView.getVisibility () == View.VISIBLE )
			fileSharingView.setVisibility ( View.GONE );
		else { 
			
			fileSharingView.postDelayed ( new Runnable (){
				
				@Override
				public void run () {
					fileSharingView.setVisibility ( View.VISIBLE );
					llFileSharingOptions.setVisibility ( View.VISIBLE );
					rlPTT.setVisibility ( View.GONE );
				}
			}, 25 );
		}
		
		hideKeyboard();
	}
	
	/**
	 * With show true the panel and push-to-talk view appear and the options hide; with false the
	 * panel and push-to-talk hide and the options are set visible inside the hidden panel.
	 */
	private void setPTTVisibility ( final boolean show ) {
			
			fileSharingView.postDelayed ( new Runnable (){
				
				@Override
				public void run () {
					fileSharingView.setVisibility ( show ? View.VISIBLE : View.GONE );
					llFileSharingOptions.setVisibility ( show ? View.GONE : View.VISIBLE );
					rlPTT.setVisibility ( show ? View.VISIBLE : View.GONE );
				}
			}, 25 );
			
			hideKeyboard();
	}
	
	/**
	 * Synchronized so the timer is cancelled and nulled only once; later calls find timerPTT null
	 * and go straight to stopRecord.
	 */
	private synchronized void cancelTimerAndSendMessage( final boolean shouldCancel ) {
		
		Logger.i("cancelTimerAndSendMessage");
		
		recordTime = 0.0f;
		
		// The progress reset is posted so it runs on the view's thread, since this method may be
		// called from a timer thread.
		audioProgressBar.post ( new Runnable () {
			
			@Override
			public void run () {
				audioProgressBar.clearAnimation ();
				audioProgressBar.setProgress ( 0 );
				
			}
		} );
		if ( timerPTT != null ) {
			timerPTT.cancel();
			timerPTT.purge();
			timerPTT = null;
		}
		
		timerTaskPTT = null;
		
		stopRecord ( shouldCancel );
	}

	/**
	 * Finds contacts whose name or number contains the text; for example "O'Neil" becomes
	 * "%O''Neil%" in both LIKE clauses.
	 */
	public Cursor getCursor(CharSequence str){
		// Single quotes are doubled so the search text stays inside the SQL string literal.
		String filter="%"+String.valueOf(str).replace("'", "''")+"%";
		// Joins names to numbers on name_contact_id = data_contact_id.
		String SQLQuery = "SELECT * FROM contact_names,contact_numbers WHERE name_contact_id = data_contact_id AND (name like '" + filter + "' OR data like '" + filter + "')";
		DBWrapper dbWrapper = DBWrapper.getInstance(getApplicationContext());
		return dbWrapper.executeRawQuery(SQLQuery);
	}

	/**
	 * Sends a sticker or mink when a key is given, otherwise the typed text; when IM is logged
	 * out, chats show a toast and non-chats go to SMS.
	 */
	private void sendMessage(String stickerOrMinkKey, String type,
			String stickerORMinkfileName, String minkPreviewFileName) {

		if (isChat && PresenceIMHandler.getInstance().isImLoggedIn()) {
			if (stickerOrMinkKey != null) {
				// replace removes every ".png" in the key, so "smile.png" becomes "smile".
				if (stickerOrMinkKey.endsWith(".png")) {
					stickerOrMinkKey = stickerOrMinkKey.replace(".png", "");
				}
				if (minkPreviewFileName != null
						&& minkPreviewFileName.length() > 0
						&& minkPreviewFileName.endsWith(".png")) {
					minkPreviewFileName = minkPreviewFileName.replace(".png",
							"");
				}

				// Maps plain to "0", mink to "2", sticker to "3" and gift to "4"; a null or
				// unknown type stays "0".
				String chatType = "0";


				if(type!=null && type.equals("plain"))
					chatType = "0";
				else if ((type!=null && type.equals("mink")))
					chatType = "2";
				else if ((type!=null && type.equals("sticker")))
					chatType = "3";
				else if ((type!=null && type.equals("gift")))
					chatType = "4";

				if (isGroupChat) {

					String packetId = "";

					// The room comes from extras under "contact_number" and hides the room field.
					String room = extras.getString("contact_number");

					try {
						// A sticker is sent as "sticker|key|category"; any other type is sent as
						// "mink|preview|category|key".
						packetId = MUCUtil.getInstance().sendMucMessage(
								room,
								type.equalsIgnoreCase("sticker") ? "sticker"
										+ "|" + stickerOrMinkKey + "|"
										+ selectedCategoryID : "mink" + "|"
										+ minkPreviewFileName + "|"
										+ selectedCategoryID + "|"
										+ stickerOrMinkKey);
					} catch (SmackException.NotConnectedException e) {
						MUCUtil.showImDisconnectToast();
						return;
					}

					String myjid = IMCommunicationHandler.getInstance()
							.getXmppConnection().getUser();

					// Removes the resource part of the jid, so "a@host/res" becomes "a@host".
					if (myjid.indexOf("/") > -1)
						myjid = myjid.substring(0, myjid.indexOf("/"));

					ChatORM chatORM = ChatORMManager.getInstance().getChatORM(
							room, 3);

					// The subject falls back to the room id when no ChatORM exists for it.
					String subject = chatORM == null ? room : chatORM
							.getContactName();

					// A sticker is stored under its file name and other types under their key.
					ChatORMManager.RemadeMessage remadeMsg = new ChatORMManager.RemadeMessage(
							-1,
							type.equalsIgnoreCase("sticker") ? stickerORMinkfileName
									: stickerOrMinkKey,
							room,
							subject,
							false,
							false,
							packetId,
							System.currentTimeMillis(),
							System.currentTimeMillis(),
							0,
							chatType,
							true,
							myjid,
							0, false);
					ChatORMManager.getInstance().addMessage(contactNumber,
							remadeMsg);
					ChatORMManager.getInstance().setUnreadCountForJid(
							contactNumber, 0);

				} else {

					String packetId = "";
					try {
						// The one-to-one path uses the same payload format and also passes type
						// through.
						packetId = PresenceIMHandler.getInstance()
								.sendImMessage(
										contactNumber,
										type.equalsIgnoreCase("sticker") ? "sticker"
												+ "|"
												+ stickerOrMinkKey
												+ "|"
												+ selectedCategoryID : "mink"
												+ "|" + minkPreviewFileName
												+ "|" + selectedCategoryID
												+ "|" + stickerOrMinkKey, type);
					} catch (SmackException.NotConnectedException e) {
						MUCUtil.showImDisconnectToast();
						return;
					}

					ChatORMManager.RemadeMessage remadeMsg;
					remadeMsg = new ChatORMManager.RemadeMessage(
							-1,
							type.equalsIgnoreCase("sticker") ? stickerORMinkfileName
									: stickerOrMinkKey,
							contactNumber,
							contactNumber,
							false,
							false,
							packetId,
							System.currentTimeMillis(),
							System.currentTimeMillis(),
							0,
							chatType,
							false,
							"",
							0, false);
					ChatORMManager.getInstance().addMessage(contactNumber,
							remadeMsg);
					ChatORMManager.getInstance().setUnreadCountForJid(
							contactNumber, 0);
				}
			} else {
				// With an empty input field nothing is sent.
				if (etChatText.getText().length() <= 0) {
					return;
				}
				String trimmedMsg = etChatText.getText().toString().trim();
				// The emoticon-encoded text is sent, while the trimmed raw text is stored.
				Spanned embeddedMsg = EmoticonHelper.getInstance(
						getApplicationContext()).encodeText(trimmedMsg);

				if (isGroupChat) {

					String packetId = "";

					String room = extras.getString("contact_number");
					String msgType = "plain";
					try {
						packetId = MUCUtil.getInstance().sendMucMessage(
								room,
								msgType
										+ "|"
										+ embeddedMsg.toString());
					} catch (SmackException.NotConnectedException e) {
						MUCUtil.showImDisconnectToast();
						return;
					}

					if (packetId == "") {
						ToastNotificationUtil
						.showMessageToast(
								Zaldatia.getMainApplciationContext(),
								getString(R.string.lbl_chat_server_not_connected));
					} else {
						String myjid = IMCommunicationHandler.getInstance()
								.getXmppConnection().getUser();

						if (myjid.indexOf("/") > -1)
							myjid = myjid.substring(0, myjid.indexOf("/"));

						ChatORM chatORM = ChatORMManager.getInstance()
								.getChatORM(room, 3);

						String subject = chatORM == null ? room : chatORM
								.getContactName();
						ChatORMManager.RemadeMessage remadeMsg = new ChatORMManager.RemadeMessage(
								message_id,
								etChatText.getText().toString().trim(),
								room,
								subject,
								false,
								false,
								packetId,
								System.currentTimeMillis(),
								System.currentTimeMillis(),
								0,
								"0",
								true,
								myjid,
								0,false);

						ChatORMManager.getInstance().addMessage(room,
								remadeMsg);
						ChatORMManager.getInstance().setUnreadCountForJid(
								room, 0);

						// The input is cleared only after the message has been stored.
						etChatText.setText("");

					}
				} 
				else {
					// One-to-one text goes through sendIM.
					sendIM(etChatText.getText().toString().trim(),
							embeddedMsg.toString(), type );
				}
			}
			
		} 
		else if(isChat) {
				//IM Mode not allowed if not logged in as well as SMS Mode not allowed here.
				
				ToastNotificationUtil.showMessageToast(Zaldatia
						.getMainApplciationContext(), getString (R.string.lbl_chat_server_not_connected ));
			} else {
				// Outside chat mode the trimmed text goes to sendSMS.
				sendSMS(etChatText.getText().toString().trim());
			}
			
		}
	
	
	/**
	 * Sends msgToSend as "plain|" plus the text, stores msgToSave under contactNumber, resets the
	 * unread count and clears the input.
	 */
	private void sendIM ( String msgToSave, String msgToSend, String type ) {
		
		String packetId = "";
		try {
			packetId = PresenceIMHandler.getInstance().sendImMessage(contactNumber,
					"plain" + "|"+msgToSend, type );
		} catch (SmackException.NotConnectedException e) {
			// When disconnected it returns after the toast, so nothing is stored and the input
			// keeps its text.
			MUCUtil.showImDisconnectToast();
			return;
		}

		
		ChatORMManager.RemadeMessage remadeMsg = new ChatORMManager.RemadeMessage(
				message_id,
				msgToSave,
				contactNumber,
				contactNumber,
				false,
				false,
				packetId,
				System.currentTimeMillis(),
				System.currentTimeMillis(),
				0,
				"0",
				false,
				"",
				0,false);
		ChatORMManager.getInstance().addMessage(contactNumber, remadeMsg); // update model
		ChatORMManager.getInstance().setUnreadCountForJid(contactNumber, 0); // update unread count

		etChatText.setText("");
		
	}
}
