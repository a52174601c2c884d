/*
 * Runs a chat screen: stored messages feed an adapter in chunks that grow on demand, a long press
 * opens a copy, forward and delete popup, and presence, avatar and group member data are fetched
 * off the main thread. Deleting goes through the chat ORM manager. It then rewrites the
 * conversation's last_update from whichever message is now last, and then reloads the list. The
 * member lookup posts to a server endpoint and fills the shared occupants map, and its outcome
 * decides whether the invite screen opens or the group is left. A send listener stores a local
 * copy of an SMS only when the reply starts with one of two configured sent texts.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.audio.AudioRecorder;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.im.IMCommunicationHandler;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.im.muc.ChatCursorJoinerProvider;
import com.landeto.app.im.muc.ChatCursorJoinerQueryListener;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.interfaces.EditFieldPreImeEvent;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.log.Logger;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.Imageutils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.ImprovedChatAdapter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class ImprovedChatWindow extends Activity implements ITaskListener<Bitmap>, OnQueryComplete, ChatCursorJoinerQueryListener
		,EmoticonsGridAdapter.KeyClickListener, EditFieldPreImeEvent, ImageChooserListener, VideoChooserListener,  AdapterView.OnItemClickListener, ActionMode.Callback, AbsListView.OnScrollListener, AudioRecorder.RecorderStatusListener, ImprovedChatAdapter.IRecyclerViewAdapterCallback   {
	
	/**
	 * Used as the id of the local copy stored by SendSmsTaskListener once a send is confirmed.
	 */
	private int message_id;

	/**
	 * getLastSeenStatusForContact skips any jid containing this value, so it must be set first;
	 * String.contains(null) throws NullPointerException.
	 */
	private String strCommunityJID;
	/**
	 * Mapped to 0 when true and 1 when false as the type argument of removeSingleMessage.
	 */
	private boolean isChat ;
	/**
	 * Key for every ORM lookup; for groups it must contain "@" plus MUCUtil.MUC_DOMAIN, since the
	 * member lookup cuts the group name at that point and an index of -1 would make substring
	 * throw.
	 */
	private String contactNumber;

	ChatCursorJoinerProvider cursorJoinerProvider;
	private String[] params;
	private PopupWindow copyForwardDeletePopupWindow;	
	Bitmap vCardBitmap;
	/**
	 * Indexed by adapter position in deleteSelected, so it must match what the list shows.
	 */
	private ArrayList<ChatORMManager.RemadeMessage> dbMessages;
	private ImprovedChatAdapter improvedChatAdapter;
	/**
	 * Keyed by the user part before '@'; null means the last member lookup failed or none has run.
	 */
	HashMap<String, MUCUtil.Affiliation> occupants;
	/**
	 * Created by GetParticipantsTask.onPreExecute and dismissed in its onPostExecute.
	 */
	ProgressDialog progressDialog;
	/**
	 * Body of the local message stored once an SMS send is confirmed.
	 */
	String textToSend;
	
	private void setChatBackground() {
		final float RESOLUTION_LDPI = 120;
		final float RESOLUTION_MDPI = 160;
		final float RESOLUTION_HDPI = 240;
		final float RESOLUTION_XHDPI = 320;
		final float RESOLUTION_XXHDPI = 480;
		final float RESOLUTION_XXXHDPI = 640;
		try {
			// Only exact densities match, except the top bucket: 240 and 320 dpi both give 2.0,
			// while 213 or 560 dpi matches no branch and keeps 1.0.
			float scaleRatio = 1.0f;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			if (metrics.densityDpi == RESOLUTION_LDPI) // 120dpi
			{
				scaleRatio = 6.0f;
			} else if (metrics.densityDpi == RESOLUTION_MDPI) // 160dpi
			{
				scaleRatio = 4.0f;
			}
			else if (metrics.densityDpi == RESOLUTION_HDPI) // 240dpi
			{
				scaleRatio = 2.0f;
			}
			else if (metrics.densityDpi == RESOLUTION_XHDPI) // 320dpi
			{
				scaleRatio = 2.0f;
			}
			else if (metrics.densityDpi == RESOLUTION_XXHDPI) // 480dpi
			{
				scaleRatio = 1.0f;
			}
			else if (metrics.densityDpi >= RESOLUTION_XXXHDPI) // 640dpi
			{
				scaleRatio = 1.0f;
			}
			// An empty setting or one containing "default_" skips bitmap loading entirely.
			String path = ZaldatiaPreference.getString("chat_background_pattern",""); // background image + colour implementation
			if ((null != path) && (path.length() > 0) && !path.contains("default_"))
			{
				String wallpaperPath = path;
				// Get the scaled wallpaper bitmap, from the assets or from storage
				Bitmap bitmap = null;
				// Paths under "wallpapers/" load from assets, others from storage; both pass -1,
				// -1 and the ratio chosen above.
				if (wallpaperPath.contains("wallpapers/"))
				{
					bitmap = Imageutils.getAssetImageBitmapHandlingOOME(wallpaperPath, -1, -1, scaleRatio);
				}
				else 
				{
					bitmap = Imageutils.geImageBitmapHandlingOOME(wallpaperPath, -1, -1, scaleRatio);
				}
				BitmapDrawable background = new BitmapDrawable(getResources(),bitmap);
				// Repeat tiling on both axes lets a small pattern cover an area of any size.
				background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * The presence query runs on a new thread so the network wait stays off the UI thread; the
	 * bare jid is completed with "@" and the im_server string, and this activity is passed as the
	 * callback.
	 */
	private void getLastSeenStatusForContact(final String jid) {
		if(!jid.contains(strCommunityJID)) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					PresenceIMHandler.getInstance().getAndSetLastActivity(IMCommunicationHandler.getInstance().getXmppConnection(), jid+"@"+Zaldatia.context.getString(R.string.im_server),
							ImprovedChatWindow.this);
				}
			});

			t.start();
		}
	}

	@Override
	public void onDurationReached() {
	}

	@Override
	public void doUpdate() {
		// load the next chunk of messages
		ChatCursorJoinerProvider.chunkSize += 20;
		updateListView();
	}


	//Callback from Improved adapter
	@Override
	public void onMyItemClick(View view, int position) {
		// Passes a null parent and id 0, so onItemClick must rely only on the view and position.
		onItemClick(null, view, position, 0);
	}

	
	private void deleteSelected(int position) {
			try {
			String strId = "";
			// A position outside the list throws here, and the catch below ends the method without
			// refreshing.
			ChatORMManager.RemadeMessage msg = dbMessages.get(position);
			strId = "" + msg.getId();
			if(dbMessages != null && dbMessages.size() > 0) {
				// Type 0 is used for a chat and 1 otherwise; the provider is passed so the removal
				// can reach the cursor source.
				ChatORMManager.getInstance().removeSingleMessage(isChat ?  0 : 1, contactNumber, 0, strId, msg, cursorJoinerProvider);
				// The new last message is looked up with 1 for SMS messages and 0 otherwise,
				// matching the deleted message's kind.
				ChatORMManager.RemadeMessage secondLastMsg = ChatORMManager.getInstance().getLastMessageForKey(contactNumber, msg.isSMSType() ? 1 : 0);
				
				if(secondLastMsg != null) { // a message is left
					long time = secondLastMsg.getCreatedTime(); 
					ContentValues cValues = new ContentValues();
					cValues.put("last_update", time);
					ServiceFactory.getInstance().getMessageContentService()
					.updateMessageInfo(getApplicationContext(), cValues, secondLastMsg.getId());
				} else { // no message left.. 
					// With no message left, last_update is reset to 0 and the update is keyed by
					// the contact number instead of a message id.
					long time = 0; 
					ContentValues cValues = new ContentValues();
					cValues.put("last_update", time);
					ServiceFactory.getInstance().getMessageContentService()
					.updateMessageInfo(getApplicationContext(), cValues, contactNumber);
				}
			}
			updateListView();
			
			}catch(IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onMyItemLongClick(final View view, final int position, final String message) {
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Any popup still open is closed first, so only one is ever shown.
        if(copyForwardDeletePopupWindow!=null&&copyForwardDeletePopupWindow.isShowing()){
        	copyForwardDeletePopupWindow.dismiss();
        }
        int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        
		// The popup is half the screen width and as tall as its content.
		copyForwardDeletePopupWindow = new PopupWindow(inflater.inflate(AppVenderResource.layout.copy_forward_popup, null), width/2, LayoutParams.WRAP_CONTENT);
        // A background drawable is needed on older platform versions for outside touches to close
        // the popup.
        copyForwardDeletePopupWindow.setBackgroundDrawable(new ColorDrawable());
        copyForwardDeletePopupWindow.setOutsideTouchable(true);
        final TextView btnCopy = (TextView)copyForwardDeletePopupWindow.getContentView().findViewById(AppVenderResource.id.tv_copy_btn);
        btnCopy.setSelected(true);
        btnCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Logger.e("onCopyClicked");
				if(copyForwardDeletePopupWindow!=null&&copyForwardDeletePopupWindow.isShowing()){
		        	copyForwardDeletePopupWindow.dismiss();
		        }
				int sdk = android.os.Build.VERSION.SDK_INT;
		        // HONEYCOMB (API 11) introduced ClipData; older platforms only have the text
		        // ClipboardManager with setText.
		        if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
		            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
		            clipboard.setText(message);
		        } else {
		            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
		            android.content.ClipData clip = android.content.ClipData.newPlainText("label", message);
		            clipboard.setPrimaryClip(clip);
		        }
			}
		});
        final TextView btnForward = (TextView)copyForwardDeletePopupWindow.getContentView().findViewById(AppVenderResource.id.tv_forward_btn);
        btnForward.setSelected(true);
        btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Logger.e("onForwardClicked");
				if(copyForwardDeletePopupWindow!=null&&copyForwardDeletePopupWindow.isShowing()){
		        	copyForwardDeletePopupWindow.dismiss();
		        }
				Intent intent = new Intent(ImprovedChatWindow.this,ForwardSelectionScreen.class);
				startActivity(intent);
				// The message reaches the forward screen through the "forward_msg" preference, not
				// the intent; commit writes it synchronously.
				ZaldatiaPreference.getAppPrefEditor().putString("forward_msg", message).commit();
			}
		});
        final TextView btnDelete = (TextView)copyForwardDeletePopupWindow.getContentView().findViewById(AppVenderResource.id.tv_delete_btn);
        btnDelete.setSelected(true);
        btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Logger.e("onDeleteClicked");
				if(copyForwardDeletePopupWindow!=null&&copyForwardDeletePopupWindow.isShowing()){
		        	copyForwardDeletePopupWindow.dismiss();
		        }
				deleteSelected(position);
			}
		});
        // The x offset centres the popup over the row, e.g. a 600px row and 360px popup give 120;
        // the negative row height lifts it from below the row to the row's top.
        copyForwardDeletePopupWindow.showAsDropDown(view, (view.getWidth()-copyForwardDeletePopupWindow.getWidth())/2, -view.getHeight());
	}

	@Override
	public void onMyItemClick(int view, int position) {
	}

	@Override
	public void onMyItemLongClick(int view, int position) {
	}


	class FetchUserAvatar extends  AsyncTask<String, Void, Bitmap> {
		ImageView avatarView;

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			// Without an IM login no request is made and null is returned, which onPostExecute
			// ignores.
			if(PresenceIMHandler.getInstance().isImLoggedIn()) {
				bmp = PresenceIMHandler.getInstance().getUserAvatar(params[0]);
				
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null) {
				if(improvedChatAdapter != null) {
				// The raw bitmap is kept, while the adapter gets a circular copy sized for contact
				// avatars; the list is redrawn even if rounding returned null.
				vCardBitmap = result;
				Bitmap finalBitmap = BitmapUtils.getCircleRoundedBitmap(result,BitmapUtils.getResolutionForContactAvatar());
				if(finalBitmap != null) {
					improvedChatAdapter.setUserAvatarBitmap(finalBitmap);
				}
				improvedChatAdapter.notifyDataSetChanged();
				
				}
			}
		
			super.onPostExecute(result);
		}
		
	}
	
	
	
	private class GetParticipantsTask extends AsyncTask<Object, String, String>{

		/**
		 * Chooses whether a successful lookup leads to the invite screen (true) or to leaving the
		 * group (false).
		 */
		boolean isForInviteToConversation = false;
		
		public GetParticipantsTask(boolean b) {
			
			 isForInviteToConversation = b;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The invite screen also opens when the lookup left occupants null, even when the flag
			// is false.
			if(occupants == null || isForInviteToConversation) {
				String alreadyJoinedParticipants = "" ;
				
				if(occupants != null) {
				for (Iterator<?> it = occupants.entrySet().iterator(); it.hasNext();)
				{
				Map.Entry<String, MUCUtil.Affiliation> pairs = (Map.Entry<String, MUCUtil.Affiliation>)it.next();
				MUCUtil.Affiliation part = pairs.getValue();
				System.out.println(pairs.getKey() + " = " + pairs.getValue());
				// Builds a comma list of "+" plus each member's user part, e.g. "111@x" and
				// "222@x" give "+111,+222"; order follows HashMap iteration and is not fixed.
				if(alreadyJoinedParticipants.length() == 0) {
					alreadyJoinedParticipants  += "+" + part.getJid().substring(0, part.getJid().indexOf("@"));
				}else {
					
					alreadyJoinedParticipants  += ","+"+" + part.getJid().substring(0, part.getJid().indexOf("@"));
				}
				}
				}
				
				
				Intent intent = new Intent(ImprovedChatWindow.this, AtmeContactsSelectionScreen.class);

				intent.putExtra(AtmeContactsSelectionScreen.KEY_ALREADY_SELECTED_PARTICIPANTS,alreadyJoinedParticipants);
				intent.putExtra("contact_number", contactNumber);
				// The room subject is the stored contact name of the type-0 ORM entry for this
				// group.
				intent.putExtra("roomSubject", ChatORMManager.getInstance().getChatORM(contactNumber, 0).getContactName());
				intent.putExtra(AtmeContactsSelectionScreen.KEY_IS_FROM_1_TO_1_CHAT, false);     // Mark as _not_ 1-1
				intent.putExtra(AtmeContactsSelectionScreen.IS_FROM_GROUP_CHAT_FLOW, true);
				intent.putExtra(AtmeContactsSelectionScreen.KEY_IS_FROM_RECENT_CHAT_FLOW, false);

				startActivity(intent);

			} else {
				// Runs only when the lookup succeeded and the task is not for inviting: ownership
				// is handed on first, then the group is deleted and left and the screen closes.
				transferOwnershipIfIamOwner();
				ChatORMManager.getInstance().deletaAndLeaveGroup(contactNumber);
				ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(AppVenderResource.string.lbl_conversation_delete_successfully));
				finish();
			}
			
			
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ImprovedChatWindow.this);
			progressDialog.setMessage(getString(AppVenderResource.string.str_loading));
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}


		@Override
		protected String doInBackground(Object... params) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// An empty session id is sent when none has been stored.
			String sessionString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
					"session_id", "");
			String myjid = IMCommunicationHandler.getInstance().getXmppConnection().getUser();
			nameValuePairs.add(new BasicNameValuePair("userjid", myjid));
			// The group name is the text before "@" plus MUC_DOMAIN, e.g. "team@" plus the domain
			// gives "team".
			String groupName = contactNumber.substring(0, contactNumber.indexOf("@"+MUCUtil.MUC_DOMAIN));
			nameValuePairs.add(new BasicNameValuePair("groupname",  groupName));
			nameValuePairs.add(new BasicNameValuePair("sessionid", sessionString));
			PhoenixHttpApi phapi = new PhoenixHttpApi();
			String servicemucResp ;
			try {
				servicemucResp = phapi.doHttpRequest(phapi.createHttpPost(
						getApplicationContext().getString(R.string.im_domain_url) + "/mucmember", nameValuePairs));
				Logger.d("get group participant service response: " + servicemucResp);
			} catch (ConnectException e) {
				Logger.e(e.getMessage(), e);
				// Every network failure maps to the same marker string, checked after the request.
				servicemucResp = "100600";
			} catch (IllegalArgumentException e) {
				Logger.e(e.getMessage(), e);
				servicemucResp = "100600";
			} catch (ConnectTimeoutException e) {
				Logger.e(e.getMessage(), e);
				servicemucResp = "100600";
			} catch (SocketTimeoutException e) {
				Logger.e(e.getMessage(), e);
				servicemucResp = "100600";
			} catch (IOException e) {
				Logger.e(e.getMessage(), e);
				servicemucResp = "100600";
			}


			JSONObject jobj ;
			if(servicemucResp == "100600") {
				// After a request failure the map is cleared, so onPostExecute takes the invite
				// branch.
				occupants = null;
			} else {
				try {
					jobj = new JSONObject(servicemucResp);
					servicemucResp = jobj.getString("statusCode");
					// Only a status equal to the configured OK string rebuilds the map; other
					// statuses, or parse errors, leave it as before, and an error mid-loop leaves
					// it partly filled.
					if (servicemucResp.equalsIgnoreCase(getString(R.string.server_java_ok_resp))) {

						JSONArray jsarr = jobj.getJSONArray("list");
						occupants = new HashMap<String, MUCUtil.Affiliation>();

						for (int i = 0; i < jsarr.length(); i++) {
							jobj = jsarr.getJSONObject(i);
							String occupantjid = jobj.getString("user");
							String occroll = jobj.getString("role");
							String affiliation;
							// Role "10" becomes owner; any other role becomes admin.
							if (occroll.equalsIgnoreCase("10")) {
								affiliation = "owner";
							} else {
								affiliation = "admin";
							}
							MUCUtil.Affiliation aff = new MUCUtil.Affiliation(occupantjid, affiliation);
							// Keyed by the part before '@'; an occupant jid without '@' throws
							// here and ends the loop through the catch.
							occupants.put(occupantjid.substring(0, occupantjid.indexOf("@")), aff);
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The result is always empty; callers learn the outcome from occupants.
			return "";
		}
		
	}

	private class SendSmsTaskListener implements ITaskListener<String> {

		@Override
		public void onPreExecute() {
			// Dialog id 10 must be the one handled by this activity's dialog creation.
			showDialog(10);
		}

		@Override
		public void onTaskResult(String message, Exception exception) {
			try {
				// dismissDialog throws if the dialog was never shown, so the failure is only
				// logged.
				dismissDialog(10);
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
			}
			if (exception != null) {
				showFailureMessageToast(ImprovedChatWindow.this, exception);
			} else if (message != null && !message.isEmpty()) {
				// any other reply than a "sent" confirmation is only shown
				if (!message.startsWith(getString(AppVenderResource.string.message_sent_1))
						&& !message.startsWith(getString(AppVenderResource.string.message_sent_2))) {
					ToastNotificationUtil.showMessageToast(getApplicationContext(), message);
					return;
				}
				long time = System.currentTimeMillis();
				// The current time fills the timestamp fields, once as a string and twice as a
				// long, and the contact number serves as both parties.
				ChatORMManager.RemadeMessage remadeMsg = new ChatORMManager.RemadeMessage(message_id, textToSend,
						contactNumber, contactNumber, true, false, "" + time, time, time, 0, "1", false, "", 0, false);
				ChatORMManager.getInstance().addMessage(contactNumber, remadeMsg);
				// The unread count is reset to 0 because the stored message was sent by this user.
				ChatORMManager.getInstance().setUnreadCountForJid(contactNumber, 0);
			}
		}
	}
}
