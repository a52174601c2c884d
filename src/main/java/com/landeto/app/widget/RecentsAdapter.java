/*
 * Fills call-history list rows from a cursor. newView inflates each row once and keeps its child
 * views in a CallHistoryViewHolder stored as the view's tag, and bindView then reads the name,
 * number, call_info, contact_id, optional numcalls, date and direction columns into that holder. A
 * positive contact_id takes a photo from the inherited soft-reference cache, or shows a
 * placeholder and queues the view for loading unless the list is flinging. With avatars on, a
 * FetchContactData task looks the number up off the main thread, and the holder's fetchTask field
 * lets only the newest task write to a reused row.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.ContactData;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.ui.BaseListView;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.DateTimeUtils;
import com.landeto.app.utils.Utils;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import resource.whitelabel.vender.AppVenderResource;

public class RecentsAdapter extends BaseCursorAdapter {

	private String todayStr;
	private Date prevDate;
	/**
	 * When true, bindView shows the avatar and starts a contact lookup; when false it hides the
	 * avatar, puts the date in the name line and shows the plain number underneath.
	 */
	private boolean showAvatar = true;
	/**
	 * Shown in the number field of rows whose contact_id is zero or negative; only the second
	 * constructor sets it, so it stays null otherwise.
	 */
	private String notSavedContactNumber;

	private DateTimeUtils dateTimeUtils = new DateTimeUtils();
	/**
	 * Nothing in this class changes it after the initial idle value; bindView skips photo requests
	 * while it equals SCROLL_STATE_FLING.
	 */
	public int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	public RecentsAdapter(Context context, Cursor c) {
		super(context, c, false);

		R.string todayStringRes = AppVenderResource.string;
		todayStr = context.getString(R.string.today);
	}

	public RecentsAdapter(Context context, Cursor c, String notSavedContactNumber) {
		super(context, c, false);
		R.string todayStringRes = AppVenderResource.string;
		todayStr = context.getString(R.string.today);

		this.notSavedContactNumber = notSavedContactNumber;
	}

	public RecentsAdapter(BaseListView context, Cursor c) {
		super(context, c, false);

		R.string todayStringRes = AppVenderResource.string;
		todayStr = context.getString(R.string.today);
	}

	@Override
	public boolean isEmpty() {
		return this.getCount() == 0;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just row positions, so they shift whenever rows are added or removed, which
		// matches hasStableIds returning false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	public void showAvatar(boolean status) {
		showAvatar = status;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag is the holder attached in newView, so every view passed here must come from
		// newView.
		final CallHistoryViewHolder callHistoryViewHolder = (CallHistoryViewHolder) view
				.getTag();

		String callerName = cursor.getString(cursor
				.getColumnIndex("name"));

		String number = cursor.getString(cursor
				.getColumnIndex("number"));
		String callStatus = cursor.getString(cursor
				.getColumnIndex("call_info"));
		R.string lblFreeStringRes = AppVenderResource.string;
		// The free-call icon appears only when call_info equals the localized lbl_free text,
		// ignoring case, and the number has the app-user prefix; call_info must not be null here.
		if (callStatus.equalsIgnoreCase(context.getString(R.string.lbl_free))) {
			if (Utils.isAppUserPrefix(number)) {
				callHistoryViewHolder.avatarStatusIcon.setVisibility(View.VISIBLE);
			} else {
				callHistoryViewHolder.avatarStatusIcon.setVisibility(View.INVISIBLE);
			}
		} else {
			callHistoryViewHolder.avatarStatusIcon.setVisibility(View.INVISIBLE);
		}

		long _Id = cursor.getLong(cursor.getColumnIndex("contact_id"));
		
		// the call count column is optional in the cursor
		boolean isMultipleCallLog = false;  
		// getColumnIndex returns -1 when the column is absent, and in that case the count text is
		// not touched.
		int index = cursor.getColumnIndex("numcalls");
		if(index >= 0){
			isMultipleCallLog = true; 
		}
		
		if(isMultipleCallLog){
			int numCalls = cursor.getInt(index);
			// For example numcalls 3 shows "(3)", while 1 clears the text so a reused row does not
			// keep another row's count.
			if(numCalls > 1){
				callHistoryViewHolder.numCalls.setText("(" + numCalls + ")");
			}else{
				callHistoryViewHolder.numCalls.setText("");
			}
		}

		if (callerName == null || callerName.isEmpty()) {
			
		}
	
		// A contact_id of zero or less means no saved contact, so the stored unsaved number is
		// shown instead.
		if (_Id <= 0) {			
		  callHistoryViewHolder.number.setText(notSavedContactNumber);
		}

		int idx = cursor.getColumnIndex("date");
		long datevalue = cursor.getLong(idx);
		Date date = new Date(datevalue);
		// Both bounds are strict, so a call stamped exactly at a boundary counts as not today.
		boolean isToday = date.after(dateTimeUtils.getDateBoundaryToday())
				&& date.before(dateTimeUtils.getDateBoundaryTomorrow());
		DateTimeUtils.isSameDay(date,
				dateTimeUtils.getDateBoundaryYesterday());

		// Today's calls show only the time, such as 14:30 with a 24-hour setting or 02:30 PM
		// otherwise; older calls show the day as dd/MM/yyyy.
		if (isToday) {
			callHistoryViewHolder.tvDate
					.setText(DateFormat.is24HourFormat(context) ? DateFormat
							.format("kk:mm", date) : DateFormat.format(
							"hh:mm a", date));
		} else {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"dd/MM/yyyy");
			callHistoryViewHolder.tvDate.setText(simpleDateFormat
					.format(date));
		}
		// direction 1 picks the incoming icon, 2 the outgoing icon, and any other value the missed
		// icon.
		int dir = cursor.getInt(cursor.getColumnIndex("direction"));
		if (dir == 1) {
			R.drawable incomingCallIconRes = AppVenderResource.drawable;
			callHistoryViewHolder.call_avatar
					.setImageResource(R.drawable.incoming_call_icon);
		} else if (dir == 2) {
			R.drawable outgoingCallIconRes = AppVenderResource.drawable;
			callHistoryViewHolder.call_avatar
					.setImageResource(R.drawable.outgoing_call_icon);
		} else {
			R.drawable missedCallIconRes = AppVenderResource.drawable;
			callHistoryViewHolder.call_avatar
					.setImageResource(R.drawable.missed_call_icon);
		}

		final long photoId = _Id;
		final ImageView viewToUse = callHistoryViewHolder.avtarIcon;
		// The tag stores this row's cursor position and contact id on the avatar view itself,
		// replacing any tag from an earlier bind.
		viewToUse.setTag(new PhotoInfo(cursor.getPosition(), photoId));

		if (photoId <= 0) {
			R.drawable contact_avatarRes = AppVenderResource.drawable;
			viewToUse.setImageResource(R.drawable.contact_avatar);
		} else {
			Bitmap photoBitmap = null;
			SoftReference<Bitmap> ref;
			// Each cache access holds the cache's own lock; an entry whose bitmap was already
			// collected is removed and treated as a miss.
			synchronized (mBitmapCache) {
				ref = mBitmapCache.get(photoId);
			}
			if (ref != null) {
				photoBitmap = ref.get();
				if (photoBitmap == null) {
					synchronized (mBitmapCache) {
						mBitmapCache.remove(photoId);
					}
				}
			}

			if (photoBitmap != null) {

				/*
				 * Round corners and scale the image we have added in cache
				 */

				Bitmap bitmapToSet = BitmapUtils.getCircleRoundedBitmap(photoBitmap,
								BitmapUtils.getResolutionForContactAvatar());
				if (bitmapToSet != null) {
					viewToUse.setImageBitmap(bitmapToSet);
				}

			} else {
				// On a miss the placeholder is shown at once and the view is recorded in
				// mItemsMissingImages; the fetch message is sent only when the list is not
				// flinging.
				R.drawable contact_avatarRes = AppVenderResource.drawable;
				viewToUse.setImageResource(R.drawable.contact_avatar);
				mItemsMissingImages.add(viewToUse);
				if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					sendFetchImageMessage(viewToUse);
				}
			}

		}

		// fetchTask is set before execute so onPostExecute can tell whether it is still the newest
		// task for this holder; results of older tasks are dropped.
		if (showAvatar) {
			viewToUse.setVisibility(View.VISIBLE);
			FetchContactData fetch = new FetchContactData(callHistoryViewHolder);
			callHistoryViewHolder.fetchTask = fetch;
			fetch.execute(new Object[] { context, number });
		} else {

			// Without avatars the name line holds the today label or the dd/MM/yyyy date, and
			// tvDate is then set to the time even for older calls, replacing the date set above.
			if (isToday) {
				R.string todayStringRes = AppVenderResource.string;
				callHistoryViewHolder.textViewfrom.setText(context.getString(R.string.today));
			} else {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"dd/MM/yyyy");
				callHistoryViewHolder.textViewfrom.setText(simpleDateFormat
						.format(date));
			}
			callHistoryViewHolder.tvDate
					.setText(DateFormat.is24HourFormat(context) ? DateFormat
							.format("kk:mm", date) : DateFormat.format(
							"hh:mm a", date));
			// Sizes here are the reverse of onPostExecute: the name line gets 13 and the grey
			// number 15.
			viewToUse.setVisibility(View.GONE);
			callHistoryViewHolder.number.setText(number);
			callHistoryViewHolder.textViewfrom.setTextSize(13);
			callHistoryViewHolder.number.setTextSize(15);
			R.color text_color_on_dark_greyRes = AppVenderResource.color;
			callHistoryViewHolder.number.setTextColor(context.getResources()
					.getColor(R.color.text_color_on_dark_grey));
			callHistoryViewHolder.textViewfrom.setTextColor(Color.BLACK);
			callHistoryViewHolder.avatarStatusIcon.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The row is inflated against the parent without being attached, and each child view is
		// looked up once so bindView needs no lookups.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CallHistoryViewHolder callHistoryViewHolder = new CallHistoryViewHolder();

		R.layout call_history_itemRes = AppVenderResource.layout;
		View v = inflater.inflate(R.layout.call_history_item, parent, false);
		R.id tvFromRes = AppVenderResource.id;
		callHistoryViewHolder.textViewfrom = (TextView) v
				.findViewById(R.id.tvFrom);
		R.id tvDateRes = AppVenderResource.id;
		callHistoryViewHolder.tvDate = (TextView) v.findViewById(R.id.tvDate);
		R.id ivRecordIconRes = AppVenderResource.id;
		callHistoryViewHolder.avtarIcon = (ImageView) v
				.findViewById(R.id.recordIcon);
		R.id tvNumcallsRes = AppVenderResource.id;
		callHistoryViewHolder.numCalls = (TextView) v
				.findViewById(R.id.tvNumCalls);
		R.id tvNumberRes = AppVenderResource.id;
		callHistoryViewHolder.number = (TextView) v
				.findViewById(R.id.tvNumber);
		R.id callRecordIconRes = AppVenderResource.id;
		callHistoryViewHolder.call_avatar = (ImageView) v
				.findViewById(R.id.call_record_icon);
		R.id ivStatusIconRes = AppVenderResource.id;
		callHistoryViewHolder.avatarStatusIcon = (ImageView) v
				.findViewById(R.id.iv_status_icon);
		R.id mainViewRes = AppVenderResource.id;
		callHistoryViewHolder.mainView = (RelativeLayout) v
				.findViewById(R.id.main_view);
		v.setTag(callHistoryViewHolder);
		return v;
	}

	private static final class CallHistoryViewHolder {
		TextView textViewfrom, tvDate, numCalls, number, tvFree;
		ImageView avtarIcon, call_avatar, avatarStatusIcon;
		RelativeLayout mainView;
		FetchContactData fetchTask;
	}

	class FetchContactData extends AsyncTask<Object[], Void, ContactData> {

		Context context;
		CallHistoryViewHolder callHistoryViewHolder;
		String number;

		FetchContactData(CallHistoryViewHolder callHistoryViewHolder) {
			this.callHistoryViewHolder = callHistoryViewHolder;
		}

		@Override
		protected ContactData doInBackground(Object[]... params) {
			// params[0] must be a two-element array of a Context then a String; both are kept in
			// fields for onPostExecute, and either being null ends the lookup with a null result.
			Object[] objects = params[0];
			context = (Context) objects[0];
			number = (String) objects[1];

			if (context == null || number == null) {
				return null;
			}

			ContactData data = ServiceFactory.getInstance()
					.getContactsContentService()
					.getContactData(context, number);
			if (data != null) {
				return data;
			}

			return null;
		}

		@Override
		protected void onPostExecute(ContactData data) {
			// A newer bind has replaced this task on the holder, so its result belongs to a row
			// that no longer shows here and is dropped.
			if (callHistoryViewHolder.fetchTask != this) {
				return;
			}

			String name = data != null ? data.getContactName() : null;

			callHistoryViewHolder.number.setVisibility(View.VISIBLE);
			callHistoryViewHolder.number.setText(number);

			// Without a name the number moves up into the name line and the second line is
			// cleared; with a name, the name is on top and the number below.
			if (name == null || name.isEmpty()) {
				callHistoryViewHolder.textViewfrom.setText(number);
				callHistoryViewHolder.number.setText("");
			} else {
				callHistoryViewHolder.textViewfrom.setText(name);
			}
			callHistoryViewHolder.textViewfrom.setTextSize(15);
			callHistoryViewHolder.number.setTextSize(13);
			callHistoryViewHolder.textViewfrom.setTextColor(Color.BLACK);
			R.color text_color_on_dark_greyRes = AppVenderResource.color;
			callHistoryViewHolder.number.setTextColor(context.getResources()
					.getColor(R.color.text_color_on_dark_grey));

			super.onPostExecute(data);
		}
	}

}
