/*
 * Fragment showing a sign-up button and a login button that act as a two-way toggle. The host
 * activity must implement SignUpLoginButtonsListener; each click first notifies the host and then
 * turns the pressed button green and the other grey.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import resource.whitelabel.vender.AppVenderResource;

public class LoginSignUpButtonsFragment extends Fragment {
	SignUpLoginButtonsListener signUpLoginButtonsListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				AppVenderResource.layout.login_signup_buttons_fragment,
				container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails at attach time with an exception
			// naming the activity, not later on a click.
			signUpLoginButtonsListener = (SignUpLoginButtonsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SignUpLoginButtonsListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The buttons are looked up through the activity rather than this fragment's view. This
		// runs in onActivityCreated, when the activity's view hierarchy is in place.
		final Button signUpButton = (Button) getActivity().findViewById(
				AppVenderResource.id.btnShowSignUpFragment);
		final Button loginButton = (Button) getActivity().findViewById(
				AppVenderResource.id.btnShowLoginFragment);
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUpLoginButtonsListener.onSignUpButtonPressed();
				// The pressed button's left-curve drawable and the other's right-curve drawable
				// keep the pair's rounded outer edges whichever one is selected.
				signUpButton.setBackgroundDrawable(getActivity().getResources()
						.getDrawable(
								AppVenderResource.drawable.green_button_left_curve));
				loginButton.setBackgroundDrawable(getActivity().getResources()
						.getDrawable(
								AppVenderResource.drawable.grey_button_right_curve));
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUpLoginButtonsListener.onLoginButtonPressed();
				loginButton.setBackgroundDrawable(getActivity().getResources()
						.getDrawable(
								AppVenderResource.drawable.green_button_right_curve));
				signUpButton.setBackgroundDrawable(getActivity().getResources()
						.getDrawable(
								AppVenderResource.drawable.grey_button_left_curve));
			}
		});
	}
}
