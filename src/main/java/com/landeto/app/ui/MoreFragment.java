/*
 * Builds the More tab as a vertical list of eight tappable rows and routes each tap to a screen or
 * a call. Each row pairs a label with an icon and is followed by a divider image. The rows are
 * added in onActivityCreated into the container found in onCreateView, so that view must exist
 * first. The test-call and support rows go through makeTestCall, which applies a network rule,
 * registers a broadcast receiver and launches the call screen, or else opens an email intent. The
 * receiver shows a help dialog when it is told SIP registration failed, and onDestroy unregisters
 * it.
 */
package com.landeto.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaUtil;
import com.zaldatia.sip.SipCallTerminationType;

import resource.whitelabel.vender.AppVenderResource;

/**
 * MoreFragment represents the fragment that is shown on the tab
 * corresponding to More item on the ActionBar
 */
public class MoreFragment extends Fragment {
	
	public static final String TAG = "MoreFragment";
	 //numbers for test call
    public static String testCall ="3246";
    /**
     * Dialed for the support row through the same makeTestCall path as the test-call number.
     */
    public static String supportCall ="mob111";
    /**
     * Application context set in onActivityCreated and used to build every navigation intent in
     * the click handler.
     */
    Context getAppContext;
	private LinearLayout llMoreMainLayout;
    /**
     * Row labels in display order; each index must match the same index in MORE_ITEMS_IMAGE_IDs
     * and the switch case of that number in the click handler, so reordering one means reordering
     * all three.
     */
    int [] MORE_ITEMS_TEXT = {
    R.string.lbl_my_account_a,
	R.string.lbl_buy_package,
	R.string.lbl_share_landeto_number,
	R.string.lbl_show_tour,
	R.string.lbl_app_settings,
	R.string.lbl_make_test_call,
	R.string.lbl_contact_support,
	R.string.lbl_about_landeto_a
	
	};
       
    /**
     * Icons read with the same index as MORE_ITEMS_TEXT; this array must be at least as long, or
     * building the rows throws.
     */
    int [] MORE_ITEMS_IMAGE_IDs = {
	    R.drawable.my_account,
		R.drawable.buy_package,
		R.drawable.share_my_number,
		R.drawable.show_tour,
		R.drawable.app_settings,
		R.drawable.make_call,
		R.drawable.contact_support,
		R.drawable.about_landeto
		};
     
    
	public MoreFragment() {
    }

	@Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {

         View rootView = inflater.inflate(R.layout.more_screen, container, false);
         // Kept so onActivityCreated, which runs after this view is created, can append the rows
         // to it.
         llMoreMainLayout = (LinearLayout)rootView.findViewById(R.id.ll_more_main_layout);
         return rootView;
     }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getAppContext =  getActivity().getApplicationContext();
		 LayoutInflater inflator = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//showing view for each item
	    for (int i = 0; i < MORE_ITEMS_TEXT.length; i++) 
	    {
			// Inflated without a parent, so layout parameters on the item layout's root are
			// dropped and the LinearLayout's defaults apply when it is added.
			View itemView = inflator.inflate(R.layout.more_section_item, null);
			 TextView itemName = (TextView) itemView.findViewById(R.id.tv_item_name);
			 ImageView itemIcon = (ImageView) itemView.findViewById(R.id.iv_item_icon);
			 itemName.setText(MORE_ITEMS_TEXT[i]);
			 itemIcon.setImageResource(MORE_ITEMS_IMAGE_IDs[i]);
			 llMoreMainLayout.addView(itemView);
			 // A divider is added after every row, the last one included.
			 ImageView view=new ImageView(getActivity().getApplicationContext());
				view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				view.setImageResource(R.drawable.dialog_line_seperator);
				llMoreMainLayout.addView(view);
			 // Copied into a final local so each listener keeps its own row's index; for example
			 // the sixth row keeps 5 and calls makeTestCall with testCall.
			 final int currentIndex = i;
			 	itemView.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
				{
					 switch (currentIndex) 
					 {
		                case 0:
		                	  Intent myAccountIntent  = new Intent(getAppContext , MyAccount.class);
		                 	  startActivity(myAccountIntent);
		                	break;
		                	  
		                case 1:
		                	  Intent rechargeMeIntent = new Intent(getAppContext , BuyPackageScreen.class);
		                	  startActivity(rechargeMeIntent);
		                  	break;
		
		                case 2:
		                   // The extra tells the invite screen it was opened from this tab.
		                   Intent shareMyNumberIntent = new Intent(getAppContext , InviteFriendSelectionScreen.class)
		                   .putExtra(IntentExtraKeys.EXTRA_FROM_MORE_FRAGMENT, true);
		             	   startActivity(shareMyNumberIntent);
		                    
		                	break;
		                    
		                case 3:
		                	Intent tourIntent = new Intent(getAppContext , TourScreen.class);
		             	   startActivity(tourIntent);
		                    
		                	break;
		                case 4:
		                	Intent settingsIntent = new Intent(getAppContext , Settings.class);
		             	   startActivity(settingsIntent);
		                    
		                	break;
		                	
		                case 5:
		                     makeTestCall( testCall );
		                break;
 
		                case 6:
		                	 makeTestCall(supportCall);
		                	break;
		                	
		                case 7:
		               	  Intent aboutLandeToIntent = new Intent(getAppContext , AboutLandetoScreen.class);
		               	  startActivity(aboutLandeToIntent);
		               	break;
					 }
					
				}
				});
	    }	
		
		super.onActivityCreated(savedInstanceState);
	}

	
	
	/**
	 * Send email to support
	 */
	private void showSupportEmail() {
		// The support email is hardcoded
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);         
		sendIntent.setData(Uri.parse("mailto:support@provider.example"));        
		// The intent is started only when some app can handle mailto, so a device without a mail
		// app shows nothing instead of throwing.
		if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(sendIntent);
		}
	}

    
    /**
     * This is the method which will make test call
     * @param number is the number to which the call will be made
     */
    private void makeTestCall(String number )
    {                                            
          Log.v("test/support","clicked");
			boolean isWithinNetworkOrWifi = false;
        			Boolean isCallingAppEnable = false;
                    try
                    {
                    	// If reading this resource flag fails, it stays false and the high-speed
                    	// mobile rule below is used.
                    	isCallingAppEnable = Boolean.parseBoolean(getString(R.string.should_enable_calling_on_edge));
                    }
                    catch (Exception e)
                    {
						e.printStackTrace();
					}
                    // Wi-Fi always counts as usable; on mobile data the flag chooses between
                    // accepting any data plan and requiring a high-speed network.
                    if(NetworkUtils.isWifiConnected())
					{
						
						isWithinNetworkOrWifi = true;
					}
					else
					{
						if(isCallingAppEnable){
							isWithinNetworkOrWifi = NetworkUtils.isDataPlanAvailable();
						}else{
							isWithinNetworkOrWifi = NetworkUtils.isHighSpeedMobileNetworkAvailable();
						}
						
						
					}
					if(isWithinNetworkOrWifi)
					{
						// Set before registering so onDestroy knows to unregister.
						receiverRegistered = true;
						// Register to broadcast for dismissing Call Activity
						getActivity().registerReceiver(finishCallSplashReceiver, new IntentFilter("com.landeto.app.CALL_SPLASH_SUPPORT"));
						// launchCallActivity checks for a data plan again and shows a toast
						// instead of calling if none is found.
						launchCallActivity(number, SipCallTerminationType.SIP.getValue());
					}
					else
					{
                            // With no usable network, the call is replaced by an email intent
                            // handled by any installed mail app.
                            showSupportEmail();

					}
    }
    
    
    /**
     * True once the receiver is registered; cleared before unregistering so onDestroy does it only
     * once.
     */
    private boolean receiverRegistered = false;
    
    /**
     * This is the BroadcastReceiver to receive FINISH_CALL_SPLASH_SUPPORT settings broadcast event.
     */
    private BroadcastReceiver finishCallSplashReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("CallSplashScreen", "Finishing CallSplashScreen via Broadcast ACTION_FINISH_CALL_SPLASH_SUPPORT");
            Bundle extras = intent.getExtras();
            if ( extras != null ) {
            	// Only an explicit false for isSipRegistered shows the help dialog; a missing key
            	// or true does nothing.
            	if(extras.containsKey("isSipRegistered")){
            	Boolean isSipRegistered = (Boolean)extras.getBoolean("isSipRegistered");
            	if(isSipRegistered != null && !isSipRegistered){
            		ZaldatiaUtil.showSupportHelpDialog(getActivity(), getString(R.string.lbl_support_help), getString(R.string.desc_support_help));
            	}
            	}
            }
        }
    };
    
    /**
	 * Method that makes call by calling PromptOnCallActivity activity
	 * @param number
	 * @param sipCallTypeValue
	 */
	private void launchCallActivity(String number, String sipCallTypeValue) {
		if( NetworkUtils.isDataPlanAvailable() ){
			Intent callActivity = new Intent(getActivity(), PromptOnCallActivity.class);
			// Dashes are stripped from the number first, and results for request code 1 come back
			// to this fragment.
			callActivity.putExtra(Intent.EXTRA_PHONE_NUMBER, ZaldatiaUtil.excludeDashesFromNumber(number));
			callActivity.putExtra(getString(R.string.isbteluser_key), true);
			callActivity.putExtra("termination_type", sipCallTypeValue);
			callActivity.putExtra("call_state", false);
			startActivityForResult(callActivity, 1);
		}else{
			ToastNotificationUtil.showMessageToast(getActivity(), getString(R.string.gprs_wifi_not_available));
		}
		
	}
    

    @Override
    public void onDestroy() {
    	// Unregistered through the activity because the receiver was registered on the activity,
    	// not on the fragment.
    	if(receiverRegistered){
    		receiverRegistered = false;
    		getActivity().unregisterReceiver(finishCallSplashReceiver);
    	}
    	super.onDestroy();
    }
	

}
