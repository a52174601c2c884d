/*
 * Binds call-log rows to list items that show the caller's name or number, a call count, a day
 * label and a contact avatar. newView builds a holder and stores it as the view's tag, and
 * bindView reads it back. Each avatar view is tagged with a PhotoInfo carrying the contact id,
 * which BaseCursorAdapter uses as the photo key. A cached photo is shown at once; otherwise a
 * placeholder is shown and a fetch is queued, unless the list is flinging. Views left waiting
 * during a fling are fetched later through processMissingImageItems.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.service.ServiceFactory;
import com.landeto.app.ui.BaseListView;
import com.landeto.app.utils.BitmapUtils;
import com.landeto.app.utils.DateTimeUtils;

import java.lang.ref.SoftReference;
import java.util.Date;

public class CallHistorySeparatedListAdapter extends BaseCursorAdapter {

	private DateTimeUtils dateTimeUtils = new DateTimeUtils();
	private Date prevDate;
	private String todayStr;
	/**
	 * Public so a scroll listener can update it; while it equals SCROLL_STATE_FLING, bindView
	 * queues no photo fetches.
	 */
	public int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private static final class CallHistoryViewHolder {

		RelativeLayout mainView;
		ImageView avtarIcon;
		TextView number, tvDate, textViewfrom, tvFree, numCalls;

	}

	public CallHistorySeparatedListAdapter(BaseListView content, Cursor c) {
		super(content, c, false);
		todayStr = content.getString(R.string.today);

	}

	public CallHistorySeparatedListAdapter(Context context, Cursor c) {
		super(context, c, false);
		todayStr = context.getString(R.string.today);

	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when the cursor changes; hasStableIds returns false to
		// match.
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

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		CallHistoryViewHolder callHistoryViewHolder = (CallHistoryViewHolder) view
				.getTag();
		String number = cursor.getString(cursor
				.getColumnIndex(CallLog.Calls.CACHED_NAME));
		String numb = cursor.getString(cursor
				.getColumnIndex(CallLog.Calls.NUMBER));
		long contactId = cursor
				.getLong(cursor.getColumnIndex("contact_id"));
		// The numcalls column is optional. getColumnIndex returns -1 when it is absent, and then
		// the count view keeps whatever text it already had.
		int numCalls = cursor.getColumnIndex("numcalls");
		if (numCalls >= 0) {
			int callsCnt = cursor.getInt(numCalls);
			// For example, a count of 3 shows "(3)", while a single call shows empty text.
			if (callsCnt > 1)
				callHistoryViewHolder.numCalls.setText("(" + callsCnt + ")");
			else
				callHistoryViewHolder.numCalls.setText("");
		}
		// Falls back to the raw number when the cached name is null or empty.
		if (TextUtils.isEmpty(number)) {
			number = numb;
		}
		// Rows with no linked contact show only the name-or-number line. Linked rows show the name
		// from the contacts service there, with the raw number in a second line.
		if (contactId <= 0) {
			callHistoryViewHolder.number.setVisibility(View.GONE);
		} else {
			number = ServiceFactory.getInstance().getContactsContentService()
					.getContactData(context, numb).getContactName();
			callHistoryViewHolder.number.setVisibility(View.VISIBLE);
			callHistoryViewHolder.number.setText(numb);
		}
		callHistoryViewHolder.textViewfrom.setText(number);
		int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
		long dateLong = cursor.getLong(dateIndex);
		Date date2 = new Date(dateLong);

		boolean showEveryRecord = date2.after(this.dateTimeUtils.getDateBoundaryToday())
				&& date2.before(this.dateTimeUtils.getDateBoundaryTomorrow());

		// Calls from yesterday get a word label. Every other call, including today's, shows the
		// abbreviated weekday, a two-digit day and the abbreviated month.
		boolean isYesterday = DateTimeUtils.isSameDay(date2,
				this.dateTimeUtils.getDateBoundaryYesterday());

		if (isYesterday) {
			callHistoryViewHolder.tvDate.setText(context
					.getString(R.string.yesterday));
		} else {
			callHistoryViewHolder.tvDate.setText(DateFormat.format("ccc, dd MMM", date2));

		}

		// The contact id is the photo key. ImageDbFetcher appends it to Contacts.CONTENT_URI, and
		// ids of zero or less mean no photo.
		long photoId = contactId;
		ImageView viewToUse = callHistoryViewHolder.avtarIcon;
		// The tag is set before any fetch, so the handler can check that this view still shows the
		// same contact when the photo arrives.
		viewToUse.setTag(new PhotoInfo(cursor.getPosition(), photoId));
		if (photoId <= 0) {
			viewToUse.setImageResource(R.drawable.contact_avatar);
		} else {

			Bitmap photo = null;
			final SoftReference<Bitmap> ref;
			synchronized (mBitmapCache) {
				ref = mBitmapCache.get(photoId);
			}
			if (ref != null) {
				photo = ref.get();
				// The VM cleared the soft reference, so the stale entry is removed and the photo
				// is fetched again below.
				if (photo == null) {
					synchronized (mBitmapCache) {
						mBitmapCache.remove(photoId);
					}

				}
			}

			if (photo != null) {
				Bitmap bitmapToSet = BitmapUtils
						.getCircleRoundedBitmap(photo, 25);
				if (bitmapToSet != null) {
					viewToUse.setImageBitmap(bitmapToSet);
				}
			} else {
				viewToUse.setImageResource(R.drawable.contact_avatar);
				// The view joins the waiting set before any fetch is sent, so a view skipped
				// during a fling is still picked up by processMissingImageItems.
				mItemsMissingImages.add(viewToUse);
				if (mScrollState != OnScrollListener.SCROLL_STATE_FLING)
					sendFetchImageMessage(viewToUse);
			}
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CallHistoryViewHolder callHistoryViewHolder = new CallHistoryViewHolder();
		View v = inflater.inflate(R.layout.call_history_item, parent, false);
		callHistoryViewHolder.textViewfrom = (TextView) v
				.findViewById(R.id.tvFrom);
		callHistoryViewHolder.tvDate = (TextView) v.findViewById(R.id.tvDate);
		callHistoryViewHolder.avtarIcon = (ImageView) v
				.findViewById(R.id.recordIcon);
		callHistoryViewHolder.numCalls = (TextView) v
				.findViewById(R.id.tvNumCalls);
		callHistoryViewHolder.number = (TextView) v.findViewById(R.id.tvNumber);
		callHistoryViewHolder.mainView = (RelativeLayout) v
				.findViewById(R.id.main_view);

		v.setTag(callHistoryViewHolder);

		return v;
	}
}
