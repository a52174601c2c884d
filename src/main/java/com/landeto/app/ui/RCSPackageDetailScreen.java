/*
 * Shows one package's details, taken from the launching intent's extras, and runs its purchase,
 * gift and download flows. onCreate sets the purchase button's label from the price and from
 * whether an entry named after the package id already exists under UnzipFileUtility.DirectoryName.
 * From then on that label is the screen's state: donePurchase chooses between subscribing and
 * downloading by the label, and the listeners relabel, dim or re-enable the button as server
 * results arrive. The gift path goes through a contact picker and onActivityResult, and
 * packageDownloadReceiver, registered only between onResume and onPause, reports when a download
 * has finished.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.RCSPackageDownloadTask;
import com.landeto.app.task.SubscribeaPackageTask;
import com.landeto.app.utils.HeaderUtils;
import com.landeto.app.utils.IntentExtraKeys;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.UnzipFileUtility;
import com.landeto.app.utils.Utils;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.ZaldatiaDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.jivesoftware.smack.SmackException;
import org.json.JSONException;
import org.json.JSONObject;

public class RCSPackageDetailScreen extends Activity{
	View viewTopHeader;
	/**
	 * Filled from the extras in onCreate. price is compared case-insensitively with the lbl_free
	 * string to pick the free or paid flow, and a null price is handled like a paid package.
	 */
	String heading = "", type = "" , price = "";
	/**
	 * id is sent to the server as the package id and is also used as the name of the file checked
	 * to see whether the package is already downloaded.
	 */
	private String previewURL = "", coverURL = "", id = "", name = "";
	/**
	 * Key in the default SharedPreferences under which the id of the package being downloaded is
	 * stored, next to "rcs_download_type".
	 */
	public static final String RCS_PACKAGE_ID = "rcs_package_id";
	public static final String KEY_PACKAGE_DETAIL = "key-package-detail";
	public static final String KEY_PACKAGE_ID = "key-package-id";
	public static final String KEY_PACKAGE_NAME = "key-package-name";
	/**
	 * Holds whatever result string the download task hands to downloadListener.
	 */
	String packagetoUnzip = "";
	Button purchaseBtn;
	private String packageToDownload = "";
	/**
	 * Button labels that act as state. donePurchase compares the button's current text with these
	 * and with the lbl_download string to choose its branch.
	 */
	public static final String DOWNLOADED = "Downloaded";
	public static final String PURCHASE = "Purchase";
	
	/**
	 * Set from the contact picker's result. Only the phone number is used afterwards, as the gift
	 * recipient.
	 */
	String giftedPhoneNumber = "";
	String giftedUserName = "";
	String giftedContactID = "";
	
	/**
	 * Despite the "Off" in their names, these are true when downloads are allowed over that
	 * network. Both are read in onCreate with a default of true and checked in onPurchaseClicked.
	 */
	private boolean downloadContentOffOverWiFi;
	private boolean downloadContentOffOver3G;
	private SharedPreferences settings;
	/**
	 * Set from the type extra and passed to the header so it can show a matching title.
	 */
	private AllPackagesListScreen.PackageTypes PackageType;
	
	/**
	 * Receives the download-finished broadcast registered in onResume. It always re-enables the
	 * button, but it relabels it to Downloaded only when the flag is true.
	 */
	BroadcastReceiver packageDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A broadcast without extras is ignored, and the button stays as it was.
			if (intent.getExtras() == null)
				return;

			// getBoolean returns false when the key is absent, so a missing flag leaves the label
			// unchanged.
			boolean isdownloaded = intent.getExtras().getBoolean(IntentExtraKeys.EXTRA_PACKAGE_DOWNLOAED);
			setAlpha(purchaseBtn, 1);
			purchaseBtn.setEnabled(true);
			if (isdownloaded) {
				purchaseBtn.setText(DOWNLOADED);
			}
		}
	};
	
	/**
	 * Handles the server's reply to a gift subscription. On success it sends the recipient an
	 * instant message about the gift and records that message in the local message store.
	 */
	private ITaskListener<String> subscribeForGiftedListener = new ITaskListener<String>() {
		
		// Kept across calls. When id is empty no message is sent, so the previous value, initially
		// empty, is what gets saved.
		private String packetID = "";

		@Override
		public void onPreExecute() {
			showDialog(0);

		}

		@Override
		public void onTaskResult(String result, Exception e) {
			// On an error only a failure toast is shown. When both the result and the error are
			// null, nothing happens.
			if(e != null){
				ToastNotificationUtil.showFailureMessageToast(getApplicationContext(), e);
			}
			else if(result != null){
				JSONObject obj;
				try {

					obj = new JSONObject(result);
					// optString returns an empty string when statusCode is missing, and that
					// matches none of the codes, so it ends in the generic gift-failed toast.
					final String resultCode = obj.optString("statusCode");
					if (resultCode.equalsIgnoreCase(getString(R.string.server_java_ok_resp))) {

						// Pipe-separated gift payload. For example, type "sticker" and id "42"
						// give "gift|sticker|42".
						String messageContent = "gift" + "|" + type + "|" + id;

						// This if guards only the IM send. saveMessage below runs either way,
						// using whatever packetID holds.
						if(id != null && id.length() > 0)

							packetID = PresenceIMHandler.getInstance().sendImMessage(giftedPhoneNumber, messageContent, "");


						// Saves the sent-gift text as a conversation entry for the recipient's
						// number, stamped with the current time and the IM packet id.
						ServiceFactory.getInstance().getMessageService().saveMessage(getApplicationContext(), getString(R.string.msg_you_sent_gift), giftedPhoneNumber, giftedPhoneNumber, false, false, packetID, System.currentTimeMillis(), 0, "plain",false);
						ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.msg_gift_sent));

					}
					else if (resultCode.equalsIgnoreCase(getString(R.string.server_insufficient_balance))) {

						// On insufficient balance, a dialog offers top-up. Its button opens
						// TopUpScreen but, unlike the purchase flow's dialog, leaves this screen
						// open.
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View insufficentBalanceView = inflater.inflate(R.layout.dialog_subscribe, null);
						TextView line1 = (TextView) insufficentBalanceView.findViewById(R.id.sub_line_1);
						Button button = (Button) insufficentBalanceView.findViewById(R.id.subscribe_now_btn);
						button.setText(getString(R.string.lbl_topup_now));

						line1.setText(getString(R.string.lbl_insufficent_balance_desc, ""));
						final ZaldatiaDialog btelDialog = new ZaldatiaDialog(RCSPackageDetailScreen.this);

						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								btelDialog.dismiss();
								Intent topup_intent = new Intent(getApplicationContext(), TopUpScreen.class);
								startActivity(topup_intent);
							}

						});

						btelDialog.setTitle(getString(R.string.lbl_insufficent_balance));
						btelDialog.setIcon(R.drawable.exclaimation);
						btelDialog.setView(insufficentBalanceView);
						btelDialog.setSingleButton(getString(R.string.lbl_verify_later), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								btelDialog.dismiss();
							}
						});
						// Showing a dialog needs a live window, so it is skipped while the
						// activity is finishing.
						if(!isFinishing())
							btelDialog.show();
					}
					else if (resultCode.equalsIgnoreCase(getString(R.string.srvr_already_subscribed_package))) {

						ToastNotificationUtil.showMessageToast(getApplicationContext(), obj.optString("description"));
					}
					else if (resultCode.equalsIgnoreCase(getString(R.string.srvr_already_gifted_package))) {

						ToastNotificationUtil.showMessageToast(getApplicationContext(), obj.optString("description"));
					}
					else {
						ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.lbl_gift_failed));
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
					ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.lbl_gift_failed));
				} catch (SmackException.NotConnectedException e1) {
					e1.printStackTrace();
				}

			}
			

		}
	};
	
	/**
	 * Handles subscription replies for both paid purchases and free downloads. Free packages go on
	 * to RCSPackageDownloadTask when the reply is OK or already-subscribed.
	 */
	private ITaskListener<String> subscriptionListener = new ITaskListener<String>() {

		@Override
		public void onPreExecute() {

			showDialog(0);
		}

		@Override
		public void onTaskResult(String result, Exception e) {

			// The button is re-enabled for every result except a free package. A free package
			// moves on into its download, so its button stays dimmed; a null price is re-enabled
			// like a paid one.
			if(price != null){
				if(!price.equalsIgnoreCase(getString(R.string.lbl_free))){
					setAlpha(purchaseBtn, 1);
					purchaseBtn.setEnabled(true);
				}
			}else{
				setAlpha(purchaseBtn, 1);
				purchaseBtn.setEnabled(true);
			}

			try {

				// Removes managed dialog 0, which was shown in onPreExecute.
				removeDialog(0);
				if (e != null) {
					 ToastNotificationUtil.showFailureMessageToast(getApplicationContext(), e);
				} else if (result != null) {
					JSONObject obj = new JSONObject(result);
					// getString throws when statusCode is missing. The catch below only logs it,
					// and by then a paid package's button has already been re-enabled.
					String resultCode = obj.getString("statusCode");
					if (resultCode.equalsIgnoreCase(getString(R.string.server_java_ok_resp))) {
						// For a free package, a successful subscription leads straight into the
						// download. The return skips relabelling the button and leaves it
						// disabled while the download runs.
						if(price != null){
							if(price.equalsIgnoreCase(getString(R.string.lbl_free))){
								packageToDownload = id;
								settings.edit().putString(RCS_PACKAGE_ID, packageToDownload).commit();
								settings.edit().putString("rcs_download_type", type).commit();
								new RCSPackageDownloadTask(getApplicationContext(), id, name, downloadListener).execute();
								return;
								}
						}
						// A paid subscription that succeeds relabels the button to lbl_download,
						// so the next tap takes the download branch of donePurchase.
						purchaseBtn.setText(getString(R.string.lbl_download));

					} 
					else if (resultCode.equalsIgnoreCase(getString(R.string.java_code_aut_failure))) {

						// An authentication failure logs the user out and closes the screen.
						onSessionExpired();

					}
					else if (resultCode.equalsIgnoreCase(getString(R.string.srvr_operation_not_allowed))) {
						ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.msg_operation_not_allowed));
					}
					else if (resultCode.equalsIgnoreCase(getString(R.string.srvr_already_subscribed_package))) {
						
						// When the server says a free package is already subscribed, the download
						// starts as if the subscription had just succeeded. Paid
						// packages only show the server's description.
						if(price != null){
							if(price.equalsIgnoreCase(getString(R.string.lbl_free))){
								packageToDownload = id;
								settings.edit().putString(RCS_PACKAGE_ID, packageToDownload).commit();
								settings.edit().putString("rcs_download_type", type).commit();
								new RCSPackageDownloadTask(getApplicationContext(), id, name, downloadListener).execute();
								return;
								}
						}
						
						ToastNotificationUtil.showMessageToast(getApplicationContext(), obj.optString("description"));
					}
					else if (resultCode.equalsIgnoreCase(getString(R.string.srvr_already_gifted_package))) {

						ToastNotificationUtil.showMessageToast(getApplicationContext(), obj.optString("description"));
					}
					else {
						// Any status not matched above gets the insufficient-balance dialog. Here
						// the top-up button also finishes this screen after opening TopUpScreen.
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View insufficentBalanceView = inflater.inflate(R.layout.dialog_subscribe, null);
						TextView line1 = (TextView) insufficentBalanceView.findViewById(R.id.sub_line_1);
						Button button = (Button) insufficentBalanceView.findViewById(R.id.subscribe_now_btn);
						button.setText(getString(R.string.lbl_topup_now));

						line1.setText(getString(R.string.lbl_insufficent_balance_desc, ""));
						final ZaldatiaDialog btelDialog = new ZaldatiaDialog(RCSPackageDetailScreen.this);

						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								btelDialog.dismiss();
								Intent topup_intent = new Intent(getApplicationContext(), TopUpScreen.class);
								startActivity(topup_intent);
								finish();
							}

						});

						btelDialog.setTitle(getString(R.string.lbl_insufficent_balance));
						btelDialog.setIcon(R.drawable.exclaimation);
						btelDialog.setView(insufficentBalanceView);
						btelDialog.setSingleButton(getString(R.string.lbl_verify_later), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								btelDialog.dismiss();
							}
						});
						if(!isFinishing())
							btelDialog.show();
					}
				}
			} catch (Exception e1) {
				// Any exception while handling the reply, including JSON parsing, is only printed,
				// and no toast is shown.
				e1.printStackTrace();
				if(e1 instanceof JSONException){
					
				}
			}
		}
	};
	
	/**
	 * The download task's result string is stored in packagetoUnzip, and nothing else is done
	 * here.
	 */
	private ITaskListener<String> downloadListener = new ITaskListener<String>() {

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onTaskResult(String result, Exception e) {

			packagetoUnzip = result;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the extras, sets the button labels and gift visibility from the price and local
		// files, loads both images, then reads the settings used by the click handlers.
		setContentView(R.layout.rcs_package_detail_screen);
		
		viewTopHeader = (View) findViewById(R.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(HeaderUtils.HeaderTypes.E_RCS_PACKAGE_LIST_SCREEN,viewTopHeader);
		
		ImageView packageImage  = (ImageView)findViewById(R.id.pkg_featured_img);
		ImageView packageImagePreview  = (ImageView)findViewById(R.id.pkg_preview_img);
		TextView packageHeading = (TextView)findViewById(R.id.pkg_heading);
		TextView packageType = (TextView)findViewById(R.id.rcs_pkg_type);
		TextView packagePrice = (TextView) findViewById(R.id.rcs_pkg_price);
		purchaseBtn = (Button)findViewById(R.id.purchase);
		Button sendGiftBtn = (Button)findViewById(R.id.send_gift);
		
		// Tighter button padding on mdpi screens
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// An exact match with 160 dpi (medium density) gets tighter padding. Other densities keep
		// the layout's padding.
		if(metrics.densityDpi == 160){
		
			sendGiftBtn.setPadding(10,2, 10, 2);
			purchaseBtn.setPadding(10,2, 10, 2);
		}

		// Without extras the fields keep their empty-string defaults. With extras, any missing key
		// yields null, which is why price and type are null-checked below.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			heading = bundle.getString("pkgHeading");
			type = bundle.getString("pkgType");
			price = bundle.getString("pkgPrice");
			id = bundle.getString("pkgID");
			name = bundle.getString(RCSPackageListScreen.PACKAGE_NAME);
			previewURL = bundle.getString("pkgPreviewImageURL");
			coverURL = bundle.getString("pkgCoverImageURL");

		}
	
		// A free package shows the download label and hides the gift button. Any other price, or a
		// null price, shows Purchase with gifting available.
		if(price != null){
			if(price.equalsIgnoreCase(getString(R.string.lbl_free))){
				purchaseBtn.setText(getString(R.string.lbl_download));
				sendGiftBtn.setVisibility(View.INVISIBLE);
			}
			else{
				purchaseBtn.setText(PURCHASE);
				sendGiftBtn.setVisibility(View.VISIBLE);
			}
				
		}
		else{
			purchaseBtn.setText(PURCHASE);
			sendGiftBtn.setVisibility(View.VISIBLE);
		}
		
		// If an entry named after the id already exists in the unzip directory, the label becomes
		// Downloaded, overriding the price-based label above.
		File filetoCheck = new File(UnzipFileUtility.DirectoryName + "/", ""+ id);
		if(filetoCheck.exists()){
			purchaseBtn.setText(DOWNLOADED);
		}
		
		packageHeading.setText(heading);
		
		
		// Only "sticker", "mink" and "rbt", matched case-insensitively, set PackageType. Any other
		// non-null type passes it to updateTitle unset.
		if(type != null){
			if(type.equalsIgnoreCase("sticker"))
				PackageType = AllPackagesListScreen.PackageTypes.STICKERS;
			else if (type.equalsIgnoreCase("mink")) {
				PackageType = AllPackagesListScreen.PackageTypes.MINKS;
			}
			else if(type.equalsIgnoreCase("rbt")){
				PackageType = AllPackagesListScreen.PackageTypes.RBT;
			}
			HeaderUtils.updateTitle(viewTopHeader,PackageType);
		}
		if(type != null && type.length() > 0)
			packageType.setText(Character.toUpperCase(type.charAt(0)) + type.substring(1));
		
		packagePrice.setText(price);
		
		// RGB_565 stores 2 bytes per pixel with no alpha channel, half the size of ARGB_8888.
		// Images are cached both in memory and on disc.
		final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		
		ImageLoader.getInstance().displayImage(previewURL , packageImagePreview, displayOptions);
		ImageLoader.getInstance().displayImage(coverURL , packageImage, displayOptions);
		
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Both flags default to true when the preference has never been set.
		downloadContentOffOver3G = ZaldatiaPreference.getBoolean("allow_download_3g", true);
		downloadContentOffOverWiFi = ZaldatiaPreference.getBoolean("allow_download_wifi", true);
	}

	/**
	 * Opens contact selection with request code 1. The chosen contact comes back to
	 * onActivityResult, which asks the user to confirm the gift.
	 */
	public void onSendGiftClicked(View v){

		Intent intent = new Intent(getApplicationContext(), AtmeContactsSelectionScreen.class);
		intent.putExtra("respond_back_on_atme_contacts_selection", true);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		// Acts only on request code 1 returning RESULT_OK. A cancelled pick leaves the gift fields
		// unchanged.
		if (requestCode == 1) {

			if (resultCode == Activity.RESULT_OK) {

				giftedPhoneNumber = data.getExtras().getString("phone_number");
				giftedUserName = data.getExtras().getString("display_name");
				giftedContactID = data.getExtras().getString("contact_id");
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

				View view = inflater.inflate(R.layout.dialog_message, null);

				TextView txtVHeading = (TextView) view.findViewById(R.id.tv_dialog_heading);
				TextView txtVMessage = (TextView) view.findViewById(R.id.tv_dialog_message);
				txtVHeading.setVisibility(View.GONE);

				// The confirmation text is formatted with the package price, and the user confirms
				// with OK.
				txtVMessage.setText(getString(R.string.purchase_confirmation_msg,price));

				final ZaldatiaDialog btelDialog = new ZaldatiaDialog(RCSPackageDetailScreen.this);
				btelDialog.setTitle(getString(R.string.lbl_package_purchase));
				btelDialog.setIcon(R.drawable.exclaimation);
				btelDialog.setView(view);
				btelDialog.setLeftButton(getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						btelDialog.dismiss();
						if (NetworkUtils.isDataPlanAvailable()) {


							// Subscribes on behalf of the recipient, with the session id
							// defaulting to an empty string. A leading plus is stripped from the
							// number, so "+123" is sent as "123".
							SubscribeaPackageTask task = new SubscribeaPackageTask(getApplicationContext(), subscribeForGiftedListener, settings.getString("session_id",""), id+"", "N", giftedPhoneNumber.startsWith("+")?giftedPhoneNumber.substring(1):giftedPhoneNumber);
							task.execute();


						} else {
							ToastNotificationUtil.showMessageToast(getApplicationContext(),getString(R.string.gprs_wifi_not_available));
						}

					}
				});
				btelDialog.setRightButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						btelDialog.dismiss();

					}

				});
				if(!isFinishing())
					btelDialog.show();

			}
		}

	}
	/**
	 * Enforces the download settings. With both networks disallowed, purchase goes ahead only when
	 * neither Wi-Fi nor mobile data is connected. With one network disallowed, it is blocked only
	 * while that one is connected. With both allowed, it always goes ahead.
	 */
	public void onPurchaseClicked(View v){
		if(!downloadContentOffOver3G && !downloadContentOffOverWiFi ){

			if(!NetworkUtils.isWifiConnected() && !NetworkUtils.isMobileDataConnected()){
				donePurchase();
			}
			else{

				ToastNotificationUtil.showMessageToast(getApplicationContext(), "You cannot purchase over Wifi/3G, Check Settings");
			}
		}
		else if(!downloadContentOffOver3G){

			if(!NetworkUtils.isMobileDataConnected()){
				donePurchase();
			}
			else{

				ToastNotificationUtil.showMessageToast(getApplicationContext(), "You cannot purchase over 3G, Check Settings");
			}
		}
		else if(!downloadContentOffOverWiFi){
			if(!NetworkUtils.isWifiConnected()){
				donePurchase();
			}
			else{
				ToastNotificationUtil.showMessageToast(getApplicationContext(), "You cannot purchase over Wifi, Check Settings");
			}
		}
		else
			donePurchase();
	}

	/**
	 * Branches on the button label: Purchase asks for confirmation and subscribes, while
	 * Downloaded or the download label asks for confirmation and downloads. Any other label does
	 * nothing.
	 */
	private void donePurchase() {

		if (purchaseBtn.getText().equals(PURCHASE)) {


			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(R.layout.dialog_message, null);

			TextView txtVHeading = (TextView) view.findViewById(R.id.tv_dialog_heading);
			TextView txtVMessage = (TextView) view.findViewById(R.id.tv_dialog_message);
			txtVMessage.setText(getString(R.string.purchase_confirmation_msg, price));
			txtVHeading.setVisibility(View.GONE);


			final ZaldatiaDialog btelDialog = new ZaldatiaDialog(RCSPackageDetailScreen.this);
			btelDialog.setView(view);
			btelDialog.setLeftButton(getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					btelDialog.dismiss();

					if (NetworkUtils.isDataPlanAvailable()) {	
						// This subscription sends an empty recipient, unlike the gift path.
						SubscribeaPackageTask task = new SubscribeaPackageTask(getApplicationContext(), subscriptionListener, settings.getString("session_id",""), id+"", "N", "");
						task.execute();
						// The button is dimmed and disabled only after the task has started.
						// subscriptionListener or onResume enables it again.
						setAlpha(purchaseBtn, (float) 0.5);
						purchaseBtn.setEnabled(false);

					} else {
						ToastNotificationUtil.showMessageToast(getApplicationContext(),getString(R.string.gprs_wifi_not_available));
					}

				}
			});
			btelDialog.setRightButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					btelDialog.dismiss();

				}
			});

			if(!isFinishing())
				btelDialog.show();
		} 
		else if ((purchaseBtn.getText().equals(DOWNLOADED)) || (purchaseBtn.getText().equals(getString(R.string.lbl_download)))) {

			// An entry already present in the unzip directory ends the flow with a toast before
			// any dialog is shown.
			File filetoCheck = new File(UnzipFileUtility.DirectoryName + "/", ""+ id);
			if(filetoCheck.exists()){
				ToastNotificationUtil.showMessageToast(getApplicationContext(),getString(R.string.msg_already_have_pkg));
				return;
			}
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(R.layout.dialog_message, null);

			TextView txtVHeading = (TextView) view.findViewById(R.id.tv_dialog_heading);
			TextView txtVMessage = (TextView) view.findViewById(R.id.tv_dialog_message);
			txtVHeading.setVisibility(View.GONE);

			txtVMessage.setText(getString(R.string.download_package_confirmation_msg,name));

			final ZaldatiaDialog btelDialog = new ZaldatiaDialog(RCSPackageDetailScreen.this);
			btelDialog.setTitle(getString(R.string.lbl_package_download));
			btelDialog.setIcon(R.drawable.exclaimation);
			btelDialog.setView(view);
			btelDialog.setLeftButton(getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					btelDialog.dismiss();

					if (NetworkUtils.isDataPlanAvailable()) {
						setAlpha(purchaseBtn, (float) 0.5);
						purchaseBtn.setEnabled(false);
						
						// A free package is subscribed first instead of downloaded directly.
						// subscriptionListener starts the download when the reply is OK or
						// already-subscribed.
						if(price != null){
							if(price.equalsIgnoreCase(getString(R.string.lbl_free))){
								SubscribeaPackageTask task = new SubscribeaPackageTask(getApplicationContext(), subscriptionListener, settings.getString("session_id",""), id+"", "N", "");
								task.execute();
								return;
								}
						}
						
						// The package id and type are stored under RCS_PACKAGE_ID and
						// "rcs_download_type" before the download starts. The button stays
						// disabled until packageDownloadReceiver or onResume enables it again.
						packageToDownload = id;
						settings.edit().putString(RCS_PACKAGE_ID, packageToDownload).commit();
						settings.edit().putString("rcs_download_type", type).commit();
						new RCSPackageDownloadTask(getApplicationContext(), id, name, downloadListener).execute();

					} else {
						ToastNotificationUtil.showMessageToast(getApplicationContext(), getString(R.string.gprs_wifi_not_available));
					}
				}
			});
			btelDialog.setRightButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					btelDialog.dismiss();

				}
			});

			if(!isFinishing())
				btelDialog.show();
		}

	}
	/**
	 * Logs the user out and closes this screen.
	 */
	private void onSessionExpired() {

		Utils.Logout(this);
		finish();

	}

	@Override
	protected void onPause() {

		if (packageDownloadReceiver != null) {
			// Pairs with the registration in onResume, so broadcasts arrive only while the screen
			// is in the foreground.
			unregisterReceiver(packageDownloadReceiver);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		
		// Refreshes the balance in the header, registers the download receiver and re-enables the
		// button. This makes a button left disabled by an unfinished task tappable again when the
		// screen returns.
		HeaderUtils.updateBalance(viewTopHeader,HeaderUtils.HeaderTypes.E_RCS_PACKAGE_LIST_SCREEN);
		registerReceiver(packageDownloadReceiver, new IntentFilter("com.landeto.app.chat.message.package.download.EVENT"));
		setAlpha(purchaseBtn, 1);
		purchaseBtn.setEnabled(true);

		super.onResume();
	}
	private void setAlpha(View v, float pAlpha) {
	    // A zero-duration AlphaAnimation with fillAfter keeps the view at the given opacity; 0.5
	    // dims the button and 1 restores it.
	    AlphaAnimation alpha = new AlphaAnimation(pAlpha, pAlpha);
	    alpha.setDuration(0); 
	    alpha.setFillAfter(true); 
	    v.startAnimation(alpha);
	}
	
}
