/*
 * Shows the in-call status screen: contact name and picture, a paid or free label, the call rate,
 * the network type and an elapsed-time chronometer. The host sets the number and free flag through
 * setNumber and showFreeCall before the view is built, because onCreateView reads them once.
 * onAttach requires the host activity to be a SipCallControlStateListener, and onResume asks it
 * for the active call to refresh the rate and timer. onActivityCreated starts a background contact
 * lookup. Its result sets the picture, caches the bitmap for later resumes, and stores the contact
 * name in app preferences under "contactName", which onCreateView reads back.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.ContactData;
import com.landeto.app.listeners.SipCallControlStateListener;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.ContactDataFetcher;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.utils.country.CurrentLocation;
import com.zaldatia.sip.VSipCall;

import resource.whitelabel.vender.AppVenderResource;

public class CallStateFragment extends Fragment {
    public static final String TAG = "CallStateFragment";
    Chronometer elapsedTime;
    TextView callRateView;
    ImageView callSignalIcon;
    private TextView callNetworkType;
    private ImageView contactPicture;
    private TextView tvTxtFree;
    private TextView tvContactName;
    private TextView rateSaperater;
    private View view;
    private String number;
    /**
     * Read only in onCreateView, so changing it after the view exists has no effect on the label.
     */
    boolean showFreeCall = false;
    /**
     * Filled by ContactDataFetchTask so that each onResume after the lookup can redraw the rounded
     * contact picture.
     */
    private Bitmap contactBitmap;
    private SipCallControlStateListener sipCallControlStateListener;

    /**
     * Must be called before onCreateView and onActivityCreated, since the name label and the
     * contact lookup both read this field; if it is null, the name label is set to null text.
     */
    public void setNumber(String number) {
        this.number = number;
        Logger.e(this.number);
    }

    public void showFreeCall(boolean showFreeCall) {
        this.showFreeCall = showFreeCall;
        Logger.e(""+this.showFreeCall);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_state, container, false);
        elapsedTime = (Chronometer) view.findViewById(R.id.call_screen_elapsed_time);
        callRateView = (TextView) view.findViewById(R.id.call_rate_title);
        callNetworkType = (TextView) view.findViewById(R.id.call_type_title);
        rateSaperater = (TextView) view.findViewById(R.id.rate_saperator);
        callSignalIcon = (ImageView) view.findViewById(R.id.call_signal_icon);
        contactPicture = (ImageView) view.findViewById(R.id.iv_contact_pic);
        tvTxtFree = (TextView) view.findViewById(R.id.tv_text_free);


        // The leading space separates the label from the text placed before it in the layout.
        if (!showFreeCall) {
            tvTxtFree.setText(" " + getString(R.string.lbl_paid));
        } else {
            tvTxtFree.setText(" " + getString(R.string.lbl_free));
        }

        this.view = view;
        tvContactName = (TextView) view.findViewById(R.id.tv_name);
        // The echo number gets a label built from the app name; the other two branches both show
        // the raw number.
        if (number != null && number.equalsIgnoreCase(getString(R.string.echo_call_num))) {
            tvContactName.setText(getString(R.string.lbl_echo_call, getString(R.string.app_name)));
        } else if (number != null && number.equalsIgnoreCase(CurrentLocation.getInstance(container.getContext()).getSelectedSN())) {
            tvContactName.setText(number);
        } else {
            tvContactName.setText(number);
        }

        // A stored name replaces the number. Nothing in this class clears the key, so a name saved
        // by an earlier call's lookup is shown until this call's lookup writes its own.
        String name = ZaldatiaPreference.getAppPrefs().getString("contactName", "");
        if (name != null && !name.isEmpty()) {
            tvContactName.setText(name);
        }
        // Checked last so the test and support numbers win over both the number and any stored
        // name, and they are always labelled free.
        if (number != null && number.equalsIgnoreCase(MoreFragment.testCall)) {
            tvContactName.setText("Test Call");
            tvTxtFree.setText(" " + getString(R.string.lbl_free));
        } else if (number != null && number.equalsIgnoreCase(MoreFragment.supportCall)) {
            tvContactName.setText("Northwind Support");
            tvTxtFree.setText(" " + getString(R.string.lbl_free));
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing here at attach, rather than at first use, keeps onResume from running with a
            // host that cannot supply the active call.
            sipCallControlStateListener = (SipCallControlStateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SipCallStateListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sipCallControlStateListener != null) {
            VSipCall call = sipCallControlStateListener.getActiveCall();
            Zaldatia app = (Zaldatia) getActivity().getApplication();
            // Only a non-Wi-Fi SIP network changes the icon and network text; on Wi-Fi or with no
            // network the layout defaults stay.
            if (app.getActiveNetworkForSip() != null
                    && app.getActiveNetworkForSip().getType() != ConnectivityManager.TYPE_WIFI) {
                callSignalIcon.setImageResource(R.drawable.mobile_data);
                callNetworkType.setText(getString(R.string.mobile_data_call));
            }

            // view is set only in onCreateView, so updates wait until the layout exists; any
            // exception is printed and does not stop the resume.
            if (call != null && view != null) {
                try {
                    updateCallInfo(call);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // Picture order: test icon, support icon, then the cached contact bitmap. Before the
        // lookup finishes the bitmap is null and the layout's picture is kept.
        if (number != null && number.equalsIgnoreCase(MoreFragment.testCall)) {
            contactPicture.setImageResource(R.drawable.testcallicon);
        } else if (number != null && number.equalsIgnoreCase(MoreFragment.supportCall)) {
            contactPicture.setImageResource(R.drawable.supporticon);
        } else if (contactBitmap != null)
            contactPicture.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(contactBitmap,
                    BitmapUtils.getResolutionForContactCard(), BitmapUtils.getResolutionForContactCardRadius()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here so getActivity() is non-null when the background lookup asks for the
        // content resolver.
        new ContactDataFetchTask().execute();
    }

    public void updateCallInfo(VSipCall call) throws Exception {
        // A null call only stops the timer; the rate and name are left as they were.
        if (call == null) {
            elapsedTime.stop();
        } else {
            String str = call.getCallRateInfo();
            Log.v("callrate", str + " " + Boolean.toString(call.isSipTerminated()));
            // A rate equal to the "free" string leaves the rate view unchanged; any other rate is
            // shown in orange on a transparent background.
            if (getActivity() != null && !str.equalsIgnoreCase(getString(R.string.free))) {
                callRateView.setTextColor(getActivity().getResources().getColor(R.color.orange));
                callRateView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                callRateView.setText(str);
            }

            // States other than these three leave the chronometer as it is.
            switch (call.getState()) {
                case INCALL:
                    // Update before starting and synchronise the timer.
                    Logger.d("Starting call timer: " + call.getStartTime() + ": " + SystemClock.elapsedRealtime());
                    if (elapsedTime != null) {
                        // Chronometer bases are SystemClock.elapsedRealtime values, so using the
                        // connect start makes the timer show time since connection; calling this
                        // again on a later resume restarts it at the correct offset instead of
                        // zero.
                        elapsedTime.setBase(call.getConnectStart());
                        elapsedTime.start();
                    }
                    break;
                case TERMINATING:
                case TERMINATED:
                    if (elapsedTime != null) {
                        elapsedTime.stop();
                    }
                    break;
            }
        }
    }

    private class ContactDataFetchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the background thread and read in onPostExecute on the main thread.
         */
        volatile ContactData contactData;

        @Override
        protected Void doInBackground(Void... params) {

            // If the fragment is detached, contactData stays null and onPostExecute changes
            // nothing.
            if (getActivity() != null && getActivity().getContentResolver() != null) {
                ContactDataFetcher fetch = new ContactDataFetcher(getActivity().getContentResolver());
                contactData = fetch.getContactData(number);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (contactData != null) {
                if (contactPicture != null && contactData.getPhoto() != null) {
                    // Cached so that onResume can redraw the picture after a pause.
                    contactBitmap = contactData.getPhoto();
                    contactPicture.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(contactBitmap,
                            BitmapUtils.getResolutionForContactCard(), BitmapUtils.getResolutionForContactCardRadius()));
                }
                if (!TextUtils.isEmpty(contactData.getContactName())) {
                    // Saved with a blocking commit so that a view created later for this call
                    // shows the name at once.
                    ZaldatiaPreference.getAppPrefEditor().putString("contactName", contactData.getContactName()).commit();
                    tvContactName.setText(contactData.getContactName());
                } else {
                    // Without a contact name, the phone number from the lookup is shown, and the
                    // test and support labels again override it.
                    tvContactName.setText(contactData.getPhoneNumber());
                    if (number != null && number.equalsIgnoreCase(MoreFragment.testCall)) {
                        tvContactName.setText("Test Call");
                    } else if (number != null && number.equalsIgnoreCase(MoreFragment.supportCall)) {
                        tvContactName.setText("Northwind Support");
                    }
                }
            }
        }

    }

}
