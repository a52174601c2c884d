/*
 * Runs a chat screen for a one-to-one or group conversation, showing stored messages in a
 * RecyclerView through ImprovedChatAdapter and acting on messages the user selects. Query results
 * arrive in cursorOnQueryCompletee, which refreshes the adapter, updates the conversation's
 * summary row, scrolls to the newest message and keeps the list in dbMessages for later deletes.
 * Copy and delete both read the shared selectionContainer, then clear it and take the adapter out
 * of edit mode. Chosen images and videos are sent on fresh background threads, and group ownership
 * can be handed to another occupant before leaving a room.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenVideo;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.landeto.app.R;
import com.landeto.app.audio.AudioRecorder;
import com.landeto.app.data.beans.ParticipantsContactData;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.ChatCursorJoinerProvider;
import com.landeto.app.im.muc.ChatCursorJoinerQueryListener;
import com.landeto.app.im.muc.ChatMatrixCursorProvider;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.interfaces.EditFieldPreImeEvent;
import com.landeto.app.interfaces.FileTransferListener;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.log.Logger;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.Imageutils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.BtelDialog;
import com.landeto.app.widget.ImprovedChatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ImprovedChatWindow extends Activity implements ITaskListener<Bitmap>, OnQueryComplete,
		ChatCursorJoinerQueryListener, EmoticonsGridAdapter.KeyClickListener, EditFieldPreImeEvent,
		ImageChooserListener, VideoChooserListener, AdapterView.OnItemClickListener, ActionMode.Callback,
		AbsListView.OnScrollListener, AudioRecorder.RecorderStatusListener,
		ImprovedChatAdapter.IRecyclerViewAdapterCallback
{
	RecyclerView rvChatList = null;
	/**
	 * Static, so the selection is shared by every instance of this activity and outlives any one
	 * of them. Insertion order is kept, so copied text follows the order of selection, and element
	 * 0 of each value array is read as the message text.
	 */
	public  static LinkedHashMap<ChatORMManager.RemadeMessage, Object[]> selectionContainer = new LinkedHashMap<ChatORMManager.RemadeMessage, Object[]>();
	ChatCursorJoinerProvider cursorJoinerProvider;

	/**
	 * Written by onScroll and used as the bound of the avatar loop in onScrollStateChanged.
	 */
	int visibleItemCount;
	ActionMode actionMode;
	HashMap<String, MUCUtil.Affiliation> occupants;
	private ArrayList<ChatORMManager.RemadeMessage> dbMessages;
	/**
	 * Maps to the type code passed to ChatORMManager and ChatMatrixCursorProvider: true gives 0,
	 * false gives 1.
	 */
	private boolean isChat;
	Bundle extras;
	public ExecutorService executorService;
	Handler handler;
	private String contactNumber;
	private String previewImagePath;
	private Uri fUri;
	private String filePath;
	private boolean chatListEditable;
	private FileTransferListener fileTransferListener;
	private ImprovedChatAdapter improvedChatAdapter;

	/**
	 * An empty selection only shows a toast. If the delete preference is set, messages are deleted
	 * at once; otherwise a confirmation dialog decides.
	 */
	private void onDeleteClicked() {
		if(selectionContainer.size()>0){
			// delete dialog >> Donot show
			boolean isAvailable = ZaldatiaPreference.getBoolean(
					"donot_show_delete_confirmaion_dialog_key", false);
			if(isAvailable){
				deleteSelected();
			}
			else{

				LayoutInflater layoutInflater =
						(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View messageView = layoutInflater.inflate( R.layout.dialog_message,
                        null, false);
                TextView msg = (TextView) messageView.findViewById(R.id.tv_dialog_message);
                msg.setText(getString(R.string.chat_delete_confirmation_msg));
                final BtelDialog btelDialog = new BtelDialog(ImprovedChatWindow.this);
				btelDialog.enableDonotShowMessageAgainView(false,
						"donot_show_copy_confirmaion_dialog_key");
				btelDialog.setView(messageView);
				// Cancel dismisses the dialog, ends the action mode, drops the selection and
				// redraws the list without edit mode.
				btelDialog.setLeftButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						btelDialog.dismiss();
						actionMode.finish();
						selectionContainer.clear();
						chatListEditable = false;
						improvedChatAdapter.setChatEditable(chatListEditable);
						improvedChatAdapter.notifyDataSetChanged();
					}
				});

				// Confirm deletes first, then ends the action mode; deleteSelected itself clears
				// the selection and the editable flag.
				btelDialog.setRightButton(getString(R.string.lbl_confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						btelDialog.dismiss();
						deleteSelected();
						actionMode.finish();
					}
				});

				// Keeps the dialog from being shown on an activity that is already finishing.
				if(!ImprovedChatWindow.this.isFinishing()){
					btelDialog.show();
				}
			}
		}
		else {
			ToastNotificationUtil.showMessageToast(this.getApplicationContext(), getString(R.string.please_select_an_item_first));
		}
	}

	/**
	 * Each selected message is removed through ChatORMManager by its id, and the chat's
	 * last_update is then recomputed from the newest remaining message. Nothing is removed while
	 * dbMessages is null or empty, but the selection is still cleared and the list refreshed.
	 */
	private void deleteSelected() {
		for (Map.Entry<ChatORMManager.RemadeMessage, Object[]> entry : selectionContainer
				.entrySet()) {
			Object[] value = entry.getValue();
			ChatORMManager.RemadeMessage message = entry.getKey();
			// Concatenating with "" turns the numeric id into text, so id 42 becomes "42".
			String uuid = message.getId() + "";
			if (dbMessages != null && dbMessages.size() > 0) {
				ChatORMManager.getInstance().removeSingleMessage(isChat?0:1, contactNumber, 0,
						uuid, message,cursorJoinerProvider);
				ChatORMManager.RemadeMessage msg = ChatORMManager.getInstance()
						.getLastMessageForKey(contactNumber, 0);
				// With a message left, its created time is stored under its own id; with none
				// left, the row keyed by contactNumber gets 0.
				if (msg != null) {
					long time = msg.getCreatedTime();

					ContentValues cv = new ContentValues();
					cv.put("last_update", time);
					ServiceFactory.getInstance().getMessageContentService()
							.updateMessageInfo(getApplicationContext(),cv, msg.getId());
				} else {
					long time = 0;
					ContentValues cv = new ContentValues();
					cv.put("last_update", time);
					ServiceFactory.getInstance().getMessageContentService()
							.updateMessageInfo(getApplicationContext(),cv, contactNumber);
				}
			}
		}
		selectionContainer.clear();
		chatListEditable = false;
		improvedChatAdapter.setChatEditable(chatListEditable);
		updateListView();
	}

	/**
	 * Joins the selected texts with newlines, dropping a leading "plain|" marker, so "plain|Hi"
	 * then "Bye" copies as "Hi\nBye". Afterwards the selection is cleared and edit mode ends, as
	 * in delete.
	 */
	private void onCopyClicked() {
		if(selectionContainer.size()>0){
			String copiedString = "";
			// Before API 11 only the text-based ClipboardManager exists; from 11 on, the clip goes
			// through ClipData.
			if (Build.VERSION.SDK_INT < 11) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				for (Map.Entry<ChatORMManager.RemadeMessage, Object[]> entry : selectionContainer
						.entrySet()) {
					Object[] value = entry.getValue();
					String temp = (String)value[0];
					if(temp.startsWith("plain|")){
						temp = temp.substring("plain|".length());
					}
					// A separator is added only once copiedString is non-empty, so there is never
					// a leading newline.
					copiedString = copiedString
							+ (copiedString.length() > 0 ? "\n" : "") + temp;
				}
				clipboard.setText(copiedString);

			} else {
				for (Map.Entry<ChatORMManager.RemadeMessage, Object[]> entry : selectionContainer
						.entrySet()) {
					Object[] value = entry.getValue();
					String temp = (String)value[0];
					if(temp.startsWith("plain|")){
						temp = temp.substring("plain|".length());
					}
					copiedString = copiedString
							+ (copiedString.length() > 0 ? "\n" : "") + temp;
				}
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData
						.newPlainText("label", copiedString);
				clipboard.setPrimaryClip(clip);
			}
			selectionContainer.clear();
			chatListEditable = false;
			improvedChatAdapter.setChatEditable(chatListEditable);
			improvedChatAdapter.notifyDataSetChanged();
			ToastNotificationUtil.showMessageToast( getApplicationContext(), getString(R.string.toast_copied_to_clipboard));
		}
		else {
			ToastNotificationUtil.showMessageToast(this.getApplicationContext(), getString(R.string.please_select_an_item_first));
		}
	}

	public void onEmailClicked(View view) {

    }

	/**
	 * The adapter gets the new list before the header decision so both refer to the same data.
	 */
	@Override
	public void cursorOnQueryCompletee(final ArrayList<ChatORMManager.RemadeMessage> dbMessages) {
		Logger.i("cursorOnQueryCompletee====>>>>");
		if (improvedChatAdapter != null) {
			improvedChatAdapter.updateDataModel(dbMessages);
		}
		if(dbMessages!=null && dbMessages.size()>0){
			// The header shows only with at least 20 messages and at least chunkSize minus 20; for
			// example 25 messages enable it only when chunkSize is 45 or less.
			if(dbMessages.size()>=20
					&& dbMessages.size()>=ChatCursorJoinerProvider.chunkSize-20)
				improvedChatAdapter.enableHeader();
			else
				improvedChatAdapter.disableHeader();
			// The conversation's summary row is refreshed from its latest stored message; an empty
			// result clears it with null.
			ChatORMManager.RemadeMessage msg = ChatORMManager.getInstance()
					.getLastMessageForKey(contactNumber,isChat?0:1);
			if(msg!=null){
				ChatMatrixCursorProvider.getInstance().updateChatRow(contactNumber,msg, isChat?0:1);
			}
		}else{
			ChatMatrixCursorProvider.getInstance().updateChatRow(contactNumber,null, isChat?0:1);
			improvedChatAdapter.disableHeader();
		}

		// Notifying and scrolling are posted to the UI thread, scrolling to the last index of the
		// received list.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				improvedChatAdapter.notifyDataSetChanged();
				rvChatList.scrollToPosition(dbMessages.size()-1);
			}
		});
		// Assigned after posting; deleteSelected reads this field to decide whether anything may
		// be removed.
		this.dbMessages = dbMessages;
		fireMessageSeenReport();
	}

	/**
	 * Starts this same activity class for result with request code 2, passing contact_name and
	 * contact_number on; a missing extra becomes an empty string.
	 */
	public void onChangeSubjectClicked(View view) {
		String contactName = extras.getString("contact_name", "");
		String roomjid = extras.getString("contact_number", "");
		Intent editSubjectIntent = new Intent(ImprovedChatWindow.this,ImprovedChatWindow.class);
		editSubjectIntent.putExtra("contact_name", contactName);
		editSubjectIntent.putExtra("contact_number", roomjid);
		startActivityForResult(editSubjectIntent, 2);
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		System.gc();
		// Reset first, so a failed lookup cannot resend the file from an earlier choice.
		fUri = null;
		try{
			if (image != null) {
				try{
					filePath = image.getFilePathOriginal();
					previewImagePath = image.getBase64ThumbnailImage();
                    fUri = Uri.fromFile(new File(filePath));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}finally{
			// The finally block still runs after a caught failure, but sendFile starts only when
			// fUri was set.
			if (fUri != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The send gets the current time, type "image/jpeg" and code 101; the
						// thread reads filePath and previewImagePath from the fields when it runs.
						PresenceIMHandler.getInstance().sendFile(filePath,
								previewImagePath,contactNumber, fileTransferListener,
								System.currentTimeMillis(),ImprovedChatWindow.this,
								"image/jpeg",101);
					}
				}).start();
			}
		}
	}

	@Override
	public void onVideoChosen(final ChosenVideo video) {
		System.gc();
		fUri = null;
		try{
			if (video != null) {
				try{
					filePath = video.getVideoFilePath();
					previewImagePath = video.getBase64ThumbnailImage();
					File f = new File(filePath);
					// Files over 18 * 1024 * 1024 = 18,874,368 bytes are not sent; handler gets a
					// message with what 0 and fUri stays null.
					if(f.length()>18*1024*1024){
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
					}else{
						fUri = Uri.fromFile(new File(filePath));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}finally{
			if (fUri != null) {
				new Thread(new Runnable() {
					public void run() {
						// Background priority keeps the upload from competing with the UI thread;
						// videos use type "Video/MP4" and code 102.
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						PresenceIMHandler.getInstance().sendFile(filePath,
								previewImagePath, contactNumber,fileTransferListener,
								System.currentTimeMillis(),ImprovedChatWindow.this,
								"Video/MP4",102);
					}
				}).start();
			}
		}
	}

	@Override
	public void onError(String errorMsg) {
	}

	/**
	 * Posting through the RecyclerView runs notifyDataSetChanged on the UI thread; nothing happens
	 * before both views exist.
	 */
	private void updateAdapter(){
		if(improvedChatAdapter!=null && rvChatList!=null){
			rvChatList.post(new Runnable() {
				@Override
				public void run() {
					improvedChatAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private void transferOwnershipIfIamOwner(){
		String myjid = IMCommunicationHandler.getInstance().getXmppConnection().getUser();
		if(myjid.indexOf("@")>-1)
			myjid = myjid.substring(0, myjid.indexOf("@"));
		Iterator<String> iterator = occupants.keySet().iterator();
		ParticipantsContactData nextOwner = null;
		boolean iAmOwner = false;
		mainLoop:
			while(iterator.hasNext()){
				String participantName = iterator.next();
				MUCUtil.Affiliation affl = occupants.get(participantName);
				// Each occupant jid must contain "@"; otherwise substring(0, -1) throws
				// StringIndexOutOfBoundsException.
				String number = affl.getJid().substring(0,affl.getJid().indexOf("@"));
				boolean isOwner = affl.getAffilication().equalsIgnoreCase("owner");
				if(number.equalsIgnoreCase(myjid) && isOwner){
					iAmOwner = true;
					if(nextOwner!=null){
						tranfserOwnership(nextOwner);
						break mainLoop;
					}else
						continue;
				}else{
					// Once a candidate exists, later non-owner occupants are skipped.
					if(nextOwner!=null)
						continue;
					else{
						nextOwner = new ParticipantsContactData();
						nextOwner.setPhoneNumber(affl.getJid());
						if(!iAmOwner)
							continue;
						tranfserOwnership(nextOwner);
						break mainLoop;
					}
				}

			}
	}

	/**
	 * Grants ownership to the jid stored as the candidate's phone number, then leaves the room; if
	 * the grant throws, the error is only printed and the room is not left.
	 */
	private void tranfserOwnership(ParticipantsContactData nextOwner){
		MultiUserChat room = MUCUtil.getRoom(contactNumber);
		System.out.println("next owner = "+nextOwner.getPhoneNumber());
		try {
			room.grantOwnership(nextOwner.getPhoneNumber());
			MUCUtil.leaveRoom(room, contactNumber);
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// when the list is idle or dragged, check the profile pictures of the visible rows
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
			// The bound stops one short of visibleItemCount, so five visible rows walk children 0
			// to 3.
			for(int i=0;i<visibleItemCount-1;i++){
				View vg = view.getChildAt(i);
				ImprovedChatAdapter.ImprovedViewHolder holder = (ImprovedChatAdapter.ImprovedViewHolder) vg.getTag();
				if(holder!=null && holder.ivDp!=null){
					String jid = holder.contactNumber;
					// A leading "+" is dropped so "+123" looks up "123".
					if(jid.startsWith("+"))
						jid = jid.substring(1);
					Logger.i("idle state");
					loadBitmap(jid, holder.ivDp); // load dp
				}
				else
					return;
				
			}
		}else {
			// During a fling, queued and running tasks are stopped and the field nulled, so later
			// use needs a new executor.
			if(executorService!=null){
				executorService.shutdown();
				executorService.shutdownNow();
				executorService = null;
			}
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount; 
	}
	private void loadBitmap(String uri, ImageView imageView) {
		// The avatar is expected at the dp directory plus the id and ".jpg"; only its absence
		// triggers an asynchronous status check with no callback.
		String dpLocalPath = "file://" + Imageutils.dpImagePathDir
				+ File.separator + uri + ".jpg";
		File fDp = new File(dpLocalPath);
		//if file already downloaded then no need to download again
		if(!fDp.exists()){
			PresenceIMHandler.getInstance().checkUserStatusAsync(uri,null);
		}

	}
}
