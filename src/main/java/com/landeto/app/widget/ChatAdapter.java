/*
 * Binds a list of RemadeMessage records to chat rows for a list view. getView reuses a row built
 * once by newView, whose ChatListViewHolder caches every child view. It decodes each stored
 * message by its numeric chat type, formats the time with a delivery suffix, and fills either the
 * user-side or the own-side layout. Stickers, minks, images and video thumbnails are loaded
 * through Universal Image Loader, a memory cache, base64 decoding or an AsyncTask. Shared state
 * includes the one-shot showDownloadedMinkUi flag, the edit-mode flag, and the rcs_package_id
 * preference, which lets a mink package download be queued only while it is empty.
 */
package com.landeto.app.widget;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kbeanie.imagechooser.threads.MediaProcessorThread;
import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.im.muc.ChatORMManager.RemadeMessage;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.log.Logger;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.ui.ChatWindow;
import com.landeto.app.utils.DateTimeUtils;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.Imageutils;
import com.landeto.app.utils.UnzipFileUtility;
import com.landeto.app.utils.ZaldatiaPreference;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Each row is one inflated layout holding both a user-side and an own-side bubble; getView shows
 * one and hides the other instead of using separate view types.
 */
public class ChatAdapter extends ArrayAdapter<String> {

	/**
	 * The adapter keeps the caller's list reference itself, so changes made to that list appear
	 * once the list is refreshed.
	 */
	private ArrayList<RemadeMessage> chatHistory = null;
	private Context context = null;
	/**
	 * Target size handed to EmoticonHelper.getScaledDimension for sticker and mink bitmaps. The
	 * constructor sets it from screen density, and it stays 100 for densities the constructor does
	 * not match.
	 */
	int stickerScaleValue = 100;
	/**
	 * When true, getView shows the selection checkboxes and turns off link detection on plain text
	 * rows.
	 */
	private boolean chatEditable = false;
	private int chatItemPosition = 0;
	/**
	 * One-shot flag: the first non-emoji sticker or mink row bound after it is set loads from the
	 * unzipped mink folder and clears it, so later rows take the normal path.
	 */
	private boolean showDownloadedMinkUi = false;

	/**
	 * Status labels are read once from string resources, so each bind only concatenates them.
	 */
	private final String STATUS_READ;
	private final String STATUS_DELIEVERED;
	private final String STATUS_SEEN;
	private final String STATUS_FAILED;
	private final String STATUS_SENDING;
	/**
	 * Default shared preferences; getView keeps rcs_package_id, downloadID and rcs_download_type
	 * here for the mink download it queues.
	 */
	private SharedPreferences settings;
	/**
	 * Own number, used as the avatar key for own-side rows; empty when the preference is missing.
	 */
	private String strMyJID = "";
	private DateTimeUtils dateTimeUtils = new DateTimeUtils();
	/**
	 * Set on every getView call from the row above, or null for the first row; only meaningful
	 * during that call.
	 */
	private Date prevDate;
	/**
	 * Pixel sizes from dimension resources, applied to own-side text before the fixed padding set
	 * later in getView.
	 */
	private int topPadding;
	private int bottomPadding;
	/**
	 * Shared image options: ARGB_8888, memory caching, and clearing the ImageView before each
	 * load, so a recycled row does not keep the previous picture while the new one loads.
	 */
	DisplayImageOptions resetImageOptions;

	/**
	 * Reads the own number, paddings, density scale and status labels once; the list passed in
	 * becomes chatHistory directly.
	 */
	public ChatAdapter(Context context, ArrayList<RemadeMessage> cursor) {
		// ArrayAdapter receives an array of nulls sized to the initial list. The row count comes
		// from the overridden getCount, so this array does not size the list.
		super(context, 0, new String[cursor.size()]);
		strMyJID = ZaldatiaPreference.getString("user_name_without_country_code", "");
		topPadding = context.getResources().getDimensionPixelSize(R.dimen.dimen_my_chat_top_padding);
		bottomPadding = context.getResources().getDimensionPixelSize(R.dimen.dimen_my_chat_bottom_padding);
		this.context = context;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Clearing rcs_package_id on each new adapter reopens the single mink download slot that
		// getView fills.
		settings.edit().putString("rcs_package_id", "").commit();
		chatHistory = cursor;

		// The first five density buckets need exact matches, and the last test is at least
		// XXXHIGH. An in-between density such as 560 dpi matches none of them and keeps 100.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
			stickerScaleValue = 100;
		} else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			stickerScaleValue = 150;
		} else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			stickerScaleValue = 166;
		} else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
			stickerScaleValue = 248;
		}else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
			stickerScaleValue = 370;
		}else if (metrics.densityDpi >= DisplayMetrics.DENSITY_XXXHIGH) {
			stickerScaleValue = 878;
		}
		STATUS_READ = context.getString(R.string.msg_read);
		STATUS_DELIEVERED = context.getString(R.string.msg_delivered);
		STATUS_SEEN = context.getString(R.string.msg_seen);
		STATUS_FAILED = context.getString(R.string.msg_failed);
		STATUS_SENDING = context.getString(R.string.msg_sending);
		resetImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.cacheInMemory(true)
		.resetViewBeforeLoading(true)
		.build();
	}

	@Override
	public boolean isEmpty() {
		// Empty exactly when chatHistory has no messages, consistent with getCount.
		return getCount() == 0;
	}

	@Override
	public int getCount() {
		return chatHistory.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions and hasStableIds is false, so the list cannot track rows across
		// data changes.
		return position;
	}

	/**
	 * Swaps the backing list reference only; rows change once notifyDataSetChanged is called.
	 */
	public void updateDataModel(ArrayList<RemadeMessage> data) {
		chatHistory = data;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its ChatListViewHolder as its tag; only a fresh row is
		// inflated by newView, which sets that tag.
		if(convertView == null) {
			convertView = newView(context, convertView, parent, position);
		}
		// The holder gives direct access to both sides' views without a findViewById on each bind.
		final ChatListViewHolder chatListViewHolder = (ChatListViewHolder)convertView.getTag();

		RemadeMessage remadeMessage = chatHistory.get(position);

		// The avatar key is the group sender for group messages and the dialed number otherwise,
		// with one leading plus removed, e.g. "+123" becomes "123".
		if (remadeMessage.isGroupMsg()) {
			String jid = remadeMessage.getGroupMsgFrom();
			if (jid.startsWith("+")) {
				jid = jid.substring(1);
			}
			chatListViewHolder.avatarInfo.contactNumber = jid;
		} else {
			String jid = remadeMessage.getDialedNumber();
			if(jid.startsWith("+")) {
				jid = jid.substring(1);
			}
			chatListViewHolder.avatarInfo.contactNumber = jid;
		}
		// message is rewritten step by step below: split by type, mapped to an icon filename, or
		// turned into a file URI or field, and each later branch reads the rewritten value.
		String message = remadeMessage.getMsg();
		String groupMsgFrom = remadeMessage.getGroupMsgFrom();
		String chatType = remadeMessage.getChatType();
		// Chat type is stored as a numeric string; a non-numeric value makes parseInt throw
		// NumberFormatException and the row fails to bind.
		int intChatType = Integer.parseInt(chatType);
		int deliveryStatus = 0;
		// The time shown and the date header are both built from the message's created time.
		long timeStamp = remadeMessage.getCreatedTime();

		// The first row has no predecessor, so its date header is always shown.
		if (position > 0) {
			RemadeMessage previousMsg = chatHistory.get(position - 1);
			// The date header test compares against the previous message's day.
			prevDate = new Date(previousMsg.getCreatedTime());
		} else {
			prevDate = null;
		}

		int status = remadeMessage.getDeliveryStatus();

		String strSuffix = "";

		if (deliveryStatus == 0) {
			// Status 1 maps to the delivered label and 2 to the read label; any other status adds
			// no suffix.
			switch (status) {
			case 1:
				strSuffix = STATUS_DELIEVERED;
				break;
			case 2:
				strSuffix = STATUS_READ;
				break;
			default:
				strSuffix = "";
				break;
			}

			// In one-to-one chats (empty groupMsgFrom), a non-empty suffix gets a " | " separator,
			// so status 1 at 10:42 gives "10:42 | " plus the delivered label. In group chats the
			// label is appended to the time directly.
			if (groupMsgFrom.length() == 0 && strSuffix.length() != 0) {
				strSuffix = " | " + strSuffix;
			}
		}

		Date date = new Date(timeStamp);
		String timeFormat;
		String partPckId = "";

		// Follows the device 12/24-hour setting; the 12-hour pattern adds an AM/PM marker.
		if (DateFormat.is24HourFormat(context)) {
			timeFormat = "kk:mm";
		} else {
			timeFormat = "hh:mm a";
		}

		String messageTime = DateFormat.format(timeFormat, date) + strSuffix;

		// Codes 2 to 6 map to mink, sticker, gift, image and video; any other code is plain. Later
		// tests compare chatType with ==, which matches because chatType is always one of these
		// interned literals.
		switch (intChatType) {
		case 2:
			chatType = "mink";
			break;
		case 3:
			chatType = "sticker";
			break;
		case 4:
			chatType = "gift";
			break;
		case 5:
			chatType = "image";
			break;
		case 6:
			chatType = "video";
			break;
		default:
			chatType = "plain";
			break;
		}


		String filename = "";
		Spanned spanned = null;
		CharSequence sequence = null;
		boolean isEmojiString = false;

		// Sticker messages carry "name|packageId": "smile|42" yields message "smile.png" and
		// partPckId "42". Without a pipe the message is left as it is.
		if (chatType == "sticker") {
			if (message != null && message.contains("|")) {
				String[] messageAndID = message.split("\\|");
				message = messageAndID[0];
				if (!message.endsWith(".png")) {
					message += ".png";
				}
				partPckId = messageAndID[1];
			}
		} else if (chatType == "mink") {
			// Mink messages carry "filename|packageId|minkId": "f|7|m" sets filename "f",
			// partPckId "7" and message "m". With fewer than three fields, the first array access
			// throws inside the try, the trace is printed, and all three values stay unchanged.
			if (message != null && message.contains("|"))
			{
				try {
					String[] messageAndID = message.split("\\|");
					message = messageAndID[2];
					filename=messageAndID[0];
					partPckId = messageAndID[1];
					// When the mink id names a known emoticon, message becomes that icon's
					// filename, and isEmojiString forces the emoji path below.
					if(EmoticonHelper.getInstance(context).getImImageIcon(message)!=null)
					{
						message = EmoticonHelper.getInstance(context).getImImageIcon(message).getFilename();
						isEmojiString=true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Without a pipe, the whole message is tried as an emoticon key.
				if(EmoticonHelper.getInstance(context).getImImageIcon(message)!=null)
				{
					message = EmoticonHelper.getInstance(context).getImImageIcon(message).getFilename();
					isEmojiString=true;
				} else {
					if(message!=null && !message.startsWith("assets:")) {
						EmoticonHelper.ImImageIcon imIcon = EmoticonHelper.getInstance(context).getImImageIcon(message.toString());
						if(imIcon!=null) {
							message = imIcon.getFilename();
						}
					}
				}
			}

		}

		// Image and video rows skip text and emoticon handling here; their pipe-separated payload
		// is parsed separately for each side below.
		if ((chatType == "image") || (chatType == "video")) {


		} else {
			// Emoji path: only plain rows turn the text into a Spanned with emoticon images. For
			// sticker or mink emoji strings, spanned stays null and the image is resolved later in
			// the side-specific code.
			if (message != null && (isEmojiString ||EmoticonHelper.getInstance(context).isEmojiString(message))) {
				if (chatType == "plain") 
				{
					String temp = message;
					// The six-character "plain|" prefix is dropped before encoding, so "plain|hi"
					// renders "hi".
					if (temp.startsWith("plain|")) {
						temp = temp.substring(6);
					}
					spanned = EmoticonHelper.getInstance(context).encodeChatText(temp, chatType);
					sequence = spanned;
				}
			} else {
				// Non-emoji sticker or mink: the sticker layout is shown and the user image
				// cleared first, so nothing from a recycled row remains while the new image loads.
				if (chatType == "sticker"
						|| chatType == "mink") {
					chatListViewHolder.userMessageTimeTextofStickerMink.setText(messageTime);
					chatListViewHolder.userChatImage.setBackgroundDrawable(null);
					chatListViewHolder.userChatImage.setImageBitmap(null);	  
					chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);
					chatListViewHolder.stickerMinkLayout.setVisibility(View.VISIBLE);
					chatListViewHolder.normalLayout.setVisibility(View.GONE);

					// The flag is reset before loading, so only this row takes the unzipped-folder
					// path.
					if (showDownloadedMinkUi) {
						showDownloadedMinkUi = false;
						if (!filename.endsWith(".png")) {
							filename += ".png";
						}
						chatListViewHolder.userChatImage.setImageResource(R.drawable.empty);
						chatListViewHolder.userChatImage.setBackgroundResource(R.drawable.empty);

						// The file path is the unzip directory, then the mink id as a folder, then
						// the .png named by filename.
						ImageLoader.getInstance().displayImage("file://"+ UnzipFileUtility.DirectoryName + "/" + message + "/" + filename, chatListViewHolder.userChatImage,resetImageOptions,
								new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								chatListViewHolder.userChatImageProgressBar.setVisibility(View.VISIBLE);
								chatListViewHolder.userChatImage.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,FailReason failReason) {

								Logger.v(failReason.toString());
								chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);
								chatListViewHolder.userChatImage.setVisibility(View.INVISIBLE);

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

								if (loadedImage != null) {

									// Each completed load is rescaled without filtering to a size
									// computed from its width, its height and stickerScaleValue
									// before it is shown.
									float[] dimen = EmoticonHelper.getScaledDimension(
											loadedImage.getWidth(), loadedImage
											.getHeight(),
											stickerScaleValue);

									ImageView tempView = (ImageView) view;
									Bitmap bitmap = Bitmap.createScaledBitmap(
											loadedImage, (int) dimen[0],
											(int) dimen[1], false);
									tempView.setVisibility(View.VISIBLE);

									tempView.setImageBitmap(bitmap);
									chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);

								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});

					} else {

						// partUrl is the media endpoint built from two string resources;
						// packageName collects its query string below.
						String packageName = "";
						String partUrl = context.getString(R.string.base_url2, context.getString(R.string.domain));

						if (message != null && message.startsWith("file://")) {
							if (partPckId == null || partPckId.length() == 0) {

								partPckId = message.substring(
										message.lastIndexOf("files/") + 6,
										message.lastIndexOf("/"));
							}
							message = message.substring(message
									.lastIndexOf("/") + 1);
						}
						// A request is built when either a package id or an image name is present.
						if ((partPckId != null && partPckId.length() > 0)
								|| (message != null && message.length() > 0)) {
							// Both queries carry the partner id, session id, own number, action,
							// method and response format from resources and preferences. Stickers
							// name the image with image_name, and minks with minkID.
							if (chatType == "sticker") {
								packageName = "wid="
										+ context
										.getString(R.string.partner_id)
										+ "&"
										+ "sessionid="
										+ PreferenceManager
										.getDefaultSharedPreferences(
												context).getString(
														"session_id", "")
														+ "&"
														+ "mdn="
														+ PreferenceManager
														.getDefaultSharedPreferences(
																context)
																.getString(
																		"user_name_without_country_code","") 
																		+ "&"
																		+ "a="
																		+ context
																		.getString(R.string.rcs_get_media_url_action)
																		+ "&m="
																		+ context
																		.getString(R.string.rcs_api_method)
																		+ "&format="
																		+ context
																		.getString(R.string.api_response_format)
																		+ "&package_id=" + partPckId
																		+ "&image_name=" + message;
							} else if (chatType == "mink") {


								packageName = "wid="
										+ context
										.getString(R.string.partner_id)
										+ "&"
										+ "sessionid="
										+ PreferenceManager
										.getDefaultSharedPreferences(
												context).getString(
														"session_id", "")
														+ "&"
														+ "mdn="
														+ PreferenceManager
														.getDefaultSharedPreferences(
																context)
																.getString(
																		"user_name_without_country_code","") 
																		+ "&"
																		+ "a="
																		+ context
																		.getString(R.string.rcs_get_media_url_action)
																		+ "&m="
																		+ context
																		.getString(R.string.rcs_api_method)
																		+ "&format="
																		+ context
																		.getString(R.string.api_response_format)
																		+ "&package_id="
																		+ partPckId
																		+ "&minkID=" + message;


							}

							// The sticker target is userChatImage when deliveryStatus is 1 and
							// myChatImage otherwise.
							ImageView tempImageView = null;
							if (deliveryStatus == 1) {
								tempImageView = chatListViewHolder.userChatImage;
							} else {
								tempImageView = chatListViewHolder.myChatImage;
							}

							if (chatType == "sticker") {
								// Captured in a final local so the listener toggles the same view
								// the load was started for.
								final ImageView view1 = tempImageView;

								ImageLoader.getInstance().displayImage(partUrl + "?" + packageName, tempImageView,resetImageOptions,
										new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {
										// While loading, the spinner shows and the sticker is
										// hidden; on failure the view is made visible again and
										// the spinner hidden.
										chatListViewHolder.userChatImageProgressBar.setVisibility(View.VISIBLE);
										view1.setVisibility(View.INVISIBLE);
									}

									@Override
									public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
										chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);
										view1.setVisibility(View.VISIBLE);
									}

									@Override
									public void onLoadingComplete(String imageUri,
											View view, Bitmap loadedImage) {

										if (loadedImage != null) {

											float[] dimen = EmoticonHelper.getScaledDimension(
													loadedImage.getWidth(), loadedImage
													.getHeight(),
													stickerScaleValue);

											ImageView tempView = (ImageView) view;
											Bitmap bitmap = Bitmap.createScaledBitmap(
													loadedImage, (int) dimen[0],
													(int) dimen[1], false);
											tempView.setVisibility(View.VISIBLE);

											tempView.setImageBitmap(bitmap);
											chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);

										}
									}

									@Override
									public void onLoadingCancelled(String imageUri,
											View view) {
									}
								});
							} else if (chatType == "mink") {

								// A mink is read locally only if a folder named by message exists
								// under the unzip directory. isInsideFolder rejects names whose
								// canonical path leaves that directory, e.g. "../x".
								File kFile = new File(UnzipFileUtility.DirectoryName+"/", ""+message);
								if (isInsideFolder(UnzipFileUtility.DirectoryName+"/", ""+message) && kFile.exists()) {
									if (!filename.endsWith(".png")) {
										filename += ".png";
									}
									// message becomes the file URI of the frame image: unzip
									// directory, mink folder, then filename with .png added.
									message = "file://" + UnzipFileUtility.DirectoryName + "/" + message + "/" + filename;
									ImageLoader.getInstance().displayImage(message, chatListViewHolder.userChatImage,resetImageOptions,
											new ImageLoadingListener() {
										@Override
										public void onLoadingStarted(String imageUri, View view) {
											chatListViewHolder.userChatImageProgressBar.setVisibility(View.VISIBLE);
											chatListViewHolder.userChatImage.setVisibility(View.INVISIBLE);
										}

										@Override
										public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
											chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);
											chatListViewHolder.userChatImage.setVisibility(View.VISIBLE);

										}

										@Override
										public void onLoadingComplete(String imageUri,
												View view, Bitmap loadedImage) {

											if (loadedImage != null) {

												float[] dimen = EmoticonHelper.getScaledDimension(
														loadedImage.getWidth(), loadedImage
														.getHeight(),
														stickerScaleValue);

												ImageView tempView = (ImageView) view;
												Bitmap bitmap = Bitmap.createScaledBitmap(
														loadedImage, (int) dimen[0],
														(int) dimen[1], false);
												tempView.setVisibility(View.VISIBLE);

												tempView.setImageBitmap(bitmap);
												chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);

											}
										}

										@Override
										public void onLoadingCancelled(String imageUri,
												View view) {
										}
									});
									}else{	chatListViewHolder.userChatImageProgressBar.setVisibility(View.VISIBLE);
									// Missing mink: for this bind the spinner shows and the image
									// stays hidden.
									chatListViewHolder.userChatImage.setVisibility(View.INVISIBLE);
									// A download is queued only when no package id is recorded yet
									// and the zip name resolves inside the public Downloads
									// directory. The id is recorded before the request, so rows
									// bound afterwards see a non-empty value and skip this block.
									if(settings.getString("rcs_package_id", "").equalsIgnoreCase("")
											&& isInsideFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), ""+message+".zip"))
									{	
										settings.edit().putString("rcs_package_id", message).commit();

										// The request uses the same media URL as the sticker case,
										// with the mink query, and saves the zip as the mink id
										// plus ".zip" in public Downloads.
										DownloadManager.Request request = new DownloadManager.Request(Uri.parse((partUrl + "?" + packageName)));

										request.setTitle(filename);
										// Media scanning and a visible notification are set only
										// on API 11 and above.
										if(Build.VERSION.SDK_INT >= 11) {
											request.allowScanningByMediaScanner();
											request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
										}
										request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, ""+message+".zip");

										// The request is enqueued only if no file or folder named
										// after the mink id exists at the external storage root.
										File fileAlreadyExist = new File(Environment.getExternalStorageDirectory()+"/", ""+message);
										if (fileAlreadyExist == null || !fileAlreadyExist.exists()) {



											DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
											long downloadID = manager.enqueue(request);
											// The DownloadManager id, the package id and the
											// download type are written in one edit and committed
											// together.
											SharedPreferences.Editor PrefEdit = settings.edit();
											PrefEdit.putLong("downloadID", downloadID);
											PrefEdit.putString("rcs_package_id", message);
											PrefEdit.putString("rcs_download_type", "mink_not_found");
											PrefEdit.commit();
										}
									}
									}
								}
							}
						}
				} else if (message != null) {
					// Any other non-emoji text becomes an unstyled SpannableStringBuilder.
					spanned = new SpannableStringBuilder(message);
					sequence = spanned;
				}
			}

		}
		// Date header of whichever side is shown; both branches below assign it before it is used.
		TextView dateTextView;
		// User-side branch: the own layout and date are hidden, the user layout and date shown,
		// then the body is filled by chat type.
		if (deliveryStatus == 1) {
			chatListViewHolder.myChatLayout.setVisibility(View.GONE);
			chatListViewHolder.userChatLayout.setVisibility(View.VISIBLE);
			chatListViewHolder.myMessageDateText.setVisibility(View.GONE);
			chatListViewHolder.userMessageDateText.setVisibility(View.VISIBLE);

			dateTextView = chatListViewHolder.userMessageDateText;

			chatListViewHolder.userMessageTimeText.setText(messageTime);
			chatListViewHolder.userChatImage.setImageResource(R.drawable.empty);
			chatListViewHolder.userChatImage.setBackgroundResource(R.drawable.empty);

			// In group chats, setUserName writes the sender's name into userChatNumber for plain
			// rows and into user_msg_from for all other types.
			if (groupMsgFrom != null && groupMsgFrom.length() != 0) {
				if (chatType == "plain") {
					chatListViewHolder.userChatNumber.setVisibility(View.VISIBLE);
					setUserName(chatListViewHolder.userChatNumber,
							groupMsgFrom);
				} else {

					chatListViewHolder.user_msg_from.setVisibility(View.VISIBLE);
					setUserName(chatListViewHolder.user_msg_from,
							groupMsgFrom);
				}

			}

			if (chatType == "plain") {

				// Plain text starting with "gift|" or "rbt" shows a fixed gift label with a gift
				// icon in place of the text; the label is set only if some text was built.
				if (message.startsWith("gift" + "|")||message.startsWith("rbt")) {
					chatListViewHolder.normalLayout.setVisibility(View.VISIBLE);
					chatListViewHolder.stickerMinkLayout.setVisibility(View.GONE);
					if (sequence != null && spanned.length() > 0) {
						chatListViewHolder.userChatText.setText(context.getString(R.string.lbl_gift_received));
					}
					chatListViewHolder.userMessageTimeText.setText(messageTime);
					chatListViewHolder.userChatText.setBackgroundResource(R.drawable.chat_bubble_left);
					chatListViewHolder.userChatText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gift_icon, 0, 0, 0);
					chatListViewHolder.userChatText.setPadding(5, 20, 5, 20);
				} else {
					chatListViewHolder.stickerMinkLayout.setVisibility(View.GONE);
					chatListViewHolder.normalLayout.setVisibility(View.VISIBLE);
					// Missing or empty text sets an empty string, so a recycled row never keeps
					// the previous message.
					chatListViewHolder.userChatText.setText(sequence!=null&& spanned.length()>0?sequence:"", TextView.BufferType.SPANNABLE);
					chatListViewHolder.userChatText.setBackgroundResource(R.drawable.chat_bubble_left);
					chatListViewHolder.userChatText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			} else if (chatType == "image") {
				// Image payloads are pipe-separated; which field is used depends on status.
				chatListViewHolder.stickerMinkLayout.setVisibility(View.VISIBLE);
				chatListViewHolder.normalLayout.setVisibility(View.GONE);
				String imagePath="";
				// 0: sending, 5: retrying
				if (status == 0 || status == 5) {
					// Pipe-separated fields. Index 1 is the cache key path, and index 5 is the
					// base64 thumbnail: the pass that reads the path also skips index 2, so i == 4
					// is reached on index 5. StringTokenizer skips empty fields, so an empty field
					// shifts every later index.
					StringTokenizer st = new StringTokenizer(message,"|");
					int i = 0;
					while (st.hasMoreElements()) 
					{
						if (i == 1) 
						{
							imagePath=st.nextElement().toString();
						}
						if (i == 4) 
						{
							message = st.nextElement().toString();
							break;
						}

						st.nextElement().toString();
						i++;
					}
					// The thumbnail bitmap is cached under the path field, so binding the same
					// message again skips decoding the base64 text.
					Bitmap temp=Zaldatia.getBitmapFromMemCache(imagePath);
					if(temp== null){
						temp=MediaProcessorThread.decodeBase64(message);
						Zaldatia.addBitmapToMemoryCache(imagePath,temp);
						if(temp!= null) {
							chatListViewHolder.userChatImage.setBackgroundDrawable(new BitmapDrawable(context.getResources(),temp));
						} 
					} 
					// When no bitmap was decoded, a generic file icon is shown in its place.
					if(temp ==null){
						chatListViewHolder.userChatImage.setImageResource(R.drawable.default_file);	
					}
					chatListViewHolder.userChatImageProgressBar.setVisibility(View.VISIBLE);
				} else if (status == 3) {
					// Status 3: spinner off and an error icon.
					chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);
					chatListViewHolder.userChatImage.setImageDrawable(context.getResources().getDrawable(R.drawable.error_file));	

				} 
				else if (status == 1 || status == 2) {
					chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);
					// Delivered or read images load from field 6: for "a|b|c|d|e|f|g" the loop
					// skips six tokens and takes "g".
					StringTokenizer st = new StringTokenizer(message,"|");
					int i = 0;
					while (st.hasMoreElements()) 
					{
						if (i == 6)
						{ 
							message = st.nextElement().toString();
							break;
						}
						st.nextElement().toString();
						i++;
					}


					// On completion the foreground is emptied and the bitmap set as background,
					// through setBackground on Jelly Bean and later and through
					// setBackgroundDrawable before that.
					chatListViewHolder.userChatImage.setBackgroundResource(R.drawable.empty);
					ImageLoader.getInstance().displayImage(message, chatListViewHolder.userChatImage,resetImageOptions,
							new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,FailReason failReason) {



						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							ImageView v = (ImageView)view;
							v.setImageResource(R.drawable.empty);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							{
								v.setBackground(new BitmapDrawable(context.getResources(),loadedImage));
							} else {
								v.setBackgroundDrawable(new BitmapDrawable(context.getResources(),loadedImage));
							}

						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

				} 
				// Status 5 prefixes the time with "Retrying" and no space, e.g. "Retrying10:42".
				if (status == 5) { 

					chatListViewHolder.userMessageTimeTextofStickerMink.setText("Retrying"
							+ messageTime);
				} else {
					chatListViewHolder.userMessageTimeTextofStickerMink.setText(messageTime);
				}

			}  
			else if (chatType == "video") {
				chatListViewHolder.stickerMinkLayout.setVisibility(View.VISIBLE);
				chatListViewHolder.normalLayout.setVisibility(View.GONE);
				if (status == 0 || status == 5) {
					// Video thumbnails sit in field 5 for the statuses handled here: "a|b|c|d|e|T"
					// takes "T".
					StringTokenizer st = new StringTokenizer(message,"|");
					int i = 0;
					while (st.hasMoreElements()) 
					{
						if (i == 5)
						{ 
							message = st.nextElement().toString();
							break;
						}
						st.nextElement().toString();
						i++;
					}

					Bitmap temp=null;
					// "noimage" in that field, compared ignoring case, means there is no
					// thumbnail, and decoding is skipped.
					if(!(message==null || message.equalsIgnoreCase("noimage"))) {
						temp=MediaProcessorThread.decodeBase64(message);
					}
					chatListViewHolder.userChatImageProgressBar.setVisibility(View.VISIBLE);

					// A decoded thumbnail becomes the background; otherwise a placeholder image is
					// shown over an empty background.
					if(temp !=null){

						BitmapDrawable drawable = new BitmapDrawable(context.getResources(), temp);

						chatListViewHolder.userChatImage.setVisibility(View.VISIBLE);
						chatListViewHolder.userChatImage.setBackground(drawable);
					} else {
						chatListViewHolder.userChatImage.setBackgroundResource(R.drawable.empty);
						chatListViewHolder.userChatImage.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image));
					}
				} 
				else if (status == 3) 
				{

					chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);
					chatListViewHolder.userChatImage.setBackgroundResource(R.drawable.empty);
					chatListViewHolder.userChatImage.setImageDrawable(context.getResources().getDrawable(R.drawable.error_file));	
				} 
				else if (status == 1 || status == 2) 
				{
					chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);

					StringTokenizer st = new StringTokenizer(message,"|");
					int i = 0;
					while (st.hasMoreElements()) 
					{
						if (i == 5)
						{ 
							message = st.nextElement().toString();
							break;
						}
						st.nextElement().toString();
						i++;
					} 

					Bitmap temp=MediaProcessorThread.decodeBase64(message);
					chatListViewHolder.userChatImageProgressBar.setVisibility(View.GONE);
					if(temp !=null){

						BitmapDrawable drawable = new BitmapDrawable(context.getResources(), temp);

						chatListViewHolder.userChatImage.setVisibility(View.VISIBLE);
						chatListViewHolder.userChatImage.setBackgroundDrawable(drawable);
					} else {
						chatListViewHolder.userChatImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_file));
					}

					// The play icon is set as the foreground after the thumbnail background, so it
					// overlays it; when decoding failed, it replaces the default_file icon set
					// just above.
					chatListViewHolder.userChatImage.setImageResource(R.drawable.play);
				} 
				if (status == 5) 
				{
					// Retrying videos swap the foreground for the transparent selector and prefix
					// the time with "Retrying".
					chatListViewHolder.userChatImage.setImageResource(R.drawable.transparent_button_selector);
					chatListViewHolder.userMessageTimeTextofStickerMink.setText("Retrying"+ messageTime);
				} 
				else 
				{
					chatListViewHolder.userMessageTimeTextofStickerMink.setText(messageTime);
				}
			}
			else {

				// The types left for this branch are sticker, mink and gift.
				chatListViewHolder.stickerMinkLayout.setVisibility(View.VISIBLE);
				chatListViewHolder.userMessageTimeTextofStickerMink.setText(messageTime);
				chatListViewHolder.normalLayout.setVisibility(View.GONE);
				// Only emoji-backed messages load here; non-emoji stickers and minks were handled
				// in the earlier block.
				if (message != null
						&& (EmoticonHelper.getInstance(context)
								.isEmojiString(message) || isEmojiString)) {

					chatListViewHolder.userChatImageProgressBar
					.setVisibility(View.GONE);

					if (message != null
							&& (message.contains("Marsha")
									|| message.contains("Raymond") || message
									.contains("Bella"))) {
						message = "assets://files/" + chatType + "/" + partPckId
								+ "/" + message;
					} else if (message != null && (message
							.startsWith("assets://") || message.startsWith("file://"))				
							&&(chatType.equalsIgnoreCase("mink"))) {
					}
					else
					{
						message = "file://" + UnzipFileUtility.DirectoryName + "/" + partPckId
								+ "/" + message;
					}
					if (message != null && !message.endsWith(EmoticonHelper.PNG_EXTENSION)) {
						message += EmoticonHelper.PNG_EXTENSION;
					}
					ImageLoader.getInstance().displayImage(message, chatListViewHolder.userChatImage,resetImageOptions,
							new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							Logger.v("starting loading: " + imageUri);
							// Foreground and background are both cleared when loading starts; the
							// scaled bitmap is set on completion.
							chatListViewHolder.userChatImage.setImageResource(R.drawable.empty);
							chatListViewHolder.userChatImage.setBackgroundResource(R.drawable.empty);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							Logger.v(failReason.toString());
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							Logger.v("loading complete: " + imageUri);
							if (loadedImage != null) {

								float[] dimen = EmoticonHelper.getScaledDimension(
										loadedImage.getWidth(), loadedImage
										.getHeight(),
										stickerScaleValue);

								Bitmap bitmap = Bitmap.createScaledBitmap(
										loadedImage, (int) dimen[0],
										(int) dimen[1], false);

								((ImageView) view).setVisibility(View.VISIBLE);
								((ImageView) view).setImageBitmap(bitmap);
							}

						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							Logger.v("loading canceled: " + imageUri);
						}
					});
				}


			}
			// The avatar for this row loads into the user-side icon.
			chatListViewHolder.avatarInfo.iv =chatListViewHolder.userDisplayIcon;
		}
		else {
			// Own-side branch: the avatar is keyed by the own number, and the own layout and date
			// are shown.
			chatListViewHolder.avatarInfo.contactNumber = strMyJID;
			chatListViewHolder.avatarInfo.iv =chatListViewHolder.myDisplayIcon;
			chatListViewHolder.myChatLayout.setVisibility(View.VISIBLE);
			chatListViewHolder.myMessageDateText.setVisibility(View.VISIBLE);
			dateTextView = chatListViewHolder.myMessageDateText;
			// Clearing the tag makes any DecodeVideoThumbnail still running for this view discard
			// its result.
			chatListViewHolder.myChatImage.setTag(null);
			chatListViewHolder.myChatImageProgressBar.setVisibility(View.GONE);

			// The own image is reset so a recycled row starts blank.
			chatListViewHolder.myChatImage.setImageResource(R.drawable.empty);
			chatListViewHolder.myChatImage.setBackgroundResource(R.drawable.empty);
			// Gift rows on this side show their text the same way plain rows do.
			if ((chatType == "plain")||(chatType == "gift")) {

				chatListViewHolder.myStickerMinkLayout.setVisibility(View.GONE);
				chatListViewHolder.myNormalLayout.setVisibility(View.VISIBLE);
				chatListViewHolder.myChatText.setText((sequence!=null&&spanned.length()>0)?sequence:"", TextView.BufferType.SPANNABLE);
				chatListViewHolder.myChatText.setBackgroundResource(R.drawable.chat_bubble_right);
			} else if (chatType == "sticker"
					|| chatType == "mink") {
				chatListViewHolder.myStickerMinkLayout.setVisibility(View.VISIBLE);
				chatListViewHolder.myNormalLayout.setVisibility(View.GONE);
				// Sticker and mink names get .png, then loadImageSync reads the bitmap on the
				// calling thread, so this bind returns only after the image is decoded and scaled
				// with stickerScaleValue.
				if (message != null && !message.endsWith(".png")) {
					message += ".png";
				}

				Bitmap temp = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(message,resetImageOptions);
				// A null result leaves the emptied image in place.
				if(temp!= null) {
					float[] dimen = EmoticonHelper.getScaledDimension(
							temp.getWidth(), temp
							.getHeight(),
							stickerScaleValue);

					temp = Bitmap.createScaledBitmap(temp, (int) dimen[0],
							(int) dimen[1], false);
					chatListViewHolder.myChatImage.setVisibility(View.VISIBLE);

					chatListViewHolder.myChatImage.setBackgroundResource(R.drawable.empty);

					chatListViewHolder.myChatImage.setImageBitmap(temp);


				}
			}else if (chatType == "image") {
				chatListViewHolder.myStickerMinkLayout.setVisibility(View.VISIBLE);
				chatListViewHolder.myNormalLayout.setVisibility(View.GONE);
				// Own images use field 1 as the thumbnail URI: "a|b|c" loads "b".
				StringTokenizer st = new StringTokenizer(message,"|");
				int i = 0;
				while (st.hasMoreElements()) 
				{
					if (i == 1)
					{ 
						message = st.nextElement().toString();
						break;
					}
					st.nextElement().toString();
					i++;
				}
				String thumbNailPath=message;
				ImageLoader.getInstance().displayImage(thumbNailPath, chatListViewHolder.myChatImage,resetImageOptions,
						new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,FailReason failReason) {



					}

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						ImageView v = (ImageView)view;
						v.setImageResource(R.drawable.empty);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						{
							v.setBackground(new BitmapDrawable(context.getResources(),loadedImage));
						} else {
							v.setBackgroundDrawable(new BitmapDrawable(context.getResources(),loadedImage));
						}

					}

					@Override
					public void onLoadingCancelled(String imageUri,
							View view) {
					}
				});

				if (status == 0) {
					chatListViewHolder.myChatImageProgressBar.setVisibility(View.VISIBLE);
				} else if (status == 1) {
					chatListViewHolder.myChatImageProgressBar.setVisibility(View.GONE);
				} 
				// Status 3 replaces the thumbnail with the error icon.
				if (status == 3) {
					chatListViewHolder.myChatImageProgressBar.setVisibility(View.GONE);
					chatListViewHolder.myChatImage.setImageDrawable(context.getResources().getDrawable(R.drawable.error_file));	

				} else {
					chatListViewHolder.myChatImageProgressBar.setVisibility(View.GONE);
				}

			}
			else if (chatType == "video") 
			{
				chatListViewHolder.myStickerMinkLayout.setVisibility(View.VISIBLE);
				chatListViewHolder.myNormalLayout.setVisibility(View.GONE);
				// Own videos carry the video path in field 1 and the base64 thumbnail in field 2:
				// "a|v|t" gives absolutePath "v" and thumbnail "t".
				StringTokenizer st = new StringTokenizer(message,"|");
				int i = 0;
				String absolutePath="";
				while (st.hasMoreElements()) 
				{
					if (i == 1)
					{ 
						absolutePath=st.nextElement().toString();
						message = st.nextElement().toString();
						break;
					}
					st.nextElement().toString();
					i++;
				}
				String thumbNailPath=message;
				// The view stays hidden until DecodeVideoThumbnail posts its result, which makes
				// it visible again.
				chatListViewHolder.myChatImage.setVisibility(View.GONE);

				// The task tags the view with itself, so if the row is bound again first, only the
				// newest task's thumbnail is applied.
				DecodeVideoThumbnail downloaderAsync = new DecodeVideoThumbnail(thumbNailPath, chatListViewHolder.myChatImage,absolutePath);
				downloaderAsync.execute();

				if (status == 0) 
				{
					chatListViewHolder.myChatImageProgressBar.setVisibility(View.VISIBLE);
				} 
				else if (status == 1) 
				{
					chatListViewHolder.myChatImageProgressBar.setVisibility(View.GONE);
					// execute runs onPreExecute, which empties the foreground, before returning,
					// so this play icon set afterwards survives and shows over the background
					// thumbnail that arrives later.
					chatListViewHolder.myChatImage.setImageResource(R.drawable.play);
				} 
				else 
				{
					chatListViewHolder.myChatImageProgressBar.setVisibility(View.GONE);
				}

			}
			// These paddings are replaced by the fixed ones set after the date header.
			chatListViewHolder.myChatText.setPadding(chatListViewHolder.myChatText.getPaddingLeft(), topPadding,chatListViewHolder.myChatText.getPaddingRight(), bottomPadding);
			chatListViewHolder.myChatText.setText(sequence, TextView.BufferType.SPANNABLE);
			// Media rows spell out the send state: 0 is sending, 1 and 2 are delivered, and 3 or
			// any other value is failed, so status 5 shows the failed label.
			if (chatType == "image" 	|| chatType == "video") 
			{

				switch (status) {
				case 0:
					chatListViewHolder.myMessageTimeText.setText(DateFormat.format( timeFormat, date) + " | "+ STATUS_SENDING);
					chatListViewHolder.myMessageTimeTextofStickerMink.setText(DateFormat.format( timeFormat, date) + " | "+ STATUS_SENDING);
					break;
				case 1:
					chatListViewHolder.myMessageTimeText.setText(DateFormat.format( timeFormat, date) + " | "+ STATUS_DELIEVERED);
					chatListViewHolder.myMessageTimeTextofStickerMink.setText(DateFormat.format( timeFormat, date) + " | "+ STATUS_DELIEVERED);
					break;
				case 2:
					chatListViewHolder.myMessageTimeText.setText(DateFormat.format( timeFormat, date) + " | "+ STATUS_DELIEVERED);
					chatListViewHolder.myMessageTimeTextofStickerMink.setText(DateFormat.format(timeFormat, date) + " | "+ STATUS_DELIEVERED);
					break;
				case 3:
					chatListViewHolder.myMessageTimeText.setText(DateFormat.format( timeFormat, date) + " | "+ STATUS_FAILED);
					chatListViewHolder.myMessageTimeTextofStickerMink.setText(DateFormat.format(timeFormat, date) + " | "+ STATUS_FAILED);
					break;
				default:
					chatListViewHolder.myMessageTimeText.setText(DateFormat.format( timeFormat, date) + " | "+ STATUS_FAILED);
					chatListViewHolder.myMessageTimeTextofStickerMink.setText(DateFormat.format(timeFormat, date) + " | "+ STATUS_FAILED);
					break;
				}
			} else {

				// Other types reuse messageTime, with the suffix built above.
				chatListViewHolder.myMessageTimeText.setText(messageTime);
				chatListViewHolder.myMessageTimeTextofStickerMink.setText(messageTime);
			}

			// Hides the user side; setVisibility skips views already in that state.
			setVisibility(chatListViewHolder.userChatLayout, View.GONE);
			setVisibility(chatListViewHolder.userMessageDateText, View.GONE);

		}
		// The header is hidden when this message falls on the same day as the one before it;
		// otherwise it shows the day, the full month name and the year. Both branches set it
		// visible earlier, so a header hidden on a recycled row comes back.
		if (prevDate != null) {
			if (dateTimeUtils.isSameDay(date, prevDate)) {
				dateTextView.setVisibility(View.GONE);
			} else {
				dateTextView.setText(DateFormat.format("dd-MMMM-yyyy", date));
			}
		} else {
			dateTextView.setText(DateFormat.format("dd-MMMM-yyyy", date));
		}

		// Fixed paddings, mirrored for each side, are applied last and override any padding set
		// earlier in this call.
		chatListViewHolder.myChatText.setPadding(25, 10, 45, 10);
		chatListViewHolder.userChatText.setPadding(45, 10, 25, 10);
		// Edit mode: plain rows lose auto-linking. The checkbox on the visible side is checked
		// when this message is a key in ChatWindow.selectionContainer, and both checkboxes are
		// shown.
		if(chatEditable) {
			if (chatType == "plain") {
				chatListViewHolder.myChatText.setAutoLinkMask(0);
				chatListViewHolder.userChatText.setAutoLinkMask(0);
				chatListViewHolder.myChatText.setLinksClickable(false);
				chatListViewHolder.userChatText.setLinksClickable(false);
			} 
			if (ChatWindow.selectionContainer.get(remadeMessage) != null) {
				if (chatListViewHolder.myChatLayout.getVisibility() == View.VISIBLE) {
					chatListViewHolder.myEditChatCheckBox.setChecked(true);
				} else {
					chatListViewHolder.userEditChatCheckBox.setChecked(true);
				}
			} else {
				if (chatListViewHolder.myChatLayout.getVisibility() == View.VISIBLE) {
					chatListViewHolder.myEditChatCheckBox.setChecked(false);
				} else {
					chatListViewHolder.userEditChatCheckBox.setChecked(false);
				}
			}
			setVisibility(chatListViewHolder.userEditChatCheckBox, View.VISIBLE);
			setVisibility(chatListViewHolder.myEditChatCheckBox, View.VISIBLE);
		}else{
			// Normal mode: plain rows link every pattern Linkify.ALL covers, and both checkboxes
			// are unchecked and hidden.
			if (chatType == "plain") {
				chatListViewHolder.myChatText.setAutoLinkMask(Linkify.ALL);
				chatListViewHolder.userChatText.setAutoLinkMask(Linkify.ALL);
				chatListViewHolder.myChatText.setLinksClickable(true);
				chatListViewHolder.userChatText.setLinksClickable(true);
			} 
			chatListViewHolder.userEditChatCheckBox.setChecked(false);
			chatListViewHolder.myEditChatCheckBox.setChecked(false);
			setVisibility(chatListViewHolder.userEditChatCheckBox, View.GONE);
			setVisibility(chatListViewHolder.myEditChatCheckBox, View.GONE);
		}


		// The avatar loads after the branches above gave avatarInfo its number and target view.
		loadImageInGetView(chatListViewHolder, true);
		return convertView;


	}

	private void loadImageInGetView(ChatListViewHolder chatListViewHolder, boolean fromCacheOnly) {

		
		String sdPath = Imageutils.dpImagePathDir + File.separator + chatListViewHolder.avatarInfo.contactNumber + ".jpg";

		String sdPathPNG = Imageutils.dpImagePathDir + File.separator + chatListViewHolder.avatarInfo.contactNumber + ".png";

		File fPNG = new File(sdPathPNG);
		File fJPG = new File(sdPath);
		String path = "";
		if(fPNG.exists() && fJPG.exists()) {
			Logger.i("have both");
			if(fPNG.lastModified() > fJPG.lastModified()) {
				path = sdPathPNG;
			} else {
				path = sdPath;
			}
		} else if(fPNG.exists()) {
			path = sdPathPNG;
		} else if(fJPG.exists()) {
			path = sdPath;
		}

		if(fromCacheOnly == false && path.length() == 0) {
		}

		Logger.i("path:" + path);
		String pathForUIV = "file://" + path;

		// Loaded with the loader's default options, unlike the message images.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(pathForUIV, chatListViewHolder.avatarInfo.iv);

	}

	/**
	 * Shows the cached MUC name at once. On a cache miss, a background-priority thread queries
	 * contacts, stores the result in the MUC cache even when it is empty, and posts text to the
	 * view; an empty lookup shows the raw sender id.
	 */
	private void setUserName(final TextView userChatNumber,	final String groupMsgFrom) {
		if (groupMsgFrom != null && groupMsgFrom.length() > 0) {
			if (MUCUtil.getInstance().getContactName(groupMsgFrom) != null
					&& MUCUtil.getInstance().getContactName(groupMsgFrom)
					.length() > 0) {
				userChatNumber
				.setText(MUCUtil.getInstance().getContactName(
						groupMsgFrom));
				userChatNumber.setVisibility(View.VISIBLE);
			} else {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						String contactNamePriority = ServiceFactory
								.getInstance().getContactsContentService().getContactName(Zaldatia.getMainApplciationContext(), groupMsgFrom);
						if (!TextUtils.isEmpty(contactNamePriority)) {
							MUCUtil.getInstance().setConactName(
									groupMsgFrom,contactNamePriority);
							updateUserName(userChatNumber,
									contactNamePriority, true);
						} else {
							MUCUtil.getInstance().setConactName(
									groupMsgFrom, contactNamePriority);
							updateUserName(userChatNumber, groupMsgFrom, false);
						}
					}
				});
				thread.start();
			}
		}
	}

	/**
	 * Runs on the view's thread through View.post. With getFromMUCCache, the given text is first
	 * used as a MUC cache key and is shown itself if that lookup finds nothing; otherwise it is
	 * shown unchanged.
	 */
	protected void updateUserName(final TextView userChatNumber, final String contactName, final boolean getFromMUCCache) {
		userChatNumber.post(new Runnable() {
			@Override
			public void run() {
				if (getFromMUCCache) {
					String name = MUCUtil.getInstance().getContactName(
							contactName);
					if (name != null && name.length() > 0) {
						userChatNumber.setText(name);
					} else {
						userChatNumber.setText(contactName);
					}
					userChatNumber.setVisibility(View.VISIBLE);
				} else {
					userChatNumber.setText(contactName);
					userChatNumber.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Inflates chat_list_item, caches each child in a new holder and stores the holder as the tag
	 * getView reads. The avatar key ends as the dialed number without a leading plus, because that
	 * assignment follows the group-sender one, and the avatar loads into the user icon.
	 */
	public View newView(Context context, View convertView, ViewGroup parent, int position) {
		View chatView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chat_list_item, parent, false);
		ChatListViewHolder chatListViewHolder = new ChatListViewHolder();
		chatListViewHolder.myChatText = (TextView) chatView.findViewById(R.id.my_message_text);
		chatListViewHolder.myChatImage = (ImageView) chatView.findViewById(R.id.my_message_image);
		chatListViewHolder.myChatImage.setBackgroundResource(R.drawable.empty);
		chatListViewHolder.myChatImage.setImageResource(R.drawable.empty);
		chatListViewHolder.userChatText = (TextView) chatView.findViewById(R.id.user_message_text);
		chatListViewHolder.userChatNumber = (TextView) chatView.findViewById(R.id.user_message_from_number);
		chatListViewHolder.userChatImage = (ImageView) chatView.findViewById(R.id.user_message_image);
		chatListViewHolder.userChatImage.setBackgroundResource(R.drawable.empty);
		chatListViewHolder.userChatImage.setImageResource(R.drawable.empty);
		chatListViewHolder.userChatImageProgressBar = (ProgressBar) chatView.findViewById(R.id.user_message_image_progress_bar);
		chatListViewHolder.user_msg_from = (TextView) chatView.findViewById(R.id.user_msg_from);
		chatListViewHolder.myChatImageProgressBar = (ProgressBar) chatView.findViewById(R.id.my_message_image_progress_bar);
		chatListViewHolder.userMessageTimeText = (TextView)chatView.findViewById(R.id.user_message_time);
		chatListViewHolder.userMessageTimeTextofStickerMink = (TextView) chatView.findViewById(R.id.user_message_time_of_sticker_mink);
		chatListViewHolder.userMessageDateText = (TextView) chatView.findViewById(R.id.user_message_date);
		chatListViewHolder.myMessageTimeText = (TextView)chatView.findViewById(R.id.my_message_time);
		chatListViewHolder.myMessageTimeTextofStickerMink = (TextView) chatView.findViewById(R.id.my_message_time_of_sticker_mink);
		chatListViewHolder.myMessageDateText = (TextView) chatView.findViewById(R.id.my_message_date);
		chatListViewHolder.userDisplayIcon = (ImageView) chatView.findViewById(R.id.user_message_icon);
		chatListViewHolder.myDisplayIcon = (ImageView) chatView.findViewById(R.id.my_message_icon);
		chatListViewHolder.userChatLayout = (RelativeLayout) chatView.findViewById(R.id.user_chat_item);
		chatListViewHolder.myChatLayout = (RelativeLayout) chatView.findViewById(R.id.my_chat_item);
		chatListViewHolder.stickerMinkLayout = (RelativeLayout) chatView.findViewById(R.id.sticker_mink_layout);
		chatListViewHolder.normalLayout = (RelativeLayout) chatView.findViewById(R.id.normal_layout);
		chatListViewHolder.myStickerMinkLayout = (RelativeLayout) chatView.findViewById(R.id.my_sticker_mink_layout);
		chatListViewHolder.myNormalLayout = (RelativeLayout) chatView.findViewById(R.id.my_normal_layout);
		chatListViewHolder.userEditChatCheckBox = ((CheckBox)chatView.findViewById(R.id.user_checkbox));
		chatListViewHolder.myEditChatCheckBox = ((CheckBox)chatView.findViewById(R.id.my_checkbox));
		chatListViewHolder.avatarInfo = new ChatListAvatarLoadInfo();
		RemadeMessage remadeMessage = chatHistory.get(position);

		if (remadeMessage.isGroupMsg()) {
			String jid = remadeMessage.getGroupMsgFrom();
			if (jid.startsWith("+")) {
				jid = jid.substring(1);
			}
			chatListViewHolder.avatarInfo.contactNumber = jid;
		}
		chatListViewHolder.avatarInfo.iv = chatListViewHolder.userDisplayIcon;
		String jid = remadeMessage.getDialedNumber();
		if(jid.startsWith("+")) {
			jid = jid.substring(1);
		}
		chatListViewHolder.avatarInfo.contactNumber = jid;
		loadImageInGetView(chatListViewHolder, false);
		chatView.setTag(chatListViewHolder);
		return chatView;
	}

	/**
	 * Null views are ignored, and visibility is set only when it changes.
	 */
	private void setVisibility(View v, int visibility) {
		if(v != null && v.getVisibility() != visibility) {
			v.setVisibility(visibility);
		}
	}

	/**
	 * Returns true when child, resolved against parent, stays under parent's canonical path. The
	 * added separator keeps a sibling such as "/data2" from matching "/data", and a child that
	 * resolves to parent itself counts as outside. Any IOException while resolving gives false.
	 */
	private static boolean isInsideFolder(String parent, String child) {
		try {
			String basePath = new File(parent).getCanonicalPath();
			String targetPath = new File(parent, child).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Decodes a base64 video thumbnail off the UI thread, caches the bitmap under the video path,
	 * and applies it only if the view still holds this task as its tag.
	 */
	class DecodeVideoThumbnail extends AsyncTask<Void, Void, BitmapDrawable> 
	{
		String base64String;
		ImageView imgView;
		String videoPath;
		public DecodeVideoThumbnail(String base64,ImageView iv,String vPath)
		{
			this.base64String=base64;
			this.imgView=iv;
			// Tagging the view with this task lets onPostExecute recognize a stale result.
			iv.setTag(this);
			this.videoPath=vPath;
		}
		@Override
		protected void onPreExecute()
		{
			// Clears the previous image on the UI thread before decoding starts.
			imgView.setImageResource(R.drawable.empty);
			imgView.setBackground(null);
			super.onPreExecute();
		}
		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			BitmapDrawable drawable=null;
			// Missing or "noimage" input returns null, which leads to the placeholder background.
			if(!(base64String==null || base64String.equalsIgnoreCase("noimage"))) 
			{
				// The cache is checked by video path first, so later binds of the same video skip
				// decoding.
				Bitmap bitmap=Zaldatia.getBitmapFromMemCache(videoPath);
				if(bitmap==null) 
				{
					bitmap=MediaProcessorThread.decodeBase64(base64String);
					Zaldatia.addBitmapToMemoryCache(videoPath,bitmap);
				} 
				if(bitmap!=null) 
				{
					drawable = new BitmapDrawable(context.getResources(),bitmap);
				}

			} 

			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable result) 
		{   
			// A later bind or an own-side reset changed the tag, so this result belongs to an
			// earlier bind and is dropped.
			if (imgView.getTag() != this) {
				return;
			}
			if(result!=null){
				imgView.setBackground(result);
				imgView.setVisibility(View.VISIBLE);
			} else {
				imgView.setBackgroundResource(R.drawable.no_image);
				imgView.setVisibility(View.VISIBLE);
			}
		}   
	}

	/**
	 * Avatar target: the number used to build the picture file name, and the ImageView to load
	 * into.
	 */
	public static class ChatListAvatarLoadInfo {
		public String contactID = "";
		public String contactNumber = "";
		public ImageView iv = null;


	}

	/**
	 * Child views found once in newView and reused on every bind; user fields serve the
	 * left-bubble layout and my fields the right one.
	 */
	public static class ChatListViewHolder {
		TextView userChatText;
		TextView userChatNumber;
		ImageView userChatImage;
		ProgressBar userChatImageProgressBar;
		TextView user_msg_from;
		TextView userMsgFrom;
		TextView userMessageTimeText;
		TextView userMessageTimeTextofStickerMink;
		TextView userMessageDateText;
		public ChatListAvatarLoadInfo avatarInfo;

		TextView myChatText;
		TextView myMessageTimeText;
		TextView myMessageTimeTextofStickerMink;
		TextView myMessageDateText;
		ImageView myChatImage;
		ProgressBar myChatImageProgressBar;

		ImageView userDisplayIcon;
		ImageView myDisplayIcon;

		RelativeLayout userChatLayout;
		RelativeLayout myChatLayout;
		RelativeLayout stickerMinkLayout;
		RelativeLayout normalLayout;
		RelativeLayout myStickerMinkLayout;
		RelativeLayout myNormalLayout;
		CheckBox userEditChatCheckBox;
		CheckBox myEditChatCheckBox;
	}

	/**
	 * Takes effect on each row's next getView.
	 */
	public void setChatEditable(boolean isEditable) {
		this.chatEditable = isEditable;
	}

	/**
	 * This overload only stores the position in chatItemPosition.
	 */
	public void setChatEditable(int position) {
		this.chatItemPosition = position;
	}

	/**
	 * Arms the one-shot flag read by the next non-emoji sticker or mink row that is bound.
	 */
	public void showDownloadedMinkUi(boolean status) {
		this.showDownloadedMinkUi = status;
	}

}
