/*
 * Lists one contact's phone numbers, each with a type label and a checkbox for choosing which to
 * invite. The check state comes from a map supplied by the caller and keyed by the number string,
 * so a selection outlives row recycling and cursor changes. The adapter only reads the map.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.landeto.app.ui.ContactCard;

import java.util.Map;

import resource.whitelabel.vender.AppVenderResource;

/**
 * The class generates the view for the contact details picker view as required.
 * 
 * 
 */
public class ContactPickerDetailAdapter extends CursorAdapter  {

	/**
	 * Held by reference to the caller's map, so entries added there show on the next bind. It must
	 * be non-null, because bindView calls get on it for every row.
	 */
	private Map<String,ContactCard.ContactInvite> selectedContactMap;
	public ContactPickerDetailAdapter(Context context, Cursor cursor, Map<String,ContactCard.ContactInvite> selectedDetailedContactMap) {
		super(context, cursor,false);
		this.selectedContactMap = selectedDetailedContactMap;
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
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ContactViewHolder holder = (ContactViewHolder) view.getTag();
		// Here the "data" column holds the number. It is both the displayed text and the key into
		// selectedContactMap.
		String contactName = cursor.getString(cursor
				.getColumnIndex("data"));
		holder.contactNumber.setText(contactName);
		int type = cursor.getInt(cursor
				.getColumnIndex(Phone.TYPE));
		ContactCard.ContactInvite contact= selectedContactMap.get(contactName);
		// Set on every bind, and unchecked when the number is absent from the map, so a recycled
		// row never keeps an earlier row's check.
		holder.chkBox.setChecked(contact!=null?contact.isChecked():false);
		// Home, mobile and work get their own labels. Any other type, custom included, shows
		// "other".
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
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ContactViewHolder holder = new ContactViewHolder();
		View contactPickerDetailView = inflater.inflate(AppVenderResource.layout.contact_picker_detail_item, parent, false);
		holder.contactType = (TextView) contactPickerDetailView
				.findViewById(AppVenderResource.id.contact_type);
		holder.contactNumber = (TextView) contactPickerDetailView
				.findViewById(AppVenderResource.id.contact_number);
		holder.chkBox=(CheckedTextView)contactPickerDetailView.findViewById(AppVenderResource.id.selection_checkbox);
		contactPickerDetailView.setTag(holder);
		return contactPickerDetailView;
	}

	/**
	 * Holder set as the row tag in newView so bindView skips findViewById.
	 */
	private static final class ContactViewHolder {
		TextView contactType;
		TextView contactNumber;
		CheckedTextView chkBox;
	}
}
