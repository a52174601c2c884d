/*
 * Lets the user pick one phone number of the contact whose id arrives in the "contact_id" extra,
 * and hands that number back to the caller. onCreate sets the mime type and type before setUri
 * builds the query, then runs the query once. With more than one row the cursor backs a list; a
 * single row is returned at once, and no rows end the screen with a message. Both the list and
 * single-row paths end in respondBack, which puts the number under "phone_number" with RESULT_OK.
 * The cursor stays open while the list is shown and is closed in onDestroy.
 */
package com.landeto.app.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.landeto.app.utils.ToastNotificationUtil;
import com.landeto.app.utils.ZaldatiaPreference;
import com.landeto.app.widget.ContactPickerDetailAdapter;

import resource.whitelabel.vender.AppVenderResource;

public class ContactPickerDetail extends ListActivity {
    private SharedPreferences sharedPreferences;
    private Uri uri;
    private String where;
    private String[] params;
    private ContactPickerDetailAdapter contactPickerDetailAdapter;
    private Cursor cursor;
    private String zaldatiaProfileMimeType;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppVenderResource.layout.contact_picker_detail);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        zaldatiaProfileMimeType = getResources().getString(AppVenderResource.string.zaldatia_profile_mime_type);
        // Defaults to 3 when the extra is absent, which makes setUri add the DATA11 filter.
        type = getIntent().getIntExtra(getString(AppVenderResource.string.contact_book_type_id), 3);
        // Must run after the mime type and type are set, since the selection and its arguments are
        // built from them.
        setUri(getIntent().getExtras().getString("contact_id"));
        cursor = getContentResolver().query(uri, null, where, params, null);
        if (cursor.getCount() > 1) {
            contactPickerDetailAdapter = new ContactPickerDetailAdapter(this, cursor, null);
            setListAdapter(contactPickerDetailAdapter);
        } else {
            // Reached with zero or one row; a single match skips the list and returns its number
            // directly.
            if (cursor.moveToFirst())
                respondBack(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            else {
                ToastNotificationUtil.showMessageToast(this, getString(AppVenderResource.string.lbl_contact_doesnot_exists));
                finish();
            }

        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // List positions match cursor rows because the adapter is built on this same cursor, so
        // position 0 reads the first row.
        cursor.moveToPosition(position);
        respondBack(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    private void respondBack(final String phoneNumber) {
        Bundle bundle = new Bundle();
        bundle.putString("phone_number", phoneNumber);
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        // When this activity is hosted inside a parent activity, the result is set on the parent
        // so that it reaches the parent's caller.
        if (getParent() == null)
            this.setResult(RESULT_OK, mIntent);
        else
            getParent().setResult(RESULT_OK, mIntent);

        finish();
    }

    private void setUri(final String contactId) {
        // Synced contacts are read from the generic data table, limited to rows of the profile
        // mime type; otherwise the plain phone rows for the contact are used.
        if (ZaldatiaPreference.getBoolean("zaldatia_contacts_synced", false)) {
            uri = ContactsContract.Data.CONTENT_URI;
            where = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?";
            if (type == 3)
                where += " AND " + ContactsContract.Data.DATA11 + "=0";
            params = new String[]{contactId, zaldatiaProfileMimeType};
        } else {
            uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            where = ContactsContract.Data.CONTACT_ID + "=?";
            params = new String[]{contactId};
        }
    }
}
