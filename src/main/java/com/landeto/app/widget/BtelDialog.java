/*
 * Builds a title-less dialog from a fixed layout whose content area, list and button bar are
 * filled in by chained setters. The constructor sizes the window to 90% of the display width and
 * wraps its height. The list and the button bar sit in ViewStubs that are inflated when first
 * needed: setAdapter inflates the list, while setButton or enableDonotShowMessageAgainView
 * inflates the bar. List rows and buttons report clicks to a DialogInterface.OnClickListener, with
 * this dialog as the source. An optional checkbox stores its state in default shared preferences
 * under a key the caller supplies.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.app.R;

public class BtelDialog extends Dialog {
	private LinearLayout mainView;
	private View bottomView;
	private ListView listView;
	SharedPreferences settings;

	public BtelDialog(Activity context) {
		super(context, R.style.dialogTheme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.btel_dialog);
		mainView = (LinearLayout) findViewById(R.id.dialog_main_view);
		Display display = context.getWindowManager().getDefaultDisplay();
		int width = display.getWidth(); // deprecated
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		// For example, a 720-pixel-wide display gives a 648-pixel dialog; the int cast drops any
		// fraction.
		lp.width = (int)(width * 0.9);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

	}

	/**
	 * These title and icon overloads return this for chaining and leave the dialog unchanged.
	 */
	public BtelDialog setTitle(String s) {
		return this;
	}

	public BtelDialog setTitle(Spanned s) {
		return this;
	}

	public BtelDialog setIcon(int i) {
		return this;
	}

	public BtelDialog setIcon(Drawable d) {
		return this;
	}

	public void setHeaderInCenter() {

	}

	/**
	 * Shows the content area and appends v. Repeated calls stack views rather than replacing
	 * earlier ones.
	 */
	public BtelDialog setView(View v) {
		mainView.setVisibility(View.VISIBLE);
		mainView.addView(v);
		return this;
	}

	public BtelDialog setAdapter(ListAdapter adapter,
			final android.content.DialogInterface.OnClickListener listener) {
		// A ViewStub can be inflated only once, so the inflated ListView is kept and reused by
		// later calls.
		if (listView == null) {
			listView = (ListView) inflateView(R.id.list_stub,
					R.id.dialog_list_view);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listener != null) {
					// The clicked row's position is passed as the which argument.
					listener.onClick(BtelDialog.this, (int) position);
				}

			}
		});

		return this;
	}

	public BtelDialog setLeftButton(String title,
			final android.content.DialogInterface.OnClickListener listener) {

		int bg = -1;
		// Below API 11 the left button gets a selector drawable. From API 11 on, bg stays -1 and
		// setButton keeps the layout's own background.
		if (android.os.Build.VERSION.SDK_INT < 11)
			bg = R.drawable.dialog_button_right_selector;
		return setButton(listener, title, R.id.tv_copy_btn, bg);
	}

	public BtelDialog setRightButton(String title,
			final android.content.DialogInterface.OnClickListener listener) {

		int bg = -1;
		if (android.os.Build.VERSION.SDK_INT < 11)
			bg = R.drawable.dialog_button_left_selector;
		return setButton(listener, title, R.id.right_button, bg);

	}

	public BtelDialog setSingleButton(String title,
			final android.content.DialogInterface.OnClickListener listener) {
		// Uses the same view as the left button, but always applies the single-button selector.
		return setButton(listener, title, R.id.tv_copy_btn,
				R.drawable.dialog_button_single_selector);
	}

	public void enableDonotShowMessageAgainView(boolean status,
			final String key) {

		// Reads and writes the app's default preferences, so the key is visible to any code that
		// reads those defaults.
		settings = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		bottomView = inflateView(R.id.bottom_stub, R.id.control_buttons);
		LinearLayout doNotShowMsgLayout = (LinearLayout) bottomView.findViewById(R.id.donot_show_dialog_msg_layout);

		final CheckBox doNotShowMsgCheckBox = (CheckBox) doNotShowMsgLayout
				.findViewById(R.id.checkbox);

		doNotShowMsgCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// commit writes synchronously, so the choice is saved on each toggle
							// and needs no save when the dialog closes.
							settings.edit().putBoolean(key, true).commit();
						} else {
							settings.edit().putBoolean(key, false).commit();
						}
					}
				});

		// status only controls whether the checkbox row is visible; the listener is attached
		// either way.
		int visibilty = View.GONE;
		if (status) {
			visibilty = View.VISIBLE;
		}

		doNotShowMsgLayout.setVisibility(visibilty);
	}

	private BtelDialog setButton(
			final android.content.DialogInterface.OnClickListener listener,
			String title, int id, int backgroudRes) {
		// The button bar is inflated on first use; later buttons reuse it.
		if (bottomView == null)
			bottomView = inflateView(R.id.bottom_stub, R.id.control_buttons);
		TextView txtBtn = (TextView) bottomView.findViewById(id);
		txtBtn.setText(title);
		txtBtn.setVisibility(View.VISIBLE);
		// Values of zero or less, such as -1, keep the background set in the layout.
		if (backgroudRes > 0)
			txtBtn.setBackgroundResource(backgroudRes);
		txtBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (listener != null) {
					// Every button reports which = 1, so each button needs its own listener to be
					// told apart.
					listener.onClick(BtelDialog.this, 1);
				}
			}
		});
		return this;
	}

	/**
	 * Inflating replaces the stub in the view hierarchy with its layout and returns the new root
	 * view.
	 */
	private View inflateView(int stubId, int realId) {
		ViewStub viewStub = (ViewStub) findViewById(stubId);
		View v = viewStub.inflate();
		return v;
	}
}
