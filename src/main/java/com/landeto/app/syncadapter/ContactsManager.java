/*
 * Mirrors device phone numbers into raw contacts of the app's sync account, and keeps a local
 * database of numbers and names in step with the device contacts provider. syncContacts rebuilds
 * every profile from scratch, while syncDelta rebuilds only contacts whose raw contacts are
 * flagged dirty or deleted. Both append operation groups to a shared list that commitChanges
 * applies as one batch and clears on success. Profile data rows carry the account type in DATA10
 * and a registration flag in data11, which lookupProfile reads back.
 * updateLocalDBNumbersFromNative marks contact_numbers rows with states that updateLocalDB later
 * promotes or deletes.
 */
package com.landeto.app.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;

import com.landeto.app.R;
import com.landeto.app.Zaldatia;
import com.landeto.app.data.db.DBWrapper;
import com.landeto.app.log.Logger;
import com.landeto.app.service.ContactsRateProcessor;
import com.landeto.app.service.ZaldatiaContactService;
import com.landeto.app.template.VMUtilsImp;
import com.landeto.app.ui.Splash;
import com.landeto.app.utils.CallUtil;
import com.landeto.app.utils.ZaldatiaUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static. syncContacts, insertStatus and insertStatuses are static synchronized,
 * so they share the class lock and never overlap one another. The other methods take no lock and
 * may run alongside them.
 */
public class ContactsManager {

    /**
     * Map key for getContactsWithPhoneNumber. equals and hashCode use only contactId and
     * rawContactId, so two phone rows of the same raw contact share one key. Rows of a second raw
     * contact aggregated into the same contact get a key of their own.
     */
    private static class ContactInfo {
        private String contactId;
        private String displayName;
        private HashMap<String, String> postalAddress;
        private String emailAddress;
        private String rawContactId;


        public HashMap<String, String> getPostalAddress() {
            return postalAddress;
        }

        public void setPostalAddress(HashMap<String, String> postalAddress) {
            this.postalAddress = postalAddress;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        public String getRawContactId() {
            return rawContactId;
        }

        public void setRawContactId(String rawContactId) {
            this.rawContactId = rawContactId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getContactId() {
            return contactId;
        }

        public void setContactId(String contactId) {
            this.contactId = contactId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || o.getClass() != getClass()) return false;

            ContactInfo contactInfo = (ContactInfo) o;

            if (!contactId.equals(contactInfo.contactId)) return false;
            if (!rawContactId.equals(contactInfo.rawContactId)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // A null id adds 0 to the hash. Display name and the other fields are left out so that
            // the hash agrees with equals.
            int result = 217 + (contactId== null ? 0 : contactId.hashCode());
            result = 31 * result + (rawContactId != null ? rawContactId.hashCode() : 0);
            return result;
        }
    }

    /**
     * Holds one phone row as read from the provider: the number text unchanged and the TYPE column
     * as a string. addZaldatiaContact writes them to DATA1 and DATA2 of a profile row.
     */
    private static class PhoneNumber {
        String phoneNumber;
        String phoneType;

        public String getPhoneType() {
            return phoneType;
        }

        public void setPhoneType(String phoneType) {
            this.phoneType = phoneType;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }

    /**
     * Result element of lookupProfile. profileId is the _ID of a matching Data row, usable with
     * ContentUris.withAppendedId or as StatusUpdates.DATA_ID. zaldatiaUser is true only when that
     * row's data11 equals 1.
     */
    private static class ZaldatiaContactProfile {
        long profileId;
        boolean zaldatiaUser;

        public long getProfileId() {
            return profileId;
        }

        public void setProfileId(long profileId) {
            this.profileId = profileId;
        }

        public boolean isZaldatiaUser() {
            return zaldatiaUser;
        }

        public void setZaldatiaUser(boolean zaldatiaUser) {
            this.zaldatiaUser = zaldatiaUser;
        }
    }


    public final static String KEY_STREET = "street";
    public final static String KEY_STATE = "state";
    public final static String KEY_ADDRESS_TYPE = "type";
    public final static String KEY_CITY = "city";
    public final static String KEY_FORMATTED_ADDRESS = "foramatted_address";
    public final static String KEY_COUNTRY = "country";
    public final static String KEY_POBOX = "po_box";
    public final static String KEY_POSTAL_CODE = "postal_code";

    /**
     * Sent as CUSTOM_PROTOCOL, together with Im.PROTOCOL_CUSTOM, on every status row that
     * insertStatuses writes.
     */
    public static final String CUSTOM_IM_PROTOCOL = "ZaldatiaIM";
    /**
     * Joins numbers in the strings built by getPhoneNumbersForPresence, syncDelta,
     * getAllNumbersFromLocalDB and getNumbersFromLocalDB. Each string starts with "#", so three
     * numbers A, B and C become "#A~#B~#C".
     */
    public static final String ContactSeparator = "~#";

    /**
     * When non-null, getAllNumbersFromLocalDB builds its string from these values instead of
     * asking DBWrapper. updateLocalDBNumbersFromNative declares a local map with the same name,
     * which shadows this field and leaves it untouched.
     */
    public static HashMap<Integer, String> hmNumbers=null;

    /**
     * Projection for addContact's lookup. "data1" is the column that holds the number in Phone
     * rows, so the selection there can match by name or by number.
     */
    private static final String[] COLUMN_NAMES = {"_id", "display_name", "data1"};

    /**
     * syncContacts and syncDelta call onProgress at most once per 500 ms, passing the total to
     * process and how many are done so far.
     */
    public interface InsertionProgressListener {
        public void onProgress(int totalCount, int processedCount);
    }

    /**
     * Deletes every raw contact of the account's type, adds one profile group per grouped device
     * contact, and finally clears DIRTY and DELETED on all flagged raw contacts. A null
     * progressListener disables progress; a null zaldatiaUsers leaves every data11 flag at 0. Any
     * exception is printed and ends the run, and batches committed before it stay applied.
     */
    public static synchronized void syncContacts(Context context, Account account, InsertionProgressListener progressListener, Map<String, String> zaldatiaUsers) {
        ContentResolver resolver = context.getContentResolver();
        String zaldatiaProfileMimeType = context.getResources().getString(R.string.zaldatia_profile_mime_type);
        String zaldatiaProfileSmsMimeType = context.getResources().getString(R.string.zaldatia_profile_sms_mime_type);

        try {
            // One query over all Phone rows. An empty map still lets the deletion below run, which
            // leaves the account with no raw contacts.
            HashMap<ContactInfo, ArrayList<PhoneNumber>> hmContacts = ContactsManager.getContactsWithPhoneNumber(resolver);
            ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

            // Starting at 0 makes the first contact trigger a progress call, because the current
            // time minus 0 is far above 500.
            long lastNotificationTime=0;
            int processedContacts=0;

            ArrayList<ContentProviderOperation> delOperation = new ArrayList<ContentProviderOperation>();
            // The sync-adapter parameter makes the provider remove these raw contacts outright,
            // instead of only flagging them DELETED as it does for ordinary callers.
            ContentProviderOperation.Builder delBbuilder = ContentProviderOperation
                    .newDelete(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI));
            delBbuilder.withSelection(RawContacts.ACCOUNT_TYPE + " = ?", new String[]{account.type});
            delOperation.add(delBbuilder.build());
            // Every raw contact of this account type is deleted before rebuilding. After this,
            // lookupZaldatiaRawContact normally returns 0 and every contact gets a fresh profile.
            ContactsManager.commitChanges(resolver, delOperation);

            for (ContactInfo ci : hmContacts.keySet()) {
                // Returns the _ID of the first raw contact of this account type that is aggregated
                // into the device contact, or 0 when there is none. Only the 0 case adds a group.
                long rawId = lookupZaldatiaRawContact(resolver, account, ci.getContactId());

                if (0 == rawId) {
                    ArrayList<PhoneNumber> postalData = hmContacts.get(ci);
                    ContactsManager.addZaldatiaContact(context, operationList, ci, postalData, account, zaldatiaProfileMimeType, context.getString(R.string.app_name), zaldatiaUsers);
                    // The check runs only after addZaldatiaContact has appended a whole contact's
                    // group. The back-references inside that group therefore always land in the
                    // same batch as the raw contact insert they point to.
                    if (operationList.size() > 250) {
                        ContactsManager.commitChanges(resolver, operationList);
                    }
                }
                // Counts every contact, whether or not a group was added, so the final
                // processedContacts equals hmContacts.size().
                processedContacts++;
                if(progressListener!=null) {
                    long now=System.currentTimeMillis();
                    // Throttles callbacks. With calls at 0 ms and 600 ms, a contact finished at
                    // 900 ms is not reported, because 900 - 600 is 300, under 500. The last
                    // contact is therefore reported only if 500 ms have passed since the previous
                    // call.
                    if(now-lastNotificationTime>=500L) {
                        progressListener.onProgress(hmContacts.size(), processedContacts);
                        lastNotificationTime=now;
                    }
                }
            }
            // Flushes the remainder. commitChanges returns at once when the list is empty.
            ContactsManager.commitChanges(resolver, operationList);

            // There is no account filter, so flagged raw contacts of every account, device
            // contacts included, get their flags reset. A later syncDelta then finds only raw
            // contacts flagged after this point.
            Cursor rawContactsCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.DIRTY, ContactsContract.RawContacts.DELETED, ContactsContract.RawContacts.VERSION},
                    ContactsContract.RawContacts.DIRTY + "=1 OR " + ContactsContract.RawContacts.DELETED + "=1", null, null);
            if (rawContactsCursor != null && rawContactsCursor.moveToNext()) {
                do {
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI));
                    builder.withSelection(RawContacts._ID + "=?", new String[]{rawContactsCursor.getString(rawContactsCursor.getColumnIndex(RawContacts._ID))});
                    builder.withValue(ContactsContract.RawContacts.DIRTY, 0);
                    builder.withValue(ContactsContract.RawContacts.DELETED, 0);
                    operationList.add(builder.build());
                    // The same 250-operation flush as in the first pass. Each update here is a
                    // single operation with no back-reference, so splitting the batch at any point
                    // keeps every operation valid.
                    if (operationList.size() > 250) {
                        commitChanges(resolver, operationList);
                    }
                } while (rawContactsCursor.moveToNext());
                if (operationList.size() > 0) {
                    commitChanges(resolver, operationList);
                }
            }
            if (rawContactsCursor != null) {
                rawContactsCursor.close();
            }
        } catch (Exception exception) {
            // Catches everything, including failures inside getContactsWithPhoneNumber, so callers
            // never see an exception from this method.
            exception.printStackTrace();
        }
    }

    /**
     * Wraps one status in a list for insertStatuses. The class lock is reentrant, so the nested
     * synchronized call does not block.
     */
    public static synchronized void insertStatus(Context context, Account account, UserStatus status) {
        ArrayList<UserStatus> statuses = new ArrayList<UserStatus>();
        statuses.add(status);
        insertStatuses(context, account, statuses);
    }

    /**
     * For each status, finds every profile row of the number in this account and inserts one
     * StatusUpdates row per profile. Online maps to AVAILABLE with the online icon; anything else
     * maps to presence 0 with the offline icon. Statuses with no profile row are skipped.
     */
    public static synchronized void insertStatuses(Context context, Account account, List<UserStatus> userStatuses) {
        Logger.i("Syncing status");
        // One ContentValues is reused for every insert. Each iteration puts the same ten keys, so
        // no value from a previous status can remain.
        ContentValues val = new ContentValues();
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = context.getContentResolver();
        String zaldatiaProfileMimeType = context.getResources().getString(R.string.zaldatia_profile_mime_type);

        for (UserStatus userStatus : userStatuses) {
            // Matches on the status phone number, so every profile row holding that number in this
            // account receives the status, even across several contacts.
            List<ZaldatiaContactProfile> profileIds = lookupProfile(resolver, userStatus.getPhoneNumber(), account, zaldatiaProfileMimeType);

            if (profileIds.size() > 0) {
                for (ZaldatiaContactProfile profileId : profileIds) {
                    Logger.i("profile id: " + profileId);
                    int mode = 0;
                    int icon = R.drawable.status_offline_icon;

                    if (userStatus.getOnlineStatus().equals(UserStatus.OnlineStatus.ONLINE)) {
                        icon = R.drawable.status_online_icon;
                        mode = StatusUpdates.AVAILABLE;
                    }

                    val.put(StatusUpdates.DATA_ID, profileId.getProfileId());
                    val.put(StatusUpdates.STATUS, userStatus.getStatusString());
                    val.put(StatusUpdates.PROTOCOL, Im.PROTOCOL_CUSTOM);
                    val.put(StatusUpdates.CUSTOM_PROTOCOL, CUSTOM_IM_PROTOCOL);
                    val.put(StatusUpdates.IM_ACCOUNT, account.name);
                    val.put(StatusUpdates.IM_HANDLE, userStatus.getPhoneNumber());
                    // STATUS_RES_PACKAGE tells the provider to resolve STATUS_ICON and
                    // STATUS_LABEL, both resource ids, inside this app's package.
                    val.put(StatusUpdates.STATUS_RES_PACKAGE, context.getPackageName());
                    val.put(StatusUpdates.PRESENCE, mode);
                    val.put(StatusUpdates.STATUS_ICON, icon);
                    val.put(StatusUpdates.STATUS_LABEL, R.string.app_name);

                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(StatusUpdates.CONTENT_URI);
                    builder.withValues(val);
                    operationList.add(builder.build());
                    // Commits inside the loop, so each profile's status is applied in its own
                    // batch. On success the list is emptied and the next iteration starts with
                    // only its own insert.
                    commitChanges(cr, operationList);
                }
            }
        }
    }

    /**
     * Applies all operations in one applyBatch call under the contacts authority, and clears the
     * list only on success, which lets callers reuse one list across flushes. RemoteException,
     * OperationApplicationException and IllegalArgumentException are logged and leave the list
     * untouched, so those operations are sent again on the caller's next commit. Any other
     * exception reaches the caller. An empty list does nothing.
     */
    public static void commitChanges(ContentResolver cr, ArrayList<ContentProviderOperation> cpo) {
        if (cpo.size() > 0) {
            try {
                cr.applyBatch(ContactsContract.AUTHORITY, cpo);
                cpo.clear();
            } catch (RemoteException e) {
                Logger.e(e.getMessage(),e);
            } catch (OperationApplicationException e) {
                Logger.e(e.getMessage(),e);
            } catch(IllegalArgumentException ex) {
                Logger.e(ex.getMessage(),ex);
            }
        }
    }

    /**
     * Returns every Phone number on the device as "#n1~#n2...", or an empty string when there are
     * none. Each number is converted by CallUtil.convertToE164 and then stripped of dashes by
     * ZaldatiaUtil. Numbers are not deduplicated, so a number stored on two contacts appears
     * twice.
     */
    public static String getPhoneNumbersForPresence(Context context) {
        StringBuffer stringBuffer = new StringBuffer();
        ContentResolver cr = context.getContentResolver();
        // The MIMETYPE filter is spliced into the SQL as a quoted literal. Phone.CONTENT_URI
        // already returns only Phone rows.
        String mimeType = ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
        Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, mimeType, null, null);
        // moveToFirst handles the first row, which gets the leading "#". The loop below continues
        // from the second row and puts a separator before each number.
        if(c != null && c.moveToFirst()) {
            stringBuffer.append("#");
            stringBuffer.append(ZaldatiaUtil.excludeDashesFromNumber(CallUtil.convertToE164(context,c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))));
        }

        while (c != null && c.moveToNext()) {
            stringBuffer.append(ContactSeparator);
            stringBuffer.append(ZaldatiaUtil.excludeDashesFromNumber(CallUtil.convertToE164(context,c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))));
        }
        if (c != null) {
            c.close();
        }
        String strResult = stringBuffer.toString();
        Logger.d("string for contacts post: " + strResult);
        return strResult;
    }

    /**
     * Reads the same rows as getPhoneNumbersForPresence but returns them as a list. Numbers are
     * only stripped of dashes, with no E.164 conversion and no separators.
     */
    public static ArrayList<String> getPhoneNumbersForPresenceArrayList(Context context) {
        ArrayList<String> arrayListFoContacts = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        String mimeType = ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
        Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, mimeType, null, null);
        if(c != null && c.moveToFirst()) {
            arrayListFoContacts.add(ZaldatiaUtil.excludeDashesFromNumber(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
        }

        while (c.moveToNext()) {
            arrayListFoContacts.add(ZaldatiaUtil.excludeDashesFromNumber(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
        }
        c.close();
        return arrayListFoContacts;
    }

    /**
     * Groups every Phone row under a ContactInfo key built from that row. When a key already
     * exists, the map keeps the first ContactInfo and only appends the number, so the display name
     * comes from the first row seen for that raw contact.
     */
    private static HashMap<ContactInfo, ArrayList<PhoneNumber>> getContactsWithPhoneNumber(ContentResolver contentResolver){
        HashMap<ContactInfo, ArrayList<PhoneNumber>> result = new HashMap<ContactInfo, ArrayList<PhoneNumber>>();

        // Reads contact id, raw contact id, number, type and display name in one pass. The display
        // name on Phone rows is the aggregate contact's name.
        Cursor pCur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                , null, null);

        Cursor emailCur = null;

        Cursor postalCur = null;
        try{
            if(pCur != null && pCur.getCount() > 0) {

                while(pCur.moveToNext()) {
                    ContactInfo ci = new ContactInfo();
                    PhoneNumber pn = new PhoneNumber();

                    String contactId = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    ci.setContactId(contactId);

                    pn.setPhoneNumber(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    pn.setPhoneType(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

                    ci.setDisplayName(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                    ci.setRawContactId(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));

                    // containsKey uses ContactInfo.equals, so a second number of the same contact
                    // and raw contact joins the existing list.
                    if(!result.containsKey(ci)) {
                        result.put(ci, new ArrayList<PhoneNumber>());
                    }

                    ArrayList<PhoneNumber> pnList = result.get(ci);
                    pnList.add(pn);
                }
            }
        }finally {
            if(pCur != null) {
                pCur.close();
                if(postalCur != null) {
                    postalCur.close();
                }
                if(emailCur != null) {
                    emailCur.close();
                }
            }
        }

        return result;
    }


    /**
     * Looks up a Phone row whose display name equals firstName or whose number equals phoneNo. If
     * the first match, ordered by name, has a different number, mobile Phone rows with that
     * display name are set to phoneNo. If it has the same number, nothing changes. With no match,
     * a new local raw contact is inserted with name, mobile number and the app_icon drawable as
     * photo.
     */
    public static void addContact(Context context, String firstName, String lastName, String phoneNo, ContentResolver resolver) {
        Cursor phoneLookUpCursor=null;
        // The name test uses firstName alone, while inserts store "firstName lastName". For
        // addContact(ctx, "Help", "Desk", "123", r) the stored name is "Help Desk", so a later
        // call finds the contact through data1 = "123", sees equal numbers and skips.
        phoneLookUpCursor = resolver.query(Phone.CONTENT_URI, COLUMN_NAMES, "display_name=? OR data1=?", new String[] {firstName, phoneNo}, "display_name ASC");

        ContentProviderOperation.Builder builder;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        if(phoneLookUpCursor!=null && phoneLookUpCursor.moveToFirst()){
            boolean do_update=false;
            String name=phoneLookUpCursor.getString(phoneLookUpCursor.getColumnIndex(Phone.DISPLAY_NAME));
            String number=phoneLookUpCursor.getString(phoneLookUpCursor.getColumnIndex(Phone.NUMBER));
            phoneLookUpCursor.getString(phoneLookUpCursor.getColumnIndex(Phone._ID));
            // Plain string comparison: "123" and "1-23" count as different numbers and lead to the
            // update.
            if(!phoneNo.equals(number) && !do_update) {
                do_update=true;
                String where = null;
                String[] params = null;

                where = ContactsContract.Data.DISPLAY_NAME + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + Phone.TYPE + " = ? ";
                params =  new String[] { name, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(Phone.TYPE_MOBILE) };

                // Updates by display name, so every mobile Phone row of any contact with that same
                // name, in any account, gets phoneNo.
                operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(where, params)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNo)
                                .build());

                Logger.i("Dummy Contact exists: "+name+" -> "+number+". updating");
            }
            if(!do_update) {
                Logger.i("Dummy Contact exists: " + name + " -> " + number + ". skipping");
            }
            if(do_update) {
                // Only the update path commits here; the skip path leaves operationList empty.
                ContactsManager.commitChanges(resolver, operationList);
            }
            phoneLookUpCursor.close();
        }else {
            if(phoneLookUpCursor!=null) {
                phoneLookUpCursor.close();
            }
            // add new contact entry
            Logger.i("Adding dummy contact: " + firstName+" "+lastName + " -> " + phoneNo);
            builder = ContentProviderOperation
                    .newInsert(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI));
            // A null account type and name create a device-local raw contact owned by no account,
            // so syncContacts' account-type delete does not remove it.
            builder.withValue(RawContacts.ACCOUNT_TYPE, null);
            builder.withValue(RawContacts.ACCOUNT_NAME, null);
            operationList.add(builder.build());
            builder = ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI));
            // Back-reference 0 points to the raw contact insert, which is first because
            // operationList starts empty in this branch.
            builder.withValueBackReference(
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);

            builder.withValue(
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, firstName+" "+lastName);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
            builder.withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            operationList.add(builder.build());

            builder = ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI));
            builder.withValueBackReference(
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNo);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNo);
            operationList.add(builder.build());

            // add contact photo
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Decodes the app_icon drawable to a Bitmap and PNG-encodes it. PNG is lossless, so
            // the quality argument 100 does not change the bytes.
            Bitmap photo = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.app_icon);
            photo.compress(Bitmap.CompressFormat.PNG, 100, baos);

            builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(
                    ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
                    baos.toByteArray());
            operationList.add(builder.build());

            // All four inserts go in one batch because the back-references need it: they resolve
            // only against results of earlier operations in the same applyBatch call.
            ContactsManager.commitChanges(resolver, operationList);
        }
    }

    /**
     * Sets data11 to 1 on every profile row of each given number in the first account of the app's
     * account type, skipping rows already flagged. Each list entry is passed to lookupProfile as a
     * phone number. Nothing happens when no such account exists.
     */
    public static void setZaldatiaUsers(Context context, List<String> numbers) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentResolver resolver = context.getContentResolver();
        String zaldatiaProfileMimeType = context.getResources().getString(R.string.zaldatia_profile_mime_type);
        String zaldatiaAccountType = context.getResources().getString(R.string.zaldatia_account_type);
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(zaldatiaAccountType);

        if (accounts.length > 0) {
            Account account = accounts[0];
            for(String contactId : numbers) {
                List<ZaldatiaContactProfile> profileIds = lookupProfile(resolver, contactId, account, zaldatiaProfileMimeType);

                for(ZaldatiaContactProfile profile : profileIds) {
                    if(!profile.isZaldatiaUser()) {
                        // Appending the row _ID addresses exactly one Data row, so no selection is
                        // needed. The sync-adapter parameter keeps the row's raw contact from
                        // being marked dirty.
                        Uri uriToUpdate = ContentUris.withAppendedId(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI), profile.getProfileId());
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uriToUpdate);
                        // data11 is the per-row flag that lookupProfile reads back as
                        // isZaldatiaUser. A value of 1 means the number belongs to a registered
                        // user.
                        builder.withValue("data11",1);
                        ops.add(builder.build());
                    }
                }

                // Checked once per number, after all its rows were added, so a batch may exceed
                // 250 by that number's rows.
                if(ops.size()>250) {
                    commitChanges(resolver, ops);
                }
            }
            // Final flush. It does nothing when every row was already flagged.
            commitChanges(resolver, ops);
        }
    }

    /**
     * Returns true when any profile row for the given number in the first app account has data11
     * equal to 1. Returns false when the service is busy, no account exists or no row is flagged.
     */
    public static boolean isZaldatiaUser(Context context, String contactId) {
    	boolean isZaldatiaUser=false;
    	// While ZaldatiaContactService reports busy, the answer is always false, without any lookup.
    	while(ZaldatiaContactService.isBusy){
    		return isZaldatiaUser;
    	}
        Resources resources = context.getResources();
        String zaldatiaProfileMimeType = resources.getString(R.string.zaldatia_profile_mime_type);
        String zaldatiaAccountType = resources.getString(R.string.zaldatia_account_type);
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(zaldatiaAccountType);

        if (accounts.length > 0) {
	    	ContentResolver resolver = context.getContentResolver();

	        Account account = accounts[0];

	        List<ZaldatiaContactProfile> profileIds = lookupProfile(resolver, contactId, account, zaldatiaProfileMimeType);

	        for(ZaldatiaContactProfile profile : profileIds) {
	        	if(profile.isZaldatiaUser()) {
	        		isZaldatiaUser = true;
	        		break;
	        	}
	        }
        }
        return isZaldatiaUser;
    }

    /**
     * Finds profile rows for a number in two steps. PhoneLookup returns the stored forms of
     * numbers that the provider considers equal to the input. One Data query then selects rows
     * whose data1 is any of those forms or the raw input, and whose DATA10 equals the account
     * type. Only account.type is used from the account, and an empty list means nothing matched.
     */
    private static List<ZaldatiaContactProfile> lookupProfile(ContentResolver resolver, String contactId,
                                                     Account account, String zaldatiaProfileMimeType){
    	List<ZaldatiaContactProfile> result = new ArrayList<ZaldatiaContactProfile>();
        // Uri.encode escapes characters such as '+' and spaces, so the number stays one path
        // segment.
        Uri phoneLookUpUri = Uri.withAppendedPath( PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(contactId));
        Cursor cur2 = resolver.query(phoneLookUpUri,
                new String[] { PhoneLookup.NUMBER }, null, null, null);
        try {
        	List<String> phoneNumbers = new ArrayList<String>();
        	if(cur2!=null) {
	        	while(cur2.moveToNext())
	            {
	        		phoneNumbers.add(cur2.getString(cur2.getColumnIndex(PhoneLookup.NUMBER)));
	            }
        	}

            // numbers are bound as arguments, one placeholder each
            StringBuffer strPhoneNumbers= new StringBuffer();
            List<String> selectionArgs = new ArrayList<String>();
            // Example: input "5551234" with one stored form "+1 555-1234" gives "data1 in (?,?)
            // AND data10= ?". The args are "+1 555-1234", "5551234" and the account type.
            for (String numbers : phoneNumbers) {
                strPhoneNumbers.append("?").append(",");
                selectionArgs.add(String.valueOf(numbers));
            }
			// The trailing placeholder for the input itself keeps the IN list non-empty even when
			// PhoneLookup found nothing.
			strPhoneNumbers.append("?");
            selectionArgs.add(String.valueOf(contactId));
            selectionArgs.add(account.type);

            // Data.CONTENT_URI spans every mime type. Only the data1 and DATA10 filter selects
            // profile rows, since addZaldatiaContact writes the number to DATA1 and the account
            // type to DATA10.
            Cursor data = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                            "data11"},
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " in (" + strPhoneNumbers.toString()+")"+" AND " + ContactsContract.Data.DATA10 + "= ?",
                    selectionArgs.toArray(new String[0]), null);

	        if(data != null) {
	            try {
		        	while(data.moveToNext()) {
		        		ZaldatiaContactProfile zaldatiaProfile = new ZaldatiaContactProfile();
		        		zaldatiaProfile.setProfileId(data.getLong(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
		        		// Any data11 value other than 1 maps to false.
		        		zaldatiaProfile.setZaldatiaUser(data.getInt(data.getColumnIndex("data11"))==1);
		        		result.add(zaldatiaProfile);
		        	}
	            } finally {
	            	if(data!=null) data.close();
	            }
	        }
        } finally {
        	if(cur2!=null) cur2.close();
        }

        return result;
    }


    /**
     * Returns the _ID of the first raw contact of the account's type aggregated into contactId, or
     * 0 when none exists. syncContacts treats 0 as missing and syncDelta treats any value above 0
     * as an existing profile.
     */
    private static long lookupZaldatiaRawContact(ContentResolver resolver, Account account, String contactId) {
        long rawContactId = 0;
        String uniqueId;

        Cursor pCur = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + "=? and " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[]{contactId, account.type}, null);
        try {
            if(pCur != null && pCur.moveToFirst()) {
                uniqueId = pCur.getString(pCur.getColumnIndex(ContactsContract.RawContacts._ID));
                rawContactId = Long.parseLong(uniqueId);
            }
        } finally {
            if(pCur != null) {
                pCur.close();
            }
        }
        return rawContactId;
    }

    /**
     * Finds the raw contact the same way as the single-id overload, then walks its Data rows whose
     * DATA10 equals the account type. For each row it builds a PhoneNumber and tests
     * phoneNumbers.contains. When that returns false, it deletes all Data rows of the raw contact
     * and the raw contact itself directly through the resolver, outside any batch, and the result
     * becomes 0.
     */
    private static long lookupZaldatiaRawContact(ContentResolver resolver, Account account, ContactInfo contactInfo, ArrayList<PhoneNumber> phoneNumbers) {
        long rawContactId = 0;
        String uniqueId;

        Cursor pCur = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + "=? and " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[]{contactInfo.getContactId(), account.type}, null);
        try {
            if(pCur != null && pCur.moveToFirst()) {
                uniqueId = pCur.getString(pCur.getColumnIndex(ContactsContract.RawContacts._ID));
                rawContactId = Long.parseLong(uniqueId);

                if(rawContactId > 0) {
                    Cursor items = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
                            },
                            ContactsContract.Data.RAW_CONTACT_ID + " = ? and " + ContactsContract.Data.DATA10 + " = ?",
                            new String[]{String.valueOf(rawContactId), account.type}, null);
                    try {
                        while (items != null && items.moveToNext()) {
                            PhoneNumber pn = new PhoneNumber();
                            pn.setPhoneNumber(items.getString(items.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            pn.setPhoneType(items.getString(items.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

                            if (!phoneNumbers.contains(pn)) {
                                resolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = ?", new String[]{String.valueOf(rawContactId)});
                                resolver.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rawContactId)});
                                rawContactId = 0;
                            }
                        }
                    } finally {
                        if (items != null) {
                            items.close();
                        }
                    }
                }
            }
        } finally {
            if(pCur != null) {
                pCur.close();
            }
        }
        return rawContactId;
    }

    /**
     * Appends one group to operationList: a raw contact insert for the account, a StructuredName
     * row, one profile row per number, and an aggregation exception joining the new raw contact
     * with the device raw contact. A contact with n numbers adds n + 3 operations, which must land
     * in one batch.
     */
    private static void addZaldatiaContact(Context context, ArrayList<ContentProviderOperation> operationList, ContactInfo contactInfo, ArrayList<PhoneNumber> postalData, Account account, String zaldatiaProfileMimeType, String zaldatiaProfileMimeTypeLabel, Map<String, String> zaldatiaUsers) {
        // Records where the raw contact insert will sit, so every row of the group back-references
        // it. With 7 operations already queued, the insert is at index 7, and the name, profile
        // and aggregation operations all refer to result 7.
        int rawContactInsertIndex = operationList.size();

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI));
        builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
        builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
        // SYNC1 stores the label passed in, which both sync paths set to the app name.
        builder.withValue(RawContacts.SYNC1, zaldatiaProfileMimeTypeLabel);
        operationList.add(builder.build());

        builder = ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI));
        builder.withValueBackReference(RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex);
        builder.withValue(
                RawContacts.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        // DATA1 of a StructuredName row is its display name column.
        builder.withValue(ContactsContract.Data.DATA1, contactInfo.getDisplayName());
        operationList.add(builder.build());

        for(PhoneNumber pn : postalData) {
            builder = ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI));
            builder.withValueBackReference(RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex);
            builder.withValue(
                    RawContacts.Data.MIMETYPE,
                    zaldatiaProfileMimeType);
            // Stores the number and type exactly as read from the device Phone row, without
            // normalising. lookupProfile later matches data1 against these stored forms.
            builder.withValue(ContactsContract.Data.DATA1, pn.getPhoneNumber());

            builder.withValue(ContactsContract.Data.DATA2, pn.getPhoneType());

            // DATA10 carries the account type. lookupProfile and the overloaded
            // lookupZaldatiaRawContact select profile rows on this value.
            builder.withValue(ContactsContract.Data.DATA10, account.type);

            // The key format used for zaldatiaUsers is E.164 without the leading '+'. For example, a
            // stored "+44-20-1234" is converted and becomes "44201234" before the map lookup.
            String phoneNo = CallUtil.convertToE164(context,  ZaldatiaUtil.excludeDashesFromNumber(pn.getPhoneNumber()));

            if (phoneNo.startsWith("+")) {
            	phoneNo = phoneNo.substring(1);
            }

            // When zaldatiaUsers is null, the flag is always 0, as in syncDelta.
            builder.withValue("data11", zaldatiaUsers == null?0:(zaldatiaUsers.containsKey(phoneNo))?1: 0);
            operationList.add(builder.build());
        }

        //lets aggregate this contact with an existing one
        builder = ContentProviderOperation
                .newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.AggregationExceptions.CONTENT_URI));
        // TYPE_KEEP_TOGETHER makes the provider merge the new raw contact into the same aggregate
        // contact as the device raw contact, so the profile rows appear on the existing contact.
        // RAW_CONTACT_ID1 comes from the back-reference and resolves to the new raw contact's _ID
        // when the batch runs.
        builder.withValueBackReference(
                ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactInsertIndex);
        // The ContactInfo's raw contact id picks the device raw contact to join. From
        // getContactsWithPhoneNumber it is the key's own raw contact; syncDelta passes the raw
        // contact of the last phone row it read.
        builder.withValue(
                ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, contactInfo.getRawContactId());
        // AggregationExceptions.TYPE_KEEP_TOGETHER - 1
        builder.withValue(ContactsContract.AggregationExceptions.TYPE, 1);
        operationList.add(builder.build());
    }

    /**
     * The same structure as addZaldatiaContact, except that each profile row also stores
     * smsThroughZaldatia in DATA3 and no data11 flag is set.
     */
    private static void addZaldatiaSmsContact(ArrayList<ContentProviderOperation> operationList, ContactInfo contactInfo, ArrayList<PhoneNumber> postalData, Account account, String zaldatiaProfileMimeType, String zaldatiaProfileMimeTypeLabel, String smsThroughZaldatia) {
        int rawContactInsertIndex = operationList.size();

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI));
        builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
        builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
        builder.withValue(RawContacts.SYNC1, zaldatiaProfileMimeTypeLabel);
        operationList.add(builder.build());

        builder = ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI));
        builder.withValueBackReference(RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex);
        builder.withValue(
                RawContacts.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.Data.DATA1, contactInfo.getDisplayName());
        operationList.add(builder.build());

        for(PhoneNumber pn : postalData) {
            builder = ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI));
            builder.withValueBackReference(RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex);
            builder.withValue(
                    RawContacts.Data.MIMETYPE,
                    zaldatiaProfileMimeType);
            builder.withValue(ContactsContract.Data.DATA1, pn.getPhoneNumber());
            builder.withValue(ContactsContract.Data.DATA2, pn.getPhoneType());
            // DATA3 holds smsThroughZaldatia as given. DATA10 below still carries the account
            // type, so lookupProfile's filter also matches these rows when their data1 matches.
            builder.withValue(ContactsContract.Data.DATA3, smsThroughZaldatia);

            builder.withValue(ContactsContract.Data.DATA10, account.type);


            operationList.add(builder.build());
        }

        //lets aggregate this contact with an existing one
        builder = ContentProviderOperation
                .newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.AggregationExceptions.CONTENT_URI));
        builder.withValueBackReference(
                ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactInsertIndex);
        builder.withValue(
                ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, contactInfo.getRawContactId());
        // AggregationExceptions.TYPE_KEEP_TOGETHER - 1
        builder.withValue(ContactsContract.AggregationExceptions.TYPE, 1);
        operationList.add(builder.build());
    }

    /**
     * Processes each raw contact flagged DIRTY or DELETED in any account. It re-reads all Phone
     * rows of its aggregate contact, drops any existing profile for that contact when one is found
     * or the row is deleted, queues a fresh group and clears the raw contact's flags. Returns the
     * numbers seen as "#n1~#n2...", or an empty string when nothing is flagged.
     */
    public static String syncDelta(Context context, Account account, InsertionProgressListener progressListener)
    {
    	String mime = context.getResources().getString(R.string.zaldatia_profile_mime_type);
    	String mimeSms = context.getResources().getString(R.string.zaldatia_profile_sms_mime_type);
        String zaldatiaProfileMimeTypeLabel = context.getString(R.string.app_name);
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

		Cursor rawContactsCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.DIRTY, ContactsContract.RawContacts.DELETED, ContactsContract.RawContacts.VERSION},
                                                  ContactsContract.RawContacts.DIRTY + "=1 OR " + ContactsContract.RawContacts.DELETED + "=1",null,null);

        long lastNotificationTime=0;
        int processedContacts=0;
        StringBuffer buffer=new StringBuffer();
		if(rawContactsCursor!= null && rawContactsCursor.moveToNext()){
            do {
                // getCount is the number of flagged raw contacts. It is the same on every pass and
                // goes to the listener as the total.
                int totalRecords=rawContactsCursor.getCount();
                // The CONTACT_ID is spliced in as a long, so all Phone rows of the aggregate
                // contact are read, including numbers from raw contacts that are not flagged.
                Cursor pCur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                        ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" + " AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID))
                        , null, null);

                // A flagged raw contact whose contact has no Phone rows gets no new group; only
                // the flag reset below runs for it.
                if (pCur != null && pCur.getCount() > 0) {
                    Logger.i("pCursor size --->" + pCur.getCount());
                    // One ContactInfo serves the whole contact. Each row's setters overwrite the
                    // previous values, so the group takes its display name and raw contact id from
                    // the last row.
                    ContactInfo contactInfo = new ContactInfo();
                    ArrayList<PhoneNumber> postalData = new ArrayList<PhoneNumber>();
                    while (pCur.moveToNext()) {
                        PhoneNumber phoneNumber = new PhoneNumber();
                        String contactId = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        contactInfo.setContactId(contactId);
                        phoneNumber.setPhoneNumber(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        phoneNumber.setPhoneType(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                        contactInfo.setDisplayName(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                        contactInfo.setRawContactId(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));
                        postalData.add(phoneNumber);
                        String phoneNo = phoneNumber.getPhoneNumber();
                        // The buffer spans all flagged raw contacts, so two flagged raw contacts
                        // of one contact add that contact's numbers twice. Only
                        // CallUtil.convertToE164 is applied here, with no excludeDashesFromNumber
                        // call.
                        if (buffer.length() > 0) {
                                buffer.append(ContactSeparator + CallUtil.convertToE164(context, phoneNo));
                        } else {
                            buffer.append("#" + CallUtil.convertToE164(context, phoneNo));
                        }
                    }
                    pCur.close();

                    String contactId = String.valueOf(rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)));
                    // An existing profile raw contact, or a DELETED flag on the processed row,
                    // queues removal of the old profile first. Otherwise the new group is added
                    // without any delete.
                    if (lookupZaldatiaRawContact(resolver, account, contactId) > 0 || rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.DELETED)) == 1) {
                        //update remove old profile information for both zaldatia & sms contacts
                        String where = Data.CONTACT_ID + " =? AND " + Data.MIMETYPE + " =?"
                                + " OR "
                                + Data.CONTACT_ID + " =? AND " + Data.MIMETYPE + " =?";
                        // SQL binds AND tighter than OR, so the selection reads (contact matches
                        // AND mime is profile) OR (contact matches AND mime is the SMS profile).
                        String[] params = new String[]{
                                contactId,
                                mime,
                                contactId,
                                mimeSms
                        };

                        // Removes every raw contact of the account's type aggregated into this
                        // contact. With the sync-adapter parameter the provider deletes them
                        // outright.
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newDelete(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI));
                        builder.withSelection(RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{account.type, String.valueOf(contactId)});
                        operationList.add(builder.build());

                        // Queued right after the raw contact delete in the same list, so both
                        // deletes come before the new group in batch order.
                        operationList.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(Data.CONTENT_URI)).withSelection(where, params).build());
                    }
                    // Queued after the deletes, so batch order removes the old profile rows before
                    // inserting new ones. addZaldatiaContact takes its insert index after the
                    // deletes, so its back-references still point at the new raw contact insert.
                    ContactsManager.addZaldatiaContact(context, operationList, contactInfo, postalData, account, mime, zaldatiaProfileMimeTypeLabel, null);
                }
                if (pCur != null && !pCur.isClosed()) {
                    pCur.close();
                }
                // Runs for every flagged raw contact, including ones without Phone rows, so a
                // committed batch leaves none of the processed rows flagged.
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI));
                builder.withSelection(RawContacts._ID + "=?", new String[]{rawContactsCursor.getString(rawContactsCursor.getColumnIndex(RawContacts._ID))});
                builder.withValue(ContactsContract.RawContacts.DIRTY, 0);
                builder.withValue(ContactsContract.RawContacts.DELETED, 0);
                operationList.add(builder.build());
                // Checked only after a whole group and its flag reset were queued, so
                // back-references never straddle two batches.
                if (operationList.size() > 250) {
                    commitChanges(resolver, operationList);
                }
                processedContacts++;
                if (progressListener != null) {
                    long now = System.currentTimeMillis();
                    if (now - lastNotificationTime >= 500L) {
                        progressListener.onProgress(totalRecords, processedContacts);
                        lastNotificationTime = now;
                    }
                }
            }while (rawContactsCursor.moveToNext());
            // Closed here after the loop. The null and isClosed check below covers the path where
            // the cursor was non-null but empty.
            rawContactsCursor.close();
            Logger.i("operations size --->" + operationList.size());
            if (operationList.size() > 0) {
                commitChanges(resolver, operationList);
            }
        }
        if (rawContactsCursor != null && !rawContactsCursor.isClosed()) {
            rawContactsCursor.close();
        }
		return buffer.toString();
    }


    /**
     * Appends caller_is_syncadapter=true to the URI. The provider then does not set DIRTY on rows
     * changed through it, and deletes remove rows instead of only marking them DELETED.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * Writes rate details to the local contact_numbers table, not to the contacts provider. It
     * builds one ContentValues per data id, then makes a single DBWrapper.updateInDB call keyed on
     * _ID.
     */
    public static void updateRate(ArrayList<ContentProviderOperation> operationList, ContactsRateProcessor.RateInfo rateInfo, String mimeType) {
        ArrayList<ContentValues> lsValues=new ArrayList<>();
        for (Integer dataId : rateInfo.getDataIdList()) {
            ContentValues val = new ContentValues();
            // _ID holds the row key that updateInDB matches on; the other keys are the fields
            // written to that row.
            val.put(ContactsContract.Data._ID, dataId);
            // data4 to data9 take rate, SMS package info, minutes, expiry time, currency symbol
            // and SMS rate. data10 is not written, so that row keeps its current value.
            val.put("data4", rateInfo.getRate());
            val.put("data5", rateInfo.getSmsPackageInfo());
            val.put("data6", rateInfo.getMintues());
            val.put("data7", rateInfo.getExpiryTime());
            val.put("data8", rateInfo.getCurrencySymbol());
            val.put("data9", rateInfo.getSmsRate());

            // Booleans are stored as 1 or 0. data11 is the same registration column that
            // updateLocalDB sets to 1.
            val.put("data11", (rateInfo.isZaldatiaUser()) ? 1 : 0);
            val.put("data12", (rateInfo.isSignUpPacakge()) ? 1 : 0);
            val.put("data13", (rateInfo.isRoutable()) ? 1 : 0);
            val.put("data14", rateInfo.getSmsCount());
            val.put("data15", rateInfo.getCallPackageInfo());
            lsValues.add(val);

        }
        long updated = DBWrapper.getInstance().updateInDB("contact_numbers", lsValues, ContactsContract.Data._ID);
        Logger.i("Updated rows from call rate::"+updated);
    }

    /**
     * Sets data7 to 0 on every provider Data row of the given mime type, in one sync-adapter
     * update. The selection matches on mime type alone, across all contacts and accounts.
     */
    public static void updateExpiryTime(ContentResolver resolver, String mimeType) {
        ArrayList<ContentProviderOperation> operationList=new ArrayList<ContentProviderOperation>();
        String where = null;
        String[] params = null;
        where = ContactsContract.Data.MIMETYPE + " = ?";
        params =  new String[] { mimeType};

        operationList.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                .withSelection(where, params)
                .withValue("data7",0)
                .build());

        ContactsManager.commitChanges(resolver, operationList);
    }

	/**
	 * Returns the CONTACT_ID of every raw contact in the first app account, comma-joined, or an
	 * empty string when no account exists. A contact with several profile raw contacts appears
	 * once per raw contact.
	 */
	public static String getContactIds(Context context) {
        String zaldatiaAccountType = context.getResources().getString(R.string.zaldatia_account_type);
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(zaldatiaAccountType);
        StringBuffer buffer=new StringBuffer();

        if (accounts.length > 0) {
            ContentResolver resolver = context.getContentResolver();
            Account account = accounts[0];
            Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID,ContactsContract.RawContacts.CONTACT_ID},
                    RawContacts.ACCOUNT_TYPE + "=?", new String[]{account.type}, null);

            try {
                while (c.moveToNext()) {
                    String contactId = String.valueOf(c.getString(c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)));
                    buffer.append(contactId);
                    // isLast decides the comma, so ids 3, 3 and 8 give "3,3,8" with no trailing
                    // separator, and a single row gives just "3".
                    if(!c.isLast()) {
                        buffer.append(",");
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Collects the CONTACT_ID of Data rows of the given mime whose data11 equals 1, comma-joined
     * in cursor order. A contact with several flagged rows appears once per row; no such rows
     * gives an empty string.
     */
    public static String getNonZaldatiaContactsId(ContentResolver contentResolver, String mime) {
        StringBuffer stringBuffer = new StringBuffer();
        Cursor pCur = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID,
                        "data11"},
                ContactsContract.Data.MIMETYPE + " = ?", new String[]{String.valueOf(mime)}, null);

        if (pCur != null && pCur.getCount() > 0) {
            try {
                while (pCur.moveToNext()) {
                    int iIsZaldatiaUser = pCur.getInt(pCur.getColumnIndex("data11"));
                    if (iIsZaldatiaUser == 1) {
                        if (stringBuffer.length() > 0) {
                            stringBuffer.append(",");
                        }
                        stringBuffer.append(pCur.getString(pCur.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                    }
                }
            }finally {
                if(pCur != null) {
                    pCur.close();
                }
            }
        }
        // Closes the cursor on the path where it was non-null but empty, which skips the try block
        // above.
        if (pCur != null && !pCur.isClosed()) {
            pCur.close();
        }
        return stringBuffer.toString();
    }



    /**
     * Builds "#" followed by the values of hmNumbers, each passed through urlEncode and joined
     * with the separator, in HashMap iteration order. Example: values "+15551" and "0207" give
     * "#%2B15551~#0207" or the reverse order. An empty map yields an empty string; a null map
     * hands the work to DBWrapper.getAllNumbers.
     */
    public static String getAllNumbersFromLocalDB(){
        if(hmNumbers!=null && hmNumbers.size()>=0) {
            StringBuilder sb=new StringBuilder();
            Set<Integer> ids=hmNumbers.keySet();
            Iterator<Integer> iterator = ids.iterator();
            if(iterator.hasNext()) sb.append("#");
            while (iterator.hasNext()) {
                sb.append(urlEncode(hmNumbers.get(iterator.next())));
                if(iterator.hasNext()) {
                    sb.append(ContactSeparator);
                }
            }
            return sb.toString();
        }
        else {
            String numbers = DBWrapper.getInstance().getAllNumbers(ContactSeparator);
            return numbers;
        }
    }

	/**
	 * Replaces every '+' with %2B, but only when the number begins with '+'. "+44+1" becomes
	 * "%2B44%2B1", while "44+1" stays unchanged.
	 */
	public static String urlEncode(String number){
        if(number.startsWith("+")){
            number=number.replace("+", "%2B");
        }
        return number;
    }


    /**
     * Builds "#n1~#n2..." from contact_numbers rows in the given state. Each number is first
     * urlEncoded and then passed to CallUtil.convertToE164, and empty numbers are skipped. Returns
     * an empty string when no row has that state.
     */
    public static String getNumbersFromLocalDB(Context context, int state){
        StringBuilder sb = new StringBuilder();
        // Prefers the application-wide context for E.164 conversion and falls back to the
        // caller's. The database is still opened with the caller's context.
        Context appContext = Zaldatia.context;
        if (appContext == null) {
            appContext = context;
        }

        DBWrapper dbWrapper= DBWrapper.getInstance(context);
        String[] projection=new String[]{"data","data_id","state"};
        String where="state=?";
        String[] args=new String[]{state+""};
        Cursor cursor = dbWrapper.query("contact_numbers", projection, where, args, null);
        if (cursor!=null && cursor.moveToFirst()) {
        	sb.append("#");
            do {
                String dbNumber=cursor.getString(cursor.getColumnIndex("data"));
                if(dbNumber.length()>0){
                    dbNumber=urlEncode(dbNumber);
                    dbNumber = CallUtil.convertToE164(appContext,dbNumber);
                    sb.append(dbNumber);

                    // isLast decides the separator, so the last row ends the string without one.
                    if(!cursor.isLast()) {
                        sb.append(ContactSeparator);
                    }
                }
            }while(cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return sb.toString();
    }

    /**
     * Runs only when searchedNumber is exactly "val-contact-update". It moves state 2 rows to
     * state 1, takes the first number returned by VMUtilsImp.getUsers for the message, and flags
     * that number's rows and names. It then deletes state 3 rows and removes names with no number
     * left.
     */
    public static void updateLocalDB(Context context, String message, String searchedNumber){
    	DBWrapper dbWrapper = DBWrapper.getInstance(context);
    	// Holds the _id of the last state 2 row promoted below. It stays 0 when there were none,
    	// which disables the reset in the no-match branch.
    	long dStatusUpdateId = 0;

    	if(searchedNumber.equals("val-contact-update")){
    		Cursor cursor = dbWrapper.query("contact_numbers", new String[]{"_id"}, "state = ?", new String[]{"2"}, null);
    		if(cursor != null && cursor.moveToFirst()){
    			Logger.i("Total numbers whose status = added ::" + cursor.getCount());
    			ArrayList<ContentValues> lsToUpdate = new ArrayList<ContentValues>();
    			do {
    				dStatusUpdateId = cursor.getLong(cursor.getColumnIndex("_id"));
    				ContentValues val = new ContentValues();
    				val.put(ContactsContract.Data._ID,dStatusUpdateId);
    				val.put("state",1);
    				lsToUpdate.add(val);
    			}while(cursor.moveToNext());
    			Logger.i("Marked all added numbers to synced");

    			// All promotions go in one updateInDB call keyed on _id.
    			long updatedRows = dbWrapper.updateInDB("contact_numbers", lsToUpdate, ContactsContract.CommonDataKinds.Phone._ID);
    			Logger.i("Total rows which can effect: "+updatedRows);
    		}
    		if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

    		String number = VMUtilsImp.getUsers(context,message);
    		if(number != null){
    			// Only the entry before the first comma is used, and a leading '+' is dropped.
    			// "+4412,+4413" becomes "4412", the form stored in data_e164.
    			if(number.contains(",")){
    				number = number.substring(0,number.indexOf(","));
        		}
        		if(number.startsWith("+")){
        			number = number.substring(1);
        		}

        		// IN with one placeholder matches data_e164 equal to that single value. Several
        		// rows can match when the same number is stored for more than one contact.
        		Cursor numberCursor = dbWrapper.query("contact_numbers", null, "data_e164 IN (?)", new String[]{number}, null);
	    		if(numberCursor!= null && numberCursor.moveToFirst()){

	    			// Row and name updates run inside DBWrapper transactions, so many updates are
	    			// grouped instead of each committing alone.
	    			dbWrapper.beginTransaction();
	    			int batchCount = 0;
	    			try{
		    			do{
		    				String where = null;
		    				String[] params = null;

		    				where = ContactsContract.CommonDataKinds.Phone._ID + "=?";
		    				params = new String[] { numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))};

		    				ContentValues val = new ContentValues();
		    				val.put("state", 1);
		    				val.put("data11", 1);
		    				dbWrapper.updateInDB("contact_numbers", val, where, params);
		    				batchCount++;

		    				// data_contact_id links the number to contact_names.name_contact_id,
		    				// so the contact's name row is flagged as well.
		    				long contactId = numberCursor.getLong(numberCursor.getColumnIndex("data_contact_id"));
		    				where = "name_contact_id=?";
		    				params = new String[] { contactId + ""};

		    				ContentValues val1 = new ContentValues();
		    				val1.put("zaldatia", 1);
		    				dbWrapper.updateInDB("contact_names", val1, where, params);

		    				// After TRANSACTION_THRESHOLD rows, the current transaction is closed
		    				// through setTransaction and endTransaction and a new one is begun, so
		    				// each transaction holds at most that many rows.
		    				if(batchCount >= Splash.TRANSACTION_THRESHOLD){
		    					dbWrapper.setTransaction();
		    					dbWrapper.endTransaction();
		    					dbWrapper.beginTransaction();
		    					batchCount = 0;
		    				}
		    			}while (numberCursor.moveToNext());

		    			// Completes the last partial transaction. The finally block ends the
		    			// transaction even when an exception stops the loop.
		    			if(dbWrapper.isInTransaction()){
			    			dbWrapper.setTransaction();
		    			}
	    			}catch(Exception e){
	    				
	    			}finally{
	    				dbWrapper.endTransaction();
	    			}
	    		}
	    		else{

    				// When the reported user matches no stored number, the contact of the last
    				// promoted number has its zaldatia flag reset to 0.
    				if(dStatusUpdateId != 0){
    					// dStatusUpdateId is a long read from the table, so it is concatenated
    					// directly. The join yields the name row linked to that number.
    					String statusUpdateIdNameCursor = "select name_contact_id from contact_names left join contact_numbers"
    							+ " on name_contact_id = data_contact_id"
    							+ " where contact_numbers._id"
    							+ " = " + dStatusUpdateId;
    					Cursor statusUpdateNameCursor = dbWrapper.executeRawQuery(statusUpdateIdNameCursor);
    					if(statusUpdateNameCursor != null && statusUpdateNameCursor.moveToFirst()) {
                            String where = null;
                            String[] params = null;

                            where = "name_contact_id=?";
                            params = new String[]{statusUpdateNameCursor.getString(statusUpdateNameCursor.getColumnIndex("name_contact_id"))};

                            ContentValues val = new ContentValues();
                            val.put("zaldatia", 0);
                            dbWrapper.updateInDB("contact_names", val, where, params);
                        }
                        if(statusUpdateNameCursor != null) {
                            statusUpdateNameCursor.close();
                        }
    					
    				}
    				
				}
	    		if(numberCursor != null && !numberCursor.isClosed()) {
	    			numberCursor.close();
	    		}
	    		// Runs only when getUsers returned a number; rows in state 3 are removed for good
	    		// here.
	    		int deleted = dbWrapper.deleteRows("contact_numbers", "state=?", new String[]{3+""});
	    		Logger.i("Deleted From data:"+deleted);
				//Lets delete all entries from contact_names which do not exist in data
	    		String numbersWithNoNameQuery = "select name_contact_id from contact_names left join contact_numbers on name_contact_id = data_contact_id where data_contact_id is null";
	    		// A left join with no matching number leaves data_contact_id null. This selects
	    		// names whose contact has no rows left in contact_numbers.
	    		Cursor lorphanCursor = dbWrapper.executeRawQuery(numbersWithNoNameQuery);
				if(lorphanCursor!=null && lorphanCursor.moveToFirst()) {
					StringBuilder builder=new StringBuilder();
					do {
						long l = lorphanCursor.getLong(lorphanCursor.getColumnIndex("name_contact_id"));
						builder.append(l);
						if(!lorphanCursor.isLast()) {
							builder.append(",");
						}

					}while (lorphanCursor.moveToNext());


					// deleteQuery is only logged. The delete itself goes through deleteRows, with
					// the same comma-joined id list as its where clause and no args.
					String deleteQuery="delete from contact_names where name_contact_id in ("+builder.toString()+")";
					Logger.i("Raw Query for delete::");
					Logger.i(deleteQuery);

					deleted = dbWrapper.deleteRows("contact_names", "name_contact_id in ("+builder.toString()+")",null);
					Logger.i("Deleted from names: "+deleted);

				}
				if(lorphanCursor!=null && !lorphanCursor.isClosed()) {
                    lorphanCursor.close();
                }
    		}

    	}
    }

    /**
     * Reconciles contact_numbers with device Phone rows keyed by data _ID. A changed number gets a
     * new state 2 row while the old one is marked state 3, unseen device numbers are added in
     * state 2, and local rows with no device row go to state 3. When the local table is empty,
     * every device number is inserted in state 2.
     */
    public static void updateLocalDBNumbersFromNative(Context context) {
        Context appContext = Zaldatia.context;
        if (appContext == null) {
            appContext = context;
        }
        DBWrapper dbWrapper=DBWrapper.getInstance(appContext);
        String where = null;
        String[] args=null;
        // Maps local data_id to number. Entries are removed as device rows match, so what remains
        // at the end has no device row.
        HashMap<Long,String> hmNumbers=new HashMap<>();
        String[] projection=new String[] {"data_id", "data"};
        Cursor cursor = dbWrapper.query("contact_numbers", projection,where, args, null);
        if(cursor!=null && cursor.moveToFirst()) {
            do {
                long num_id=cursor.getLong(cursor.getColumnIndex("data_id"));
                String num=cursor.getString(cursor.getColumnIndex("data"));
                hmNumbers.put(num_id,num);
            }while(cursor.moveToNext());
            cursor.close();
            Logger.i("total numbers in hashmap:"+hmNumbers.size());
            // we have the localDNumbers in map
            String[] columns=new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
            where = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?";
            args=new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            // Phone rows are read from Data.CONTENT_URI with a MIMETYPE filter. Phone._ID and
            // Data._ID are the same column, so id, data_id and the map key all refer to one data
            // row.
            cursor=appContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,columns,where,args,null);

            String added_numbers="";
            if(cursor!=null && cursor.moveToFirst()){
                ArrayList<ContentValues> lsAdded=new ArrayList<>();
                ArrayList<ContentValues> lsDeleted=new ArrayList<>();
                do{
                    long id=cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    String num=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Dashes are removed before comparing, which is the form stored in data, so
                    // "555-1234" against a stored "5551234" counts as unchanged.
                    num = ZaldatiaUtil.excludeDashesFromNumber(num);
                    if(hmNumbers.containsKey(id)){
                        //Number exits for this contact
                        String existing=hmNumbers.get(id);
                        // A number cleared to empty on the device is not treated as an edit. Its
                        // id is still removed from the map, so the old local row keeps its current
                        // state.
                        if(!num.equals(existing) && !num.isEmpty()){
                            Logger.i("New number found in edit scenario:"+num);
                            Logger.i("Number to be deleted in edit scenario:"+existing);
                            if(num==null || num.isEmpty()){
                                continue;
                            }
                            long data_id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                            Logger.i("data_id="+data_id);
                            Logger.i("hashmap id="+id);
                            long contact_id=cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                            int phone_type=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            ContentValues val=new ContentValues();

                            val.put("data_contact_id",contact_id);
                            String phoneE164 = CallUtil.convertToE164(context,num);
                            if (phoneE164.startsWith("+")) {
                            	phoneE164 = phoneE164.substring(1);
                            }
                            // data_e164 is stored without '+', so "+445551" becomes "445551", the
                            // form updateLocalDB searches for.
                            val.put("data_e164", phoneE164);
                            val.put("data",num);
                            val.put("data2",phone_type);
                            val.put("data_id",data_id);
                            // state 2 with data11 0 and blank data3 to data15 means the
                            // replacement row starts with no registration flag and no rate values.
                            val.put("state", 2);
                            val.put("data11", 0);
                            val.put("data3", "");
                            val.put("data4", "");
                            val.put("data5", "");
                            val.put("data6", "");
                            val.put("data7", "");
                            val.put("data8", "");
                            val.put("data9", "");
                            val.put("data10", "");
                            val.put("data12", "");
                            val.put("data13", "");
                            val.put("data14", "");
                            val.put("data15", "");

                            added_numbers+=num+" | ";
                            lsAdded.add(val);

                            // The old number keeps the same data_id and is marked state 3 through
                            // the update below.
                            ContentValues val1 = new ContentValues();
                            val1.put("data_id", data_id);
                            val1.put("data", existing);
                            val1.put("state", 3);
                            lsDeleted.add(val1);
                        }
                        // Removing matched ids leaves only local numbers that are missing on the
                        // device.
                        hmNumbers.remove(id);
                    }//Number exists in native db but not in local db
                    else{
                        Logger.i("New number found to be added in db and server:" + num);
                        // Empty numbers and numbers starting with "++" are not added. continue in
                        // a do-while jumps to moveToNext, so the loop still advances.
                        if(num==null || num.isEmpty() || num.startsWith("++")){
                            continue;
                        }
                        long contact_id=cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        int phone_type=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        ContentValues val=new ContentValues();
                        val.put("data_contact_id", contact_id);
                        val.put("data", num);
                        String phoneE164 = CallUtil.convertToE164(context,num);
                        if (phoneE164.startsWith("+")) {
                        	phoneE164 = phoneE164.substring(1);
                        }
                        val.put("data_e164", phoneE164);
                        val.put("data2",phone_type);
                        val.put("data_id",id);
                        val.put("state", 2);
                        val.put("data11", 0);
                        val.put("data3", "");
                        val.put("data4", "");
                        val.put("data5", "");
                        val.put("data6", "");
                        val.put("data7", "");
                        val.put("data8", "");
                        val.put("data9", "");
                        val.put("data10", "");
                        val.put("data12", "");
                        val.put("data13", "");
                        val.put("data14", "");
                        val.put("data15", "");
                        added_numbers+=num+" | ";
                        lsAdded.add(val);
                    }
                }while(cursor.moveToNext());
                cursor.close();
                // Leftover ids belong to device rows that no longer exist; each is marked state 3,
                // and updateLocalDB deletes it later.
                if(hmNumbers.size()>0){
                    Iterator<Long> iterator=hmNumbers.keySet().iterator();
                    while(iterator.hasNext()){
                        long id =iterator.next();
                        String num=hmNumbers.get(id);
                        ContentValues val=new ContentValues();
                        val.put("data_id",id);
                        val.put("data",num);
                        val.put("state",3);
                        lsDeleted.add(val);
                    }
                }
                Logger.i("Marking deleted numbers to be deleted in db");

                where="data_id" ;
                // Deletions are applied before inserts, so the state 3 update keyed on data_id
                // reaches the old row before the edited number's new row, which has the same
                // data_id, exists.
                dbWrapper.updateInDB("contact_numbers", lsDeleted, where);

                Logger.i("Adding new numbers in local db ::"+added_numbers);
                int count = dbWrapper.getRowsCount("contact_numbers");
                Logger.i("Count before inserting new:"+count);
                dbWrapper.insertInDB("contact_numbers", lsAdded);
                Logger.i("New numbers added in local db");
                count = dbWrapper.getRowsCount("contact_numbers");
                Logger.i("Count after inserting new:"+count);
            }
            else{
                // With no device Phone rows at all, every local number is marked state 3.
                if(cursor!=null) {
                    cursor.close();
                }
                ArrayList<ContentValues> lsDeleted=new ArrayList<>();
                if(hmNumbers.size()>0){
                    Iterator<Long> iterator=hmNumbers.keySet().iterator();
                    while(iterator.hasNext()){
                        long id =iterator.next();
                        String num=hmNumbers.get(id);
                        ContentValues val=new ContentValues();
                        val.put("data_id",id);
                        val.put("data",num);
                        val.put("state",3);
                        lsDeleted.add(val);
                    }
                }
                Logger.i("Marking deleted numbers to be deleted in db");

                where="data_id" ;
                dbWrapper.updateInDB("contact_numbers", lsDeleted, where);
            }
        }// This is the case where the first sync has not been completed
        else {
            // Reached when contact_numbers has no rows. Every device Phone row is inserted in
            // state 2, with no edit or deletion checks.
            String[] columns=new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
            where = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?";
            args=new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            cursor.close();
            cursor=appContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,columns,where,args,null);

            String added_numbers="";
            if(cursor!=null && cursor.moveToFirst()){
                ArrayList<ContentValues> lsAdded=new ArrayList<>();
                do{
                    long id=cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    String num=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    num = ZaldatiaUtil.excludeDashesFromNumber(num);
                    Logger.i("New number found to be added in db and server:" + num);
                    // Empty numbers are skipped; continue moves on through the loop condition.
                    if(num==null || num.isEmpty()){
                        continue;
                    }
                    long contact_id=cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    int phone_type=cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                    ContentValues val=new ContentValues();
                    val.put("data_contact_id", contact_id);
                    val.put("data", num);
                    String phoneE164 = CallUtil.convertToE164(context,num);
                    if (phoneE164.startsWith("+")) {
                    	phoneE164 = phoneE164.substring(1);
                    }
                    val.put("data_e164", phoneE164);
                    val.put("data_id",id);
                    val.put("state", 2);
                    val.put("data11", 0);
                    val.put("data2",phone_type);
                    val.put("data3", "");
                    val.put("data4", "");
                    val.put("data5", "");
                    val.put("data6", "");
                    val.put("data7", "");
                    val.put("data8", "");
                    val.put("data9", "");
                    val.put("data10", "");
                    val.put("data12", "");
                    val.put("data13", "");
                    val.put("data14", "");
                    val.put("data15", "");
                    added_numbers+=num+" | ";
                    lsAdded.add(val);
                }while(cursor.moveToNext());
                cursor.close();
                Logger.i("Adding new numbers in local db ::"+added_numbers);
                int count = dbWrapper.getRowsCount("contact_numbers");
                Logger.i("Count before inserting new:"+count);
                // All new rows go in one insertInDB call; the counts before and after are only
                // logged.
                dbWrapper.insertInDB("contact_numbers", lsAdded);
                Logger.i("New numbers added in local db");
                count = dbWrapper.getRowsCount("contact_numbers");
                Logger.i("Count after inserting new:"+count);
            }
            else if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Reconciles contact_names with device contacts that have a phone number, keyed by contact
     * _ID. Renamed contacts are updated, new ones are added with zaldatia and is_favourite set to 0,
     * and local names with no device contact are deleted.
     */
    public static void updateLocalDBNamesFromNative(Context context) {
        // Prefers the application-wide context for both the database and the provider query.
        if (Zaldatia.context != null) {
            context = Zaldatia.context;
        }
        String where = null;
        String[] args=null;
        HashMap<Long,String> hmNames=new HashMap<>();
        DBWrapper dbWrapper=DBWrapper.getInstance(context);
        String[] projection=new String[] {"name_contact_id", "name"};
        // Maps local names by name_contact_id. Matched entries are removed, so leftovers mark
        // names whose device contact is gone.
        Cursor cursor = dbWrapper.query("contact_names", projection,where, args, null);
        if(cursor!=null && cursor.moveToFirst()) {
            do {
                long name_id=cursor.getLong(cursor.getColumnIndex("name_contact_id"));
                String name=cursor.getString(cursor.getColumnIndex("name"));
                hmNames.put(name_id,name);
            }while(cursor.moveToNext());
            cursor.close();

            // we have the local names in map
            String[] columns=new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone._ID };
            where = ContactsContract.Contacts.HAS_PHONE_NUMBER + "!=?";
            // HAS_PHONE_NUMBER != 0 keeps only contacts with at least one number.
            // Phone.DISPLAY_NAME and Phone._ID hold the same column names as the Contacts
            // constants the loop reads.
            args=new String[]{"0"};
            cursor=context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,columns,where,args,null);

            if(cursor!=null && cursor.moveToFirst()){
                ArrayList<ContentValues> lsAdded=new ArrayList<>();
                ArrayList<ContentValues> lsUpdated=new ArrayList<>();
                do{
                    long id=cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if(hmNames.containsKey(id)){
                        String existing=hmNames.get(id);
                        // Only a changed name is updated. zaldatia and is_favourite keep their
                        // current values, because the update carries only the name and the key.
                        if(!name.equals(existing)){
                            long name_id=cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                            ContentValues val=new ContentValues();
                            val.put("name",name);
                            val.put("name_contact_id",name_id);
                            lsUpdated.add(val);
                        }
                        hmNames.remove(id);
                    }else{
                        long name_id=cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        ContentValues val=new ContentValues();
                        val.put("name_contact_id",name_id);
                        val.put("name",name);
                        val.put("zaldatia",0);
                        val.put("is_favourite",0);
                        lsAdded.add(val);

                    }
                }while(cursor.moveToNext());
                cursor.close();
                // New names are inserted with zaldatia 0 and is_favourite 0, and renames are then
                // applied keyed on name_contact_id.
                dbWrapper.insertInDB("contact_names", lsAdded);

                where="name_contact_id" ;
                dbWrapper.updateInDB("contact_names", lsUpdated, where);

                if(hmNames.size()>0){
                    Iterator<Long> iterator=hmNames.keySet().iterator();
                    ArrayList<ContentValues> lsDeleted=new ArrayList<>();
                    while(iterator.hasNext()){
                        ContentValues val=new ContentValues();
                        val.put("name_contact_id",iterator.next());
                        lsDeleted.add(val);
                    }
                    where="name_contact_id";
                    // Each leftover id becomes one ContentValues for deleteInDB, which deletes by
                    // name_contact_id.
                    dbWrapper.deleteInDB("contact_names", lsDeleted, where);
                }
            }
            else{
                // No device contact has a number, so every local name is deleted.
                if(cursor!=null) {
                    cursor.close();
                }
                if(hmNames.size()>0){
                    Iterator<Long> iterator=hmNames.keySet().iterator();
                    ArrayList<ContentValues> lsDeleted=new ArrayList<>();
                    while(iterator.hasNext()){
                        ContentValues val=new ContentValues();
                        val.put("name_contact_id",iterator.next());
                        lsDeleted.add(val);
                    }
                    where="name_contact_id";
                    dbWrapper.deleteInDB("contact_names", lsDeleted, where);
                }
            }
        }
        else {
            // Reached when contact_names is empty. Every device contact with a number is inserted
            // with both flags at 0.
            String[] columns=new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone._ID };
            where = ContactsContract.Contacts.HAS_PHONE_NUMBER + "!=?";
            args=new String[]{"0"};
            cursor.close();
            cursor=context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,columns,where,args,null);

            if(cursor!=null && cursor.moveToFirst()){
                ArrayList<ContentValues> lsAdded=new ArrayList<>();
                do {
                    cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    long name_id=cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    ContentValues val=new ContentValues();
                    val.put("name_contact_id",name_id);
                    val.put("name",name);
                    val.put("zaldatia",0);
                    val.put("is_favourite",0);
                    lsAdded.add(val);

                }while(cursor.moveToNext());
                cursor.close();
                dbWrapper.insertInDB("contact_names", lsAdded);

            }
            else if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the comma-separated name_contact_id values of local names whose zaldatia flag equals
     * the argument, or an empty string when none match.
     */
    public static String getContactsId(boolean isZaldatiaUser) {
        DBWrapper dbWrapper=DBWrapper.getInstance();
        // zaldatia is stored as 1 or 0. updateLocalDB sets it, and updateLocalDBNamesFromNative
        // starts it at 0.
        Cursor c=dbWrapper.query("contact_names",null, "zaldatia=?", new String[] {isZaldatiaUser?"1":"0"},null);
        StringBuilder sb=new StringBuilder();
        if(c!=null && c.moveToFirst()){
            do{
                 String id=c.getString(c.getColumnIndex("name_contact_id"));
                 sb.append(id);
                 // isLast decides the comma, so ids 4 and 9 give "4,9".
                 if(!c.isLast()){
                     sb.append(",");
                 }
            }while(c.moveToNext());
        }
        if(c!=null) {
            c.close();
        }
        return sb.toString();
    }
}
