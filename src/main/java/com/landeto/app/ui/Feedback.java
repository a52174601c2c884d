/*
 * Collects a star rating and a text message, checks them, and sends them through a background task
 * that reports back to this activity. onPreExecute shows progress dialog id 1, which
 * onCreateDialog builds. onTaskResult removes that dialog, parses the JSON reply and shows its
 * message, or a generic error, in a dialog whose close button also finishes the activity.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.landeto.app.task.GenericTask;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.ZaldatiaDialog;

import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

public class Feedback extends Activity implements ITaskListener<String> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.feedback);
		final View view = (View) findViewById(AppVenderResource.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(HeaderUtils.HeaderTypes.E_FEEDBACK_SCREEN, view);
		
	}
	
	public void onTopBarBackClicked(View view) {
		finish();
	}
	
	public void onTopBarSearchClicked(View view) {
		
	}
	
	/**
	 * Both fields are required. An empty message shows the give-feedback toast whatever the
	 * rating; only a non-empty message with zero stars shows the rate-first toast. For example,
	 * "ok" with 0 stars hits the second branch, and "ok" with 3 stars is sent.
	 */
	public void onClickSubmitFeedback(View view) {
		
		EditText et = (EditText) findViewById(AppVenderResource.id.id_et_MessageForSupport);
		String message = et.getText().toString().trim();
		
		RatingBar rb = (RatingBar) findViewById(AppVenderResource.id.feedbackrating);
		// Fractional ratings are truncated, so 2.5 stars becomes 2 and anything below one star
		// counts as 0.
		int rating = (int) rb.getRating();
		
		if((message.length() == 0 && rating == 0) || message.length() == 0) {
			ToastNotificationUtil.showMessageToast(this, getString(AppVenderResource.string.please_give_feedback_first));
			
		} else if(rating == 0 && message.length() > 0) {
			ToastNotificationUtil.showMessageToast(this, getString(AppVenderResource.string.please_rate_first));
			
		} else {
			ZaldatiaPreference.getUserInfo(this);
			// The request bundle carries the rating as a string, the trimmed message and an "a"
			// entry from a string resource; GenericTask gets this activity as its listener.
			Bundle data=new Bundle();
			data.putString("rating", rating+"");
			data.putString("message", message);
			data.putString("a", getString(AppVenderResource.string.app_rate_feedback));
			GenericTask svc=new GenericTask(getApplicationContext(),this,data);
			svc.execute();	
		}
	}

	@Override
	public void onPreExecute() {
		showDialog(1);
	}

	/**
	 * When the ResponseCode matches the OK code resource, the text comes from Response.message;
	 * any other code takes Errors.error.message. A non-null task exception, or any exception while
	 * parsing, falls through to the generic processing-error text.
	 */
	@Override
	public void onTaskResult(String t, Exception excep) {
		try {
			removeDialog(1);
			if(excep==null) {
				
				String result=t;
				String message="";
				JSONObject j=new JSONObject(result);
				
				if(j.getString("ResponseCode").equalsIgnoreCase(getString(AppVenderResource.string.srvr_code_ok))) {
					message=j.optJSONObject("Response").optString("message");
				} else {
					JSONObject o=j.optJSONObject("Errors");
					message=o.optJSONObject("error").optString("message");
				}
				showSuccessDialog(message);
				// Returning here skips the fallback dialog below, so each result shows exactly one
				// dialog.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		showSuccessDialog(getString(AppVenderResource.string.error_while_prcessing));
	}


	/**
	 * Used for both server messages and the error text, not only for success.
	 */
	private void showSuccessDialog(String message) {
		final ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);
		TextView t = new TextView(this);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		t.setPadding(10, 10, 10, 10);
		t.setText(message);
		btelDialog.setView(t);
		btelDialog.setSingleButton(getString(AppVenderResource.string.close), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				btelDialog.dismiss();
				finish();
				
			}
		});
		btelDialog.show();
	}
	
	// dialogs
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		switch (id) {
		case 1:
			dialog= ProgressDialog.show(this, getString(AppVenderResource.string.connecting), getString(AppVenderResource.string.please_wait));
			break;
		default:
			dialog=null;
		}
		return dialog;
	}
}
