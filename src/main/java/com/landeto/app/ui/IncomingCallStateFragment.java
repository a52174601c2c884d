/*
 * Shows the incoming-call state layout and requires its host activity to act as its
 * SipCallControlStateListener.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landeto.app.listeners.SipCallControlStateListener;

import resource.whitelabel.vender.AppVenderResource;

public class IncomingCallStateFragment extends Fragment {
	public static final String TAG = "IncomingCallStateFragment";

	/**
	 * Set in onAttach to the host activity.
	 */
	private SipCallControlStateListener sipCallControlStateListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(AppVenderResource.layout.incoming_call_state, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the listener fails here with a ClassCastException naming
		// the activity, so the problem shows when the fragment is attached rather than at first
		// use.
		try {
			sipCallControlStateListener = (SipCallControlStateListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SipCallStateListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
