/*
 * Fills service-message list rows from a cursor. newView inflates a row and keeps its four text
 * views in a MessageViewHolder set as the view's tag, and bindView reads the heading, text, link
 * and creation date columns into them. Item ids are row positions, so they are not stable.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.landeto.app.R;

import java.util.Date;

import resource.whitelabel.vender.AppVenderResource;

public class ServiceMessageAdapter extends CursorAdapter{

	public ServiceMessageAdapter(Activity activity, Cursor c) {
		super(activity, c,false);
	}

	@Override
	public boolean isEmpty() {
		return this.getCount() == 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final MessageViewHolder messageViewHolder = (MessageViewHolder) view.getTag();

		// Heading and text are set directly from the columns, so a null value shows as empty text.
		String title = cursor.getString(cursor.getColumnIndex("message_heading"));
		messageViewHolder.messageTitle.setText(title);

		String message = cursor.getString(cursor.getColumnIndex("message_text"));
		messageViewHolder.messageText.setText(message);
		
		String messageLink = cursor.getString(cursor.getColumnIndex("message_link"));
		// A non-empty link is parsed as HTML and given LinkMovementMethod so its links respond to
		// taps; a null or empty link hides the view with GONE, which also clears a link left on a
		// reused row.
		if(!TextUtils.isEmpty(messageLink)){
			messageViewHolder.messageLink.setVisibility(View.VISIBLE);
			messageViewHolder.messageLink.setMovementMethod(LinkMovementMethod.getInstance());
			messageViewHolder.messageLink.setText(Html.fromHtml(messageLink));
		}else{
			messageViewHolder.messageLink.setVisibility(View.GONE);
		}
		
		// date_created is read as milliseconds since the epoch and shown as the day only, in
		// dd/MM/yyyy form.
		int idx = cursor.getColumnIndex("date_created");
		long datevalue = cursor.getLong(idx);
		Date date = new Date(datevalue);
		
		messageViewHolder.timeStamp.setText(DateFormat.format("dd/MM/yyyy",date));
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Child views are found once here, so bindView can rely on the tag holding a complete
		// holder.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MessageViewHolder messageViewHolder = new MessageViewHolder();
        R.layout service_message_itemRes = AppVenderResource.layout;
		View v = inflater.inflate(R.layout.service_message_item, parent, false);
        R.id service_txt_headingRes = AppVenderResource.id;
		messageViewHolder.messageTitle = (TextView) v.findViewById(R.id.service_txt_heading);
        R.id service_txt_messageRes = AppVenderResource.id;
		messageViewHolder.messageText = (TextView) v.findViewById(R.id.service_txt_message);
        R.id service_linkRes = AppVenderResource.id;
		messageViewHolder.messageLink = (TextView) v.findViewById(R.id.service_link);
        R.id timeStampRes = AppVenderResource.id;
		messageViewHolder.timeStamp = (TextView) v.findViewById(R.id.timeStamp);
		v.setTag(messageViewHolder);
		return v;
	}
	
	private static final class MessageViewHolder {
		TextView messageTitle,messageLink,messageText,timeStamp;
	}

}
