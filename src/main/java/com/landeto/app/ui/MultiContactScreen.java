/*
 * Shows contacts from the local database joined with their phone numbers, filters them by name as
 * the user types, and returns either one tapped contact or a set of checked ones. Intent extras
 * read at startup pick the mode. Single selection returns a result at once. Multiple selection
 * collects entries in a static map keyed by phone number, which onDoneClicked and
 * onMenualSelectClick join into comma-separated strings. Those strings are returned as the
 * activity result, handed to InviteSms, or sent through InvitationSenderTask, whose outcome
 * arrives in onTaskResult. Because the map is static, selections survive across instances unless
 * cleared at start or by the back key.
 */
package com.landeto.app.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.log.Logger;
import com.landeto.app.syncadapter.ContactsManager;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.InvitationSenderTask;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.Resource;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.ZaldatiaUtil;
import com.landeto.app.widget.MultiContactListAdapter;
import com.landeto.app.widget.ZaldatiaDialog;

import java.util.HashMap;
import java.util.Map;

import resource.whitelabel.vender.AppVenderResource;

/**
 * This is the class to handle the contact screen, where
 * user is able to choose multiple contacts.
 */

public class MultiContactScreen extends ListActivity implements ITaskListener<String>{

	private EditText searchText = null;
	private Button doneButton = null;

	private MultiContactListAdapter multiContactListAdapter;
	/**
	 * The cursor the adapter currently shows; setContactsList replaces it, and onListItemClick
	 * moves it briefly to read the tapped row.
	 */
	private Cursor cursor;
	private QueryHandler queryHandler;
	private String contactIds;
	/**
	 * Static, so every instance of this screen shares it; keys are the raw numbers from the data
	 * column and values hold the E.164 form.
	 */
	private static Map<String, ContactSelected> selectedContactMap = new HashMap<String, ContactSelected>();
	public static final String SUPPORT_RESPONSE_BACK_KEY = "support_response_back";
	public static final String SUPPORT_SEND_KEY = "support_send_key";
	public static final String SUPPORT_INVITE_TEXT_KEY = "support_invite_text_key";
	public static final String SUPPORT_MULTI_LIST_KEY = "support_multi_list";
	public static final String SUPPORT_CLEAR_MAP_KEY = "support_clear_map";
	private String inviteText=null;
	private boolean supportResponseBack=false;
	private boolean supportSend=false;
	private boolean supportMultiList = false;
	/**
	 * Defaults to true, so the map is emptied on each start unless the caller passes false to keep
	 * earlier selections.
	 */
	private boolean clearMap = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_contact_book);

		View viewTopHeader = findViewById(R.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(HeaderUtils.HeaderTypes.E_MULTI_CONTACT_SCREEN, viewTopHeader);

		searchText = (EditText) findViewById(R.id.search_text);
		this.doneButton = (Button) findViewById(R.id.done_button);
		supportResponseBack = getIntent().getBooleanExtra(SUPPORT_RESPONSE_BACK_KEY, false);
		supportSend = getIntent().getBooleanExtra(SUPPORT_SEND_KEY, false);
		supportMultiList = getIntent().getBooleanExtra(SUPPORT_MULTI_LIST_KEY, false);
		clearMap = getIntent().getBooleanExtra(SUPPORT_CLEAR_MAP_KEY, true);
		// The adapter receives this same map object, so clearing it below also clears what the
		// adapter sees.
		multiContactListAdapter = new MultiContactListAdapter(this,null,selectedContactMap,supportMultiList);
	   	setListAdapter(multiContactListAdapter);
	   	if (this.clearMap) 
	   	{
	   		selectedContactMap.clear();
		}
       	contactIds = ContactsManager.getContactIds(this);

		Resource.setButtonHeight(this, doneButton, R.drawable.divider_topsms_btn);


       	if(supportMultiList){
       		// Items are made unfocusable so row clicks reach onListItemClick, and multiple-choice
       		// mode lets the list track checked rows.
       		getListView().setItemsCanFocus(false);
       		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
       		
       		findViewById(R.id.menual_selection).setVisibility(View.GONE);
       	}else{
       		
       		findViewById(R.id.menual_selection).setVisibility(View.GONE);
       		
       		TextView composeImg = (TextView) findViewById(R.id.compose_img);
       		composeImg.setVisibility(View.GONE);
       	}
       	
       	if(supportSend){
       		doneButton.setText(getString(R.string.lbl_send));
       		// The invite text is read only in send mode and is passed to the invitation task.
       		inviteText = getIntent().getStringExtra(SUPPORT_INVITE_TEXT_KEY);
       	}

       	// set the adapter for list view
       	setContactsList(null);

		// setup the search functionality
		searchText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// The wildcards add two characters, so the length test passes for any non-empty
				// text; for example "a" becomes "%a%" of length 3, while empty text reloads the
				// full list.
				String searchString = "%"+searchText.getText().toString()+"%";
				if(searchString.length() > 2){
					// quotes are doubled so the text stays inside the SQL literal
					setContactsList("name like '"+ searchString.replace("'", "''") + "'");
				}else{
					setContactsList(null);
				}
			}
		});

	}
	
	/**
     * To get the contacts list depending on the condition 
     * @param condition
     */
    private void setContactsList(String condition) 
    {
    	// Joins each name row with its number rows, so a contact with two numbers appears twice; a
    	// condition is appended with AND, and sorting ignores letter case.
    	String query = "SELECT * FROM contact_names,contact_numbers WHERE name_contact_id = data_contact_id";
    	if(condition != null){
    		query += " AND " + condition;
    	}
		query += " ORDER BY name COLLATE NOCASE";
		Logger.i("Query= " + query);
		final DBWrapper mDbWrapper = DBWrapper.getInstance(getApplicationContext());
		cursor = mDbWrapper.executeRawQuery(query);
		// The adapter closes its previous cursor when it swaps in this one.
		this.multiContactListAdapter.changeCursor(cursor);
}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Saved and restored at the end because the adapter reads its rows from this same cursor.
		int prvPosition = cursor.getPosition();
		cursor.moveToPosition(position);
		CheckedTextView checkedTextView = (CheckedTextView) v.findViewById(android.R.id.text1);
		// Inverts the row's current check mark, so each tap toggles the selection.
		getListView().setItemChecked(position, !checkedTextView.isChecked());
		if(supportMultiList){
			String number = cursor.getString(cursor.getColumnIndex("data"));
			// Checked rows are stored under their raw number and unchecked ones removed, so two
			// rows with the same number share one entry.
			if(l.isItemChecked(position)){
				ContactSelected contactSelected = new ContactSelected(cursor.getString(cursor.getColumnIndex("name")), CallUtil.convertToE164(getApplicationContext(), number), String.valueOf(cursor.getInt(cursor.getColumnIndex("data_id"))));
				selectedContactMap.put(number, contactSelected);
			}else{
				selectedContactMap.remove(number);
			}
			CheckedTextView cbListCheck = (CheckedTextView) v.findViewById(android.R.id.text1);
			cbListCheck.setChecked(l.isItemChecked(position));
		}else{
			// In single mode the tapped row is returned at once and the screen finishes.
			String contactId = String.valueOf(cursor.getInt(cursor.getColumnIndex("data_id")));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String contactNumber = cursor.getString(cursor.getColumnIndex("data"));
			respondBack(contactId, contactNumber, name);
		}
		cursor.moveToPosition(prvPosition);
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent keyEvent) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back discards the selections, which the static map would otherwise carry into the
			// next opening.
			selectedContactMap.clear();
			break;
		}
		return super.onKeyDown(keyCode,keyEvent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
		// When started with from_epr set, closing this screen opens ZaldatiaMain with the same
		// flag.
		if(getIntent().getBooleanExtra("from_epr", false)){
			Intent intent = new Intent(this, ZaldatiaMain.class);
			intent.putExtra("from_epr", true);
			startActivity(intent);
		}
	}
	/**
	 * To respond back with the results selected 
	 * @param id
	 * @param contactNumber
	 * @param name
	 */
	  private void respondBack(String id , String contactNumber, String name) 
	    {
	        	Bundle bundle = new Bundle();
	        	bundle.putString("contact_id", id);
	        	bundle.putString("phone_number", contactNumber);
	        	bundle.putString("display_name", name);
	   	   		Intent mIntent = new Intent();
	   	   		mIntent.putExtras(bundle);
	   	   		
	            // When this activity is embedded in a parent, the result is set on the parent so
	            // that it reaches the caller.
	            if (getParent() == null)
	    	        setResult(RESULT_OK, mIntent);
	    	    else
	    	        getParent().setResult(RESULT_OK, mIntent);
	            finish();
	        
	    }
	  
	public void onDoneClicked(View view){
		StringBuffer toNumbers = new StringBuffer();
		StringBuffer dialedNumbers = new StringBuffer();
		StringBuffer nameBuffer = new StringBuffer();
		// Taken before joining and returned as selected_contacts_number.
		int length = selectedContactMap.size();
		// Order follows HashMap iteration, not the order rows were checked; keys A and B may join
		// as "A,B" or "B,A", but the three buffers always keep the same order as each other.
		for(Map.Entry<String, ContactSelected> entry:selectedContactMap.entrySet()){
			String dialNumber = entry.getKey();
			ContactSelected contactSelected = entry.getValue();
			if(dialedNumbers.length()>0){
				dialNumber = ","+dialNumber;
			}
			dialedNumbers.append(dialNumber);
			// toNumbers collects the E.164 forms, while dialedNumbers collects the raw keys.
			toNumbers.append(toNumbers.length()>0?","+contactSelected.number:contactSelected.number);
			nameBuffer.append(nameBuffer.length()>0?","+contactSelected.name:contactSelected.name);
		}

		if(toNumbers.length()>0){
			// Send mode takes priority over response-back mode; with neither set, the joined
			// strings go to InviteSms.
			if(supportSend){
				String inviteUrl = getString(R.string.sms_invite_url, getString(R.string.domain));// Invite Url path 

				// The task reports back to this activity through onPreExecute and onTaskResult,
				// and it reads the session id from the default shared preferences.
				InvitationSenderTask invitationSenderTask =new InvitationSenderTask(getApplicationContext(), this, ZaldatiaPreference.getUserInfo(this),inviteUrl ,
						toNumbers.toString(),dialedNumbers.toString(), ZaldatiaUtil.getUserAgent(this),PreferenceManager.getDefaultSharedPreferences(this).getString("session_id", "") , inviteText);
				invitationSenderTask.execute((Void[]) null);

			}else if(supportResponseBack){
				Bundle bundle = new Bundle();
	        	bundle.putString("invite_dialed_numbers", dialedNumbers.toString());
	        	bundle.putString("invite_to_numbers", toNumbers.toString());
	        	bundle.putString("_name", nameBuffer.toString());
	        	bundle.putInt("selected_contacts_number", length);
	   	   		Intent mIntent = new Intent();
	   	   		mIntent.putExtras(bundle);
	   	   		
	            if (getParent() == null)
	    	        setResult(RESULT_OK, mIntent);
	    	    else
	    	        getParent().setResult(RESULT_OK, mIntent);
	            finish();
			}else{
				Intent intent = new Intent(this, InviteSms.class);
				intent.putExtra("invite_to_numbers", toNumbers.toString());
				intent.putExtra("invite_dialed_numbers", dialedNumbers.toString());
				intent.putExtra("_name", nameBuffer.toString());
				startActivity(intent);
				finish();
			}
		}else{
			ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.please_select_a_contact_first));
		}

	}
	
	/**
	 * Joins the map the same way as onDoneClicked, but it does not check for an empty selection or
	 * return a count, so it can pass on empty strings.
	 */
	public void onMenualSelectClick(View view){
		StringBuffer toNumbers = new StringBuffer();
		StringBuffer dialedNumbers = new StringBuffer();
		StringBuffer nameBuffer = new StringBuffer();
		for(Map.Entry<String, ContactSelected> entry:selectedContactMap.entrySet()){
			String dialNumber = entry.getKey();
			ContactSelected contactSelected = entry.getValue();
			if(dialedNumbers.length()>0){
				dialNumber = ","+dialNumber;
			}
			dialedNumbers.append(dialNumber);
			toNumbers.append(toNumbers.length()>0?","+contactSelected.number:contactSelected.number);
			nameBuffer.append(nameBuffer.length()>0?","+contactSelected.name:contactSelected.name);
		}

		if(supportResponseBack){
			Bundle bundle = new Bundle();
        	bundle.putString("invite_dialed_numbers", dialedNumbers.toString());
        	bundle.putString("invite_to_numbers", toNumbers.toString());
        	bundle.putString("_name", nameBuffer.toString());
   	   		Intent mIntent = new Intent();
   	   		mIntent.putExtras(bundle);
   	   		
            if (getParent() == null)
    	        setResult(RESULT_OK, mIntent);
    	    else
    	        getParent().setResult(RESULT_OK, mIntent);
            finish();
		}else{
			Intent intent = new Intent(this,InviteSms.class);
			intent.putExtra("invite_to_numbers", toNumbers.toString());
			intent.putExtra("invite_dialed_numbers", dialedNumbers.toString());
			intent.putExtra("_name", nameBuffer.toString());
			startActivity(intent);
			finish();
		}
	}
	
	static public class ContactSelected{
		String number;
		String name;
		String contactID;
		public ContactSelected(String name,String number,String contactID){
			this.number = number;
			this.name = name;
			this.contactID = contactID;
		}
		
		/**
		 * Leaves number unset.
		 */
		public ContactSelected(String name,String contactID){
			this.contactID = contactID;
			this.name = name;
		}
	}

	@Override
	public void onPreExecute() {


	}

	@Override
	public void onTaskResult(final String result, Exception e) {
		// A non-null result becomes the message of a success dialog whose OK button closes the
		// screen; null means failure, and e is shown in a toast before finishing.
		if(result!=null){
			getIntent().getStringExtra("_name");
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View messageView = layoutInflater.inflate(R.layout.dialog_message, null);
			TextView messageTextView = (TextView) messageView.findViewById(R.id.tv_dialog_message);
			messageTextView.setText(result);
			final ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);
			btelDialog.setTitle(getString(R.string.lbl_invitation_success));
			btelDialog.setIcon(R.drawable.tick_icon);
			btelDialog.setView(messageView);
			btelDialog.setSingleButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					btelDialog.dismiss();
					finish();
				}
			});
			try
			{
				// Shown only while the activity is not finishing, and any exception from showing
				// it is ignored.
				if(!this.isFinishing())
				{
					btelDialog.show();
				}
			}catch(Exception e2){

			}

		}else{
			ToastNotificationUtil.showFailureMessageToast(this, e);
			finish();
		}


	}
}
