/*
 * Binds each RCSPackage to a list row showing its name, capitalised type, whole-number price and
 * an icon loaded through Universal Image Loader, which fades in the first time each icon URI
 * loads. Adapters built with the settings-screen flag hide the price, build the icon URL from the
 * package ID and attach a button that either deletes an installed package or downloads a missing
 * one, each after a confirmation dialog. The packageToDownload field links the download click
 * handler to later getView calls, which keep that row's button dimmed and disabled. Downloads run
 * through RCSPackageDownloadTask, whose listener records the finished package ID in
 * packagetoUnzip.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.RCSPackage;
import com.landeto.app.task.ITaskListener;
import com.landeto.app.task.RCSPackageDownloadTask;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.UnzipFileUtility;
import com.landeto.app.utils.ZaldatiaUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import resource.whitelabel.vender.AppVenderResource;

public class RCSPackagelistAdapter extends ArrayAdapter<RCSPackage> {
	private final Context context;
	private final List<RCSPackage> list;
	private DisplayImageOptions displayOptions = null;
	private ImageLoadingListener animateFirstListener = null;
	private boolean isSettingsScreen = false;
	/**
	 * Holds the package ID reported by the download task's result callback.
	 */
	private String packagetoUnzip = "";
	/**
	 * ID of the package whose download the user last confirmed; getView compares each row's ID
	 * with it to keep that row's button dimmed and disabled across recycling.
	 */
	private String packageToDownload = "";
	private Activity activity = null;

	/**
	 * Passed to every RCSPackageDownloadTask this adapter starts; the exception argument is not
	 * examined, so the ID is stored whether or not the task failed.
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
	 * Builds a non-settings adapter: activity stays null, which works because getView attaches the
	 * dialog-opening click listener only in settings mode.
	 */
	public RCSPackagelistAdapter(Context context, int resource,
			List<RCSPackage> objects) {
		super(context, resource, objects);
		this.context = context;
		this.list = objects;

		// RGB_565 stores two bytes per pixel instead of four, which halves bitmap memory; icons
		// are cached both in memory and on disc.
		displayOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisc(true).build();
		animateFirstListener = new AnimateFirstDisplayListener();
	}

	public RCSPackagelistAdapter(Context context, int resource,
			List<RCSPackage> objects, boolean isSettingsScreen,
			final Activity activity) {
		super(context, resource, objects);
		this.context = context;
		this.list = objects;
		displayOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisc(true).build();
		animateFirstListener = new AnimateFirstDisplayListener();
		this.isSettingsScreen = isSettingsScreen;
		this.activity = activity;

	}

	/**
	 * Reuses the row and its ViewHolder tag when convertView is recycled, then rebinds every
	 * field, because a recycled row still carries the text, visibility, alpha and listener of its
	 * previous package.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Fetched here so the download confirmation handler can persist the chosen package ID and
		// type.
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		ViewHolder viewHolder = new ViewHolder();
		if (convertView == null) {

			convertView = View.inflate(context,
					R.layout.rcs_package_list_screen_item, null);
			viewHolder.tvHeading = (TextView) convertView
					.findViewById(R.id.tvHeading);
			viewHolder.tvType = (TextView) convertView.findViewById(R.id.tvType);
			viewHolder.tvPrice = (TextView) convertView
					.findViewById(R.id.tvPrice);
			viewHolder.recordIcon = (ImageView) convertView
					.findViewById(R.id.recordIcon);
			viewHolder.rightActionImage = (ImageView) convertView
					.findViewById(R.id.rightActionImage);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvHeading.setText(list.get(position).getName());

		// Capitalize the first letter of the type for display
		String type = list.get(position).getType();
		// A null type is shown as "Sticker"; for example, "rbt" is displayed as "Rbt".
		viewHolder.tvType.setText(type == null ? "Sticker" : Character.toUpperCase(type.charAt(0)) + type.substring(1));

		// The cast drops any fractional part, so a price of 9.99 with symbol "$" shows as "$ 9".
		viewHolder.tvPrice.setText(list.get(position).getCurrencySymbol() + " "
				+ (int) list.get(position).getPrice());

		String icon_url = "";
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Settings mode hides the price and derives the icon URL by formatting the domain into
		// package_icon_url_through_id, then appending the ID and "/icon.png".
		if (isSettingsScreen) {
			viewHolder.tvPrice.setVisibility(View.GONE);
			icon_url = context
					.getString(
							R.string.package_icon_url_through_id,
							context.getString(R.string.domain))
					+ list.get(position).getId() + "/icon.png";

			// A recycled row can arrive with a dimmed, disabled button; every package except the
			// one pending download resets it to full alpha and enabled.
			if (EmoticonHelper.getInstance(context).getPackageIDList()
					.contains(list.get(position).getId())) {
				// Packages whose ID is in EmoticonHelper's installed list get the delete icon; all
				// others get the download icon.
				viewHolder.rightActionImage
						.setImageResource(R.drawable.icon_delete);
				ZaldatiaUtil.setAlpha(viewHolder.rightActionImage, 1f);
				viewHolder.rightActionImage.setEnabled(true);
			} else {
				viewHolder.rightActionImage
						.setImageResource(R.drawable.icon_download);
				boolean pending = packageToDownload.equals(list.get(position).getId());
				ZaldatiaUtil.setAlpha(viewHolder.rightActionImage, pending ? 0.5f : 1f);
				viewHolder.rightActionImage.setEnabled(!pending);
			}
			// Final copy of the button so the download dialog callback can dim and disable it
			// later.
			final View tempRightActionImage = viewHolder.rightActionImage;
			// The listener is replaced on every bind, so the captured position always matches the
			// package currently shown in this row.
			viewHolder.rightActionImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					// Installation state is checked again at click time rather than trusting the
					// icon set during binding.
					if (EmoticonHelper.getInstance(context).getPackageIDList()
							.contains(list.get(position).getId())) {
						LayoutInflater inflater = (LayoutInflater) context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View dialogContentLayout = inflater.inflate(
								R.layout.dialog_message, null);
						TextView tv_dialog_heading = (TextView) dialogContentLayout
								.findViewById(R.id.tv_dialog_heading);
						TextView tv_dialog_message = (TextView) dialogContentLayout
								.findViewById(R.id.tv_dialog_message);
						tv_dialog_heading.setVisibility(View.GONE);
						tv_dialog_message.setText(context.getString(
								R.string.delete_package_confirmation_msg, list
										.get(position).getName()));
						// The dialog is built from the activity, so settings-mode adapters must be
						// given a non-null activity.
						final ZaldatiaDialog btelDialog = new ZaldatiaDialog(
								activity);
						btelDialog
								.setTitle(context
										.getString(R.string.lbl_package_delete));
						btelDialog.setIcon(R.drawable.exclaimation);
						btelDialog.setView(dialogContentLayout);
						btelDialog.setLeftButton(
								context.getString(R.string.lbl_ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										btelDialog.dismiss();

										// RBT packages live under RBT_DIRECTORY_NAME: an existing
										// directory is deleted, with a toast only on success;
										// otherwise deleteEmojis is called for the ID. The icon
										// swap below runs in both cases.
										if ("rbt".equals(type)) {
											File filetoDelete = new File(
													UnzipFileUtility.RBT_DIRECTORY_NAME
															+ "/",
													""
															+ list.get(position)
																	.getId());
											if (filetoDelete.exists()) {
												if (EmoticonHelper
														.getInstance(context)
														.deleteDirectory(
																filetoDelete)) {
													ToastNotificationUtil.showMessageToast(
															context,
															context.getString(R.string.msg_pkg_successfully_deleted));
												}
											} else {
												EmoticonHelper.getInstance(
														context).deleteEmojis(
														list.get(position)
																.getId());
											}

											// After one second the clicked button is switched back
											// to the download icon; the change is posted to the UI
											// thread because the Timer runs its task on its own
											// thread.
											final Timer timer = new Timer();
											timer.schedule(new TimerTask() {

												@Override
												public void run() {
													activity.runOnUiThread(new Runnable() {

														@Override
														public void run() {
															((ImageView) v)
																	.setImageResource(R.drawable.icon_download);
														}
													});
													// Cancelling ends the timer's background thread once
													// its single task has run.
													timer.cancel();
												}
											}, 1000);

										} else {
											System.out.println(list.get(
													position).getId());

											// Other package types have their directory removed
											// first if it exists; the success toast and the icon
											// swap then depend only on deleteEmojis returning
											// true.
											File filetoDelete = new File(
													UnzipFileUtility.DirectoryName
															+ "/",
													""
															+ list.get(position)
																	.getId());

											if (filetoDelete.exists()) {

												EmoticonHelper
														.getInstance(context)
														.deleteDirectory(
																filetoDelete);

											}
											if (EmoticonHelper.getInstance(
													context)
													.deleteEmojis(
															list.get(position)
																	.getId())) {
												ToastNotificationUtil
														.showMessageToast(
																context,
																context.getString(R.string.msg_pkg_successfully_deleted));

												final Timer timer = new Timer();
												timer.schedule(
														new TimerTask() {

															@Override
															public void run() {
																activity.runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		((ImageView) v)
																				.setImageResource(R.drawable.icon_download);
																	}
																});
																timer.cancel();
															}
														}, 1000);

											}

										}
									}
								});
						btelDialog.setRightButton(
								context.getString(R.string.lbl_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										btelDialog.dismiss();
									}
								});

						btelDialog.show();

					} else if (!EmoticonHelper.getInstance(context)
							.getPackageIDList()
							.contains(list.get(position).getId())) {
						// A directory already present for this ID means the files exist even
						// though the package is not listed as installed, so a message is shown and
						// no download starts.
						File file = new File(UnzipFileUtility.DirectoryName
								+ "/", "" + list.get(position).getId());
						if (file.exists()) {
							ToastNotificationUtil.showMessageToast(context,
									context.getString(R.string.msg_already_have_pkg));
						} else {
							LayoutInflater inflater = (LayoutInflater) context
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View dialogContentLayout = inflater.inflate(
									R.layout.dialog_message, null);
							TextView tv_dialog_heading = (TextView) dialogContentLayout
									.findViewById(R.id.tv_dialog_heading);
							TextView tv_dialog_message = (TextView) dialogContentLayout
									.findViewById(R.id.tv_dialog_message);
							tv_dialog_heading.setVisibility(View.GONE);
							tv_dialog_message
									.setText(context
											.getString(
													R.string.download_package_confirmation_msg,
													list.get(position).getName()));
							final ZaldatiaDialog btelDialog = new ZaldatiaDialog(
									activity);
							btelDialog
									.setTitle(context
											.getString(R.string.lbl_package_download));
							btelDialog.setIcon(R.drawable.exclaimation);
							btelDialog.setView(dialogContentLayout);
							btelDialog.setLeftButton(
									context.getString(R.string.lbl_ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											btelDialog.dismiss();
											// Without a data connection only a toast is shown; the
											// button stays enabled and no state is recorded.
											if (NetworkUtils
													.isDataPlanAvailable()) {

												// The button is dimmed at once, and
												// packageToDownload is set so later rebinds of this
												// row keep it dimmed and disabled.
												ZaldatiaUtil.setAlpha(
														tempRightActionImage,
														0.5f);
												tempRightActionImage
														.setEnabled(false);
												packageToDownload = list.get(
														position).getId();
												// The ID and the type are committed synchronously
												// under "rcs_package_id" and "rcs_download_type"
												// before the task starts, so both are stored by the
												// time it runs.
												settings.edit()
														.putString(
																"rcs_package_id",
																packageToDownload)
														.commit();
												settings.edit()
														.putString(
																"rcs_download_type",
																type).commit();
												// The task receives the package ID, display name and
												// the shared downloadListener.
												new RCSPackageDownloadTask(context, packageToDownload, list.get(position).getName(), downloadListener).execute();
											} else {
												ToastNotificationUtil
														.showMessageToast(
																context,
																context.getString(R.string.gprs_wifi_not_available));
											}
										}
									});
							btelDialog.setRightButton(
									context.getString(R.string.lbl_cancel),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											btelDialog.dismiss();
										}
									});

							btelDialog.show();

						}
					}

				}
			});

		} else {
			// Outside settings mode the package supplies its own icon URL, the price is shown and
			// no click listener is attached.
			icon_url = list.get(position).getIconImageURL();
			viewHolder.tvPrice.setVisibility(View.VISIBLE);
		}
		// The same options and listener serve every row, so the fade-in applies only to the first
		// successful load of each URI in this adapter.
		imageLoader.displayImage(icon_url, viewHolder.recordIcon,
				displayOptions, animateFirstListener);
		return convertView;
	}

	/**
	 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		protected TextView tvHeading;
		protected TextView tvType;
		protected TextView tvPrice;
		protected ImageView recordIcon;
		protected ImageView rightActionImage;
	}

	/**
	 * Fades an icon in over 500 ms only the first time its URI finishes loading; later loads of
	 * the same URI appear without animation.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Gains one entry for each distinct URI loaded and is never cleared, so it lasts as long
		 * as the adapter.
		 */
		final List<String> displayedImages = new LinkedList<String>();

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap is ignored, so a failed or empty load neither animates nor marks its
			// URI as displayed.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
