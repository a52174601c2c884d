/*
 * Gives the app one shared gateway to its SQLite database, with batch and single-row writes,
 * generic queries, and lookups over the contact numbers, contact names and contact profile tables.
 * One lazily created instance holds the database helper, and each method asks that helper for the
 * writable database instead of keeping its own reference. The list-based insert, update and delete
 * methods commit after every TRANSACTION_THRESHOLD rows, so a long list runs as several
 * transactions and an error rolls back only the chunk in progress. The lookups work in sequence: a
 * number matched by suffix in contact_numbers yields data_contact_id, and getContactName uses that
 * id to read contact_names.name. A method that returns a Cursor leaves closing it to the caller.
 */
package com.landeto.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.landeto.app.Zaldatia;
import com.landeto.app.log.Logger;
import com.landeto.app.syncadapter.ContactsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DBWrapper {

    public static final int CURSOR_NEWLY = 7209;

    public static final int CURSOR_APP_ONLY = 7210;

    public static final int CURSOR_ALL = 7211;

    /**
     * This field is public and not final, so callers can change the chunk size. With 100, a list
     * of 250 rows commits after row 100, after row 200, and again at the end, which makes three
     * transactions.
     */
    public static int TRANSACTION_THRESHOLD = 100;

    public static long COPY_THRESHOLD = 60000;

    /**
     * volatile lets a thread that sees a non-null value in the unlocked first check also see a
     * fully built instance. The check is repeated inside the lock so two racing threads cannot
     * each create one.
     */
    private static volatile DBWrapper dbWrapper = null;

    private ZaldatiaDatabaseHelper dbHelper = null;

    private DBWrapper() {
        // The helper is built from whatever Zaldatia.context holds right now, so the context has
        // to be set before the first instance is made.
        dbHelper = new ZaldatiaDatabaseHelper(Zaldatia.context);
    }

    /**
     * This overload does not set the context, so it relies on Zaldatia.context already being
     * assigned. Once the instance exists, this call and getInstance(Context) both return that same
     * object.
     */
    public static DBWrapper getInstance() {
        if (dbWrapper == null) {
            synchronized (DBWrapper.class) {
                if (dbWrapper == null) {
                    dbWrapper = new DBWrapper();
                }
            }
        }
        return dbWrapper;
    }

    /**
     * Runs the SQL with bound arguments and returns the open cursor; the caller must close it.
     */
    public Cursor rawQuery(String query, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().rawQuery(query, selectionArgs);
    }

    /**
     * The context argument matters only on a call made while Zaldatia.context is still null. After
     * that, a different context passed here is ignored, and the existing instance is returned
     * unchanged.
     */
    public static DBWrapper getInstance(Context context) {

        // Records the context only when none is set yet, since the helper is built from
        // Zaldatia.context.
        if (Zaldatia.context == null)
            Zaldatia.context = context;

        if (dbWrapper == null) {
            synchronized (DBWrapper.class) {
                if (dbWrapper == null) {
                    dbWrapper = new DBWrapper();
                }
            }
        }
        return dbWrapper;
    }

    /**
     * Every exception is printed and swallowed, including one thrown when getExternalFilesDir
     * returns null, so the caller gets no sign of failure. The method also does nothing when the
     * folder is not writable or the database file does not exist.
     */
    public void exportDatabse(String databaseName) {
        try {
            // The app's own folder on external storage, which other apps cannot read.
            File sd = Zaldatia.context.getExternalFilesDir(null);
            File data = Environment.getDataDirectory();
            if (sd.canWrite()) {
                // The database path is built under the data directory for this package, and the
                // copy goes to the app's external files folder under the same file name.
                String currentDBPath = "//data//com.landeto.app//databases//" + databaseName;
                String backupDBPath = databaseName;
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);
                if (currentDB.exists()) {
                    FileChannel src = null;
                    FileChannel dst = null;
                    try {
                        src = new FileInputStream(currentDB)
                                .getChannel();
                        // FileOutputStream truncates any earlier backup with the same name, so the
                        // copy replaces it instead of appending.
                        dst = new FileOutputStream(backupDB)
                                .getChannel();
                        // Copies src.size() bytes starting at position 0, which is the whole
                        // database file as it exists at this moment.
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        // The nested finally makes sure dst is closed even if closing src throws.
                        try {
                            if (src != null) {
                                src.close();
                            }
                        } finally {
                            if (dst != null) {
                                dst.close();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Insert into data base.
     *
     * @param table
     * @param list
     *            the list
     * @return the long
     */
    public long insertInDB(String table, ArrayList<ContentValues> list) {
        // Returns the row id of the last insert, or -1 if an exception escapes. db.insert reports
        // a failed row by returning -1 rather than throwing, so the loop goes on after that row.
        // An empty list commits an empty transaction and returns 0.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long ret = 0;
        int size = list.size();
        db.beginTransaction();
        int inserted = 0;
        try {
            for (int i = 0; i < size; i++) {
                ret = db.insert(table, null, list.get(i));
                inserted++;
                // After each full chunk, this commits the rows so far and opens a new transaction.
                // If a later row throws, the chunks already committed stay in the table.
                if (inserted >= TRANSACTION_THRESHOLD) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    inserted = 0;
                }
            }
            // Marks the last partial chunk as successful so the endTransaction in finally commits
            // it. When an exception skips this line, that chunk is rolled back instead.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ret = -1;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Insert into data base.
     *
     * @param table
     * @param val
     *            the val
     * @return the long
     */
    public long insertInDB(String table, ContentValues val) {
        // Runs as a single statement with no explicit transaction and returns -1 if SQLite rejects
        // the row.
        long ret = dbHelper.getWritableDatabase().insert(table, null, val);
        return ret;
    }

    /**
     * Update in data base.
     *
     * @param table
     * @param val
     *            the val
     * @return the int
     */
    public int updateInDB(String table, ContentValues val, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns how many rows matched whereClause and were changed; a null whereClause updates
        // every row.
        int retVal = db.update(table, val, whereClause, whereArgs);
        return retVal;
    }

    /**
     * Update in data base.
     *
     * @param table
     * @param list
     *            the list
     * @return the long
     */
    public long updateInDB(String table, ArrayList<ContentValues> list, String whereCol) {
        // Each ContentValues in the list has to hold whereCol as a number; the other entries are
        // the columns to set. For example, with whereCol "_id" and {_id=5, seen=1}, this runs
        // UPDATE ... SET seen=1 WHERE _id=?, binding "5". If the key is missing, getAsLong returns
        // null and unboxing it throws, so the method returns -1. Otherwise the result is the
        // affected-row count of the last update only.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long ret = 0;
        int size = list.size();
        db.beginTransaction();
        int inserted = 0;
        try {
            long id = 0;
            ContentValues val = null;
            String args[] = new String[1];
            for (int i = 0; i < size; i++) {
                val = list.get(i);
                id = val.getAsLong(whereCol);
                args[0] = "" + id;
                // Takes the key out of the map so it is not also written as a column value. This
                // changes the caller's ContentValues objects.
                val.remove(whereCol);
                ret = db.update(table, val, whereCol + "=?", args);
                inserted++;
                if (inserted >= TRANSACTION_THRESHOLD) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    inserted = 0;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ret = -1;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Delete from data base.
     *
     * @param table
     * @param list
     *            the list
     * @return the long
     */
    public long deleteInDB(String table, ArrayList<ContentValues> list, String whereCol) {
        // Uses only the whereCol entry from each ContentValues; every other entry is ignored, and
        // the key is still removed from the caller's map. The result is the number of rows removed
        // by the last delete, or -1 after an exception.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long ret = 0;
        int size = list.size();
        db.beginTransaction();
        int deleted = 0;
        try {
            long id = 0;
            ContentValues val = null;
            String args[] = new String[1];
            for (int i = 0; i < size; i++) {
                val = list.get(i);
                id = val.getAsLong(whereCol);
                args[0] = "" + id;
                val.remove(whereCol);
                ret = db.delete(table, whereCol + "=?", args);
                deleted++;
                if (deleted >= TRANSACTION_THRESHOLD) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                    deleted = 0;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ret = -1;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Begin transaction.
     */
    public void beginTransaction() {
        // These four methods let a caller group its own writes: beginTransaction, then
        // setTransaction to mark success, then endTransaction. Without setTransaction,
        // endTransaction rolls the work back. They act on the one shared database, so calls from
        // different threads mix together.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * End transaction.
     */
    public void endTransaction() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.endTransaction();
    }

    /**
     * Sets the transaction.
     */
    public void setTransaction() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.setTransactionSuccessful();
    }

    /**
     * Checks if is in transaction.
     *
     * @return true, if is in transaction
     */
    public boolean isInTransaction() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.inTransaction();
    }


    public int getRowsCount(String table) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Reads every column of every row only to count them; the cursor is closed before
        // returning.
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Clear data.
     */
    public void clearAllDB() {
        // Empties contact_numbers and contact_names only. The two deletes run separately without a
        // transaction, so if the second one fails, the first has still happened.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleted = db.delete(DBUtility.TABLE_NAME_CONTACT_DATA, null, null);
        Logger.i("Deleted from Data::" + deleted);
        deleted = db.delete(DBUtility.TABLE_NAME_CONTACT_NAMES, null, null);
        Logger.i("Deleted from Names::" + deleted);
    }

    public void clearTable(String table) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleted = db.delete(table, null, null);
        Logger.i("Deleted from table::" + deleted);
    }

    /**
     * Initialize db.
     */
    public void initializeDB() {
        // A null where clause makes each update touch every row. contact_names gets zaldatia and
        // is_favourite set to 0, and contact_numbers gets data11 and state set to 0.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues val = new ContentValues();
        val.put("zaldatia", 0);
        val.put("is_favourite", 0);
        int updated = db.update(DBUtility.TABLE_NAME_CONTACT_NAMES, val, null, null);
        Logger.i("Initialized contact_names rows: " + updated);
        val = new ContentValues();
        val.put("data11", 0);
        val.put("state", 0);
        updated = db.update(DBUtility.TABLE_NAME_CONTACT_DATA, val, null, null);
        Logger.i("Initialized contact_numbers rows: " + updated);
    }

    /**
     * Simple Query
     *
     * @param table
     * @param projection
     * @param selection
     * @param order
     * @return the cursor
     */
    public Cursor query(String table, String[] projection, String selection, String[] args,
            String order) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Group-by and having are passed as null, so this returns plain filtered and sorted rows;
        // the caller closes the cursor.
        Cursor cursor = db.query(table, projection, selection, args, null, null, order);
        return cursor;
    }

    /**
     * Simple Query
     *
     * @param table
     * @param projection
     * @param selection
     * @param order
     * @return the cursor
     */
    public Cursor query(String table, String[] projection, String selection, String[] args,
            String order, String groupby) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Same as the five-argument query, but groupby goes into the group-by slot.
        Cursor cursor = db.query(table, projection, selection, args, groupby, null, order);
        return cursor;
    }

    /**
     * Collects All Numbers on one shot
     *
     * @param separator
     * @return String
     */
    public String getAllNumbers(String separator) {
        // The result begins with "#" whenever the table has rows, followed by each URL-encoded
        // data value, with separator between values. Two rows and "," give "#" + enc(first) + ","
        // + enc(second). An empty table gives "".
        StringBuilder numbers = new StringBuilder();
        String number = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(DBUtility.TABLE_NAME_CONTACT_DATA, null, null, null, null, null,
                null);
        if (cursor != null && cursor.getCount() > 0) {
            numbers.append("#");
        }
        if (cursor != null && cursor.moveToFirst()) {
            do {
                number = cursor.getString(cursor.getColumnIndex("data"));
                number = ContactsManager.urlEncode(number);
                numbers.append(number);
                // Adding the separator only when the row is not the last one avoids a trailing
                // separator.
                if (!cursor.isLast()) {
                    numbers.append(separator);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return numbers.toString();
    }

    public int getContactIDFromData(String number) {
        int contactID = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The leading "%" makes this a suffix match, so "5551234" also matches a stored
        // "+15551234". Only the first matching row is read, and since there is no ORDER BY, which
        // row comes first is up to SQLite. The result is -1 when nothing matches.
        Cursor cursor = db.query(DBUtility.TABLE_NAME_CONTACT_DATA, new String[] {
                "data_contact_id"
        }, "data LIKE ?", new String[] {
                "%" + number
        }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            contactID = cursor.getInt(cursor.getColumnIndex("data_contact_id"));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return contactID;
    }

    /**
     * Deletes the matching rows
     *
     * @param where
     * @param args
     * @return int
     */
    public int deleteRows(String table, String where, String[] args) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = db.delete(table, where, args);
        return rows;
    }

    /**
     * Each value is wrapped in single quotes and the values are joined with separator, so 3 and 7
     * with "," give "'3','7'". A null column value comes out as 'null', and an empty table gives
     * "".
     */
    public String getValues(String table, String column, String separator) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(table, new String[] {
                column
        }, null, null, null, null, null);
        StringBuilder builder = new StringBuilder();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex(column));
                builder.append("'" + id + "'");
                if (!cursor.isLast()) {
                    builder.append(separator);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return builder.toString();
    }

    public Cursor executeRawQuery(String rawQuery) {
        // Runs the SQL with no bound arguments; the caller must close the returned cursor.
        Cursor cursor = dbHelper.getWritableDatabase().rawQuery(rawQuery, null);
        return cursor;
    }

    public Cursor getCursor(String table, String[] projection) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(table, projection, null, null, null, null, null);
        return cursor;
    }

    /**
     * Check the table and get the contact name from the database
     *
     * @param number
     * @return
     */
    public String getContactName(String number, long lcontactID, boolean useNumber) {
        // When useNumber is true, a number found in contact_numbers replaces lcontactID; if no
        // number matches, lcontactID is used as the fallback id. The result is "" when useNumber
        // is true and the number is blank, or when no contact_names row has that id.
        String name = "";
        String contactID = "";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        contactID = "" + lcontactID;
        if (useNumber) {
            if (number == null || number.length() == 0 || number.trim().length() == 0) {
                return "";
            }
            // Removes the first three characters, so "+441234567" becomes "1234567" and then the
            // suffix pattern "%1234567".
            if (number.startsWith("+") || number.startsWith("00")) {
                number = number.substring(3);
            }
            number = "%" + number;
            Logger.i("getContactName:" + number);
            Cursor cursor = db.query(DBUtility.TABLE_NAME_CONTACT_DATA, new String[] {
                    "data_contact_id"
            }, "data LIKE ?", new String[] {
                    number
            }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contactID = cursor.getString(cursor.getColumnIndex("data_contact_id"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (contactID.length() == 0) {
            name = null;
        } else {
            // Reads only the first contact_names row whose name_contact_id equals the id, so if
            // several rows share that id, the extra rows are never read.
            Cursor cursor = db.query(DBUtility.TABLE_NAME_CONTACT_NAMES, new String[] {
                    "name"
            }, "name_contact_id=?", new String[] {
                    contactID
            }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return name;
    }

    public boolean isValueExist(String tableName, String colName, String colValue) {
        boolean status = false;
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The table and column names go straight into the SQL text and only the value is bound, so
        // both names must be real identifiers.
        String query = "select count(*) from " + tableName + " where " + colName
                + "=?";
        Cursor cursor = db.rawQuery(query, new String[] {
                colValue
        });

        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        if (count > 0) {
            status = true;
        }

        return status;
    }

    public String getLastUpdatedTime(String jid) {
        String LUT = "";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The jid is compared exactly, not by suffix, so it must be written the same way as the
        // stored profile_contact_jid. The result is "" when there is no match.
        Cursor cursor = db.query(DBUtility.TABLE_NAME_CONTACT_PROFILES, new String[] {
                "profile_lut"
        }, "profile_contact_jid=?", new String[] {
                jid
        }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            LUT = cursor.getString(cursor.getColumnIndex("profile_lut"));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return LUT;
    }

    public int getContactDataIDFromData(String number) {
        int contactDataID = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Runs the same suffix query as getContactIDFromData and likewise returns data_contact_id,
        // or -1 when nothing matches.
        Cursor cursor = db.query(DBUtility.TABLE_NAME_CONTACT_DATA, new String[] {
                "data_contact_id"
        }, "data LIKE ?", new String[] {
                "%" + number
        }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            contactDataID = cursor.getInt(cursor.getColumnIndex("data_contact_id"));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return contactDataID;
    }

    public String getContactLUTandID(String jid) {
        // JID is expected with + sign
        String contactID = "-1";
        String status = "-1";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Adds a leading "+" when it is missing, so "4412" and "+4412" find the same profile.
        if (!jid.startsWith("+")) {
            jid = "+" + jid;
        }
        Cursor c = db.query(DBUtility.TABLE_NAME_CONTACT_PROFILES, new String[] {
                "profile_lut",
                "profile_contact_id"
        }, "profile_contact_jid=?", new String[] {
                jid
        }, null, null, null);
        if (c != null && c.moveToFirst()) {
            status = c.getString(c.getColumnIndex("profile_lut"));
            contactID = c.getString(c.getColumnIndex("profile_contact_id"));
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        // Returns the two values joined with "|", for example "lut|42", or "-1|-1" when no profile
        // matches.
        return status + "|" + contactID;
    }

    /**
     * Logs id, jid and status of every stored contact profile.
     */
    public void dumpStatuses() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(DBUtility.TABLE_NAME_CONTACT_PROFILES, null, null, null, null, null, null);
        // Reads the columns by name, so renaming profile_contact_id, profile_status or
        // profile_contact_jid in the schema makes getColumnIndex return -1 here.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String contactID = cursor.getString(cursor.getColumnIndex("profile_contact_id"));
                String contactStatus = cursor.getString(cursor.getColumnIndex("profile_status"));
                String contactJID = cursor.getString(cursor.getColumnIndex("profile_contact_jid"));
                Logger.i(contactID + "|" + contactJID + "|" + contactStatus);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

}
