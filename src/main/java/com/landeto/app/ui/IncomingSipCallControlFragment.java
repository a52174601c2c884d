/*
 * Shows the incoming SIP call screen with the caller's name and picture, and passes answer and
 * reject taps to the host activity. The caller must call setNumber before the view is created,
 * because onCreateView reads number to choose the first label. A background lookup then fills in
 * the contact photo and name. It saves the name in app preferences, and onCreateView later prefers
 * that saved name over the number. onResume reapplies the cached photo whenever a lookup has
 * already found one.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.ContactData;
import com.landeto.app.listeners.SipCallControlStateListener;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.ContactDataFetcher;
import com.landeto.app.utils.Resource;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.country.CurrentLocation;

public class IncomingSipCallControlFragment extends Fragment{
	public static final String TAG = "IncomingSipCallControlFragment";
	private ImageView btnAnswerCall;
	private ImageView btnRejectCall;
	/**
	 * Caller number supplied through setNumber; it is also the key for the contact lookup in
	 * ContactDataFetchTask.
	 */
	private String number;
	private TextView tvName;
	private ImageView ivContactPic;
	/**
	 * Set only when the lookup returns a photo; it stays null otherwise, so onResume skips
	 * redrawing.
	 */
	private Bitmap contactBitmap;
	private SipCallControlStateListener sipCallControlStateListener;
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.incoming_sip_call_control_fragment, container,false);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		ivContactPic=(ImageView)view.findViewById(R.id.iv_contact_pic);
		btnAnswerCall = (ImageView) view.findViewById(R.id.btn_answer_call);
		btnRejectCall = (ImageView) view.findViewById(R.id.btn_reject_call);
		// The echo-test number is matched case-insensitively against a string resource and gets
		// the app label and icon instead of a contact. Every other number, including null, shows
		// the raw number.
		if (number != null && number.equalsIgnoreCase(getString(R.string.echo_call_num))) {
				tvName.setText(getString(R.string.lbl_echo_call,getString(R.string.app_name)));
				ivContactPic.setImageResource(R.drawable.app_icon);
		} else if(number != null && number.equalsIgnoreCase(CurrentLocation.getInstance(container.getContext()).getSelectedSN())){
			 tvName.setText(number);
		}else {
			 tvName.setText(number);
		}
		// The last name stored by ContactDataFetchTask replaces whatever label was chosen above.
		// The empty default leaves that label unchanged.
		final String contactName = ZaldatiaPreference.getAppPrefs().getString("contactName", "");
		if(contactName !=null && contactName.isEmpty() == false){
			tvName.setText(contactName);
		}
	return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		btnRejectCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sipCallControlStateListener.onCallEndClicked(true);
			}});
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// On medium-density or lower screens, the answer button's height is set to the pixel
		// height of the reject drawable.
		if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			LayoutParams params = btnAnswerCall.getLayoutParams();
			params.height = Resource.getResourceHeight(getActivity(),R.drawable.reject_btn);
		}
		btnAnswerCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sipCallControlStateListener.onSipCallControlMenu();
			}
		});
		// Started here, after the views exist, so that onPostExecute can write into tvName and
		// ivContactPic.
		new ContactDataFetchTask().execute();
	}

	private class ContactDataFetchTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Written on the background thread and read on the UI thread in onPostExecute.
		 */
		volatile ContactData contactData;
		@Override
		protected Void doInBackground(Void... params) {
			// If the fragment is detached, contactData stays null and onPostExecute changes
			// nothing.
			if (getActivity() != null) {
				ContactDataFetcher contactDataFetcher=new ContactDataFetcher(getActivity().getContentResolver());
				contactData=contactDataFetcher.getContactData(number);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(contactData!=null){
				if(ivContactPic!=null && contactData.getPhoto()!=null)
				{
					contactBitmap=contactData.getPhoto();
					ivContactPic.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(contactBitmap, BitmapUtils.getResolutionForContactCard() ,BitmapUtils.getResolutionForContactCardRadius()));
				}
				// A non-empty name is persisted under "contactName" for the next onCreateView.
				// Otherwise the number returned by ContactData is shown.
				if(!TextUtils.isEmpty(contactData.getContactName())){
					ZaldatiaPreference.getAppPrefEditor().putString("contactName", contactData.getContactName()).commit();
					tvName.setText(contactData.getContactName());
			}else{
				tvName.setText(contactData.getPhoneNumber());
			}
		}
	}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; a failed cast is rethrown with a
			// readable message.
			sipCallControlStateListener = (SipCallControlStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SipCallStateListener");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(contactBitmap!=null)
			ivContactPic.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(contactBitmap, BitmapUtils.getResolutionForContactCard(), BitmapUtils.getResolutionForContactCardRadius()));

	}
}
