/*
 * Shows a chat conversation in a RecyclerView. Each RemadeMessage maps to one of eleven row kinds
 * by its chat type and whether it was received. Binding first fills the parts every row shares:
 * avatar, sender name, time and status, day header and selection checkbox. A per-type handler then
 * fills text, image, video, audio or sticker content. Contact photos and group names load on
 * background threads and post results to the views. Fields shared by all rows track the one clip
 * treated as playing and its repeating label timer. A synthetic row with chat type -1 can sit at
 * index 0 to request earlier messages.
 */
package com.landeto.app.widget;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kbeanie.imagechooser.threads.MediaProcessorThread;
import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.audio.AudioPlayer;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.im.muc.ChatORMManager.RemadeMessage;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.ui.ChatWindow;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.DateTimeUtils;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.Imageutils;
import com.landeto.app.utils.UnzipFileUtility;
import com.landeto.app.utils.ZaldatiaPreference;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ImprovedChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AudioPlayer.PlayerStatusListener {

	/**
	 * getItemViewType produces these codes and onCreateViewHolder turns each into a layout plus
	 * holder class; each sender/receiver pair shares a holder class but inflates a different
	 * layout.
	 */
	private static final int VIEW_TYPE_TEXT_SENDER = 0;
	private static final int VIEW_TYPE_TEXT_RECEIVER = 1;

	private static final int VIEW_TYPE_IMAGE_SENDER = 2;
	private static final int VIEW_TYPE_IMAGE_RECEIVER = 3;

	private static final int VIEW_TYPE_VIDEO_SENDER = 4;
	private static final int VIEW_TYPE_VIDEO_RECEIVER = 5;

	private static final int VIEW_TYPE_AUDIO_SENDER = 6;
	private static final int VIEW_TYPE_AUDIO_RECEIVER = 7;

	private static final int VIEW_TYPE_STICKER_SENDER = 8;
	private static final int VIEW_TYPE_STICKER_RECEIVER = 9;

	/**
	 * Row kind of the synthetic header message whose chat type is "-1", which enableHeader puts at
	 * index 0.
	 */
	private static final int VIEW_TYPE_LOAD_EARLIER = 10;

	/**
	 * Owned by the adapter: updateDataModel copies into it, and enableHeader and disableHeader
	 * edit index 0. Nothing in this class calls a notify method, so the host must refresh the view
	 * after any change.
	 */
	private ArrayList<RemadeMessage> chatHistory;
	/**
	 * Own number read from preferences in the constructor; used as the avatar key of every sent
	 * message.
	 */
	private String strMyJID = "";
	/**
	 * App number resource with "+" removed. Sent messages to this number get no status text, and
	 * text messages to or from it go through changeIfCommunityManagerBroadcast.
	 */
	private String strCommunityJID = "";
	private Context context = null;
	/**
	 * When true, every bound message row shows its selection checkbox; see handleChatEditable.
	 */
	private boolean chatListEditable = false;
	private String destinationNumber = "";
	/**
	 * Fixed once in the constructor from the system 24-hour setting.
	 */
	String strSystemTimeFormat = null;

	/**
	 * Set by setUserAvatarBitmap; replaces the avatar only on received, non-SMS text rows that
	 * have no heading.
	 */
	private Bitmap userAvatarBitmap;

	private final String TEXT_SENT = "Sent";
	private final String TEXT_DELIVERED = "Delivered";
	private final String TEXT_SEEN = "Seen";

	/**
	 * Path of the clip treated as playing, or empty when none. It is compared case-insensitively
	 * in handleAudioMessage and in the play/stop click handler to choose between the play and stop
	 * actions and icons.
	 */
	private String strAudioFilePath = "";
	/**
	 * Duration label of the playing row, saved at start so a second tap can restore it in place of
	 * the elapsed time.
	 */
	private String strAudioDurationText = "";
	/**
	 * At most one timer/task pair exists at a time; cancelPTTTimer cancels both and sets them to
	 * null before a new pair is made.
	 */
	private TimerTask timerTaskPTT = null;
	private Timer timerPTT = null;

	/**
	 * Receives row clicks, long clicks and the load-earlier request. It is used without a null
	 * check, so it must be non-null.
	 */
	IRecyclerViewAdapterCallback adapterCallback = null;

	/**
	 * onBindViewHolder calls the View-taking overloads and passes the holder's adapter position in
	 * the int parameter; doUpdate is called from the load-earlier row.
	 */
	public interface IRecyclerViewAdapterCallback {
		public void onMyItemClick(int pos, int type);

		public void onMyItemClick(View view, int type);

		public void onMyItemLongClick(int pos, int type);

		public void onMyItemLongClick(View view, int type, String strItemToString);

		public void doUpdate();
	}

	/**
	 * Preferences and resources are read once here, so a later change of own number or of the
	 * 24-hour setting is only seen by a new adapter.
	 */
	public ImprovedChatAdapter(Context context, ArrayList<RemadeMessage> chatHistory,
			IRecyclerViewAdapterCallback adapterCallback, String destinationNo) {
		this.context = context;
		this.destinationNumber = destinationNo;
		this.adapterCallback = adapterCallback;

		strMyJID = ZaldatiaPreference.getString("fullPhoneNo", "");
		strCommunityJID = context.getString(R.string.lbl_app_number).replace("+", "");

		// Example: 14:05 shows as "14:05" with "kk:mm", or as "02:05 pm" with "hh:mm a", which
		// handleTimeNStatus upper-cases to "02:05 PM".
		strSystemTimeFormat = android.text.format.DateFormat.is24HourFormat(context) ? "kk:mm" : "hh:mm a";

		// The three status drawables are final fields, so they can only be assigned here in the
		// constructor.
		D_SENT = context.getResources().getDrawable(R.drawable.sent_ico);
		D_DELIVERED = context.getResources().getDrawable(R.drawable.delivered_ico);
		D_SEEN = context.getResources().getDrawable(R.drawable.seen_ico);
		// Runs last so that the chat history list exists before any other method reads it.
		updateDataModel(chatHistory);
	}

	/**
	 * The first call creates the list; later calls clear and refill the same instance. clear()
	 * also drops a header row, so the host must call enableHeader again if it wants one. A null
	 * argument makes addAll throw.
	 */
	public void updateDataModel(ArrayList<RemadeMessage> dbMessages) {
		if (this.chatHistory == null) {
			this.chatHistory = new ArrayList<RemadeMessage>();
		} else {
			chatHistory.clear();
		}

		this.chatHistory.addAll(dbMessages);
	}

	@Override
	public int getItemCount() {
		// The header row, when present, is included in this count.
		return chatHistory.size();
	}

	@Override
	public int getItemViewType(int position) {

		// The chat type string is parsed as an int; text that is not a number throws
		// NumberFormatException. Example: type "8" on a received message gives 7 (audio receiver).
		// An unlisted type falls to the default case, whose base value is 0, so it is shown as a
		// sent text row.
		switch (Integer.parseInt(chatHistory.get(position).getChatType())) {
		case 5: // media image
			return (chatHistory.get(position).isReceived() ? VIEW_TYPE_IMAGE_RECEIVER : VIEW_TYPE_IMAGE_SENDER);
		case 6: // media videos
			return (chatHistory.get(position).isReceived() ? VIEW_TYPE_VIDEO_RECEIVER : VIEW_TYPE_VIDEO_SENDER);
		case 8: // media audios
			return (chatHistory.get(position).isReceived() ? VIEW_TYPE_AUDIO_RECEIVER : VIEW_TYPE_AUDIO_SENDER);
		case -1: // Load Earlier
			return VIEW_TYPE_LOAD_EARLIER;
		case 0:
		case 1:
			return (chatHistory.get(position).isReceived() ? VIEW_TYPE_TEXT_RECEIVER : VIEW_TYPE_TEXT_SENDER);
		case 3: // stickers
			return (chatHistory.get(position).isReceived() ? VIEW_TYPE_STICKER_RECEIVER : VIEW_TYPE_STICKER_SENDER);
		default:
			return super.getItemViewType(position);
		}

	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

		// The holder was created for the type of this same position, so its type selects the
		// binding path and the casts below.
		switch (holder.getItemViewType()) {
		case VIEW_TYPE_LOAD_EARLIER: {
			handleLoadEarlier((LoadEarlierViewHolder) holder, chatHistory.get(position));
			break;
		}

		// Every type except the header uses an ImprovedViewHolder subclass, which the casts in
		// this branch rely on.
		default: {
			// register click listeners
			holder.itemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position is read when the click happens, so it reflects inserts made
					// after binding, such as a header added at index 0.
					adapterCallback.onMyItemClick(holder.itemView, holder.getPosition()); // pass relative position
				}
			});

			holder.itemView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The message text comes from the position captured at bind time, while the
					// int argument is the holder's current position.
					adapterCallback.onMyItemLongClick(holder.itemView, holder.getPosition(), // pass relative position
							chatHistory.get(position).getMsg());
					return true;
				}
			});

			// common parts of every message row
			handleUserDetails((ImprovedViewHolder) holder, chatHistory.get(position), false);
			// These shared handlers run before the per-type handler. handleTextMessage may then
			// replace the avatar that handleUserDetails set, so the order decides which image
			// stays.
			handleTimeNStatus((ImprovedViewHolder) holder, chatHistory.get(position));

			// The position is needed because the day header compares this row with the one before
			// it.
			handleMessageDate((ImprovedViewHolder) holder, chatHistory.get(position), position);
			handleChatEditable((ImprovedViewHolder) holder, chatHistory.get(position));

			// specific function per holder
			switch (holder.getItemViewType()) {
			case VIEW_TYPE_TEXT_SENDER:
			case VIEW_TYPE_TEXT_RECEIVER: {
				handleTextMessage((TextViewHolder) holder, chatHistory.get(position));
				break;
			}

			case VIEW_TYPE_IMAGE_SENDER:
			case VIEW_TYPE_IMAGE_RECEIVER: {
				handleImageMessage((ImageViewHolder) holder, chatHistory.get(position));
				break;
			}

			case VIEW_TYPE_VIDEO_SENDER:
			case VIEW_TYPE_VIDEO_RECEIVER: {
				handleVideoMessage((VideoViewHolder) holder, chatHistory.get(position));
				break;
			}

			case VIEW_TYPE_AUDIO_SENDER:
			case VIEW_TYPE_AUDIO_RECEIVER: {
				handleAudioMessage((AudioViewHolder) holder, chatHistory.get(position));
				break;
			}

			case VIEW_TYPE_STICKER_SENDER:
			case VIEW_TYPE_STICKER_RECEIVER: {
				handleStickerMessage((ImageViewHolder) holder, chatHistory.get(position));
				break;
			}
			}
		}
		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {

		// Stays null only for a code outside the constants, which getItemViewType does not return.
		RecyclerView.ViewHolder returnVal = null;

		switch (viewType) {
		case VIEW_TYPE_TEXT_SENDER: {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_text_sender, viewGroup,
					false);
			returnVal = new TextViewHolder(view);
			break;
		}

		case VIEW_TYPE_TEXT_RECEIVER: {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_text_receiver, viewGroup,
					false);
			returnVal = new TextViewHolder(view);
			break;
		}

		case VIEW_TYPE_IMAGE_SENDER: {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_image_sender, viewGroup,
					false);
			returnVal = new ImageViewHolder(view);
			break;
		}

		case VIEW_TYPE_IMAGE_RECEIVER: {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_image_receiver, viewGroup,
					false);
			returnVal = new ImageViewHolder(view);
			break;
		}

		case VIEW_TYPE_VIDEO_SENDER: {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_video_sender, viewGroup,
					false);
			returnVal = new VideoViewHolder(view);
			break;
		}

		case VIEW_TYPE_VIDEO_RECEIVER: {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_video_receiver, viewGroup,
					false);
			returnVal = new VideoViewHolder(view);
			break;
		}

		case VIEW_TYPE_AUDIO_SENDER: {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_audio_sender, viewGroup,
					false);
			returnVal = new AudioViewHolder(view);
			break;
		}

		case VIEW_TYPE_AUDIO_RECEIVER: {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_audio_receiver, viewGroup,
					false);
			returnVal = new AudioViewHolder(view);
			break;
		}

		case VIEW_TYPE_STICKER_SENDER: {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_sticker_sender, viewGroup,
					false);
			returnVal = new ImageViewHolder(view);
			break;
		}

		case VIEW_TYPE_STICKER_RECEIVER: {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_sticker_receiver,
					viewGroup, false);
			returnVal = new ImageViewHolder(view);
			break;
		}

		case VIEW_TYPE_LOAD_EARLIER: {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_load_earlier, viewGroup,
					false);
			returnVal = new LoadEarlierViewHolder(view);
		}
		}

		return returnVal;
	}

	// ******************************INNER
	// CLASSES*************************************************

	public static class LoadEarlierViewHolder extends RecyclerView.ViewHolder {

		TextView tv;

		public LoadEarlierViewHolder(View itemView) {
			super(itemView);
			tv = (TextView) itemView.findViewById(R.id.idtvLoadEarlierMsgs);
		}
	}

	/**
	 * Views that every message row uses. findViewById gives null for an id missing from a layout,
	 * and the shared handlers touch tvDate, tvMessageTime, ivDp and cbSelect on every bound row.
	 */
	public static class ImprovedViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Avatar key of the row without "+", written by handleUserDetails and public so other code
		 * can tell which contact the row shows.
		 */
		public String contactNumber;

		TextView tvDate;
		TextView tvMessageTime, tvMessageStatus;
		public ImageView ivDp;
		TextView tvFrom;
		CheckBox cbSelect;

		public ImprovedViewHolder(View itemView) {
			super(itemView);
			tvDate = (TextView) itemView.findViewById(R.id.idtvMessageDate);
			tvMessageTime = (TextView) itemView.findViewById(R.id.idtvMessageTime);
			tvMessageStatus = (TextView) itemView.findViewById(R.id.idtvMessageStatus);
			ivDp = (ImageView) itemView.findViewById(R.id.idivDP);
			tvFrom = (TextView) itemView.findViewById(R.id.idtvMessageFrom);
			cbSelect = (CheckBox) itemView.findViewById(R.id.idcbChatCheckbox);

		}
	}

	/**
	 * Extends TextViewHolder so that tvMessageText holds the clip duration and, while playing, the
	 * elapsed time.
	 */
	public static class AudioViewHolder extends TextViewHolder {
		ImageView ivPlayStop;
		ProgressBar pbProgress;

		public AudioViewHolder(View itemView) {
			super(itemView);
			ivPlayStop = (ImageView) itemView.findViewById(R.id.idivPlayStopAudio);
			pbProgress = (ProgressBar) itemView.findViewById(R.id.idpb);
		}
	}

	/**
	 * handleVideoMessage receives this as an ImageViewHolder, so the thumbnail and progress go
	 * through ivImage and pbProgress.
	 */
	public static class VideoViewHolder extends ImageViewHolder {
		ImageView ivPlay;

		public VideoViewHolder(View itemView) {
			super(itemView);
			ivPlay = (ImageView) itemView.findViewById(R.id.idivVideoPlayImage);
		}
	}

	/**
	 * Holder for both image rows and sticker rows; pbProgress shows download or loading progress.
	 */
	public static class ImageViewHolder extends ImprovedViewHolder {
		ImageView ivImage;
		ProgressBar pbProgress;

		public ImageViewHolder(View itemView) {
			super(itemView);
			ivImage = (ImageView) itemView.findViewById(R.id.idivChatImage);
			pbProgress = (ProgressBar) itemView.findViewById(R.id.idpb);

		}
	}

	public static class TextViewHolder extends ImprovedViewHolder {
		TextView tvMessageText;
		ImageView avatarStatusIcon;

		public TextViewHolder(View itemView) {
			super(itemView);
			tvMessageText = (TextView) itemView.findViewById(R.id.idtvMessageText);
			avatarStatusIcon = (ImageView) itemView.findViewById(R.id.iv_status_icon);
		}
	}

	/**
	 * Only rows bound after this call use the new bitmap; no refresh is triggered here.
	 */
	public void setUserAvatarBitmap(Bitmap userAvatarBitmap) {
		this.userAvatarBitmap = userAvatarBitmap;
	}

	/**
	 * Only the inner text view is clickable; a tap asks the host, through doUpdate, to load more.
	 */
	private void handleLoadEarlier(LoadEarlierViewHolder holder, RemadeMessage remadeMessage) {
		holder.tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				adapterCallback.doUpdate();
			}
		});
	}

	/**
	 * Chooses the avatar key: group sender for received group messages, dialed number for received
	 * one-to-one messages, own number for sent ones. The sender name line is shown only for
	 * received group messages and is never touched on sent rows. A non-empty heading or an empty
	 * key replaces the image with the joined-friend placeholder.
	 */
	private void handleUserDetails(ImprovedViewHolder holder, RemadeMessage remadeMessage, boolean viewCreated) {
		String jid;
		if (remadeMessage.isReceived()) {
			if (remadeMessage.isGroupMsg()) {
				holder.tvFrom.setVisibility(View.VISIBLE);
				populateParticipantName(holder.tvFrom, remadeMessage.getGroupMsgFrom());
				jid = remadeMessage.getGroupMsgFrom();
			} else {
				holder.tvFrom.setVisibility(View.GONE);
				jid = remadeMessage.getDialedNumber();
			}
		} else {
			jid = strMyJID;
		}

		// Example: "+123" becomes "123", so keys match the cache and tag whether the "+" was
		// stored or not. A null key would throw here.
		if (jid.startsWith("+"))
			jid = jid.substring(1);
		// The tag must be set before loadUserImage, because both the cache path and the background
		// photo path compare it with the number.
		holder.ivDp.setTag(jid);
		loadUserImage(holder.ivDp, jid, true);
		holder.contactNumber = jid;

		if (remadeMessage.getMessageHeading() != null && remadeMessage.getMessageHeading().length() > 0) {
			holder.ivDp.setImageResource(R.drawable.friend_joined_avatar);
		}

		if (jid != null && jid.isEmpty())
			holder.ivDp.setImageResource(R.drawable.friend_joined_avatar);
	}

	/**
	 * Looks in the shared bitmap cache first, then in the contacts provider. Without a cached
	 * bitmap or a contact id, the generic avatar is shown. Null or empty input returns with the
	 * image unchanged; handleUserDetails then sets the placeholder for an empty key.
	 */
	private void loadUserImage(ImageView imageview, String number, boolean fromCacheOnly) {
		if (number == null || imageview == null)
			return;

		if (number.isEmpty())
			return;
		Bitmap bitmap = Zaldatia.getBitmapFromMemCache(number);

		// The contact id lookup runs on the calling thread for every call, even when the cache has
		// the bitmap; -1 means no contact matched.
		final long contactId = DBWrapper.getInstance().getContactIDFromData(number);

		if (bitmap != null) {
			// only use the cached bitmap if the view still belongs to this number
			if (imageview.getTag().toString().equalsIgnoreCase(number)) {
				imageview.setImageBitmap(bitmap);

			} else {
				imageview.setImageResource(R.drawable.contact_avatar);

			}

		} else {
			if (contactId != -1) {
				// Decoding the contact photo runs off the UI thread. The resulting bitmap is posted
				// to the ImageView and applied only if the view tag still matches this number.
				Thread photoThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Uri uriContact = ContactsContract.Contacts.CONTENT_URI;
							uriContact = ContentUris.withAppendedId(uriContact, contactId);

							if (uriContact != null && contactId != -1) {

								InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
										context.getContentResolver(), uriContact);

								if (inputStream != null) {
									Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
									inputStream.close();
									if (bitmap != null) {
										final Bitmap roundedBitmap = BitmapUtils.getRoundedCornerBitmap(bitmap,
												BitmapUtils.getResolutionForContactCard(),
												BitmapUtils.getResolutionForContactCardRadius());
										imageview.post(new Runnable() {
											@Override
											public void run() {
												if (number.equalsIgnoreCase(String.valueOf(imageview.getTag())))
													imageview.setImageBitmap(roundedBitmap);
											}
										});
										// The cache keeps the decoded photo without rounding, so a
										// later cache hit shows it square, while this first load
										// shows the rounded copy.
										Zaldatia.addBitmapToMemoryCache(number, bitmap);
									}
								}
							}

						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

				photoThread.start();

			} else {
				imageview.setImageResource(R.drawable.contact_avatar);
			}
		}
	}

	/**
	 * A non-empty name already in the MUC cache is shown at once. Otherwise a background thread
	 * queries the contacts service, stores the result in the cache even when empty, and posts
	 * either the name or the raw number. Null or empty senders leave the view untouched.
	 */
	private void populateParticipantName(final TextView userChatNumber, final String groupMsgFrom) {
		if (groupMsgFrom != null && groupMsgFrom.length() > 0) {
			if (MUCUtil.getInstance().getContactName(groupMsgFrom) != null
					&& MUCUtil.getInstance().getContactName(groupMsgFrom).length() > 0) {
				// User found in the nick name hash so use directly.
				setParticipantName(userChatNumber, groupMsgFrom, true);
			} else {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Lowers the thread priority so the contact query competes less with UI
						// work.
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						String contactName = ServiceFactory.getInstance().getContactsContentService()
								.getContactName(Zaldatia.getMainApplciationContext(), groupMsgFrom);
						if (!TextUtils.isEmpty(contactName)) {
							MUCUtil.getInstance().setConactName(groupMsgFrom, contactName);
							// With true, setParticipantName tries contactName itself as a cache
							// key; when that finds nothing it shows contactName as given.
							setParticipantName(userChatNumber, contactName, true);
						} else {
							// Add in case of name is empty.
							MUCUtil.getInstance().setConactName(groupMsgFrom, contactName);
							setParticipantName(userChatNumber, groupMsgFrom, false);

						}
					}
				});
				thread.start();
			}
		}

	}

	/***
	 * Set the name based on the values.
	 * 
	 * @param userChatNumber
	 * @param contactName
	 * @param getFromMUCCache
	 *          : look the name up in the MUC name cache before showing it
	 */
	protected void setParticipantName(final TextView userChatNumber, final String contactName,
			final boolean getFromMUCCache) {
		// Posted to the view so it can be called from the lookup thread; the text is always set on
		// the view's UI thread.
		userChatNumber.post(new Runnable() {
			@Override
			public void run() {
				if (getFromMUCCache) {
					String name = MUCUtil.getInstance().getContactName(contactName);
					if (name != null && name.length() > 0) {
						userChatNumber.setText(name);
					} else
						userChatNumber.setText(contactName);
				} else {
					userChatNumber.setText(contactName);
				}
			}
		});
	}

	/**
	 * Every row gets its time. Only sent messages not addressed to the community number get status
	 * text, which comes from the delivery status code.
	 */
	private void handleTimeNStatus(ImprovedViewHolder holder, RemadeMessage remadeMessage) {

		// Appending "" turns the formatted CharSequence into a String.
		String messageTime = DateFormat.format(strSystemTimeFormat, new Date(remadeMessage.getCreatedTime())) + "";
		String sender = remadeMessage.getDialedNumber();
		// The "+" is removed so the number can be compared with strCommunityJID, which was stored
		// without it.
		if (sender.startsWith("+"))
			sender = sender.substring(1);

		if (!remadeMessage.isReceived() && !sender.equalsIgnoreCase(strCommunityJID)) {
			// sender - add text for status of sent, seen or delivered
			String textStatus = getMessageStatusText(remadeMessage.getDeliveryStatus());

			// An unknown status code yields null, and the view then keeps whatever text it had.
			if (textStatus != null) {
				holder.tvMessageStatus.setText(textStatus);
			}

			holder.tvMessageTime.setText(messageTime.toUpperCase());
		} else {
			// receiver - add message time only
			holder.tvMessageTime.setText(messageTime.toUpperCase());
		}

	}

	/**
	 * A date header is shown on the first row and whenever the day changes from the previous row.
	 * Both rows are compared by their created time.
	 */
	private void handleMessageDate(ImprovedViewHolder holder, RemadeMessage remadeMessage, int position) {
		// Show header date.
		Date prevDate = null;
		// The first position always gets a header because there is no earlier row to compare.
		if (position > 0) {
			RemadeMessage prevRemadeMessage = chatHistory.get(position - 1);
			prevDate = new Date(prevRemadeMessage.getCreatedTime());
		}

		Date callDate = new Date(remadeMessage.getCreatedTime());

		// Example: a row created at 23:50 followed by one at 00:10 the next day gives the second
		// row its own header. The header shows a two-digit day, full month name and four-digit
		// year, joined by hyphens.
		if (prevDate == null || !(DateTimeUtils.isSameDay(callDate, prevDate))) {
			holder.tvDate.setText(DateFormat.format("dd-MMMM-yyyy", new Date(remadeMessage.getCreatedTime())));
			holder.tvDate.setVisibility(View.VISIBLE);
		} else {
			holder.tvDate.setVisibility(View.GONE);
		}
	}

	/**
	 * Checkbox state comes from ChatWindow.selectionContainer keyed by the message object. It is
	 * set both ways because recycled holders keep their last checked state.
	 */
	private void handleChatEditable(ImprovedViewHolder holder, RemadeMessage remadeMessage) {
		if (chatListEditable) {
			holder.cbSelect.setVisibility(View.VISIBLE);

			if (ChatWindow.selectionContainer.get(remadeMessage) != null) {
				holder.cbSelect.setChecked(true);
			} else {
				holder.cbSelect.setChecked(false);
			}

		} else {
			holder.cbSelect.setVisibility(View.GONE);
		}
	}

	/**
	 * Loaded once in the constructor; getMessageStatusDrawable hands out these shared instances.
	 */
	private final Drawable D_SENT;
	private final Drawable D_DELIVERED;
	private final Drawable D_SEEN;

	@SuppressWarnings("deprecation")
	private Drawable getMessageStatusDrawable(int status) {

		Drawable returnVal = null;

		switch (status) {
		case -1:
		case 0: // sent
			returnVal = D_SENT;
			break;
		case 1: // Delivered
			returnVal = D_DELIVERED;
			break;
		case 2: // seen/read
			returnVal = D_SEEN;
			break;
		}
		return returnVal;
	}

	/**
	 * Uses the same code table as the drawable lookup: -1 and 0 give "Sent", 1 "Delivered", 2
	 * "Seen", anything else null.
	 */
	private String getMessageStatusText(int status) {
		String returnVal = null;
		switch (status) {
		case -1:
		case 0: // sent
			returnVal = TEXT_SENT;
			break;
		case 1: // Delivered
			returnVal = TEXT_DELIVERED;
			break;
		case 2: // seen/read
			returnVal = TEXT_SEEN;
			break;
		}
		return returnVal;
	}

	// ******************************VIEWS HANDLING FUNCTIONS*************************************************

	private void handleTextMessage(TextViewHolder holder, RemadeMessage remadeMessage) {

		String txt = remadeMessage.getMsg();

		// Example: "plain|hello" becomes "hello"; the prefix is six characters long.
		if (txt.startsWith("plain|")) {
			txt = txt.substring(6);
		}

		Spanned spannedText = new SpannableStringBuilder(txt);

		// The emoji path skips the community broadcast rewrite; its text is set here and set again
		// at the end.
		if (EmoticonHelper.getInstance(context).isEmojiString(txt)) {
			spannedText = EmoticonHelper.getInstance(context).encodeChatText(txt, "plain");

			holder.tvMessageText.setText(spannedText);

		} else {
			// The "+" is removed before comparing with the community number.
			String number = remadeMessage.getDialedNumber().startsWith("+") ? remadeMessage.getDialedNumber().substring(1)
					: remadeMessage.getDialedNumber();
			spannedText = changeIfCommunityManagerBroadcast(spannedText, number);

		}

		if (remadeMessage.isReceived()) { // receiver
			if (remadeMessage.isSMSType()
					|| (remadeMessage.getMessageHeading() != null && remadeMessage.getMessageHeading().length() > 0)) {
				holder.avatarStatusIcon.setVisibility(View.INVISIBLE);
			} else {

				if (userAvatarBitmap != null) {
					holder.ivDp.setImageBitmap(userAvatarBitmap);
				}

				holder.avatarStatusIcon.setVisibility(View.VISIBLE);
			}
		} else { // OR SENDER USER

			// The profile photo path is read on every bind of a sent text row; an empty path
			// leaves the avatar from handleUserDetails.
			String imgPath = ZaldatiaPreference.getAppPrefs().getString("profile_photo_path", "");

			if (imgPath != null && imgPath.length() > 0) {
				Bitmap bitmap = Imageutils.getImageBitmapHandlingOOME(imgPath, -1, -1);

				Bitmap bitmapToSet = BitmapUtils.getCircleRoundedBitmap(bitmap,
						BitmapUtils.getResolutionForContactAvatar());

				// When decoding or cropping gives null, the avatar from handleUserDetails stays.
				if (bitmapToSet != null) {
					holder.ivDp.setImageBitmap(bitmapToSet);
				}
			}
		}

		holder.tvMessageText.setText(spannedText);

	}

	/**
	 * Applies only when the number equals the community number. A leading "plain" plus one
	 * separator character is dropped, and then the text is split on "|". Exactly four fields show
	 * the first and fourth joined by a space: "Offer|x|y|pkg" becomes "Offer pkg". "Offer|x|y|NA"
	 * becomes "Offer " with a trailing space. Java's split drops trailing empty fields, so
	 * "Offer|x|y|" has three fields and is returned unchanged.
	 */
	private Spanned changeIfCommunityManagerBroadcast(Spanned spannedText, String number) {

		if (number.equalsIgnoreCase(strCommunityJID)) {
			String tempText = spannedText.toString();
			if (tempText.startsWith("plain")) {
				tempText = tempText.substring("plain".length() + 1);
			}

			String[] strs = tempText.split("\\|");
			if (strs.length == 4) {

				String packageName = strs[3];

				if (packageName.equalsIgnoreCase("NA")) {
					packageName = "";
				}

				// display
				tempText = strs[0] + " " + packageName;
				spannedText = new SpannableStringBuilder(tempText);
			}

		}

		return spannedText;

	}

	private void handleStickerMessage(final ImageViewHolder holder, RemadeMessage remadeMessage) {
		String message = remadeMessage.getMsg();

		String filePath;

		if (remadeMessage.isReceived()) {

			// A received sticker message is expected as "name|packageId"; without a "|" the read
			// of index 1 throws.
			String[] msg = message.split("\\|");
			String stickerName = msg[0];
			String stickerPackageID = msg[1];

			// built-in sticker packages are shipped in the assets
			if (stickerPackageID.equalsIgnoreCase("default1") || stickerPackageID.equalsIgnoreCase("default2")
					|| stickerPackageID.equalsIgnoreCase("default3")) {
				filePath = "assets://" + "files" + "/sticker/" + stickerPackageID + File.separator + stickerName + ".png";
			} else {
				// Other packages are read from the unzip folder using the name as it is, with no
				// ".png" added. Only when that file is missing is a download URL built.
				filePath = UnzipFileUtility.DirectoryName + "/" + stickerPackageID + "/"
						+ stickerName;

				File file = new File(filePath);

				if (file.exists()) {
					filePath = "file://" + filePath;
				} else {
					filePath = makeUrlForStickerDownload(stickerPackageID, stickerName);
				}
			}

		} else {
			// Sent stickers store the image URI or path directly in the message body.
			filePath = remadeMessage.getMsg();
		}

		// Clear the image and then add the image.
		holder.ivImage.setImageBitmap(null);
		showImage(filePath, holder.ivImage, holder.pbProgress, true);
	}

	/**
	 * Builds the server request for one sticker image from string resources and stored
	 * preferences; a missing session id or number is sent as empty. Values are appended as they
	 * are, with no encoding.
	 */
	private String makeUrlForStickerDownload(String stickerPackageID, String stickerName) {
		final String imageDownloadingURL = context.getString(R.string.base_url2, context.getString(R.string.domain));
		// Example: "smile" becomes "smile.png", while "smile.png" is left as it is.
		final String stickerNameFull = !stickerName.endsWith(".png") ? stickerName + ".png" : stickerName;

		final String partnerId = context.getString(R.string.partner_id);
		final String sessionId = PreferenceManager.getDefaultSharedPreferences(context).getString(
				"session_id", "");
		final String mdn = PreferenceManager.getDefaultSharedPreferences(context).getString(
				"fullPhoneNo", "");
		final String mediaAction = context.getString(R.string.rcs_get_media_url_action);
		final String apiMethod = context.getString(R.string.rcs_api_method);
		final String apiResponseFormat = context.getString(R.string.api_response_format);

		String dataToAppend = "wid" + "=" + partnerId + "&sessionid" + "=" + sessionId + "&mdn" + "=" + mdn + "&a"
				+ "=" + mediaAction + "&m" + "=" + apiMethod + "&format" + "=" + apiResponseFormat + "&package_id"
				+ "=" + stickerPackageID + "&image_name" + "=" + stickerNameFull;

		return imageDownloadingURL + "?" + dataToAppend;
	}

	/**
	 * Received messages hold the path at index 6 and a Base64 thumbnail at index 5; sent ones hold
	 * them at 1 and 2. Too few fields throw, which is caught, leaving values already read. A
	 * received message with five fields keeps both empty. A sent message with two fields keeps the
	 * path but an empty thumbnail.
	 */
	private void handleImageMessage(final ImageViewHolder holder, RemadeMessage remadeMessage) {
		String[] msg = remadeMessage.getMsg().split("\\|");
		String filePath = "", mediaHum = "";

		try {
			if (msg.length >= 2) {
				if (remadeMessage.isReceived()) {

					String fileName = msg[1];
					filePath = msg[6];
					mediaHum = msg[5];
					String fileType = msg[3];

				}
				// SENDER
				else {

					filePath = msg[1];
					mediaHum = msg[2];
					String fileName = msg[0];

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The Base64 thumbnail is decoded at most once per path and kept in the app cache under
		// that path.
		if (Zaldatia.mMemoryCache.get(filePath) == null) {
			Bitmap bmp = MediaProcessorThread.decodeBase64(mediaHum);
			if (bmp != null) {
				Zaldatia.mMemoryCache.put(filePath, bmp);
			}
		}

		List<String> keys = MemoryCacheUtils.findCacheKeysForImageUri(filePath, ImageLoader.getInstance()
				.getMemoryCache());
		// The thumbnail or default_file image is set only when ImageLoader holds nothing in memory
		// for this path. This way a full image it already loaded is not first replaced by a
		// placeholder.
		if (keys.size() == 0) {
			if (Zaldatia.mMemoryCache.get(filePath) != null) {
				holder.ivImage.setImageBitmap(Zaldatia.mMemoryCache.get(filePath));
			} else {
				holder.ivImage.setImageResource(R.drawable.default_file);
			}
		}

		int status = remadeMessage.getFileState();

		// 2: file downloaded
		if (status != 2) {
			holder.pbProgress.setVisibility(View.VISIBLE);
		} else {

			holder.pbProgress.setVisibility(View.GONE);
			showImage(filePath, holder.ivImage, holder.pbProgress, false);
		}

	}

	/**
	 * Parses and displays exactly like handleImageMessage: same field indexes, thumbnail cache and
	 * file state 2 check. When downloaded, the path is handed to ImageLoader for the picture.
	 */
	private void handleVideoMessage(final ImageViewHolder holder, RemadeMessage remadeMessage) {
		String[] msg = remadeMessage.getMsg().split("\\|");
		String filePath = "", mediaHum = "";

		try {
			if (msg.length >= 2) {
				if (remadeMessage.isReceived()) {

					String fileName = msg[1];
					filePath = msg[6];
					mediaHum = msg[5];
					String fileType = msg[3];

				}
				// SENDER
				else {

					filePath = msg[1];
					mediaHum = msg[2];
					String fileName = msg[0];

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (Zaldatia.mMemoryCache.get(filePath) == null) {
			Bitmap bmp = MediaProcessorThread.decodeBase64(mediaHum);
			if (bmp != null) {
				Zaldatia.mMemoryCache.put(filePath, bmp);
			}
		}

		List<String> keys = MemoryCacheUtils.findCacheKeysForImageUri(filePath, ImageLoader.getInstance()
				.getMemoryCache());
		if (keys.size() == 0) {
			if (Zaldatia.mMemoryCache.get(filePath) != null) {
				holder.ivImage.setImageBitmap(Zaldatia.mMemoryCache.get(filePath));
			} else {
				holder.ivImage.setImageResource(R.drawable.default_file);
			}
		}

		int status = remadeMessage.getFileState();

		// 2: file downloaded
		if (status != 2) {
			holder.pbProgress.setVisibility(View.VISIBLE);
		} else {

			holder.pbProgress.setVisibility(View.GONE);
			showImage(filePath, holder.ivImage, holder.pbProgress, false);
		}
	}

	/**
	 * ImageLoader loads the path into the view with the chat display options. The listener shows
	 * the spinner at start only when showPBOnStart is true, which the sticker handler passes. It
	 * hides the spinner on success, failure or cancel. Each change is posted so it runs on the
	 * spinner's UI thread.
	 */
	private void showImage(String imagePath, final ImageView ivPreview, final ProgressBar pb, final boolean showPBOnStart) {
		ImageLoader.getInstance().displayImage(imagePath, ivPreview,
				Imageutils.getDefaultDisplayOptions(Imageutils.AppImageType.TYPE_CHAT), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						pb.post(new Runnable() {

							@Override
							public void run() {
								if (showPBOnStart)
									pb.setVisibility(View.VISIBLE);

							}
						});

					}

					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						pb.post(new Runnable() {

							@Override
							public void run() {
								pb.setVisibility(View.GONE);
							}
						});

					}

					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
						pb.post(new Runnable() {

							@Override
							public void run() {
								pb.setVisibility(View.GONE);

							}
						});

					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						pb.post(new Runnable() {

							@Override
							public void run() {
								pb.setVisibility(View.GONE);

							}
						});

					}
				});

	}

	// ******************************AUDIO
	// HANDLERS*************************************************
	private void handleAudioMessage(final AudioViewHolder holder, RemadeMessage remadeMessage) {
		// Received messages hold the path at index 6 and the duration text at index 5; sent ones
		// hold them at 1 and 2. Parse failures leave the values read so far, just as in the image
		// handler.
		String[] msg = remadeMessage.getMsg().split("\\|");
		String filePath = "";

		String audioTime = "";

		try {
			if (msg.length >= 2) {
				if (remadeMessage.isReceived()) {

					String fileName = msg[1];
					filePath = msg[6];
					audioTime = msg[5];
				}
				// SENDER
				else {
					filePath = msg[1];
					audioTime = msg[2];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		int status = remadeMessage.getFileState();

		// 2: file downloaded
		if (status != 2) {
			holder.pbProgress.setVisibility(View.VISIBLE);
			// Until the file is downloaded the listener is removed, so a recycled row cannot start
			// another row's clip.
			holder.ivPlayStop.setOnClickListener(null);
			holder.ivPlayStop.setClickable(false);
		} else {

			holder.pbProgress.setVisibility(View.GONE);

			// Play/stop is only wired once the file is downloaded; otherwise any listener from a
			// recycled row is cleared above.
			handleAudioClickListner(holder.ivPlayStop, holder.tvMessageText, filePath, remadeMessage.isReceived());
		}

		// default
		holder.tvMessageText.setText(audioTime);

		// The icon follows the shared playing path, so a row rebound during playback still shows
		// stop.
		if (filePath.length() > 0 && filePath.equalsIgnoreCase(strAudioFilePath)) {

			if (remadeMessage.isReceived()) {
				holder.ivPlayStop.setImageResource(R.drawable.icon_chat_stop_user);
			} else {
				holder.ivPlayStop.setImageResource(R.drawable.icon_chat_stop_my);
			}

		} else {
			if (remadeMessage.isReceived()) {
				holder.ivPlayStop.setImageResource(R.drawable.icon_chat_play_user);
			} else {
				holder.ivPlayStop.setImageResource(R.drawable.icon_chat_play_my);
			}

		}

	}

	/***
	 * 
	 * @param iv
	 *          : image view to be updated with player status
	 * @param tvUserAudioTime
	 * @param filePath
	 *          : audio file path to be played
	 * @param direction
	 *          : false for a sent message, true for a received one
	 */
	private void handleAudioClickListner(final ImageView iv, final TextView tvUserAudioTime, final String filePath,
			final boolean direction) {

		// A tap on the clip that is playing stops it, clears the path, restores the saved duration
		// label and shows play. Any other tap first resets the player and then cancels the
		// previous timer. It then starts a 100 ms timer that writes the elapsed time, plays the
		// file, and records its path and label.
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int resID = 0;
				// The row's text is captured; before playback it is the duration, which is kept so
				// it can be restored when the timer stops.
				String textToShow = tvUserAudioTime.getText().toString();

				if (filePath.length() > 0 && filePath.equalsIgnoreCase(strAudioFilePath)) {
					// stop audio
					AudioPlayer.stopAudio();
					strAudioFilePath = "";

					// The duration saved at start is restored here, not the elapsed time now shown
					// in the label.
					cancelPTTTimer(tvUserAudioTime, strAudioDurationText);

					if (!direction) { // sender
						resID = R.drawable.icon_chat_play_my;
					} else {
						resID = R.drawable.icon_chat_play_user;
					}

				} else {
					// reset previous if any
					AudioPlayer.resetAudio();

					// play audio from begining till end
					if (!direction) { // sender
						resID = R.drawable.icon_chat_stop_my;
					} else {
						resID = R.drawable.icon_chat_stop_user;
					}

					// cancel previous timer if any
					cancelPTTTimer(tvUserAudioTime, textToShow);

					timerPTT = new Timer();
					timerTaskPTT = new TimerTask() {
						@Override
						public void run() {
							tvUserAudioTime.post(new Runnable() {
								@Override
								public void run() {
									int audioSecs = AudioPlayer.getElapsedTime();
									// Elapsed seconds are shown as "mm:ss"; for example, 7 becomes
									// "00:07" and 75 becomes "01:15".
									String strAudioTimePlayed = String.format(Locale.US, "%02d:%02d", audioSecs / 60,
											audioSecs % 60);
									tvUserAudioTime.setText(strAudioTimePlayed);
								}
							});
						}
					};
					// Fires at once and then every 100 ms on the Timer's own thread. Each tick
					// posts to the label, so setText runs on the UI thread. Example: 75 elapsed
					// seconds show as "01:15".
					timerPTT.scheduleAtFixedRate(timerTaskPTT, 0, 100L);

					// player direction: 0 sender, 1 receiver
					AudioPlayer.playAudio(filePath, ImprovedChatAdapter.this, iv,
							(!direction ? 0 : 1),
							tvUserAudioTime, textToShow);

					strAudioFilePath = filePath;
					// Saved for the stop tap, which restores this label.
					strAudioDurationText = textToShow;

				}

				iv.setImageResource(resID);
			}
		});
	}

	/**
	 * Posts the given text to the label when both are non-null, then cancels and purges the Timer
	 * and cancels its task. Both fields become null; a cancelled Timer cannot schedule again, so
	 * the next start makes a new one.
	 */
	private void cancelPTTTimer(final TextView tv, final String text) {

		if (tv != null && text != null) {
			tv.post(new Runnable() {

				@Override
				public void run() {
					tv.setText(text);
				}
			});
		}

		// stop timer
		if (timerPTT != null) {
			timerPTT.cancel();
			timerPTT.purge();
			timerPTT = null;
		}

		// stop timer task
		if (timerTaskPTT != null) {
			timerTaskPTT.cancel();
		}
		timerTaskPTT = null;
	}

	/**
	 * Called by AudioPlayer when playback stops. It clears the playing path, stops the timer while
	 * restoring the given text, and posts the play icon: direction 0 gets the sender icon, any
	 * other value the receiver icon.
	 */
	@Override
	public void onPlayerStopped(final ImageView iv, final int direction, final TextView tv, final String text) {
		strAudioFilePath = "";

		cancelPTTTimer(tv, text);

		if (iv != null) {

			iv.post(new Runnable() {
				public void run() {
					iv.setImageResource((direction == 0 ? R.drawable.icon_chat_play_my
							: R.drawable.icon_chat_play_user));
				}
			});

		}
	}

	/**
	 * Does the same work as onPlayerStopped: clears the playing path, restores the label through
	 * cancelPTTTimer and posts the play icon chosen by direction.
	 */
	@Override
	public void onStopped(final ImageView iv, final int direction, final TextView tv, final String text) {
		strAudioFilePath = "";

		cancelPTTTimer(tv, text);

		if (iv != null) {
			iv.post(new Runnable() {
				public void run() {
					iv.setImageResource((direction == 0 ? R.drawable.icon_chat_play_my
							: R.drawable.icon_chat_play_user));
				}
			});
		}
	}

	/**
	 * Takes effect only for rows bound afterwards; the host must refresh the list to show or hide
	 * checkboxes.
	 */
	public void setChatEditable(boolean chatListEditable) {
		this.chatListEditable = chatListEditable;
	}

	/**
	 * Adds the synthetic chat type "-1" message at index 0 unless the list is empty or already
	 * starts with one, so calling it twice adds one header. The first row's type is parsed as an
	 * int.
	 */
	public void enableHeader() {

		// We will at top only.
		if (chatHistory == null || chatHistory.size() == 0)
			return;

		if (Integer.parseInt(chatHistory.get(0).getChatType()) == -1)
			return;

		RemadeMessage remadeMessage = new RemadeMessage(0, null, null, null, false, false, null, 0, 0, 0, "-1", false,
				null, 0, false);

		if (this.chatHistory == null) {
			this.chatHistory = new ArrayList<RemadeMessage>();
		}

		this.chatHistory.add(0, remadeMessage);
	}

	/**
	 * Removes index 0 only when it is the header, so calling it without a header leaves the list
	 * unchanged.
	 */
	public void disableHeader() {

		if (chatHistory == null || chatHistory.size() == 0)
			return;

		if (Integer.parseInt(chatHistory.get(0).getChatType()) == -1)
			this.chatHistory.remove(0);

	}

	/**
	 * Returns 1 when the header is present and 0 otherwise. This equals the offset between a
	 * message's index and its adapter position: message index i sits at position i + getHeader().
	 */
	public int getHeader() {
		if (chatHistory == null || chatHistory.size() == 0)
			return 0;

		if (Integer.parseInt(chatHistory.get(0).getChatType()) == -1) {
			return 1;
		} else {
			return 0;
		}
	}
}
