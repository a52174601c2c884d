/*
 * Backs a phone-number autocomplete. runQueryOnBackgroundThread searches the contacts phone table
 * by name or number prefix. newView inflates a row and keeps its two text views in a holder, and
 * bindView fills them. convertToString turns the chosen row into a number passed through
 * ZaldatiaUtil.excludeDashesFromNumber. bindView writes the number column index into a field that
 * convertToString later reads, so a row must have been bound before converting gives a number.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.landeto.app.utils.ZaldatiaUtil;

import resource.whitelabel.vender.AppVenderResource;

/**
 * The class generates the view for the filter as required.
 * Also it performs the db query for fetching the list of contact filtered by the given search text.
 * 
 */
public class ContactAdapter extends CursorAdapter {
	/**
	 * Number column index found by the latest bindView. It stays 0 until a bind runs and is -1
	 * when the cursor lacks the column.
	 */
	private int numberIndex;
	/**
	 * Kept so the background query can reach the content resolver.
	 */
	private Context context;
	public ContactAdapter(Context context, Cursor c) {
		super(context, c, false);
		this.context = context;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public long getItemId(int pos) {
		// The row position doubles as the id. It shifts whenever the cursor changes, which is why
		// hasStableIds reports false.
		return pos;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ContactViewHolder holder = (ContactViewHolder) view.getTag();
		int nameIndex = cursor
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		numberIndex = cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		// A missing column (index -1) shows empty text instead of calling getString with a bad
		// index.
		holder.contactNameTextView.setText(nameIndex > -1 ? cursor
				.getString(nameIndex) : "");
		holder.contactNumberTextView.setText(numberIndex > -1 ? cursor
				.getString(numberIndex) : "");
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ContactViewHolder holder = new ContactViewHolder();
		View contactView = inflater.inflate(AppVenderResource.layout.contacts_item, parent, false);
		holder.contactNameTextView = (TextView) contactView
				.findViewById(AppVenderResource.id.contact_item_name);
		holder.contactNumberTextView = (TextView) contactView
				.findViewById(AppVenderResource.id.contact_item_number);
		contactView.setTag(holder);
		return contactView;
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// Uses the index saved by the latest bindView, with the same -1 guard, and strips the
		// number through ZaldatiaUtil before it is inserted as the completion text.
		return numberIndex > -1 ? ZaldatiaUtil.excludeDashesFromNumber(cursor
				.getString(numberIndex)) : "";
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	    // Both placeholders get the same prefix pattern. The constraint "Jo" becomes "Jo%",
	    // matching names or numbers that start with Jo. A null or empty constraint becomes "%@%",
	    // which matches only values containing @ rather than every contact. Results come back
	    // sorted by display name, ascending.
	    return context.getContentResolver().query(
	            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	            ZaldatiaUtil.COLUMN_NAMES,
	            new StringBuilder(ContactsContract.Contacts.DISPLAY_NAME)
	            		  .append(" like ? OR ")
	            		  .append(ContactsContract.CommonDataKinds.Phone.NUMBER)
	                      .append(" like ?").toString(), 
	            new String[] {
	                    new StringBuilder(constraint == null
	                                    || constraint.length() <= 0 ? "%@" : constraint
	                                    .toString()).append("%").toString(),
	                    new StringBuilder(constraint == null
	                                    || constraint.length() <= 0 ? "%@" : constraint
	                                    .toString()).append("%").toString() },
	            new StringBuilder(ContactsContract.Contacts.DISPLAY_NAME)
	                        .append(" ASC").toString());
	}

	/**
	 * Attached as the row view's tag in newView, so bindView reaches both text views without
	 * findViewById.
	 */
	public static final class ContactViewHolder {
		TextView contactNameTextView;
		TextView contactNumberTextView;
	}
	
}
