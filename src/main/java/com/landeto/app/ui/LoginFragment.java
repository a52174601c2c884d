/*
 * Fragment holding the login number and password fields. A checkbox switches the password between
 * masked and plain text. The number field takes focus and raises the soft keyboard on resume, and
 * the keyboard is hidden again on pause. The number hint is built with the app name.
 */
package com.landeto.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import resource.whitelabel.vender.AppVenderResource;

public class LoginFragment extends Fragment {
	public static final String TAG = "LoginFragment";
	private EditText number;
	private EditText pass;
	private CheckBox showPass;
	/**
	 * Shared by onCreateView and the checkbox listener, so it is created in onCreate, before the
	 * views exist.
	 */
	private PasswordTransformationMethod passwordTransformationMethod;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		passwordTransformationMethod = new PasswordTransformationMethod();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Context context = inflater.getContext();
		View view = inflater.inflate(AppVenderResource.layout.login_fragment,
				container, false);
		number = ((EditText) view
				.findViewById(AppVenderResource.id.login_number));
		pass = ((EditText) view.findViewById(AppVenderResource.id.password_etxt));
		showPass = (CheckBox) view
				.findViewById(AppVenderResource.id.show_pass_cbox);
		// The password starts masked, matching the checkbox starting unchecked as far as this code
		// sets it.
		pass.setTransformationMethod(passwordTransformationMethod);
		showPass.setOnCheckedChangeListener(showPassChangeListener);
		final String app_name = context.getString(AppVenderResource.string.app_name); 
		// The hint string is formatted with the app name as its argument.
		number.setHint(context.getString(AppVenderResource.string.m_num_login_desc,app_name));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Focus goes to the number field first, so the soft keyboard requested next opens for that
		// field.
		number.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(number, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hides the keyboard the fragment raised so it does not stay open after the fragment is
		// paused.
		number.clearFocus();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(number.getWindowToken(), 0);
	}

	private CompoundButton.OnCheckedChangeListener showPassChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				// A null transformation shows the password as typed.
				pass.setTransformationMethod(null);
			} else
				pass.setTransformationMethod(passwordTransformationMethod);
			// Moves the cursor to the end of the password after the display mode changes.
			pass.setSelection(pass.getText().length());
		}
	};
}
