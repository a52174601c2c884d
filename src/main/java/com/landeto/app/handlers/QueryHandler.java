/*
 * Runs content-resolver queries and updates off the calling thread through AsyncQueryHandler and
 * hands the results to an OnQueryComplete callback. Callers start work with one of the token
 * constants. Cursors from the call history, message info and message history queries are passed
 * on, while update completion is reported without its row count. An optional progress dialog is
 * shown at construction and dismissed when any query or update completes.
 */
package com.landeto.app.handlers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

import com.landeto.app.interfaces.OnQueryComplete;
import com.landeto.app.ui.BaseListView;

import resource.whitelabel.vender.AppVenderResource;

public final class QueryHandler extends AsyncQueryHandler {
	/**
	 * Required: both completion methods call it without a null check.
	 */
	private OnQueryComplete  onQueryComplete;
	private ProgressDialog progressDialog;
	private Activity activity;
	private BaseListView baseListView;
	
	/**
	 * Tokens that callers pass to startQuery or startUpdate; only the three query tokens are
	 * routed in onQueryComplete, and onUpdateComplete ignores the token entirely.
	 */
	public static final int MESSAGE_INFO_QUERY_TOKEN =2;
	public static final int CALL_HISTORY_QUERY_TOKEN = 1;
	public static final int MESSAGE_HISTORY_TOKEN = 3;
	public static final int UPDATE_CALL_HISTORY_SEEN_FEILD_TOKEN = 4;
	public static final int UPDATE_MESSAGE_HISTORY_UNREAD_COUNT_TOKEN = 5;
	
	/**
	 * The dialog is shown immediately, so it stays up until a completion callback or an explicit
	 * dismissProgressDialog call.
	 */
	public QueryHandler(Activity pActivity, OnQueryComplete query, boolean isShowProgressBar) {
		super(pActivity.getContentResolver());
		activity = pActivity;
		onQueryComplete = query;
		if (isShowProgressBar) {
			progressDialog = new ProgressDialog(pActivity);
			progressDialog.setMessage(pActivity.getString(AppVenderResource.string.str_loading));
			progressDialog.show();
		}
	}
	
	public QueryHandler(Context context, OnQueryComplete query, boolean isShowProgressBar) {
		super(context.getContentResolver());
		// Throws ClassCastException if the context is not an Activity.
		activity = (Activity) context;
		onQueryComplete = query;
		if (isShowProgressBar) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(AppVenderResource.string.str_loading));
			progressDialog.show();
		}
	}
	
	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		super.onUpdateComplete(token, cookie, result);
		onQueryComplete.onUpdateQueryComplete();
		dismissProgressDialog();
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		
		// The callback receives the cursor only for tokens 1, 2 and 3; with any other token, the
		// dialog is still dismissed.
		switch (token) {
		case CALL_HISTORY_QUERY_TOKEN:
		case MESSAGE_INFO_QUERY_TOKEN:
		case MESSAGE_HISTORY_TOKEN:
			onQueryComplete.cursorOnQueryComplete(cursor);
			break;
		}
		
		dismissProgressDialog();

	}

	/**
	 * Safe to call repeatedly; any exception from dismiss is caught and printed so a completion
	 * callback cannot fail because of the dialog.
	 */
	public void dismissProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
