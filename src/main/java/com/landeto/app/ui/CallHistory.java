/*
 * Shows the call log grouped into one row per number, newest first, under a header that shows
 * either a package name with its expiry or a plain balance. onCreate binds an empty adapter and
 * starts an asynchronous query through QueryHandler. cursorOnQueryComplete stores the returned
 * cursor and swaps it into the adapter, and a content observer on the same URI reruns the query on
 * every change. Row taps and long-press deletes read from that shared cursor and put its position
 * back afterwards. The header is filled from the balance cached on the application object on each
 * resume, and again whenever the host pushes new data through updatePackage.
 */
package com.landeto.app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.CheckBalanceResponse;
import com.landeto.app.handlers.QueryHandler;
import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.providers.CallLog;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.Resource;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.widget.ActionItem;
import com.landeto.app.widget.CallHistorySeparatedListAdapter;
import com.landeto.app.widget.ZaldatiaDialog;

/**
 * Implements OnQueryComplete to receive query results, and PackageListener so the host activity
 * can push balance data into the header.
 */
public class CallHistory extends BaseListView 
						 implements AdapterView.OnItemLongClickListener, OnQueryComplete, ZaldatiaMain.PackageListener{
	/**
	 * Extra key under which fireCallInfoIntent passes the row's name to PromptOnCallActivity.
	 */
	public static final String NAME_KEY = "name_key";
	
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	
	private TextView packageView;
	private TextView expiryView;
	private TextView balanceView;
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog for the clear-all confirmation.
	 */
	private static final int DIALOG_DELETE_CALL_HISTORY_ALL = 100;
	
	private LinearLayout historyHeaderLayout;
	private CallHistorySeparatedListAdapter callHistorySeparatedListAdapter;
	private PhoenixLogContentObserver phoenixLogContentObserver;
	private QueryHandler queryHandler;
	
	private ActionItem broadcast_sms_action_item;
	private ActionItem addActionItem;
	private ActionItem searchActionItem;
	private RelativeLayout actionItemContainer;
	/**
	 * Latest cursor from cursorOnQueryComplete, and null until the first query returns; the click
	 * handlers move it to the tapped row and then restore its position.
	 */
	private Cursor cursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		
		addActionItem = (ActionItem)findViewById(R.id.add_action_item);
		actionItemContainer = (RelativeLayout)findViewById(R.id.action_item_container);
		searchActionItem = (ActionItem)findViewById(R.id.search_action_item);
		broadcast_sms_action_item = (ActionItem)findViewById(R.id.broadcast_sms_action_item);
		
		packageView = (TextView)findViewById(R.id.package_view);
		expiryView = (TextView)findViewById(R.id.expiry_time);
		balanceView = (TextView)findViewById(R.id.balance_view);
		
		Resource.setViewBackground(this, actionItemContainer, R.drawable.small_bar);
		
		// The shared action bar's add, search and broadcast items are hidden on this screen.
		addActionItem.setVisibility(View.GONE);
		searchActionItem.setVisibility(View.GONE);
		broadcast_sms_action_item.setVisibility(View.GONE);
		
        // Starts with a null cursor, so the list stays empty until the asynchronous query hands a
        // cursor to cursorOnQueryComplete.
        callHistorySeparatedListAdapter = new CallHistorySeparatedListAdapter(this, null);
	    setListAdapter(callHistorySeparatedListAdapter);	    
	    
	    // Each row stands for a whole group of calls to one number, so the Delete choice passes
	    // only the row's number to deleteCallHistory. The position used is the one captured when
	    // the long press happened.
	    this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.dialog_list_item, 
						new String[]{getString(R.string.lbl_delete)});

				final ZaldatiaDialog btelDialog = new ZaldatiaDialog(CallHistory.this);
				btelDialog.setTitle(CallHistory.this.getString(R.string.lbl_select_an_action)).setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The cursor is shared with the adapter, so its position is saved before
						// the lookup and restored after it.
						int orignalPosition = cursor.getPosition();
						cursor.moveToPosition(position);	
						String number = cursor.getString(cursor.getColumnIndex("number"));
						ServiceFactory.getInstance().getLogContentService().deleteCallHistory(CallHistory.this, number);
						cursor.moveToPosition(orignalPosition);
						dialog.dismiss();
					}
				}).show();
				
				return true;
			}
		});
	    
	    
	    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(101);	
		
		// Registered before the first query so no change is missed; onChange runs on the looper of
		// phoenixLogHanlder.
		getContentResolver().registerContentObserver(CallLog.PhoenixCallLog.CONTENT_URI, 
				true, 
				(phoenixLogContentObserver = new PhoenixLogContentObserver(phoenixLogHanlder)));	
		
		// Besides running queries, this field gates onPause: the seen update runs only once it has
		// been created.
		queryHandler = new QueryHandler(this, this, true);
		
		// The selection closes the WHERE clause early to group the log by number
		queryHandler.startQuery(1, 
				null, 
				CallLog.PhoenixCallLog.CONTENT_URI,
				CallLog.PhoenixCallLog.projection, "1=1) GROUP BY (number", null, 			          
		        "date desc");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The cached balance may be null, and setPackageAndBalance then shows the not-available
		// label.
		setPackageAndBalance(((Zaldatia)this.getApplicationContext()).getBalance());		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Uses the dialed column and falls back to number only when dialed is null or empty. For
		// example, a row with an empty dialed value and number 5551234 opens the prompt for
		// 5551234.
		int orignalPosition = cursor.getPosition();
		cursor.moveToPosition(position);	
		String number = cursor.getString(cursor.getColumnIndex("dialed"));
        if(number == null || number.length() == 0)
        	number = cursor.getString(cursor.getColumnIndex("number"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        
        fireCallInfoIntent(name, number);
        
        cursor.moveToPosition(orignalPosition);
	}	
	
	/**
	 * With no response, or no package name, only the balance line is shown, holding the response's
	 * balance text or the not-available label; otherwise the package and expiry lines replace it.
	 */
	private void setPackageAndBalance(CheckBalanceResponse checkBalanceResponse) {
		if(checkBalanceResponse == null || checkBalanceResponse.getPackageName() == null)
		{
			balanceView.setVisibility(View.VISIBLE);
			packageView.setVisibility(View.GONE);
			expiryView.setVisibility(View.GONE);
			balanceView.setText((checkBalanceResponse != null ? 
					checkBalanceResponse.getBalanceResponse()
					: getString(R.string.lbl_balance_na)));
			return;
		}
		
		packageView.setVisibility(View.VISIBLE);
		expiryView.setVisibility(View.VISIBLE);
		balanceView.setVisibility(View.GONE);
		
		// A null name already returned above, so only an empty package name reaches the else
		// branch, which puts the balance text in the package line.
		if(checkBalanceResponse.getPackageName() != null && checkBalanceResponse.getPackageName().length() > 0)
			packageView.setText(checkBalanceResponse.getPackageName());
		else
			packageView.setText(checkBalanceResponse.getBalanceResponse());
		expiryView.setText(getString(R.string.pckg_expiry, checkBalanceResponse.getExpiryDate()));
	}
	
	public void onRightActionButtonClicked(View view) {
	}
	
	private void fireCallInfoIntent(String name, String number)
	{
		// Without a data plan only a toast is shown and no activity starts.
		if(NetworkUtils.isDataPlanAvailable()){
			Intent intent = new Intent(this, PromptOnCallActivity.class);
			intent.putExtra(NAME_KEY, name);
			intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
			startActivity(intent);
		}else{
			ToastNotificationUtil.showMessageToast(this, getString(R.string.gprs_wifi_not_available));
		}			
	}
	
	/**
	 * Only supplies a looper for the content observer; it ignores every message.
	 */
	private Handler phoenixLogHanlder = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			
		}
	};
	
	/**
	 * On each change it refreshes the host's missed-call count and reruns the grouped query, whose
	 * result replaces the adapter's cursor in cursorOnQueryComplete.
	 */
	class PhoenixLogContentObserver extends ContentObserver
	{
		public PhoenixLogContentObserver(Handler handler) 
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) 
		{
			// getParent() is null when this activity is not hosted inside ZaldatiaMain, and the
			// missed-call count is then skipped.
			ZaldatiaMain zaldatiaMain = (ZaldatiaMain)CallHistory.this.getParent();
			if(zaldatiaMain != null)
				zaldatiaMain.updateMissedCallCount();
			
			queryHandler.startQuery(1,
					null, 
					CallLog.PhoenixCallLog.CONTENT_URI,
					CallLog.PhoenixCallLog.projection, "1=1) GROUP BY (number", null, 			          
			         "date desc");
		}
	}
	
	@Override
	public void cursorOnQueryComplete(Cursor cursor) {
		// Kept so the click handlers read the same rows the list is showing.
		this.cursor = cursor;
		callHistorySeparatedListAdapter.changeCursor(cursor);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops requeries once the activity is gone; the last cursor delivered is closed here.
		getContentResolver().unregisterContentObserver(phoenixLogContentObserver);
		if(cursor != null)
			cursor.close();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, not only when finishing: a separate handler marks all rows with
		// seen=0 as seen, and dismissProgressDialog is called right after the update starts.
		if(queryHandler != null){
			QueryHandler updateQueryHandler = new QueryHandler(this, this, false);
			
			ContentValues cv =  new ContentValues();
			cv.put("seen", true);			
			updateQueryHandler.startUpdate(4, null, CallLog.PhoenixCallLog.CONTENT_URI, cv, "seen=0", null);
			updateQueryHandler.dismissProgressDialog();
		}
	}
	
	private static final int MENU_ITEM_DELETE = 0; 
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {		
 		boolean result = false; 
		// Only the clear-log item is handled here; every other id goes to the superclass.
		switch(item.getItemId())
		{
			case R.id.item_clear_call_log:
				showDialog(DIALOG_DELETE_CALL_HISTORY_ALL);
				result = true;
				break;
			default:
			result = super.onMenuItemSelected(featureId, item);
		}
		
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.call_history_menu, menu);
		return true;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;

		switch(id)
		{
			// The Yes button asks the log content service to delete the whole history, with no
			// number given; both buttons dismiss through the same dialog id.
			case DIALOG_DELETE_CALL_HISTORY_ALL:
				dialog = new AlertDialog.Builder(this).			
				setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
				{						
					public void onClick(DialogInterface dialogInterface, int which) {

						ServiceFactory.getInstance().getLogContentService().deleteCallHistory(CallHistory.this);
						
						dismissDialog(DIALOG_DELETE_CALL_HISTORY_ALL);
					}
				}).
				setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
				{	
					public void onClick(DialogInterface dialogInterface, int which) 
					{
						dismissDialog(DIALOG_DELETE_CALL_HISTORY_ALL);						
					}
				}).
				setTitle(getString(R.string.clear_call_history_title)).
				setMessage(getString(R.string.clear_call_history_confirmation)).
				show();
				break;
			default:
			dialog = super.onCreateDialog(id);	
		}
		
		return dialog;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}		
	
	/**
	 * Uses the same null-host guard as the observer before refreshing the missed-call count.
	 */
	public void onUpdateQueryComplete() {
		ZaldatiaMain zaldatiaMain = (ZaldatiaMain)CallHistory.this.getParent();
		if(zaldatiaMain != null)
			zaldatiaMain.updateMissedCallCount();
	}
	
	/**
	 * PackageListener callback through which the host pushes new balance data into the header.
	 */
	public void updatePackage(CheckBalanceResponse checkBalanceResponse) {
		setPackageAndBalance(checkBalanceResponse);		
	}
}
