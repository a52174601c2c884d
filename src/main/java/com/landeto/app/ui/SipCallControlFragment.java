package com.landeto.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.landeto.app.R;
import com.landeto.app.listeners.SipCallControlStateListener;
import com.zaldatia.sip.VSipCall;
import com.zaldatia.sip.VSipManager;

/**
 * The in-call buttons: mute, dial pad, speaker and hold. Each tap is passed to the host activity.
 */
public class SipCallControlFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "SipCallControlFragment";
	private ToggleButton btnMute;
	private ToggleButton btnKeypad;
	private ToggleButton btnSpeaker;
	private ToggleButton btnHold;
	private SipCallControlStateListener sipCallControlStateListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sip_call_controls, container, false);
		btnMute = (ToggleButton) view.findViewById(R.id.btn_call_mute);
		btnKeypad = (ToggleButton) view.findViewById(R.id.btn_call_keypad);
		btnSpeaker = (ToggleButton) view.findViewById(R.id.btn_call_speaker);
		btnHold = (ToggleButton) view.findViewById(R.id.btn_call_hold);
		btnMute.setOnClickListener(this);
		btnKeypad.setOnClickListener(this);
		btnSpeaker.setOnClickListener(this);
		btnHold.setOnClickListener(this);
		return view;
	}

	/**
	 * The toggles start from the call's state, since a retained fragment may come back mid-call.
	 */
	@Override
	public void onResume() {
		super.onResume();
		VSipCall call = sipCallControlStateListener.getActiveCall();
		if (call != null) {
			btnMute.setChecked(call.isMicrophoneMute());
			btnHold.setChecked(call.isHeld());
		}
		btnSpeaker.setChecked(VSipManager.getInstance().isSpeakerModeOn());
	}

	@Override
	public void onClick(View v) {
		if (v == btnMute) {
			sipCallControlStateListener.onMicMuteToggle();
		} else if (v == btnKeypad) {
			sipCallControlStateListener.onSipCallDialpadEvent(btnKeypad.isChecked());
		} else if (v == btnSpeaker) {
			sipCallControlStateListener.onToggleSpeaker();
		} else if (v == btnHold) {
			sipCallControlStateListener.onHoldToggle();
		}
	}

	/**
	 * Called when the audio route changes outside this fragment, e.g. a headset is plugged in.
	 */
	public void updateSpeakerUiToogle(boolean speakerOn) {
		if (btnSpeaker != null) {
			btnSpeaker.setChecked(speakerOn);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			sipCallControlStateListener = (SipCallControlStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SipCallStateListener");
		}
	}
}
