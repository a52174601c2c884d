package com.landeto.app.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.im.muc.ChatORM;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.task.ImageDiskLoaderWorker;
import com.landeto.app.utils.DateTimeUtils;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.Imageutils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import resource.whitelabel.vender.AppVenderResource;

/**
 * RecyclerView adapter of the chat list, one row per conversation from its last message. The
 * search text filters the rows by name or number. Taps and long presses go to the callback with
 * the row type (1 SMS, 0 otherwise; a tap on the app's service thread gives 7) and the row's
 * position in the unfiltered list, which is the order of ChatMatrixCursorProvider's history.
 */
public class ImprovedMessageHistorySeparatedListAdapter extends
		RecyclerView.Adapter<ImprovedMessageHistorySeparatedListAdapter.MessageHistoryViewHolder>
		implements Filterable {

	private Activity activity;
	private ArrayList<ChatORMManager.RemadeMessage> allHistory;
	private ArrayList<ChatORMManager.RemadeMessage> chatHistory;
	private String filterText = "";
	private boolean isChat;
	private ImprovedChatAdapter.IRecyclerViewAdapterCallback callback;
	private DateTimeUtils dateTimeUtils = new DateTimeUtils();
	/**
	 * Loads group avatars from disk off the UI thread. It is shut down in
	 * unRegisterGroupAvatarChangeReceiver.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(5);

	public ImprovedMessageHistorySeparatedListAdapter(Activity activity,
			ArrayList<ChatORMManager.RemadeMessage> chatHistory, boolean isChat,
			ImprovedChatAdapter.IRecyclerViewAdapterCallback callback) {
		this.activity = activity;
		this.allHistory = chatHistory;
		this.chatHistory = chatHistory;
		this.isChat = isChat;
		this.callback = callback;
		// Must be paired with unRegisterGroupAvatarChangeReceiver on the same context.
		Zaldatia.getMainApplciationContext().registerReceiver(groupAvatarChangeNotification,
				new IntentFilter("com.landeto.app.notification_group_avatar_change_event"));
	}

	/**
	 * Takes the new list on the UI thread, where the RecyclerView reads it, and keeps the current
	 * search text applied.
	 */
	public void updateDataModel(final ArrayList<ChatORMManager.RemadeMessage> history) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				allHistory = history;
				chatHistory = filterRows(history, filterText);
				notifyDataSetChanged();
			}
		});
	}

	public int getNumOfRows() {
		return chatHistory.size();
	}

	@Override
	public int getItemCount() {
		return chatHistory.size();
	}

	public void unRegisterGroupAvatarChangeReceiver() {
		Zaldatia.getMainApplciationContext().unregisterReceiver(groupAvatarChangeNotification);
		executorService.shutdown();
	}

	private BroadcastReceiver groupAvatarChangeNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyDataSetChanged();
		}
	};

	public static class MessageHistoryViewHolder extends RecyclerView.ViewHolder {
		TextView textViewfrom, lineSmall, dateView, tvUnreadCount;
		ImageView avtarIcon, rightActionImage, userStatus;

		public MessageHistoryViewHolder(View v) {
			super(v);
			textViewfrom = (TextView) v.findViewById(AppVenderResource.id.tvFrom);
			lineSmall = (TextView) v.findViewById(AppVenderResource.id.small_text);
			dateView = (TextView) v.findViewById(AppVenderResource.id.tvDate);
			tvUnreadCount = (TextView) v.findViewById(AppVenderResource.id.chat_notification_bubble_text);
			avtarIcon = (ImageView) v.findViewById(AppVenderResource.id.recordIcon);
			rightActionImage = (ImageView) v.findViewById(AppVenderResource.id.rightActionImage);
			userStatus = (ImageView) v.findViewById(AppVenderResource.id.user_status);
		}
	}

	@Override
	public MessageHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(
				AppVenderResource.layout.history_record_layout, parent, false);
		return new MessageHistoryViewHolder(v);
	}

	@Override
	public void onBindViewHolder(MessageHistoryViewHolder holder, int position) {
		final ChatORMManager.RemadeMessage item = chatHistory.get(position);
		final int type = item.isSMSType() ? 1 : 0;
		ChatORM chatORM = ChatORMManager.getInstance().getChatORM(item.getToNumber(), type);
		int unreadCount = chatORM != null ? chatORM.getUnreadCount() : 0;

		holder.textViewfrom.setText(getLabel(item));
		// The name is bold while the conversation has unread messages.
		holder.textViewfrom.setTypeface(null, unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);
		holder.tvUnreadCount.setText("" + unreadCount);
		holder.tvUnreadCount.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
		holder.lineSmall.setText(getMessageLine(item));
		holder.dateView.setText(getDate(item.getCreatedTime()));
		holder.rightActionImage.setImageResource(AppVenderResource.drawable.chat_fade);
		holder.userStatus.setVisibility(isChat ? View.VISIBLE : View.GONE);

		// Cache keys of avatars drop one leading "+" or "0".
		String number = item.getToNumber();
		if (number.startsWith("+") || number.startsWith("0")) {
			number = number.substring(1);
		}
		holder.avtarIcon.setTag(number);
		loadImage(holder.avtarIcon, number);

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// C2dmService keeps service messages in the thread named after the app, which the
				// loader prefixes with "+"; the chat list opens it as type 7, ServiceUpdateScreen.
				boolean service = item.getToNumber().equals("+" + activity.getString(AppVenderResource.string.app_name));
				callback.onMyItemClick(service ? 7 : type, allHistory.indexOf(item));
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				callback.onMyItemLongClick(type, allHistory.indexOf(item));
				return true;
			}
		});
	}

	/**
	 * The conversation's name, else its dialed number, without a "@conference." room suffix.
	 */
	private String getLabel(ChatORMManager.RemadeMessage item) {
		String label = item.getDialedNumber();
		ChatORM chatORM = ChatORMManager.getInstance().getChatORM(item.getToNumber(), item.isSMSType() ? 1 : 0);
		if (chatORM != null && !TextUtils.isEmpty(chatORM.getContactName())) {
			label = chatORM.getContactName();
		}
		if (TextUtils.isEmpty(label)) {
			label = item.getToNumber();
		}
		if (label.contains("@conference.")) {
			label = label.substring(0, label.indexOf("@conference."));
		}
		return label;
	}

	/**
	 * Minks, stickers, images and videos show their kind; text shows without its "plain|" prefix
	 * and with its emoticons.
	 */
	private CharSequence getMessageLine(ChatORMManager.RemadeMessage item) {
		String msg = item.getMsg() == null ? "" : item.getMsg();
		String chatType = item.getChatType();
		if (msg.toLowerCase().contains("video/mp4") || "6".equals(chatType)) {
			return "video";
		} else if (msg.toLowerCase().contains("image/jpeg") || "5".equals(chatType)) {
			return "image";
		} else if ("3".equals(chatType)) {
			return activity.getString(AppVenderResource.string.sticker_item);
		} else if ("2".equals(chatType)) {
			return activity.getString(AppVenderResource.string.mink_item);
		}
		if (msg.startsWith("plain|")) {
			msg = msg.substring(6);
		}
		CharSequence text = EmoticonHelper.getInstance(activity).encodeChatText(msg, "plain");
		return text != null ? text : msg;
	}

	/**
	 * "Today, 14:05" for today, "Mon, 14:05" for other days (12-hour clock where the phone uses
	 * it), "" for a conversation without a message time.
	 */
	private CharSequence getDate(long time) {
		if (time == 0) {
			return "";
		}
		Date date = new Date(time);
		boolean isToday = date.after(dateTimeUtils.getDateBoundaryToday())
				&& date.before(dateTimeUtils.getDateBoundaryTomorrow());
		String format = (isToday ? "" : "EEE") + (DateFormat.is24HourFormat(activity) ? ", kk:mm" : ", hh:mm a");
		return (isToday ? activity.getString(AppVenderResource.string.today) : "")
				+ DateFormat.format(format, date);
	}

	/**
	 * Memory cache first; then a group loads its avatar from disk in the background, and a
	 * contact from its .jpg or .png profile picture.
	 */
	private void loadImage(ImageView imageView, String number) {
		Bitmap bitmap = Zaldatia.getBitmapFromMemCache(number);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (number.contains(MUCUtil.MUC_DOMAIN)) {
			imageView.setImageResource(AppVenderResource.drawable.group_avatar);
			executorService.execute(new ImageDiskLoaderWorker(new PhotoToLoad(imageView, number, number)));
		} else {
			imageView.setImageResource(AppVenderResource.drawable.contact_avatar);
			File file = new File(Imageutils.dpImagePathDir, number + ".jpg");
			if (!file.exists()) {
				file = new File(Imageutils.dpImagePathDir, number + ".png");
			}
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) {
					Zaldatia.addBitmapToMemoryCache(number, bitmap);
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	private ArrayList<ChatORMManager.RemadeMessage> filterRows(
			ArrayList<ChatORMManager.RemadeMessage> history, String text) {
		if (TextUtils.isEmpty(text)) {
			return history;
		}
		String lower = text.toLowerCase();
		ArrayList<ChatORMManager.RemadeMessage> rows = new ArrayList<ChatORMManager.RemadeMessage>();
		for (ChatORMManager.RemadeMessage item : history) {
			if (getLabel(item).toLowerCase().contains(lower)
					|| item.getToNumber().toLowerCase().contains(lower)) {
				rows.add(item);
			}
		}
		return rows;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				results.values = filterRows(allHistory, constraint == null ? "" : constraint.toString());
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				filterText = constraint == null ? "" : constraint.toString();
				chatHistory = (ArrayList<ChatORMManager.RemadeMessage>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
