/*
 * Shows a twelve-key dial pad whose keys type into a number field and report a DTMF key code to
 * the host activity. Each key gets a DialKeyListener bound to the shared EditText and one KeyEvent
 * code; a click inserts that key's character at the cursor, then passes the key code to the host's
 * onSendDtmf. A clear button deletes the character before the cursor. onAttach must run first,
 * because the host activity is cast to SipCallControlStateListener there and the key listeners
 * call it.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.listeners.SipCallControlStateListener;

import resource.whitelabel.vender.AppVenderResource;

public class DialpadFragment extends Fragment {
	
	public static final String TAG = "DialpadFragment";
	/**
	 * All thirteen views are looked up in onCreateView and reused in onActivityCreated, so they
	 * are set only after the view has been inflated.
	 */
	private ImageView btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix, btnSeven, btnEight, btnNine, btnStar, btnHash, btnZero, clearBtn;
	private EditText addressView;
	private SipCallControlStateListener sipCallControlStateListener;
	private Activity context;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(AppVenderResource.layout.dial_pad, container, false);
		// The same EditText instance is handed to every DialKeyListener, so all keys edit one
		// shared field.
		addressView = (EditText) view.findViewById(AppVenderResource.id.toNumberField);
		clearBtn = (ImageView) view.findViewById(AppVenderResource.id.clearBtn);
		btnOne = (ImageView) view.findViewById(AppVenderResource.id.btn_1);
		btnOne.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_1));
		btnTwo = (ImageView) view.findViewById(AppVenderResource.id.btn_2);
		btnTwo.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_2));
		btnThree = (ImageView) view.findViewById(AppVenderResource.id.btn_3);
		btnThree.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_3));
		btnFour = (ImageView) view.findViewById(AppVenderResource.id.btn_4);
		btnFour.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_4));
		btnFive = (ImageView) view.findViewById(AppVenderResource.id.btn_5);
		btnFive.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_5));
		btnSix = (ImageView) view.findViewById(AppVenderResource.id.btn_6);
		btnSix.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_6));
		btnSeven = (ImageView) view.findViewById(AppVenderResource.id.btn_7);
		btnSeven.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_7));
		btnEight = (ImageView) view.findViewById(AppVenderResource.id.btn_8);
		btnEight.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_8));
		btnNine = (ImageView) view.findViewById(AppVenderResource.id.btn_9);
		btnNine.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_9));
		btnZero = (ImageView) view.findViewById(AppVenderResource.id.btn_0);
		btnZero.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_0));
		btnStar = (ImageView) view.findViewById(AppVenderResource.id.btn_star);
		btnStar.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_STAR));
		btnHash = (ImageView) view.findViewById(AppVenderResource.id.btn_hash);
		btnHash.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_POUND));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The clear button works like backspace: it removes the single character just before the
		// cursor or selection start, and does nothing on an empty field or with the cursor at
		// position 0.
		clearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (addressView.length() > 0) {
					int lBegin = addressView.getSelectionStart();
					// getSelectionStart() returns -1 when the field has no selection, so the end
					// of the text is used instead; for "123" that gives 3, and delete(2, 3) leaves
					// "12".
					if (lBegin == -1) {
						lBegin = addressView.getEditableText().length();
					}
					if(lBegin > 0){
						addressView.getEditableText().delete(lBegin-1, lBegin);
					}
				}
			}
		});
		
		// These calls replace the listeners already set in onCreateView with equivalent ones bound
		// to the same field and key codes.
		btnOne.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_1));
		btnTwo.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_2));
		btnThree.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_3));
		btnFour.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_4));
		btnFive.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_5));
		btnSix.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_6));
		btnSeven.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_7));
		btnEight.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_8));
		btnNine.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_9));
		btnZero.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_0));
		btnStar.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_STAR));
		btnHash.setOnClickListener(new DialKeyListener(addressView,KeyEvent.KEYCODE_POUND));
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			context = activity;
			// The cast fails with a ClassCastException when the host activity does not implement
			// the listener interface; it is rethrown with a message naming the activity.
			sipCallControlStateListener = (SipCallControlStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SipCallStateListener");
		}
	}
	
	/**
	 * Binds one key code to the number field; each click both edits the field and sends that key
	 * code.
	 */
	class DialKeyListener implements View.OnClickListener {
		final TextView mAddressView;
		final int mKeyCode;
		DialKeyListener(EditText anAddress, int aKeyCode) {
			this.mKeyCode = aKeyCode;
			this.mAddressView = anAddress;
		}

		public void onClick(View v) {
			int lBegin = mAddressView.getSelectionStart();
			// With no selection the character goes at the end of the text. The insert never
			// replaces a selected range; it goes in at the selection start.
			if (lBegin == -1) {
				lBegin = mAddressView.getText().length();
			}
			if (lBegin >= 0) {
				// KeyEvent.getNumber() maps the key code to its dial character, so KEYCODE_5
				// inserts "5" and KEYCODE_POUND inserts "#".
				KeyEvent lKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						mKeyCode);
				mAddressView.getEditableText().insert(lBegin,
						String.valueOf(lKeyEvent.getNumber()));
				}
			// The DTMF key code is sent on every click, after the field has been updated.
			sipCallControlStateListener.onSendDtmf(mKeyCode);
		}
	}

}
