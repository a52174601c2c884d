/*
 * Lets the user tick up to six call quality problems and passes the selection to
 * FeedbackThankScreen. Six checkboxes map by position to six FeedBackOption entries, and each
 * checkbox listener keeps its entry's selected flag in step. onSendFeedbackClicked turns the flags
 * into comma-separated id lists. It shows a toast and stops when nothing is checked; otherwise it
 * starts the thank-you screen for a result. Whatever result comes back, this activity then
 * finishes. Each time the screen resumes, it writes -1 to a stored feedback screen preference.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.landeto.app.data.beans.FeedBackOption;
import com.landeto.app.utils.CallQualityPreference;
import com.landeto.app.utils.Resource;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.widget.SingleLineButton;

import java.util.Vector;

import resource.whitelabel.vender.AppVenderResource;

public class CallQualityOptions extends Activity {
	/**
	 * Position matters here: index 0 to 5 pairs with checkBox_1 to checkBox_6, but the ids sent
	 * are 1, 2, 6, 8, 10 and 12, so ticking the third box reports id 6.
	 */
	private Vector<FeedBackOption> feedBackOptions = new Vector<FeedBackOption>();

	private RelativeLayout option1Container;
	private RelativeLayout option2Container;
	private RelativeLayout option3Container;
	private RelativeLayout option4Container;
	private RelativeLayout option5Container;
	private RelativeLayout option6Container;
	private CheckBox checkBox_1;
	private CheckBox checkBox_2;
	private CheckBox checkBox_3;
	private CheckBox checkBox_4;
	private CheckBox checkBox_5;
	private CheckBox checkBox_6;
	private SingleLineButton btnSendFeedback;

	private boolean save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppVenderResource.layout.call_quality_feedback_options);

		option1Container = (RelativeLayout) findViewById(AppVenderResource.id.option1Container);
		option2Container = (RelativeLayout) findViewById(AppVenderResource.id.option2Container);
		option3Container = (RelativeLayout) findViewById(AppVenderResource.id.option3Container);
		option4Container = (RelativeLayout) findViewById(AppVenderResource.id.option4Container);
		option5Container = (RelativeLayout) findViewById(AppVenderResource.id.option5Container);
		option6Container = (RelativeLayout) findViewById(AppVenderResource.id.option6Container);

		checkBox_1 = (CheckBox) findViewById(AppVenderResource.id.checkbox_1);
		checkBox_2 = (CheckBox) findViewById(AppVenderResource.id.checkbox_2);
		checkBox_3 = (CheckBox) findViewById(AppVenderResource.id.checkbox_3);
		checkBox_4 = (CheckBox) findViewById(AppVenderResource.id.checkbox_4);
		checkBox_5 = (CheckBox) findViewById(AppVenderResource.id.checkbox_5);
		checkBox_6 = (CheckBox) findViewById(AppVenderResource.id.checkbox_6);

		// All six option rows get the same background style value 6 through Resource.
		Resource.setComponentBackground(this, option1Container, 6);
		Resource.setComponentBackground(this, option2Container, 6);
		Resource.setComponentBackground(this, option3Container, 6);
		Resource.setComponentBackground(this, option4Container, 6);
		Resource.setComponentBackground(this, option5Container, 6);
		Resource.setComponentBackground(this, option6Container, 6);

		Resource.setComponentBackground(this, btnSendFeedback, 6);

		// Entries start unselected to match the initially unchecked boxes; only the id and the
		// selection flag are read later in this class.
		feedBackOptions.add(new FeedBackOption(1, "", "", false));
		feedBackOptions.add(new FeedBackOption(2, "", "", false));
		feedBackOptions.add(new FeedBackOption(6, "", "", false));
		feedBackOptions.add(new FeedBackOption(8, "", "", false));
		feedBackOptions.add(new FeedBackOption(10, "", "", false));
		feedBackOptions.add(new FeedBackOption(12, "", "", false));

		// Each listener looks up its entry by a fixed index, so inserting or reordering the adds
		// above changes which id a checkbox reports.
		checkBox_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FeedBackOption feedBackOption = feedBackOptions.get(0);
				feedBackOption.setSelected(isChecked);
			}
		});

		checkBox_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FeedBackOption feedBackOption = feedBackOptions.get(1);
				feedBackOption.setSelected(isChecked);
			}
		});

		checkBox_3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FeedBackOption feedBackOption = feedBackOptions.get(2);
				feedBackOption.setSelected(isChecked);
			}
		});

		checkBox_4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FeedBackOption feedBackOption = feedBackOptions.get(3);
				feedBackOption.setSelected(isChecked);
			}
		});

		checkBox_5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FeedBackOption feedBackOption = feedBackOptions.get(4);
				feedBackOption.setSelected(isChecked);
			}
		});

		checkBox_6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FeedBackOption feedBackOption = feedBackOptions.get(5);
				feedBackOption.setSelected(isChecked);
			}
		});
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // This write of -1 happens on every resume, including when the user returns to this screen
	    // from another one.
	    CallQualityPreference.setCallQualityFeedbackScreen(this, -1);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // A back press sets save to true, and a successful send sets it back to false.
	        save = true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	public void onSendFeedbackClicked(View view) {

		// Ids are collected into two lists, so the ids of every option end up in exactly one of
		// them.
		StringBuffer checked = new StringBuffer();
		StringBuffer unChecked = new StringBuffer();

		for (FeedBackOption option : feedBackOptions) {
			if (option.isSelected()) {
				// The first id is appended bare and later ones with a leading comma; for example,
				// ticking boxes 2 and 4 gives a checked list of 2,8 and an unchecked list of
				// 1,6,10,12.
				checked.append(checked.length() == 0 ? option.getId() : "," + option.getId());
			} else
				unChecked.append(unChecked.length() == 0 ? option.getId() : "," + option.getId());
		}
		// At least one option must be selected before the next screen is opened.
		if (checked.length() > 0) {
			Bundle extras = getIntent().getExtras();
			Intent intent = new Intent(this, FeedbackThankScreen.class);
			// main_feedback_id is copied unchanged from the intent that launched this screen.
			intent.putExtra("main_feedback_id", extras.getString("main_feedback_id"));
			intent.putExtra("checked_options", checked.toString());
			intent.putExtra("unchecked_options", unChecked.toString());
			// Request code 1 is used here, but onActivityResult does not check it.
			startActivityForResult(intent, 1);
			save = false;
		}

		else
			ToastNotificationUtil.showMessageToast(this, getString(AppVenderResource.string.lbl_you_need_to));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The activity finishes regardless of request code, result code or data, so returning from
		// the thank-you screen also closes the options.
		finish();

	}
}
