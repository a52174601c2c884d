/*
 * Lists the phone numbers of one contact, each row offering a call action and a message action.
 * bindView reads the number, its phone type and a status from column data11. Status 1 marks the
 * row free, routes calls with the SIP termination and shows the IM icon; any other value marks it
 * paid with GSM termination. Click listeners are rebuilt on every bind so they capture the current
 * row's number and status. Both actions first check NetworkUtils.isDataPlanAvailable and show a
 * toast instead of starting an activity when it reports false.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeto.app.ui.ImprovedChatWindow;
import com.landeto.app.ui.PromptOnCallActivity;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.NetworkUtils;
import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaUtil;
import com.zaldatia.sip.SipCallTerminationType;

import resource.whitelabel.vender.AppVenderResource;

/**
 * The class generates the view for the contact details view.
 * 
 */
public class ContactCardAdapter extends CursorAdapter {
	/**
	 * Name passed to the chat screen. It is the same for every row, since it is fixed in the
	 * constructor.
	 */
	String contactName = "";
	public ContactCardAdapter(Context context, Cursor c , String contactName) {
		super(context, c, false);
		this.contactName = contactName;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final ContactCardViewHolder holder = (ContactCardViewHolder) view.getTag();
		int type = 0;
		// The type is read as a string and parsed. A null or non-numeric value is caught and
		// leaves 0, which the switch below maps to the "other" label.
		try{ type = Integer.parseInt(cursor.getString(cursor
				.getColumnIndex(Phone.TYPE)));
		}catch(Exception e){
			
		}
		final String number = cursor.getString(cursor
				.getColumnIndex("data"));
		// A value of 1 in data11 drives the free labels, the IM icon and the SIP route; any other
		// value counts as paid.
		final int status = cursor.getInt(cursor
				.getColumnIndex("data11"));
		holder.contactNumber.setText(number);
		holder.callIcon.setImageResource(AppVenderResource.drawable.contact_card_call);
		// A new listener is set on each bind because a recycled view would otherwise keep an
		// earlier row's number and status.
		holder.callLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (NetworkUtils.isDataPlanAvailable()) {
					Intent intent = new Intent(context,
							PromptOnCallActivity.class);
					intent.putExtra(Intent.EXTRA_PHONE_NUMBER,
							ZaldatiaUtil.excludeDashesFromNumber(number));
					String terminationType = "";
					// Status 1 sends the call as SIP with the isbteluser extra true. Any other
					// status uses GSM and false.
					if(status == 1){
						terminationType = SipCallTerminationType.SIP.getValue();
						intent.putExtra(context.getString(AppVenderResource.string.isbteluser_key), true);
						
					}else{
						terminationType = SipCallTerminationType.GSM.getValue();
						intent.putExtra(context.getString(AppVenderResource.string.isbteluser_key), false);
					}
					intent.putExtra("termination_type",
							terminationType);
					intent.putExtra("call_state", false);
					context.startActivity(intent);
				} else {
					ToastNotificationUtil.showMessageToast(context, context
							.getString(AppVenderResource.string.gprs_wifi_not_available));
				}
			}
		});
		
		holder.smsLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (NetworkUtils.isDataPlanAvailable()) {
					// App-user state is read back from the label bindView sets below. The text
					// equals lbl_free (ignoring case) only for status 1 rows, so that label and
					// this check must stay in step.
					String isIMChat = holder.tvSMSDesc.getText().toString();
					boolean isAppUser = isIMChat.equalsIgnoreCase(context.getString(AppVenderResource.string.lbl_free))?true:false;
					// The E.164 form is used both as the contact number and as the chat room name.
					String actualNumber = CallUtil.convertToE164(context,number);
					Intent chatIntent = new Intent(context,
							ImprovedChatWindow.class);
					chatIntent.putExtra("message_id", -1);
					chatIntent.putExtra("seen", 1);
					chatIntent.putExtra("contact_name", contactName);
					chatIntent.putExtra("from_screen", "conversation");
					chatIntent.putExtra("contact_number",
							actualNumber);
					chatIntent.putExtra("isGroupChat", false);
					chatIntent.putExtra("roomName", actualNumber);
					chatIntent.putExtra("chat_status", isAppUser);
					chatIntent.putExtra("sms_rate", "-1");
					context.startActivity(chatIntent);
				} else {
					ToastNotificationUtil.showMessageToast(context, context
							.getString(AppVenderResource.string.gprs_wifi_not_available));
				}
			}
		});
		
		// Home, mobile and work get their own labels. Every other type, including the parse
		// fallback 0, gets "other".
		switch (type) {
		case Phone.TYPE_HOME:
			holder.contactType.setText(context.getResources().getString(AppVenderResource.string.home));
			break;
		case Phone.TYPE_MOBILE:
			holder.contactType.setText(context.getResources().getString(AppVenderResource.string.mobile));
			break;
		case Phone.TYPE_WORK:
			holder.contactType.setText(context.getResources().getString(AppVenderResource.string.work));
			break;
		default:
			holder.contactType.setText(context.getResources().getString(AppVenderResource.string.other));
			break;
		}
		// For status 1 the world label overwrites the type label chosen by the switch. Both
		// description texts read free, which the message click handler depends on.
		if(status == 1){
			holder.smsIcon.setImageResource(AppVenderResource.drawable.contact_card_imm);
			holder.contactType.setText(context.getResources().getString(AppVenderResource.string.lbl_landeto_world));
			holder.tvCallDesc.setText(context.getString(AppVenderResource.string.lbl_free));
			holder.tvSMSDesc.setText(context.getString(AppVenderResource.string.lbl_free));
		}else{
			holder.smsIcon.setImageResource(AppVenderResource.drawable.contact_card_sms);
			holder.tvCallDesc.setText(context.getString(AppVenderResource.string.lbl_paid));
			holder.tvSMSDesc.setText(context.getString(AppVenderResource.string.lbl_paid));
		}
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ContactCardViewHolder holder = new ContactCardViewHolder();
		View contactBookView = inflater.inflate(AppVenderResource.layout.contact_card_item, parent,
				false);
		holder.contactNumber = (TextView) contactBookView
				.findViewById(AppVenderResource.id.contact_number);
		holder.contactType = (TextView) contactBookView
				.findViewById(AppVenderResource.id.contact_type);
		holder.tvCallDesc = (TextView) contactBookView
				.findViewById(AppVenderResource.id.tv_call);
		holder.callIcon = (ImageView) contactBookView
				.findViewById(AppVenderResource.id.call_icon);
		holder.smsIcon = (ImageView) contactBookView
				.findViewById(AppVenderResource.id.sms_icon);
		holder.tvSMSDesc = (TextView) contactBookView
				.findViewById(AppVenderResource.id.tv_sms);
		holder.callLayout = (LinearLayout) contactBookView
				.findViewById(AppVenderResource.id.ll_call_layout);
		holder.smsLayout = (RelativeLayout) contactBookView
				.findViewById(AppVenderResource.id.ll_sms_layout);

		contactBookView.setTag(holder);
		return contactBookView;
	}

	/**
	 * Views looked up once in newView and reused on each bind through the row tag.
	 */
	private static final class ContactCardViewHolder {
		TextView contactType;
		TextView contactNumber;
		TextView tvCallDesc;
		ImageView callIcon;
		ImageView smsIcon;
		TextView tvSMSDesc;
		LinearLayout callLayout;
		RelativeLayout smsLayout;
	}
}
