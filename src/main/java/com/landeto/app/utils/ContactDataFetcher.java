/*
 * Looks up a phone number in the device contacts and returns a ContactData that always carries the
 * number, plus the first match's display name and photo when one is found.
 */
package com.landeto.app.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.landeto.app.data.beans.ContactData;
import com.landeto.app.log.Logger;

import java.io.InputStream;

public class ContactDataFetcher {

    ContentResolver contentResolver;

    public ContactDataFetcher(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public ContactData getContactData(String phoneNumber) {
        ContactData objData = new ContactData();
        objData.setPhoneNumber(phoneNumber);

        Cursor phones = null;

        try {
            // The number is URI-encoded before it is appended, so characters such as + or # don't
            // break the lookup path.
            Uri phonesuUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            phones = contentResolver.query(phonesuUri,
                    new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);

            // Only the first matching row is used; with no match the result keeps only the phone
            // number.
            if (phones.moveToFirst()) {
                long contactId = phones.getLong(phones.getColumnIndex(PhoneLookup._ID));
                objData.setContactName(phones.getString(phones.getColumnIndex(PhoneLookup.DISPLAY_NAME)));

                Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
                if (person != null) {
                    InputStream input = Contacts.openContactPhotoInputStream(contentResolver, person);
                    if (input != null) {
                        try {
                            // decodeStream gives null for data it can't decode, which leaves the
                            // photo null; the stream is closed even if decoding throws.
                            objData.setPhoto(BitmapFactory.decodeStream(input));
                        } finally {
                            input.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null cursor, is logged and the partly filled object is
            // still returned.
            Logger.e(e.getMessage(), e);
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return objData;
    }
}
