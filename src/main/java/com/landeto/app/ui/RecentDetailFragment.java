/*
 * Shows the call history for one number passed in the host activity's intent, together with an
 * avatar and a contact button. onActivityCreated starts an asynchronous query of the Phoenix call
 * log through QueryHandler and registers a ContentObserver that re-runs it on change. The observer
 * is unregistered in onDestroyView. The query callback hands the cursor to the list adapter and
 * uses the first row's contact_id to choose between "add contact" and "view contact". The contact
 * photo is loaded in the second case. Row clicks report the dialed number of that row to the host
 * activity through OnRecentsItemSelectedListener.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.landeto.app.R;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.listeners.OnRecentsItemSelectedListener;
import com.landeto.app.log.Logger;
import com.landeto.app.providers.CallLog;
import com.landeto.app.widget.CallHistorySeparatedListAdapter;

import java.io.IOException;
import java.io.InputStream;

/**
 * @class    RecentDetailFragment
 * @purpose  This fragment shows details like {@link ImageView}, contact name status to selected {@link CallLog} list item   

 */
public class RecentDetailFragment extends BaseListFragment {

    /**
     * Used as the log tag, and also passed to the listener as the source of a selection.
     */
    public static final String TAG= "RecentDetailFragment";
	private CallHistorySeparatedListAdapter callHistorySeparatedListAdapter;
	/**
	 * Latest cursor from the query callback. The click listener reads rows from it by position.
	 */
	private Cursor myCursor = null;
	private QueryHandler queryHandler; 
	private Context context;
	private ImageView avatar;
	private Button viewContact;
	/**
	 * Contact id taken from the first call log row. A value of 0 or less means the number is not a
	 * known contact.
	 */
	private long _Id;
	/**
	 * "-1" marks that no number was supplied, in which case the initial query is skipped.
	 */
	private String number= "-1";
	/**
	 * Kept in a field so it can be unregistered when the view is destroyed.
	 */
	private PhoenixLogContentObserver phoenixLogContentObserver;
	/**
	 * Left null when the host activity does not implement the interface, because the cast failure
	 * in onAttach is only printed.
	 */
	OnRecentsItemSelectedListener mListener;

	@Override
	public void onDestroyView() {
		if (phoenixLogContentObserver != null) {
			context.getContentResolver().unregisterContentObserver(phoenixLogContentObserver);
			phoenixLogContentObserver = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for the content resolver calls made later, by the observer and by the photo lookup.
		context= inflater.getContext();
		View view= inflater.inflate(R.layout.recent_detail_fragment, container, false);
		avatar=(ImageView)view.findViewById(R.id.detail_avatar);
		viewContact= (Button)view.findViewById(R.id.contact_view);
		viewContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// For an unknown number, open the system's new-contact screen prefilled with the
				// number.
				if(_Id <= 0) {
					
					Intent intent = new Intent(Intent.ACTION_INSERT);
					intent.setType("vnd.android.cursor.dir/contact");
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
					startActivity(intent);					
				}
				else {
					// Looks up the contact row by id. If no row matches, the cursor is closed and
					// the tap does nothing.
					Cursor myCursor = DBWrapper.getInstance().query("contact_names", null, "name_contact_id = ?", new String[] {""+_Id}, null);
					String termination_type = null;
					if(myCursor.moveToFirst()) {
						termination_type = myCursor.getString(myCursor.getColumnIndex("zaldatia"));
						Intent intent=new Intent(getActivity(),ContactCard.class);
						intent.putExtra("contact_id", ""+_Id);
						intent.putExtra("contact_name", myCursor.getString(myCursor.getColumnIndex("name")));
						// Both values are read before closing, and the termination flag below uses
						// the string already copied out.
						myCursor.close();
						// The flag is true only when the "zaldatia" column holds "1", compared
						// without regard to case.
						if(termination_type.equalsIgnoreCase("1")){
							intent.putExtra("termination_type", true);
						}
						else{
							intent.putExtra("termination_type", false);
						}
						startActivity(intent);
					}
					else {
						myCursor.close();
					}
				}
			}
		});
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Starts with no cursor. The query callback supplies one later.
		callHistorySeparatedListAdapter = new CallHistorySeparatedListAdapter(context, null);
		setListAdapter(this.callHistorySeparatedListAdapter);
		// The true flag makes changes to URIs under CONTENT_URI notify the observer as well.
		context.getContentResolver().registerContentObserver(CallLog.PhoenixCallLog.CONTENT_URI, true, phoenixLogContentObserver = new PhoenixLogContentObserver(phoenixLogHanlder));
		queryHandler = new QueryHandler(context, onQueryComplete, true);

		// The number is read only when the host activity, its intent, the extras and the "number"
		// key are all present. Otherwise it stays "-1".
		if(getActivity()!= null && getActivity().getIntent()!= null && getActivity().getIntent().getExtras()!= null && getActivity().getIntent().hasExtra("number")){				
			number=getActivity().getIntent().getExtras().getString("number");
			Logger.i("RecentDetailFragment number: "+number);
		}else{
			Logger.i("something wrong in initiating RecentDetailFragment");
		}
		if(number!= null &&  number.length()>0 && !number.equalsIgnoreCase("-1"))
		{
			// Loads calls to this number, newest first, so the first row in the callback is the
			// most recent call.
			queryHandler.startQuery(1, null, CallLog.PhoenixCallLog.CONTENT_URI, null, "dialed = ?", new String[] { number }, "date desc");
		}
		getListView().setOnItemClickListener(listItemClickListener);
		// The list view and listener are set up before the parent's own handling runs.
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			mListener	= (OnRecentsItemSelectedListener)activity;
		}catch(ClassCastException e){
			e.printStackTrace();
		}
		
	}


	@Override
	public void cursorOnQueryComplete(Cursor cursor) {}

	
	/** ContentObserver for Phoenix updated call logs.
	 * @class     PhoenixLogContentObserver
	 * @purpose   This class watches changes in the Phoenix call log and re-runs the query for the current number when a change is detected.
	 * @extend    {@link ContentObserver}
	 */
	class PhoenixLogContentObserver extends ContentObserver {

		/**
		 * The handler decides the thread on which onChange is delivered.
		 */
		public PhoenixLogContentObserver(Handler handler) {
			super(handler);			
		}

		@Override
		public void onChange(boolean selfChange) {		
			 // Re-runs the query with the current number. Unlike the first query it passes no sort
			 // order, so rows come back in the provider's default order.
			 queryHandler.startQuery(1, null, CallLog.PhoenixCallLog.CONTENT_URI, null, "dialed = ?", new String[] { number }, null);			
		}
		
	}

	/**
	 * Handles no messages. It only gives the observer a handler for its callbacks.
	 */
	private Handler phoenixLogHanlder = new Handler() {

		@Override
		public void handleMessage(Message msg) {

		}
	};
	
	private OnQueryComplete onQueryComplete = new OnQueryComplete() {

		@Override
		public void onUpdateQueryComplete() {}

		@Override
		public void cursorOnQueryComplete(Cursor cursor) {
			// Results that arrive after the fragment is detached are dropped, because getString
			// and view updates need an attached fragment.
			if (isAdded()) {
				myCursor=cursor;
				// Only the first row sets _Id and the button state. A null or empty cursor still
				// reaches the adapter below.
				if(cursor != null && cursor.moveToFirst()) {
					_Id=cursor.getLong(cursor.getColumnIndex("contact_id"));
					if(_Id <= 0) {
						viewContact.setVisibility(View.VISIBLE);
						viewContact.setText(getString(R.string.lbl_add_contact));
						avatar.setBackgroundResource(R.drawable.user_no_image);
						
					}
					else{
					viewContact.setText(getString(R.string.lbl_view_contact));
					viewContact.setVisibility(View.VISIBLE);
					viewContact.setTag(_Id);
					setContactPic(_Id);
					}
				}
				callHistorySeparatedListAdapter.changeCursor(cursor);
			} else {
				Log.d(TAG, "Query completed but fragment not attached");
			}
		}
		
		
		/**
		 * setContactPic
		 * @param _Id
		 * Loads the contact's photo into the avatar view
		 */
		private void setContactPic(long _Id)
		{
			Bitmap bitmap =null;
			try
			{
			   Uri thumbUri=ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, _Id);
		       if (thumbUri != null) {
		           InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), thumbUri);
		           
		           if (input != null) {
		               try {
		                   bitmap = BitmapFactory.decodeStream(input);
		               } finally {
		                   try {
		                       input.close();
		                   } catch (IOException e) {
		                   }
		               }
		           } 
		       } 
		   }
		        catch(OutOfMemoryError e){

		        }
			if(bitmap!= null)
				   avatar.setImageBitmap(bitmap);
		   }
		
	};

	/**
	 * Listen the user click event
	 */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long lv) {
			
			// The clicked position indexes the stored cursor directly. Clicks are ignored until a
			// non-empty cursor has arrived.
			if(myCursor!= null && myCursor.getCount() > 0)
			{
				myCursor.moveToPosition(position);
				String number= myCursor.getString(myCursor.getColumnIndex("dialed"));
				// Reports the tapped row's dialed number, with TAG as the source.
				mListener.onItemSelected(number, TAG);
			}
			
		}
	};
}
