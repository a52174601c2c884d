/*
 * Shows one contact's card, listing either that contact's phone numbers or, when the intent asks
 * for it, the contact's call history, along with its photo, name and favourite state. onCreate
 * reads the intent extras and builds a selection with one of the setUri methods into the shared
 * where and params fields. It then queries the local database into mCursor, which the list
 * adapter, row clicks, the invite flow and onDestroy use from then on. The call and chat buttons
 * pick a number from a second cursor limited to rows with data11 = 1, and ask through a dialog
 * when that cursor holds several rows. Closing the card sends a local broadcast when the favourite
 * state differs from the state it opened with.
 */
package com.landeto.app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.providers.AppContactData;
import com.landeto.app.providers.CallLog;
import com.landeto.app.service.ContactsRateProcessor;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.SocialTextGetterTask;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.widget.ContactCardAdapter;
import com.landeto.app.widget.ContactPickerDetailAdapter;
import com.landeto.app.widget.RecentsAdapter;
import com.landeto.app.widget.ZaldatiaDialog;
import com.zaldatia.sip.SipCallTerminationType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own list row click listener, registered on the list in onCreate.
 */
public class ContactCard extends ActionBarActivity implements ContactsRateProcessor.RateResponse, AdapterView.OnItemClickListener {
	private ImageView ivFavorite;
	private Uri uri;
	/**
	 * Selection text and its arguments are written by the setUri methods and read by the next
	 * query. Every setUri call overwrites both fields, so each query must come right after the
	 * setUri call meant for it.
	 */
	private String where;
	private String[] params;
	private ZaldatiaDialog zaldatiaDialog;
	/**
	 * isFavorited is the current state. isFavoritedValueChanged keeps the state read at launch, so
	 * the two differ only when the card is left in a different state than it opened with.
	 */
	private boolean isFavorited;
	private boolean isFavoritedValueChanged;
	private ListView list;
	private TextView contactName;
	private String name;
	/**
	 * mCursor backs the list, holding call_history rows in history mode and otherwise
	 * contact_numbers rows. The second cursor holds only the contact's rows with data11 = 1 and
	 * feeds the call and chat buttons. onDestroy closes both.
	 */
	private Cursor mCursor;
	private Cursor ZaldatiaInCursor;
	private String cc;
	private boolean edgeEnabled;
	private ArrayList<ContactsRateProcessor.RateInfo> rateInfoBundle;
	/**
	 * Intent extra keys. TO_NUMBERS, DIALED_NUMBERS and _NAME carry invite data to InviteSms.
	 */
	public final static String CONTACT_ID = "contact_id";
	public final static String _NAME = "_name";
	public final static String TO_NUMBERS = "invite_to_numbers";
	public final static String SELECTED_CONTACTS = "selected_contacts_number";
	public final static String DIALED_NUMBERS = "invite_dialed_numbers";
	public final static String REMOVED_NUMBERS_CONTACT_IDS = "removed_numbers_contact_ids";
	public final static String REMOVED_NAMES = "removed_numbers";
    /**
     * "-1" marks a number that is not saved as a contact. Any other value must parse as a number,
     * because several methods call Integer.parseInt or Long.parseLong on it.
     */
    private String contactID = "";
	boolean isAtmeUser = false;
	/**
	 * onResume rebuilds the history list once when both this flag and showCallHistory are true.
	 */
	private boolean needToRefetchCallHistory = false;
	private boolean showCallHistory = false;
	/**
	 * Used as the selection argument and as the shown heading when the contact ID is "-1".
	 */
	private String notSavedContactNumber;
	private RecentsAdapter recentsAdapter;
	private boolean isRegisteredUser=false;
	private TextView callHistory;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_card);
		zaldatiaDialog =new ZaldatiaDialog(this);
		ImageView contactPicture=(ImageView)findViewById(R.id.contactPicture);
		ivFavorite=(ImageView)findViewById(R.id.iv_favorite);
		ImageView ivStatusIcon=(ImageView)findViewById(R.id.iv_status_icon);
		ImageView editContact=(ImageView)findViewById(R.id.iv_edit_contact);
		editContact.setVisibility(View.GONE);
		contactName = (TextView) findViewById(R.id.contactName);
		callHistory=(TextView)findViewById(R.id.tv_call_history);
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		
		
		 if(getIntent().getExtras()!=null){ //get call termination type
			 isAtmeUser = getIntent().getExtras().getBoolean("termination_type");
		 }
		 
		 // Extras missing from the bundle leave the strings null and the booleans false.
		 if(getIntent().getExtras()!=null){
			    contactID = getIntent().getExtras().getString("contact_id");
				name = getIntent().getExtras().getString("contact_name");
				notSavedContactNumber=getIntent().getExtras().getString(IntentExtraKeys.EXTRA_NUMBER);
				showCallHistory = getIntent().getExtras().getBoolean("show_call_history");
				isRegisteredUser=getIntent().getExtras().getBoolean("is_zaldatia_user");
		 }
		contactName.setText(name);
		
		DBWrapper dbWrapper=DBWrapper.getInstance(getApplicationContext());
		 // A null contact ID skips all loading, so only the name from the extras is shown.
		 if (contactID != null) {
			 setUri(contactID);
			 if(showCallHistory){
				callHistory.setVisibility(View.VISIBLE);
				 // An ID of -1 selects history by number instead of by contact. For example, a
				 // number N gives the selection "number =? " with the arguments {N}.
				 if(Integer.parseInt(contactID)!=-1){
					 setUriForCallHistory(contactID);	 
				 }else{
					 setUriForNotSavedContact(notSavedContactNumber);
				 }
				 mCursor=dbWrapper.query("call_history",null,where,params,"date desc");
				 // When the history has at least one row, the heading shows the number passed in
				 // rather than the contact name.
				 if((mCursor!=null&&mCursor.moveToFirst())){
					contactName.setText(notSavedContactNumber);
				 }
				recentsAdapter=new RecentsAdapter(this,mCursor,notSavedContactNumber);
				recentsAdapter.showAvatar(false);
				list.setAdapter(recentsAdapter);
				// onDestroy unregisters this receiver only in history mode, which matches the one
				// branch that registers it.
				IntentFilter dateChangeFilters = new IntentFilter(Intent.ACTION_DATE_CHANGED); 
				registerReceiver(dateChangeReceiver, dateChangeFilters);
				editContact.setVisibility(View.INVISIBLE);
			}else{
				 // This query still uses the selection from setUri(contactID), which has no data11
				 // filter, so the list shows every number of the contact. setUri(contactID, 1)
				 // must run only after it, because it rewrites the selection with "AND data11=1"
				 // for the second cursor.
				 mCursor = dbWrapper.query("contact_numbers",null,where, params, "data11 DESC","data_e164");
				 setUri(contactID, 1);
				 ZaldatiaInCursor = dbWrapper.query("contact_numbers", null, where, params, null);
				mCursor.moveToFirst();
				// The first row decides the status icon. data11 equal to 1 sets isRegisteredUser,
				// which is later passed to the chat window as chat_status.
				if(mCursor!=null&&mCursor.moveToFirst()){
					isRegisteredUser=mCursor.getInt(mCursor.getColumnIndex("data11"))==1?true:false;
				}
				ContactCardAdapter adapter = new ContactCardAdapter(this, mCursor,contactName.getText().toString());
				list.setAdapter(adapter);
				if (isRegisteredUser) {
					ivStatusIcon.setVisibility(View.VISIBLE);
				} else {
					ivStatusIcon.setVisibility(View.GONE);
				}
				callHistory.setVisibility(View.GONE);
				editContact.setVisibility(View.INVISIBLE);
			}
			 try{
				 
				 // Builds the system contact URI from the same ID. A parse failure, an I/O error
				 // or running out of memory while decoding is caught and only logged, which leaves
				 // the layout's default picture.
				 Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactID));
				 if(person!=null){
					 InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),person);
					 if(photo_stream!=null){
						 Bitmap bm;
						 try {
							 bm = BitmapFactory.decodeStream(photo_stream);
						 } finally {
							 photo_stream.close();
						 }
						 contactPicture.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bm,BitmapUtils.getResolutionForContactCard(),BitmapUtils.getResolutionForContactCardRadius()));
					 }
				 }
			 }catch(OutOfMemoryError oome){
				 oome.printStackTrace();
			 }catch(Exception e) {
				 e.printStackTrace();
			 }
				// is_favourite arrives as a string. "2" means favourite, any other number means
				// not, and a missing value also means not. For example, "2" sets isFavorited and
				// shows the fav_contact_card drawable.
				String bfs=getIntent().getExtras().getString("is_favourite");
				if(bfs!=null){
					isFavorited=Integer.parseInt(bfs)==2;	
				}else{
					isFavorited=false;
				}
				isFavoritedValueChanged=isFavorited;
				if(isFavorited){
					 ivFavorite.setImageResource(R.drawable.fav_contact_card);
				}else{
					ivFavorite.setImageResource(R.drawable.fav_icon);
				}
				// For an unsaved number the heading shows the number and the favourite button is
				// hidden, so onFavoriteClicked cannot run for an ID of -1.
				if(Integer.parseInt(contactID)==-1){
					contactName.setText(notSavedContactNumber);
					ivFavorite.setVisibility(View.GONE);
				}
		}
	}
	
	public void onBackClicked(View view) {
		super.onBackPressed();
	}
	
	/**
	 * Opens the system editor for the ID appended to the phone data URI, then finishes the card at
	 * once.
	 */
	public void onEditContactClicked(View view){
		 Uri iuri = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, Long.parseLong(contactID));
		 
		    Intent intent = new Intent(Intent.ACTION_EDIT);
		    intent.setDataAndType(iuri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		    intent.putExtra("finishActivityOnSaveCompleted", true);
		    
		    startActivityForResult(intent, 100);
		    finish();
	}
	 
	@Override 
	public boolean onOptionsItemSelected(MenuItem item){
		// The home item is consumed without any navigation.
		if(item.getItemId()==android.R.id.home){
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In history mode a tapped row redials its number. A call_info equal, ignoring case, to
		// the lbl_free string gives SIP termination, and any other value gives GSM. In number mode
		// a tap only moves the cursor.
		if(mCursor==null)
			return;
		mCursor.moveToPosition(position);
		if(showCallHistory){
			String number=mCursor.getString(mCursor.getColumnIndex("number"));
			String infoCID = mCursor.getString(mCursor.getColumnIndex("call_info"));
			String terminationType = infoCID.equalsIgnoreCase(getString(R.string.lbl_free)) ? SipCallTerminationType.SIP.getValue() : SipCallTerminationType.GSM.getValue();
			launchCallActivity(number, terminationType);
		}
	}
	
	public void onTopBarBackClicked(View view) {
		finish();
	}
	/**
	 * Called by the back view and by the back key, which passes null. For example, opening as a
	 * favourite and toggling twice leaves the states equal, so nothing is sent; toggling once
	 * sends the broadcast so that listeners reload the favourites list.
	 */
	public void onBackButtonPressed(View view){
		if(isFavoritedValueChanged!=isFavorited){
			Intent i=new Intent("com.landeto.app.action.DROPDOWN_FAV_LIST_CHANGED");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
		}
		super.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		onBackButtonPressed(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Zaldatia.activityResumed();
		// Repeats the history query from onCreate, but takes the heading from the newest row's
		// name column and adds side padding. The flag is cleared first so that a later resume does
		// not repeat the work.
		if(showCallHistory&&needToRefetchCallHistory){
			needToRefetchCallHistory=false;
			DBWrapper dbWrapper=DBWrapper.getInstance(getApplicationContext());
			callHistory.setVisibility(View.VISIBLE);
			if(Integer.parseInt(contactID)!=-1){
				 setUriForCallHistory(contactID);	 
			 }else{
				 setUriForNotSavedContact(notSavedContactNumber);
			 }
			mCursor=dbWrapper.query("call_history",null,where,params,"date desc");
			mCursor.moveToFirst();
			String contactName=mCursor.getString(mCursor.getColumnIndex("name"));
			this.contactName.setText(contactName);
			list.setPadding(15, 0, 15, 0);
			recentsAdapter=new RecentsAdapter(this,mCursor,notSavedContactNumber);
			recentsAdapter.showAvatar(false);
			list.setAdapter(recentsAdapter);
		}
	}
	
	private String getAllContacts(boolean forFooter) {
		StringBuffer contactBuf = new StringBuffer();
		if(mCursor!=null&&mCursor.moveToFirst()){
			do {
				String dataDisplayName = ZaldatiaUtil.excludeDashesFromNumber(mCursor.getString(mCursor.getColumnIndex("data")));
				
				String origNum=CallUtil.convertToE164(getApplicationContext(),dataDisplayName);
				if(!forFooter){
					boolean isInListSet = ContactsRateProcessor.getInstance().addRateInfo(mCursor.getInt(mCursor.getColumnIndex("_id")), dataDisplayName, origNum);
					if(isInListSet){
						contactBuf.append(origNum).append(",");
					}
				}
				if(mCursor.getInt(mCursor.getColumnIndex("data11"))==0){
				}
			} while (mCursor.moveToNext());
		}else {
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.lbl_contact_doesnot_exists));
			finish();
		}
		return contactBuf.toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing both cursors ends their use by the adapters and dialogs.
		if (mCursor != null)
			mCursor.close();
		if (ZaldatiaInCursor != null)
			ZaldatiaInCursor.close();
		if (showCallHistory) {
			unregisterReceiver(dateChangeReceiver);
		}
	}
	
	public void onChatClicked(View view) {
		handleCallAndChatClick(true);
	}
	
	
	/**
	 * Flips the icon and the state, then writes is_favourite as 2 or 0 to the contact_names rows
	 * whose name_contact_id matches. The broadcast waits until the card closes.
	 */
	public void onFavoriteClicked(View view) {
		if(isFavorited){
			ivFavorite.setImageResource(R.drawable.fav_icon);
		}else{
			 ivFavorite.setImageResource(R.drawable.fav_contact_card);
		}
		isFavorited=!isFavorited;
		String where= "name_contact_id=?";
		String params[]={contactID};
		ContentValues val=new ContentValues();
		val.put("is_favourite", isFavorited?2:0);
		DBWrapper.getInstance().updateInDB("contact_names", val, where, params);
	}

	private void handleCallAndChatClick(final boolean isChat) {
		// With several numbers, a dialog lists each one with a chat or phone icon, and tapping
		// either the text or the icon dismisses the dialog and acts on that number. A single
		// number is acted on at once, and an empty or null cursor does nothing. Calls started here
		// always use SIP termination.
		if (ZaldatiaInCursor != null && ZaldatiaInCursor.getCount() > 1) { // if more than one number
			final ZaldatiaDialog numberListDialog = new ZaldatiaDialog(ContactCard.this);
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View numberContainer = inflater.inflate(R.layout.dialog_numbers_container, null);
			TextView tvDialogHeading = (TextView) numberContainer.findViewById(R.id.tv_dialog_heading);
			tvDialogHeading.setText(getString(R.string.lbl_dialog_select_number));
			LinearLayout numberContainer_LinearLayout = (LinearLayout) numberContainer.findViewById(R.id.numbersContainer);
			if (ZaldatiaInCursor.moveToFirst()) {
				do {
					View textImageView = inflater.inflate(R.layout.dialog_text_image_view, null);
					TextView tv = (TextView) textImageView.findViewById(R.id.tv_dialog_item_number);
					tv.setClickable(true);
					// number is final, so each row's listeners capture their own value.
					final String number = ZaldatiaInCursor.getString(ZaldatiaInCursor.getColumnIndex("data"));
					if(number != null){
						tv.setText(number);
					}
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							numberListDialog.dismiss();
							if (isChat) {
								launchChatWindow(number);
							} else {
								launchCallActivity(number, SipCallTerminationType.SIP.getValue());
							}
						}
					});
					ImageView iv = (ImageView) textImageView.findViewById(R.id.tv_dialog_item_image);
					// icon depends on chat or call
					if (isChat) {
						iv.setImageResource(R.drawable.chat_icon);
					} else {
						iv.setImageResource(R.drawable.phone_icon);
					}
					
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							numberListDialog.dismiss();
							if (isChat) {
								launchChatWindow(number);
							} else {
								launchCallActivity(number, SipCallTerminationType.SIP.getValue());
							}
						}
					});
					// Only the last row hides its separator.
					if (ZaldatiaInCursor.getPosition() == (ZaldatiaInCursor.getCount() - 1)) {
						ImageView itemSeperator = (ImageView) textImageView.findViewById(R.id.item_seperator);
						itemSeperator.setVisibility(View.GONE);
					}
					numberContainer_LinearLayout.addView(textImageView);
				} while (ZaldatiaInCursor.moveToNext());
				
				numberListDialog.setView(numberContainer);
				numberListDialog.setSingleButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						numberListDialog.dismiss();
					}
				});
				if (!isFinishing()) {
					numberListDialog.show();
				}
			}
		} else {
			if (ZaldatiaInCursor != null && ZaldatiaInCursor.moveToFirst()) {
				final String number = ZaldatiaInCursor.getString(ZaldatiaInCursor.getColumnIndex("data"));
				if (isChat) {
					launchChatWindow(number);
				} else {
					launchCallActivity(number, SipCallTerminationType.SIP.getValue());
				}
			}
		}
	}
	
	private void  launchChatWindow(String number){
		// A leading plus is dropped from the E.164 form before it is compared with the fullPhoneNo
		// preference, which defaults to empty. For example, "+123" is compared as "123", and a
		// match only shows a toast.
		String myAtmeNumber=ZaldatiaPreference.getAppPrefs().getString("fullPhoneNo", "");
		String num=CallUtil.convertToE164(getApplicationContext(), number);
		if(num.startsWith("+")){
			num=num.substring(1);
		}
		if(!num.equals(myAtmeNumber)){
			// The chat window gets the E.164 number with its plus as both the contact number and
			// the room name, plus the message id looked up for that number.
			String contactNumber = CallUtil.convertToE164(getApplicationContext(), number);
			startActivity(new Intent(this, ImprovedChatWindow.class).putExtra("message_id",
					ServiceFactory.getInstance().getMessageContentService().getMessageIdByNumber(getApplicationContext(), contactNumber))
					.putExtra("seen", 1).putExtra("contact_name", contactName.getText().toString())
					.putExtra("contact_number", contactNumber).putExtra("roomName", contactNumber).putExtra("isGroupChat", false)
					.putExtra("chat_status", isRegisteredUser).putExtra("from_screen", "conversation").putExtra("sms_rate", "-1"));
		}else{
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.msg_not_chat_to_own_number));
		}
	}
	
	private void launchCallActivity(String number, String terminationType) {
		// Without a data plan only a toast is shown. The isbteluser flag is true for SIP, false
		// for GSM and unset for any other type, and dashes are removed from the number first.
		if (NetworkUtils.isDataPlanAvailable()) {
			Intent intent = new Intent(ContactCard.this, PromptOnCallActivity.class);
			intent.putExtra(Intent.EXTRA_PHONE_NUMBER, ZaldatiaUtil.excludeDashesFromNumber(number));
			if(terminationType.equals(SipCallTerminationType.SIP.getValue())) {
				intent.putExtra(getString(R.string.isbteluser_key), true);
			} else if(terminationType.equals(SipCallTerminationType.GSM.getValue())) {
				intent.putExtra(getString(R.string.isbteluser_key), false);
			}
			
			intent.putExtra("termination_type",terminationType);
			intent.putExtra("call_state", false);
			startActivityForResult(intent, 1);
		} else {
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.gprs_wifi_not_available));
		}
	}

	public void onCallClicked(View view) {
			handleCallAndChatClick(false);
	}
	
	/**
	 * Shows the subscribe dialog only when the widget's do_subscribe tag is true, and returns that
	 * tag. Every way of closing the dialog dismisses it and sets zaldatiaDialog to null, so a fresh
	 * one is built next time.
	 */
	private boolean showSubscribeDialog(View widget) {
		boolean doSubscribe = (Boolean) widget.getTag(R.string.do_subscribe);
		if (doSubscribe) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View regView = inflater.inflate(R.layout.dialog_subscribe, null);
			Button regBtn = (Button) regView.findViewById(R.id.subscribe_now_btn);

			regBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (zaldatiaDialog != null && zaldatiaDialog.isShowing()) {
						zaldatiaDialog.dismiss();
						zaldatiaDialog = null;
					}

					startActivity(new Intent(ContactCard.this, CallSMSPackageDetailScreen.class));
				}
			});

			if (zaldatiaDialog == null) {
				zaldatiaDialog = new ZaldatiaDialog(ContactCard.this);
			}
			zaldatiaDialog.setTitle(getString(R.string.lbl_subscribe_now));
			zaldatiaDialog.setIcon(R.drawable.tick_icon);
			zaldatiaDialog.setView(regView);

			zaldatiaDialog.setCancelable(false);
			zaldatiaDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean flag = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						zaldatiaDialog.dismiss();
						zaldatiaDialog = null;
						flag = true;
					}
					return flag;
				}
			});

			zaldatiaDialog.setSingleButton(getString(R.string.lbl_verify_later), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					zaldatiaDialog.dismiss();
					zaldatiaDialog = null;
				}
			});

			if (!isFinishing()) {
				zaldatiaDialog.show();
			}

		}
		return doSubscribe;
	}
	
	/**
	 * regStatus is concatenated straight into the selection text. For example, setUri("7", 1)
	 * gives "data_contact_id =? AND data11=1" with the arguments {"7"}.
	 */
	private void setUri(String contactID,int regStatus){
		uri = AppContactData.PhoenixContactData.CONTENT_URI;
		where = "data_contact_id =? AND data11="
				+ regStatus;
		params = new String[] { contactID };
	}	
	
	private void setUriForCallHistory(String contactID){
		uri = CallLog.PhoenixCallLog.CONTENT_URI;
		where = "contact_id =? ";
		params = new String[] { contactID };
	}
	
	private void setUri(String contactID){
		uri = AppContactData.PhoenixContactData.CONTENT_URI;
		where = "data_contact_id =? ";
		params = new String[] { contactID };
	}
	
	/**
	 * Only the selection changes here, and the uri field keeps its previous value.
	 */
	private void setUriForNotSavedContact(String number){
		where = "number =? ";
		params = new String[] { number };
	}
	/**
	 * Display Loading message
	 */
	@Override
	protected Dialog onCreateDialog(int id) { 
		// Every dialog id gets the same progress dialog. This activity only uses id 1, which the
		// task listener shows and removes.
		final ProgressDialog dialog = ProgressDialog.show(this, null,
				getString(R.string.please_wait));
		return dialog;
	}
	
	public void onInviteClicked(View view) {
		// Without a data plan the tap is ignored silently. If either invite text is still empty,
		// both are fetched first and handleInvite runs from the listener; otherwise it runs at
		// once.
		if(!NetworkUtils.isDataPlanAvailable()){
			return;
		}
		
		if (Utils.inviteEmailText.length() == 0 || Utils.inviteSMSText.length() == 0) {
			new SocialTextGetterTask(taskListner, getApplicationContext()).execute();
		} else {// invite text has been fetched
			handleInvite();
		}
	}
	/**
	 * Listener for the task of invitation
	 */
	ITaskListener<String> taskListner = new ITaskListener<String>() {

		@Override
		public void onTaskResult(final String resultReceiver, Exception e) {// invite text has
																				// been fetched
			// The progress dialog is removed in every case. The invite continues only on success;
			// on failure a message is shown.
			removeDialog(1);
			if (e == null) {
				handleInvite();
			} else {
				ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.gprs_wifi_not_available));
			}
		}

		@Override
		public void onPreExecute() {
			showDialog(1); // show progress dialog
		}

	};
	
	/**
	 * The three radio buttons are kept mutually exclusive by hand, with each click clearing the
	 * other two.
	 */
	private void handleInvite(){
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.invite_options, null);
		final RadioButton sendSmsButton = (RadioButton) v.findViewById(R.id.radiobutton_1);
		final RadioButton sendEmailButton = (RadioButton) v.findViewById(R.id.radiobutton_2);
		final RadioButton otherButton = (RadioButton) v.findViewById(R.id.radiobutton_3);
		
		sendSmsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendSmsButton.setChecked(true);
				sendEmailButton.setChecked(false);
				otherButton.setChecked(false);
			}
		});

		sendEmailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendSmsButton.setChecked(false);
				sendEmailButton.setChecked(true);
				otherButton.setChecked(false);
			}
		});
		
		otherButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendSmsButton.setChecked(false);
				sendEmailButton.setChecked(false);
				otherButton.setChecked(true);
			}
		});
		
		final ZaldatiaDialog btelDialog = new ZaldatiaDialog(ContactCard.this);

		btelDialog.setTitle(getString(R.string.lbl_invite_friends));
		btelDialog.setView(v);

		btelDialog.setLeftButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int selectedItem) {
				dialog.dismiss();
			}
		});

		btelDialog.setRightButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int selectedItem) {
				if (sendSmsButton.isChecked()) {
					if (Utils.blockSenderSMSIM) {
						ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.lbl_block_sender_sms_im));
					} else {
						// Outside call history, several numbers open the picker dialog. A single
						// number, or the history's first row, goes straight to InviteSms.
						if (!showCallHistory && mCursor.getCount() > 1) {
							showContactDialog();
						} else if (mCursor.moveToFirst()) {
							// History rows keep their number in the number column and contact rows
							// keep it in data. DIALED_NUMBERS gets the dashless number and
							// TO_NUMBERS gets its E.164 form.
							String number = ZaldatiaUtil.excludeDashesFromNumber(mCursor.getString(mCursor.getColumnIndex(showCallHistory ? "number" : "data")));
							Intent intent = new Intent(ContactCard.this, InviteSms.class);
							intent.putExtra(TO_NUMBERS,CallUtil.convertToE164(getApplicationContext(), number));
							intent.putExtra(DIALED_NUMBERS,number);
							intent.putExtra(_NAME,name);
							startActivity(intent);
						}
					}
				} else if (sendEmailButton.isChecked()) {
					// The third option uses text/plain, so any share target can take it, whereas
					// inviteEmail uses message/rfc822.
					inviteEmail();
				} else {
					// send invitation
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject, getString(R.string.app_name)));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Utils.inviteEmailText);

					startActivity(Intent.createChooser(emailIntent, getString(R.string.share_to)));
				}

				// Reached in every branch, including the blocked SMS toast.
				dialog.dismiss();
			}
		});

		if (!isFinishing()) {
			btelDialog.show();
		}
	}
	
	private void inviteEmail() {

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that accept mail messages.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject, getString(R.string.app_name)));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Utils.inviteEmailText);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
		
	}
	
	private void showContactDialog() {
		// The map is keyed by the dashless number, and the adapter reads it to draw each row's
		// check state. The first number starts checked.
		final Map<String, ContactInvite> selectedContactMap = new HashMap<String, ContactInvite>();
		mCursor.moveToFirst();		
		String number = ZaldatiaUtil.excludeDashesFromNumber(mCursor.getString(mCursor.getColumnIndex("data")));
		ContactInvite invite = new ContactInvite(CallUtil.convertToE164(getApplicationContext(), number), true);
		selectedContactMap.put(number, invite);
		final ContactPickerDetailAdapter contactPickerDetailAdapter = new ContactPickerDetailAdapter(this, mCursor, selectedContactMap);

		final ZaldatiaDialog btelDialog = new ZaldatiaDialog(ContactCard.this);

		btelDialog.setTitle(getString(R.string.invite_contact_selection, name, getString(R.string.app_name)));
		btelDialog.setAdapter(contactPickerDetailAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int selectedItem) {

                // The adapter shares mCursor, so its position is saved and restored around this
                // lookup. A number not yet in the map is added as checked, and a known one
                // toggles.
                int prevPostion = mCursor.getPosition();
                mCursor.moveToPosition(selectedItem);
                String number = ZaldatiaUtil.excludeDashesFromNumber(mCursor.getString(mCursor.getColumnIndex("data")));
                ContactInvite invite = selectedContactMap.get(number);
                if(invite == null)
                {
                    invite  = new ContactInvite(CallUtil.convertToE164(getApplicationContext(), number), true);
                    selectedContactMap.put(number, invite);
                }
                else
                {
                    invite.checked = !invite.checked;
                }
                 contactPickerDetailAdapter.notifyDataSetChanged();
                mCursor.moveToPosition(prevPostion);
			}
		});

		btelDialog.setLeftButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int selectedItem) {
				dialog.dismiss();
			}
		});

		btelDialog.setRightButton(getString(R.string.invite_send_invite), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int selectedItem) {

				// Checked entries are joined with commas in HashMap iteration order, so the two
				// lists line up entry by entry but not in list order. For example, checked a and b
				// give "a,b" and their E.164 forms "A,B". When nothing is checked, a toast asks
				// for a selection.
				StringBuffer toNumbers = new StringBuffer();
				StringBuffer dialedNumbers = new StringBuffer();
				for (Map.Entry<String, ContactInvite> inviteEntry : selectedContactMap.entrySet()) {
					String number = inviteEntry.getKey();
					ContactInvite contactInvite = inviteEntry.getValue();
					if (contactInvite.checked) {
						if (dialedNumbers.length() > 0) {
							number = "," + number;
						}
						dialedNumbers.append(number);
						
						toNumbers.append(toNumbers.length() > 0?","+ contactInvite.number: contactInvite.number);
					}
				}
				if (toNumbers.length() > 0) {
					Intent intent = new Intent(ContactCard.this, InviteSms.class);
					intent.putExtra(TO_NUMBERS, toNumbers.toString());
					intent.putExtra(DIALED_NUMBERS, dialedNumbers.toString());
					intent.putExtra(_NAME,name);
					startActivity(intent);
				} else {
					ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.please_select_a_contact_first));
				}

				dialog.dismiss();
			}
		});

		if (!isFinishing()) {
			btelDialog.show();
		}
	}
	/**
	 * Holds one number's E.164 form and whether it is checked. The map key holds the dialed form.
	 */
	public static class ContactInvite {
		
		boolean checked;
		String number;
		static int count = 0;

		public boolean isChecked() {
			return checked;
		}
		
		public ContactInvite(String number, boolean checked) {
			super();
			this.number = number;
			this.checked = checked;
			count = count + 1 ;
			
		}
	}
	/**
	 * Redraws the history rows when the date changes, so that their date labels stay current.
	 */
	private final BroadcastReceiver dateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) 
			{
				if (showCallHistory) {
					recentsAdapter.notifyDataSetChanged();
				} 
			} 
		}
	};

	@Override
	public void onCallRateResponse(ArrayList<ContactsRateProcessor.RateInfo> rateInfoBundle) {
		
		
	}
	
}
