/*
 * Renders chat-history rows from a list of RemadeMessage items. Each row gets a label (the contact
 * name, or else the dialed number, with any "@conference." suffix removed), a "today" or weekday
 * time stamp, a preview chosen by chat type, an unread-aware bold name and an avatar. The
 * constructor creates a five-thread pool and registers a receiver for the group-avatar-change
 * action on the application context. The caller must call unRegisterGroupAvatarChangeReceiver to
 * undo both. Avatars come from the shared memory cache first. On a miss, group avatars load
 * through a disk worker and other avatars load from .jpg or .png files, each guarded by the number
 * stored in the ImageView's tag.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeto.app.Zaldatia;
import com.landeto.app.data.beans.PhotoToLoad;
import com.landeto.app.im.muc.ChatORM;
import com.landeto.app.im.muc.ChatORMManager;
import com.landeto.app.im.muc.MUCUtil;
import com.landeto.app.log.Logger;
import com.landeto.app.task.ImageDiskLoaderWorker;
import com.landeto.app.task.ImageLoaderWorker;
import com.landeto.app.utils.DateTimeUtils;
import com.landeto.app.utils.EmoticonHelper;
import com.landeto.app.utils.Imageutils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import resource.whitelabel.vender.AppVenderResource;

public class MessageHistorySeparatedListAdapter extends ArrayAdapter<String> {

	private ArrayList<ChatORMManager.RemadeMessage> chatHistory;
	private String todayStr;
	private Activity activity;
	
	private DateTimeUtils dateTimeUtils;
	public int mScrollState;
	public ExecutorService executorService = null;
	boolean isChat;
	static int count = 111;

	public static final String common_projection[] = new String[] {
			"mi._id as _id", "contact_name",
			"contact_number", "unread_count",
			"dialed_number", "seen",
			"last_update", "type_messageinfo",
			"contact_id", "message_text",
			"message_heading", "type",
			"direction", "groupmsg_from" };

	public static final String common_projection2[] = new String[] { "_id",
		"contact_name", "contact_number",
		"unread_count", "dialed_number",
		"seen", "last_update",
		"type_messageinfo", "contact_id",
		"message_text", "message_heading",
		"type", "direction",
		"groupmsg_from" };

	private int position = 0;
	private Date prevDate;

	public static MatrixCursor getMatrixCursor() {

		return null;
	}

	public static MatrixCursor setCursorJoiner() {
		return null;
	}


	public MessageHistorySeparatedListAdapter(Activity activity, ArrayList<ChatORMManager.RemadeMessage>  chatHistory, boolean isChat) {
		// The base ArrayAdapter only gets an array of chatHistory.size() nulls, because getCount
		// and getView read chatHistory directly. A null list throws here.
		super(Zaldatia.getMainApplciationContext(), 0, new String[chatHistory.size()]);
		this.chatHistory = chatHistory;
		this.isChat = isChat;
		
		// Five worker threads load group avatars from disk. The pool is shut down in
		// unRegisterGroupAvatarChangeReceiver.
		executorService = Executors.newFixedThreadPool(5);
		dateTimeUtils = new DateTimeUtils();
		mScrollState = 0;
		// The localized "today" text is read once, so a later locale change is not reflected until
		// a new adapter is built.
		todayStr = activity.getString(AppVenderResource.string.today);
		
		this.activity = activity;
		baseCursorAdapter = new IMBaseCursorAdapter(activity, null, false);

		// The receiver is registered on the application context, not the activity, so it stays
		// registered until unRegisterGroupAvatarChangeReceiver runs.
		Zaldatia.getMainApplciationContext().registerReceiver(groupAvatarChangeNotification, new IntentFilter("com.landeto.app.notification_group_avatar_change_event"));
	}

	public IMBaseCursorAdapter getIMBaseCursorAdapter() {
		return baseCursorAdapter;
	}
	
	/**
	 * Only swaps the list reference and does not notify. The caller must call notifyDataSetChanged
	 * for the rows and getCount to reflect the new list.
	 */
	public void updateDataModel(ArrayList<ChatORMManager.RemadeMessage>  chatHistory){
		this.chatHistory = chatHistory;
	}
	
	IMBaseCursorAdapter baseCursorAdapter = null;
	
	@Override
	public int getCount() {
		return chatHistory.size();
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list changes, which is why
		// hasStableIds returns false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Caches row views so recycled rows skip findViewById. Callers can read number and type back
	 * from the tag of a row view.
	 */
	public static final class MessageHistoryViewHolder {
		SignikaRegularTextView dateView, lineSmall, textViewfrom;
		public ImageView avtarIcon;
		ImageView rightActionImage;
		public ImageView user_status;
		RelativeLayout mainView;
		TextView tvUnreadCount;
		public String number, contactID; 
		int type;

		public int getType() {
			return type;
		}
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MessageHistoryViewHolder messageHistoryViewHolder;

			final ChatORMManager.RemadeMessage item = chatHistory.get(position);
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) Zaldatia.getMainApplciationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				messageHistoryViewHolder = new MessageHistoryViewHolder();
				
				convertView = layoutInflater.inflate(AppVenderResource.layout.history_record_layout, parent, false);
				messageHistoryViewHolder.textViewfrom = (SignikaRegularTextView) convertView.findViewById(AppVenderResource.id.tvFrom);
				messageHistoryViewHolder.avtarIcon = (ImageView) convertView.findViewById(AppVenderResource.id.recordIcon);
				messageHistoryViewHolder.user_status = (ImageView) convertView.findViewById(AppVenderResource.id.user_status);
				messageHistoryViewHolder.rightActionImage = (ImageView) convertView.findViewById(AppVenderResource.id.rightActionImage);
				messageHistoryViewHolder.mainView = (RelativeLayout) convertView.findViewById(AppVenderResource.id.main_view);
				messageHistoryViewHolder.tvUnreadCount = (TextView)convertView.findViewById(AppVenderResource.id.chat_notification_bubble_text);
				messageHistoryViewHolder.lineSmall = (SignikaRegularTextView) convertView.findViewById(AppVenderResource.id.small_text);
				messageHistoryViewHolder.dateView = (SignikaRegularTextView) convertView.findViewById(AppVenderResource.id.tvDate);
				messageHistoryViewHolder.contactID = "-1";
				messageHistoryViewHolder.number = "-1";
				
				// The default avatar is only set when a row is inflated. Recycled rows keep their
				// last image until loadImage replaces it.
				if (item.isGroupMsg()) {
					messageHistoryViewHolder.avtarIcon.setImageResource(AppVenderResource.drawable.group_avatar);
				} else {
					messageHistoryViewHolder.avtarIcon.setImageResource(AppVenderResource.drawable.contact_avatar);
				}
				
				
				// Strips at most one leading "+" or, failing that, one leading "0", for example
				// "+4912" becomes "4912" and "0049" becomes "049". loadImage normalizes the same
				// way and compares it with this tag before it sets a bitmap.
				String num = item.getToNumber();
				if (num.startsWith("+"))
					num = num.substring(1);
				else if (num.startsWith("0"))
					num = num.substring(1);

				messageHistoryViewHolder.avtarIcon.setTag(num);
				
				convertView.setTag(messageHistoryViewHolder);

			} else {
				messageHistoryViewHolder = (MessageHistoryViewHolder) convertView.getTag();

				String num = item.getToNumber();
				if (num.startsWith("+"))
					num = num.substring(1);
				else if (num.startsWith("0"))
					num = num.substring(1);

				messageHistoryViewHolder.avtarIcon.setTag(num);
			}

			int unreadct=0;
			
			String contactName = item.getDialedNumber();
			// A ChatORM, when found, overrides the label with its contact name and supplies the
			// unread count. A chat type that is not numeric throws NumberFormatException.
			ChatORM chatORM = ChatORMManager.getInstance().getChatORM(item.getToNumber(), Integer.parseInt(item.getChatType()));
			if (chatORM != null) {
				contactName = chatORM.getContactName();
				unreadct = chatORM.getUnreadCount();
			}
			String dialed_number = item.getDialedNumber();
			
			if (contactName.contains("@conference.")) {
					contactName = contactName.substring(0, contactName.indexOf("@conference."));
			}

			if (dialed_number.contains("@conference.")) {
					dialed_number = dialed_number.substring(0, dialed_number.indexOf("@conference."));
			}
			
			String label;
			if(!TextUtils.isEmpty(contactName)) {
				label = contactName;
			} else {
				label= dialed_number ;
			}
		
		long dateInMillis = item.getCreatedTime();
		Date datetime = new Date(dateInMillis);
		
		boolean isToday = false;
		// The timestamp is the message's created time. It is compared with today's boundaries
		// using strict before and after checks.
		if(datetime.after(dateTimeUtils.getDateBoundaryToday()) && datetime.before(dateTimeUtils.getDateBoundaryTomorrow())) {
			isToday = true;
		}
		
		// With a 24-hour clock, today's message shows todayStr followed by ", 14:05", and an older
		// one shows "Tue, 14:05". The 12-hour branch gives ", 02:05 PM" in the same way.
		if(DateFormat.is24HourFormat(Zaldatia.getMainApplciationContext())) {
			messageHistoryViewHolder.dateView.setText((isToday ? todayStr : "") + 
					DateFormat.format((isToday ? "" : "EEE") +", kk:mm" , datetime));
		} else {
			messageHistoryViewHolder.dateView.setText((isToday ? todayStr : "") + 
					DateFormat.format((isToday ? "" : "EEE")+", hh:mm a", datetime));
		}	
		
		messageHistoryViewHolder.rightActionImage.setImageResource(AppVenderResource.drawable.chat_fade);

		if (isChat == false)
			messageHistoryViewHolder.user_status.setVisibility(View.GONE);

		// type is 0 for chat lists and 1 otherwise. At the end of getView it replaces the chat
		// type that was stored in the holder.
		int type = 0;
		if(isChat == false)
			type = 1;

		int chatTextType = Integer.parseInt(item.getChatType());
		messageHistoryViewHolder.type = chatTextType;
		String mink_item = "";
		// Maps the chat type to a preview label. Types 2 and 3 use string resources, and any
		// unlisted type leaves an empty string.
		switch (chatTextType) {
		case 0:
		case 1:
			mink_item = "plain";
			break;
		case 4:
			mink_item = "gift";
			break;
		case 3:
			mink_item = activity.getString(AppVenderResource.string.sticker_item);
			break;
		case 2:
			mink_item = activity.getString(AppVenderResource.string.mink_item);
			break;
		case 5:
			mink_item = "image";
			break;
		case 6:
			mink_item = "video";
			break;
		}
		
		
		// Writes "" back into the shared item, so later checks and later bindings of the same item
		// never see a null message.
		if(item.getMsg() == null){
			item.setMsg("");
		}
		
		// The MIME markers in the text override the label. The override only reaches the row when
		// the chat type is 2, 3, 5 or 6.
		if(item != null &&  item.getMsg() != null && item.getMsg().toLowerCase().contains("image/jpeg") == true){
			mink_item = "image";
		}

		if(item != null &&  item.getMsg() != null && item.getMsg().toLowerCase().contains("video/mp4") == true){
			mink_item = "video";
		}
		
		if(type == 2) {
			
			if (unreadct > 1) {
				messageHistoryViewHolder.tvUnreadCount.setText("" + unreadct);
			}
				
			
		} else {
			String msgTextfromDB = item.getMsg();
			// Media, sticker and similar types show the label instead of the raw stored text.
			if (Integer.parseInt(item.getChatType()) == 2 || Integer.parseInt(item.getChatType()) == 3 || Integer.parseInt(item.getChatType()) ==  5 || Integer.parseInt(item.getChatType()) == 6) {
				messageHistoryViewHolder.lineSmall.setText(mink_item);
			} else if(msgTextfromDB != null && msgTextfromDB.length() >0)
				{
				if (msgTextfromDB.startsWith("plain|")) {
					// Removes the six-character "plain|" prefix before emoticons are encoded.
					msgTextfromDB = msgTextfromDB.substring(6);
				}
				Spanned s = EmoticonHelper.getInstance(activity).encodeChatText(msgTextfromDB, "plain");
				if (s != null && s.length() > 0) {
					messageHistoryViewHolder.lineSmall.setText(s);
				}
			}
			else {
				if (msgTextfromDB.startsWith("plain|")) {
					msgTextfromDB = msgTextfromDB.substring(6);
				}
				messageHistoryViewHolder.lineSmall.setText(msgTextfromDB);
			}

			messageHistoryViewHolder.number = item.getToNumber();
			// Called with a number that may still carry "+" or "0", because loadImage strips it
			// itself.
			loadImage(messageHistoryViewHolder.avtarIcon, item.getToNumber(), true);
		}

		messageHistoryViewHolder.type=type;
		if(label!=null && label.length()>0) {
			messageHistoryViewHolder.textViewfrom.setText(label);
		}
 
		int status = item.getDeliveryStatus();

		// The name is bold only when the delivery status is non-zero and there is at least one
		// unread message. Otherwise it is reset to normal, so recycled rows do not keep bold text.
		if(status != 0 && unreadct > 0) {
			messageHistoryViewHolder.textViewfrom.setTypeface(null, Typeface.BOLD);
		} else {
			messageHistoryViewHolder.textViewfrom.setTypeface(null, Typeface.NORMAL);
		}
		return convertView;
	}

	/**
	 * The tag checks assume getView has already set the view's tag to the same normalized number.
	 * A null tag would throw here.
	 */
	private void loadImage(ImageView imageview, String number, boolean fromCacheOnly) {
		if (number != null && imageview != null && number != null && number.length() > 0) {
			if (number.startsWith("+"))
				number = number.substring(1);
			else if (number.startsWith("0"))
				number = number.substring(1);
			
			// Group avatars on a cache miss show the placeholder and are decoded by
			// ImageDiskLoaderWorker on the pool.
			if (number.contains(MUCUtil.MUC_DOMAIN)) {
				Bitmap bitmap = Zaldatia.getBitmapFromMemCache(number);
				if (bitmap == null) {
					imageview.setImageResource(AppVenderResource.drawable.group_avatar);

					PhotoToLoad p = new PhotoToLoad(imageview, number, number);
					executorService.execute(new ImageDiskLoaderWorker(p));
				} else {
					Object temp = imageview.getTag();
					if (temp.toString().equalsIgnoreCase(number))
						imageview.setImageBitmap(bitmap);
				}
			} else {
				Bitmap bitmap = Zaldatia.getBitmapFromMemCache(number);
				if (bitmap != null) {
					Object temp = imageview.getTag();
					if (temp.toString().equalsIgnoreCase(number))
						imageview.setImageBitmap(bitmap);
					else
						imageview.setImageResource(AppVenderResource.drawable.contact_avatar);
				} else {
					// For a plain contact on a cache miss, the .jpg file wins over the .png file.
					// Either file is decoded on the calling thread and put into the memory cache,
					// so the next bind hits the cache.
					String path = Imageutils.dpImagePathDir + File.separator + number + ".jpg";
					String pngpath = Imageutils.dpImagePathDir + File.separator + number + ".png";
					
					String internalimagekey = "file://"+path;
					String internalpngimageKey = "file://"+pngpath;
					
					File myFile = new File(path);
					File mypngFile = new File(pngpath);
					
					if (myFile.exists()) {
						bitmap = BitmapFactory.decodeFile(myFile.getAbsolutePath());
						if (bitmap != null)
							Zaldatia.addBitmapToMemoryCache(number, bitmap);
						Object temp = imageview.getTag();
						if (temp.toString().equalsIgnoreCase(number))
							imageview.setImageBitmap(bitmap);
					} else if(mypngFile.exists()) {
						bitmap = BitmapFactory.decodeFile(mypngFile.getAbsolutePath());
						if (bitmap != null)
							Zaldatia.addBitmapToMemoryCache(number, bitmap);
						Object temp = imageview.getTag();
						if (temp.toString().equalsIgnoreCase(number))
							imageview.setImageBitmap(bitmap);
					} else {
						imageview.setImageResource(AppVenderResource.drawable.contact_avatar);
					}
				}
			}
		}
	}
	
	/**
	 * Looks the bitmap up by number and, on a miss, shows a placeholder chosen by whether photo_id
	 * is a group id. Unless fromCacheOnly is set, a group id is handed to the disk worker and
	 * anything else to ImageLoaderWorker.
	 */
	private void displayImage(ImageView imageView, String photo_id, boolean fromCacheOnly, String number) {
		Bitmap bitmap = Zaldatia.getBitmapFromMemCache(number);
		if (null != bitmap) {
			imageView.setImageBitmap(bitmap);
		} else {
			if (photo_id.contains(MUCUtil.MUC_DOMAIN)) {
				imageView.setImageResource(AppVenderResource.drawable.group_avatar);
				if (!fromCacheOnly && bitmap == null) {
					PhotoToLoad p = new PhotoToLoad(imageView, photo_id, number);
					executorService.execute(new ImageDiskLoaderWorker(p));
				}
			} else {
				imageView.setImageResource(AppVenderResource.drawable.avatar);
				if (!fromCacheOnly && bitmap == null) {
					PhotoToLoad p = new PhotoToLoad(imageView, photo_id, number);
					executorService.execute(new ImageLoaderWorker(p, false));
				}
			}
		}
	}

	public int getNumOfRows() {
		return numOfRow;
	}
	
	private int numOfRow = 0; 
	
	/**
	 * Must run once when the screen goes away. Unregistering twice throws
	 * IllegalArgumentException, and rows bound after the shutdown cannot queue more disk loads.
	 */
	public void unRegisterGroupAvatarChangeReceiver(){
		Zaldatia.getMainApplciationContext().unregisterReceiver(groupAvatarChangeNotification);
		executorService.shutdown();
	}
	
	private BroadcastReceiver groupAvatarChangeNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stops lower-priority receivers when the broadcast is ordered. notifyDataSetChanged
			// then rebinds the visible rows so loadImage picks up the changed group avatar.
			abortBroadcast();
			notifyDataSetChanged();

			Logger.i("groupAvatarChangeNotification received -> message history adpater");
		}
	};

}
