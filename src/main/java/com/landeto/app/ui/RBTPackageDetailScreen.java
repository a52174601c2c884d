/*
 * Shows one package from extras passed by the list screen: its name, a round icon sized to the
 * screen density, its cover image and its description. It also lets the user play a preview sound,
 * buy the package, download it once bought, or buy it as a gift for a contact. The buy button's
 * label holds the purchase state, and donePurchase branches on it: "Buy" starts a subscription
 * task, a successful result relabels the button so the next press starts a download, and the
 * download broadcast relabels it "Downloaded". The preference "rcs_package_id" is cleared on
 * create and set when a download starts. While it is set, presses of the buy button do nothing.
 * The broadcast receiver is registered in onResume and unregistered in onPause; the MediaPlayer is
 * prepared asynchronously on create, paused on pause and released on destroy.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.im.PresenceIMHandler;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.RCSPackageDownloadTask;
import com.landeto.app.task.SubscribeaPackageTask;
import com.landeto.app.utils.BitmapUtils;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.json.JSONException;
import org.json.JSONObject;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Activity for a single package. All state lives in instance fields shared by the lifecycle
 * methods, click handlers and task listeners, and all of these run on the main thread.
 */
public class RBTPackageDetailScreen extends Activity{

	
	/**
	 * Receives the package id that downloadListener is handed when the download task reports back.
	 */
	String packagetoUnzip = "";

	View viewTopHeader;
	TextView tvPlayStop;
	
	ImageView recordIcon, imgPlayStop;

	/**
	 * The defaults here and below apply only when the intent has no extras at all. With extras,
	 * each field takes the extra's value, or null when that key is absent.
	 */
	String heading = "", type = "";
	String price = "0";
	private String previewURL = "", coverURL = "", id = "", name = "",
			packageIconURL = "";
	Button btnBuy;

	private SharedPreferences settings;

	MediaPlayer player;
	private String packagePreviewSound, packageToDownload = "";
	private String packageDesc;

	/**
	 * Shared by the icon and cover loads. RGB_565 stores 2 bytes per pixel instead of 4 for
	 * ARGB_8888, and images are cached both in memory and on disc.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisc(true)
			.build();

	ProgressBar rbtProgressBar;
	/**
	 * Set by onPrepared. Play taps start the player directly only when this is true.
	 */
	private boolean isMediaPrepared = false;
	/**
	 * Set when play is tapped before preparation finishes, so that onPrepared starts playback
	 * itself. Cleared when playback is started from the tap.
	 */
	private boolean playMediaonPreparedComplete = false;
	/**
	 * Gift recipient details, filled from the contact picker result in onActivityResult.
	 */
	private String giftedUserName;
	private String giftedPhoneNumber;
	private String giftedContactID;

	/**
	 * Both flags are read once in onCreate, with a default of true, and decide in onBuyClicked
	 * which connections may be used for a purchase.
	 */
	private boolean downloadContentOffOver3G;
	private boolean downloadContentOffOverWiFi;

	/**
	 * Handles the download event broadcast. Only an explicit true extra relabels the button; a
	 * missing extra or false changes nothing. The "Downloaded" label sends later buy presses to
	 * donePurchase's download branch, which then finds the file present.
	 */
	BroadcastReceiver packageDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {
				boolean packageDownloaded = intent.getExtras().getBoolean(
						IntentExtraKeys.EXTRA_PACKAGE_DOWNLOAED);
				if (packageDownloaded) {
					btnBuy.setText("Downloaded");
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rbt_package_detail_screen);

		viewTopHeader = (View) findViewById(R.id.id_ViewTopHeader);
		HeaderUtils.initializeTopBarVisibilities(
				HeaderUtils.HeaderTypes.E_RCS_PACKAGE_LIST_SCREEN,
				viewTopHeader);

		ImageView pkgFeaturedImage = (ImageView) findViewById(R.id.pkg_featured_img);
		TextView tvPackageName = (TextView) findViewById(R.id.tv_package_name);

		recordIcon = (ImageView) findViewById(R.id.recordIcon);
		TextView recordIconText = (TextView) findViewById(R.id.tv_icon_text);
		recordIconText.setSelected(true);
		imgPlayStop = (ImageView) findViewById(R.id.img_play_stop);
		tvPlayStop = (TextView) findViewById(R.id.tv_play_stop);

		TextView rbtPackageDesc = (TextView) findViewById(R.id.tv_rbt_package_desc);
		rbtProgressBar = (ProgressBar) findViewById(R.id.rbt_progress_bar);
		rbtProgressBar.setVisibility(View.GONE);
		btnBuy = (Button) findViewById(R.id.btn_buy);
		Button btnGift = (Button) findViewById(R.id.btn_gift);

		// Every value comes from a string extra, so a missing key leaves the field null. The later
		// steps check name, packageIconURL and packageDesc for null before use.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			heading = bundle.getString("pkgHeading");
			type = bundle.getString("pkgType");
			price = bundle.getString("pkgPrice");
			id = bundle.getString("pkgID");
			name = bundle.getString(RCSPackageListScreen.PACKAGE_NAME);
			packageDesc = bundle.getString("packageDesc");
			previewURL = bundle.getString("pkgPreviewImageURL");
			coverURL = bundle.getString("pkgCoverImageURL");
			packageIconURL = bundle.getString("packageIcon");

			packagePreviewSound = bundle.getString("packagePreviewSound");
		}

		if (name != null)
			recordIconText.setText(name);

		if (packageIconURL != null) {
			// Only URLs beginning with "http:" are loaded. Since "https:" has an "s" where the
			// colon must be, such URLs and other schemes leave the icon as the layout defines it.
			if (packageIconURL.startsWith("http:")) {
				ImageLoader.getInstance().displayImage(packageIconURL,
						recordIcon, displayOptions, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// Picks an icon size in pixels equal to 56 at medium density,
								// scaled by density. For example, medium (160) gives 56, high
								// (240) gives 84 and xhigh (320) gives 112. Any density above
								// xhigh gets 168, and lower or in-between densities keep the
								// starting value of 112.
								DisplayMetrics metrics = getResources()
										.getDisplayMetrics();
								int scaleValue = 112;
								if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
									scaleValue = 112;
								} else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
									scaleValue = 56;
								} else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
									scaleValue = 84;
								} else if (metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH) {
									scaleValue = 168;
								}

								recordIcon.setPadding(2, 2, 2, 2);
								// A square box of scaleValue pixels, 12 px from the left, centred
								// vertically and aligned to the parent's left. The -1 passed to
								// addRule equals RelativeLayout.TRUE.
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										scaleValue, scaleValue);
								params.leftMargin = 12;
								params.addRule(RelativeLayout.CENTER_VERTICAL,
										-1);
								params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
										-1);
								recordIcon.setLayoutParams(params);

								if (loadedImage != null) {
									// Crops the loaded bitmap to a circle of the same size as the
									// layout box. The image is replaced only when both the source
									// and the result are non-null.
									Bitmap bitmapToSet = BitmapUtils
											.getCircleRoundedBitmap(loadedImage,
													scaleValue);
									if (bitmapToSet != null) {
										recordIcon.setImageBitmap(bitmapToSet);
									}
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						});
			}
		}

		if (packageDesc != null)
			rbtPackageDesc.setText(packageDesc);

		// Strips every character but digits and dots before parsing. For example, "$1.99" becomes
		// "1.99", which is above zero, so gifting is offered. "0.00" becomes 0, which hides the
		// button but keeps its space. The price must leave a parsable number after stripping, or
		// parseFloat throws NumberFormatException.
		if (Float.parseFloat(price.replaceAll("[^\\d.]", "")) > 0.0)
			btnGift.setVisibility(View.VISIBLE);
		else
			btnGift.setVisibility(View.INVISIBLE);

		// A downloaded package is a file named after the package id inside the RBT directory. Its
		// presence alone sets the "Downloaded" label, whose size of 10 is in scaled pixels.
		File filetoCheck = new File(UnzipFileUtility.RBT_DIRECTORY_NAME + "/",
				"" + id);
		if (filetoCheck.exists()) {
			btnBuy.setText("Downloaded");
			btnBuy.setTextSize(10);
		} else
			btnBuy.setText(R.string.lbl_buy);

		// Default shared preferences, read later for "session_id" and for the "rcs_package_id"
		// download marker.
		settings = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());

		// The player is created once here, paused in onPause and released in onDestroy.
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Runs once preparation completes. It hides the spinner and, if play was already
		// requested, starts playback and switches the control to its stop state.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				isMediaPrepared = true;
				rbtProgressBar.setVisibility(View.GONE);
				if (playMediaonPreparedComplete) {
					player.start();
					imgPlayStop
							.setImageResource(R.drawable.icon_rbt_pause);
					imgPlayStop.setTag(R.string.lbl_rbt_stop);
					tvPlayStop.setText(R.string.lbl_rbt_stop);
				}
			}
		});

		// Preparation runs asynchronously, and onPrepared is called when it finishes. Any
		// exception from setting the source is only logged, and the screen carries on with
		// isMediaPrepared still false.
		try {
			player.setDataSource(packagePreviewSound);
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		ImageLoader.getInstance().displayImage(coverURL, pkgFeaturedImage,
				displayOptions);

		// The tag holds a string resource id used as a state marker. lbl_rbt_play means stopped or
		// paused, and lbl_rbt_stop means playing. Comparing the boxed Integer tag with equals on
		// an int id works because the id is autoboxed.
		imgPlayStop.setTag(R.string.lbl_rbt_play);
		imgPlayStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null preview source makes the control do nothing. Otherwise the tag decides
				// whether this tap plays or pauses.
				if (packagePreviewSound != null) {
					if (imgPlayStop.getTag().equals(R.string.lbl_rbt_play)) {
						try {
							if (isMediaPrepared) {
								player.start();
								imgPlayStop
										.setImageResource(R.drawable.icon_rbt_pause);
								imgPlayStop.setTag(R.string.lbl_rbt_stop);
								tvPlayStop.setText(R.string.lbl_rbt_stop);
								playMediaonPreparedComplete = false;
							} else {
								// Not yet prepared, so the tap shows the spinner and a buffering
								// toast and leaves onPrepared to start playback.
								rbtProgressBar.setVisibility(View.VISIBLE);
								playMediaonPreparedComplete = true;
								ToastNotificationUtil.showMessageToast(
										getApplicationContext(),
										getString(R.string.lbl_rbt_wait_buffering));

							}

							
							// Set again on every play tap, each time replacing the previous
							// listener. When the track ends it returns the control to its play
							// state, so the next tap starts it again.
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									imgPlayStop
									.setImageResource(R.drawable.icon_rbt_play);
									imgPlayStop.setTag(R.string.lbl_rbt_play);
									tvPlayStop.setText(R.string.lbl_rbt_play);
									
								}
							});
							

						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					} else {
						// Pausing keeps the playback position, so the next play tap resumes from
						// where it stopped rather than from the start.
						if (player != null && player.isPlaying()) {
							player.pause();
						}
						imgPlayStop
								.setImageResource(R.drawable.icon_rbt_play);
						imgPlayStop.setTag(R.string.lbl_rbt_play);
						tvPlayStop.setText(R.string.lbl_rbt_play);
					}
				}
			}
		});

		// Each defaults to true, meaning downloads over that connection are allowed unless the
		// user turned them off.
		downloadContentOffOver3G = ZaldatiaPreference.getBoolean(
				"allow_download_3g", true);
		downloadContentOffOverWiFi = ZaldatiaPreference.getBoolean(
				"allow_download_wifi", true);

		// Resets rcs_package_id through ZaldatiaPreference's editor. donePurchase goes on only
		// when the value it reads from settings is empty.
		ZaldatiaPreference.getAppPrefEditor().putString(
				"rcs_package_id", "").commit();

	}

	@Override
	protected void onResume() {
		// Paired with the unregister in onPause, so the receiver is only active while the screen
		// is in the foreground.
		this.registerReceiver(packageDownloadReceiver, new IntentFilter(
				"com.landeto.app.chat.message.package.download.EVENT"));
		// Undoes the dimming and disabling done when a purchase is confirmed, so the button is
		// usable again whenever the screen returns.
		setAlpha(btnBuy, 1f);
		btnBuy.setEnabled(true);
		// A preview paused in onPause plays on, as the control still shows "stop".
		if (player != null && imgPlayStop.getTag().equals(R.string.lbl_rbt_stop))
			player.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Playback is only paused here so the player can be used again after returning, where
		// onResume plays it on; it is released in onDestroy.
		if (player != null && player.isPlaying())
			player.pause();
		if (packageDownloadReceiver != null)
			this.unregisterReceiver(packageDownloadReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Frees the player's native resources. The player must not be used after this point.
		if (player != null)
			player.release();
		super.onDestroy();
	}

	/**
	 * Gates the purchase on the connection settings. If both options are off, it goes on only when
	 * neither WiFi nor mobile data is connected. If only 3G is off, mobile data must be down; if
	 * only WiFi is off, WiFi must be down; if both are on, it always goes on. For example, with
	 * allow_download_3g false and only mobile data up, the user gets the 3G toast and no purchase.
	 */
	public void onBuyClicked(View v) {

		if (downloadContentOffOver3G == false
				&& downloadContentOffOverWiFi == false) {
			if (NetworkUtils.isWifiConnected() == false
					&& NetworkUtils.isMobileDataConnected() == false) {
				donePurchase();
			} else {
				ToastNotificationUtil
						.showMessageToast(getApplicationContext(),
								"You cannot purchase over Wifi/3G, Check Settings");
			}
		} else if (downloadContentOffOver3G == false) {
			if (NetworkUtils.isMobileDataConnected() == false) {
				donePurchase();
			} else {
				ToastNotificationUtil.showMessageToast(
						getApplicationContext(),
						"You cannot purchase over 3G, Check Settings");
			}
		} else if (downloadContentOffOverWiFi == false) {
			if (NetworkUtils.isWifiConnected() == false) {
				donePurchase();
			} else {
				ToastNotificationUtil.showMessageToast(
						getApplicationContext(),
						"You cannot purchase over Wifi, Check Settings");
			}
		} else {
			donePurchase();
		}
	}

	/**
	 * Acts only while no download marker is stored, so a started download blocks every branch. The
	 * button label then picks the step. The "Buy" branch matches only when R.string.lbl_buy reads
	 * exactly "Buy". "Downloaded" or the lbl_download text lead to a download unless the file is
	 * already there. Any other label shows the "being downloaded" toast.
	 */
	private void donePurchase() {
		if (settings.getString("rcs_package_id", "")
				.equalsIgnoreCase("")) {
			if (btnBuy.getText().equals("Buy")) {
				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View messageView = inflater.inflate(R.layout.dialog_message,
						null);
				TextView tvMsgHeading = (TextView) messageView
						.findViewById(R.id.tv_dialog_heading);
				TextView tvMsgText = (TextView) messageView
						.findViewById(R.id.tv_dialog_message);
				tvMsgHeading.setVisibility(View.GONE);
				// The confirmation text is formatted with the price exactly as it came from the
				// extras, before any stripping.
				tvMsgText.setText(getString(R.string.purchase_confirmation_msg,
						price));

				final ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);
				btelDialog.setTitle(getString(R.string.lbl_package_purchase));
				btelDialog.setIcon(R.drawable.exclaimation);
				btelDialog.setView(messageView);
				btelDialog.setLeftButton(getString(R.string.lbl_ok),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								btelDialog.dismiss();
								// Subscribes for the current user. The last argument is empty
								// here, while the gift flow passes the recipient's number in that
								// place.
								if (NetworkUtils.isDataPlanAvailable()) {
									new SubscribeaPackageTask(
											getApplicationContext(),
											subscriptionListener, settings
													.getString(
															"session_id",
															""),
											""
													+ RBTPackageDetailScreen.this.id,
											"N", "").execute();
									// Dimmed and disabled until subscriptionListener restores it,
									// which blocks duplicate purchase requests while the task
									// runs.
									setAlpha(btnBuy, 0.5f);
									btnBuy.setEnabled(false);
								} else {
									ToastNotificationUtil
											.showMessageToast(
													getApplicationContext(),
													getString(R.string.gprs_wifi_not_available));
								}

							}
						});
				btelDialog.setRightButton(getString(R.string.lbl_cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								btelDialog.dismiss();
							}
						});
				// Showing a dialog on an activity that is finishing can fail because its window is
				// going away, so the dialog is skipped in that case.
				if (!this.isFinishing())
					btelDialog.show();
			} else if (btnBuy.getText().equals("Downloaded")
					|| btnBuy.getText().equals(getString(R.string.lbl_download))) {

				// The same file check as in onCreate, repeated here because the label "Downloaded"
				// can also come from the broadcast.
				File file = new File(UnzipFileUtility.RBT_DIRECTORY_NAME + "/",
						"" + id);
				if (file.exists()) {
					ToastNotificationUtil.showMessageToast(
							getApplicationContext(),
							getString(R.string.msg_already_have_pkg));
				} else {

					LayoutInflater inflater = (LayoutInflater) this
							.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					View messageView = inflater.inflate(
							R.layout.dialog_message, null);
					TextView tvMsgText = (TextView) messageView
							.findViewById(R.id.tv_dialog_message);
					tvMsgText.setText(getString(
							R.string.download_package_confirmation_msg, name));

					final ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);
					btelDialog.setTitle(getString(R.string.lbl_package_download));
					btelDialog.setIcon(R.drawable.exclaimation);
					btelDialog.setView(messageView);
					btelDialog
							.setLeftButton(
									getString(R.string.lbl_ok),
									new android.content.DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											btelDialog.dismiss();

											if (NetworkUtils
													.isDataPlanAvailable()) {

												// The package id and type are recorded in
												// preferences before the download starts; the
												// stored id also blocks further buy presses.
												packageToDownload = id;
												settings.edit()
														.putString(
																"rcs_package_id",
																packageToDownload)
														.commit();
												settings.edit()
														.putString(
																"rcs_download_type",
																type).commit();
												// Runs the download with the package id and name.
												// Its result only reaches downloadListener.
												new RCSPackageDownloadTask(getApplicationContext(), id, name, downloadListener).execute();

											} else {
												ToastNotificationUtil
														.showMessageToast(
																getApplicationContext(),
																getString(R.string.gprs_wifi_not_available));
											}

										}
									});
					btelDialog
							.setRightButton(
									getString(R.string.lbl_cancel),
									new android.content.DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											btelDialog.dismiss();
										}
									});
					if (!this.isFinishing())
						btelDialog.show();
				}
			} else {
				// Reached for any label other than "Buy", "Downloaded" or the download label.
				ToastNotificationUtil.showMessageToast(getApplicationContext(),
						getString(R.string.pkg_being_downloading));
			}
		}
	}

	/**
	 * Handles the result of a purchase for the current user. It shows managed dialog 0 while the
	 * task runs and removes it first thing when the result arrives.
	 */
	private ITaskListener<String> subscriptionListener = new ITaskListener<String>() {

		@Override
		public void onPreExecute() {
			showDialog(0);
		}

		@Override
		public void onTaskResult(String t, Exception e) {
			// Restored before any check, so every outcome re-enables the button, including an
			// exception or a null result.
			setAlpha(btnBuy, 1f);
			btnBuy.setEnabled(true);
			try {
				removeDialog(0);

				if (e != null) {
					ToastNotificationUtil.showFailureMessageToast(
							getApplicationContext(), e);
					return;
				}
				if (t == null)
					return;

				// The status code is compared case-insensitively with string resources. On success
				// the button gets the lbl_download text, so the next press matches donePurchase's
				// download branch.
				JSONObject obj = new JSONObject(t);

				String statusCode = obj.getString("statusCode");

				if (statusCode.equalsIgnoreCase(getString(R.string.server_java_ok_resp))) {
					btnBuy.setText(getString(R.string.lbl_download));
				} else if (statusCode.equalsIgnoreCase(getString(R.string.java_code_aut_failure))) {
					// notify user for session expiration
					onSessionExpired();
				} else if (statusCode.equalsIgnoreCase(getString(R.string.srvr_operation_not_allowed))) {
					// blocked
					ToastNotificationUtil.showMessageToast(getApplicationContext(),getString(R.string.msg_operation_not_allowed));
				} else if (statusCode.equalsIgnoreCase(getString(R.string.srvr_already_subscribed_package))) {
					// already subscribed.
					ToastNotificationUtil.showMessageToast(getApplicationContext(),obj.optString("description"));
				} else if (statusCode.equalsIgnoreCase(getString(R.string.srvr_already_gifted_package))) {
					// already gifted.
					ToastNotificationUtil.showMessageToast(getApplicationContext(),obj.optString("description"));
				} else {
					// Any status not matched above is treated as insufficient balance. "Top up
					// now" opens TopUpScreen and finishes this screen, and the single button only
					// dismisses the dialog.
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.dialog_subscribe, null);
					TextView line1 = (TextView) view.findViewById(R.id.sub_line_1);
					Button subNowBtn = (Button) view.findViewById(R.id.subscribe_now_btn);
					subNowBtn.setText(getString(R.string.lbl_topup_now));
					line1.setText(getString(R.string.lbl_insufficent_balance_desc, ""));

					final ZaldatiaDialog btelDialog = new ZaldatiaDialog(
							RBTPackageDetailScreen.this);
					subNowBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							btelDialog.dismiss();
							Intent intent = new Intent(
									getApplicationContext(),
									TopUpScreen.class);
							startActivity(intent);
							finish();
						}
					});
					btelDialog.setTitle(getString(R.string.lbl_insufficent_balance));
					btelDialog.setIcon(R.drawable.exclaimation);
					btelDialog.setView(view);
					btelDialog.setSingleButton(getString(R.string.lbl_verify_later), new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									btelDialog.dismiss();
								}
					});

					if (!RBTPackageDetailScreen.this.isFinishing())
						btelDialog.show();

				}
			} catch (Exception e3) {
				// Malformed JSON or a missing statusCode ends up here and leaves the button
				// enabled with a failure message to the user.
				e3.printStackTrace();
				ToastNotificationUtil.showFailureMessageToast(
						getApplicationContext(), e3);
				if (e3 instanceof JSONException) {

				}
			}
		}
	};

	/**
	 * Opens contact selection under request code 1, asking it to return the chosen contact. The
	 * result arrives in onActivityResult.
	 */
	public void onGiftClicked(View v) {
		Intent intent = new Intent(getApplicationContext(), AtmeContactsSelectionScreen.class);
		intent.putExtra("respond_back_on_atme_contacts_selection", true);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts only to request code 1 returning RESULT_OK. The contact's phone number, display
		// name and id are read from the result's extras.
		if (requestCode == 1 && resultCode == RESULT_OK) {

			giftedPhoneNumber = data.getExtras().getString(
					"phone_number");
			giftedUserName = data.getExtras().getString(
					"display_name");
			giftedContactID = data.getExtras().getString(
					"contact_id");

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View messageView = inflater.inflate(R.layout.dialog_message, null);
			TextView tvMsgText = (TextView) messageView
					.findViewById(R.id.tv_dialog_message);
			tvMsgText.setText(getString(R.string.
					purchase_confirmation_msg, price));

			final ZaldatiaDialog btelDialog = new ZaldatiaDialog(this);
			btelDialog.setTitle(getString(R.string.lbl_package_purchase));
			btelDialog.setIcon(R.drawable.exclaimation);
			btelDialog.setView(messageView);
			btelDialog
					.setLeftButton(
							getString(R.string.lbl_ok),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									btelDialog.dismiss();
									if (NetworkUtils.isDataPlanAvailable()) {										
										// Buys the package for the chosen contact, sending the
										// number without a leading "+". For example,
										// "+911234567890" becomes "911234567890". Unlike the
										// own-purchase path, the buy button is not dimmed here.
										new SubscribeaPackageTask(
												getApplicationContext(),
												subscribeForGiftedListener,
												settings.getString(
														"session_id",
														""),
														""+RBTPackageDetailScreen.this.id, "N",
														giftedPhoneNumber.startsWith("+") ? giftedPhoneNumber.substring(1) : giftedPhoneNumber).execute();
										
									} else {
										ToastNotificationUtil
												.showMessageToast(
														getApplicationContext(),
														getString(R.string.gprs_wifi_not_available));
									}
								}
							});
			btelDialog
					.setRightButton(
							getString(R.string.lbl_cancel),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									btelDialog.dismiss();
								}
							});
			if (!this.isFinishing())
				btelDialog.show();

		}
	}

	/**
	 * Handles the result of buying a package as a gift.
	 */
	private ITaskListener<String> subscribeForGiftedListener = new ITaskListener<String>() {

		// Holds the id returned by the last successful IM send. It keeps that value across results
		// and stays "" if no send has succeeded, and it is stored with the saved message.
		private String packetID = "";

		@Override
		public void onPreExecute() {
			showDialog(0);
		}

		// Unlike subscriptionListener, this leaves the buy button untouched. Only an explicit
		// insufficient-balance code opens the top-up dialog, and unknown codes fall through to the
		// "gift failed" toast.
		@Override
		public void onTaskResult(String t, Exception e) {
			try {
				removeDialog(0);

				if (e != null) {
					ToastNotificationUtil.showFailureMessageToast(
							getApplicationContext(), e);
					return;
				}
				if (t == null)
					return;

				JSONObject obj = new JSONObject(t);

				String statusCode = obj.getString("statusCode");

				if (statusCode.equalsIgnoreCase(getString(R.string.server_java_ok_resp))) {
					// notify the recipient of the gifted package over IM
					String message = "rbt|" + id;
					// The message is "rbt|" followed by the package id; for example, id "42" gives
					// "rbt|42". It is sent only for a non-empty id, and a connection failure is
					// only logged, so the steps below still run.
					if (id != null && id.length() > 0) {
						try {
							packetID = PresenceIMHandler.getInstance()
									.sendImMessage(giftedPhoneNumber, message,
											"");
						} catch (SmackException.NotConnectedException e6) {
							e6.printStackTrace();
						}
					}

					// Records the gift in the local message store against the recipient's number,
					// with the IM packet id and the current time in milliseconds.
					ServiceFactory.getInstance().getMessageService()
							.saveMessage(getApplicationContext(),
									getString(R.string.msg_you_sent_gift),
									giftedPhoneNumber, giftedPhoneNumber, false,
									false, packetID, System.currentTimeMillis(),
									0, "plain", false);

					ToastNotificationUtil.showMessageToast(
							getApplicationContext(),
							getString(R.string.msg_gift_sent));

				} else if (statusCode.equalsIgnoreCase(getString(R.string.server_insufficient_balance))) {
					// Same dialog as in the own-purchase path, except that "Top up now" opens
					// TopUpScreen without finishing this screen.
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.dialog_subscribe,
							null);
					TextView line1 = (TextView) view
							.findViewById(R.id.sub_line_1);
					Button subNowBtn = (Button) view
							.findViewById(R.id.subscribe_now_btn);
					subNowBtn.setText(getString(R.string.lbl_topup_now));
					line1.setText(getString(
							R.string.lbl_insufficent_balance_desc, ""));

					final ZaldatiaDialog btelDialog = new ZaldatiaDialog(
							RBTPackageDetailScreen.this);
					subNowBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							btelDialog.dismiss();
							Intent intent = new Intent(
									getApplicationContext(),
									TopUpScreen.class);
							startActivity(intent);
						}
					});
					btelDialog.setTitle(getString(R.string.lbl_insufficent_balance));
					btelDialog
							.setIcon(R.drawable.exclaimation);
					btelDialog.setView(view);
					btelDialog
							.setSingleButton(
									getString(R.string.lbl_verify_later),
									new android.content.DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											btelDialog.dismiss();
										}
									});

					if (!RBTPackageDetailScreen.this.isFinishing())
						btelDialog.show();

				} else if (statusCode.equalsIgnoreCase(getString(R.string.srvr_already_subscribed_package))) {
					// already subscribed.
					ToastNotificationUtil.showMessageToast(
							getApplicationContext(),
							obj.optString("description"));
				} else if (statusCode.equalsIgnoreCase(getString(R.string.srvr_already_gifted_package))) {
					// already gifted.
					ToastNotificationUtil.showMessageToast(
							getApplicationContext(),
							obj.optString("description"));
				} else if (statusCode.equalsIgnoreCase(getString(R.string.java_code_aut_failure))) {
					// notify user for session expiration
					onSessionExpired();
				} else {
					ToastNotificationUtil.showMessageToast(
							getApplicationContext(),
							getString(R.string.lbl_gift_failed));
				}
			} catch (JSONException e2) {
				// Only JSON errors are caught here, and they are logged without any message to the
				// user.
				e2.printStackTrace();
			}

		}
	};

	/**
	 * Logs the user out and closes this screen. Both purchase listeners call this when the server
	 * reports an authentication failure.
	 */
	private void onSessionExpired() {

		Utils.Logout(RBTPackageDetailScreen.this);
		RBTPackageDetailScreen.this.finish();

	}

	/**
	 * Only records the id it is given.
	 */
	private ITaskListener<String> downloadListener = new ITaskListener<String>() {
		@Override
		public void onTaskResult(String packageID, Exception e) {
			packagetoUnzip = packageID;
		}

		@Override
		public void onPreExecute() {
		}
	};

	/**
	 * Changes only how the view is drawn. Callers pair 0.5f with setEnabled(false) and 1f with
	 * setEnabled(true) to show and lift the disabled look.
	 */
	private void setAlpha(View v, float pAlpha) {
		AlphaAnimation alpha = new AlphaAnimation(pAlpha, pAlpha);
		alpha.setDuration(0); // Make animation instant
		alpha.setFillAfter(true); // Tell it to persist after the animation
									// ends
		v.startAnimation(alpha);
	}

}
