/*
 * Holds the database file name, the schema version numbers, the table names and the CREATE TABLE
 * statements for the six app tables. Each statement uses IF NOT EXISTS, so running it against a
 * database that already has the table leaves that table and its rows as they are. DBWrapper refers
 * to tables through the name constants here and to columns by the literal names written in these
 * statements, so renaming a column means changing both places.
 */
package com.landeto.app.data.db;

public class DBUtility {

    public static final String DATABASE_NAME = "mobiworldapp.db";

    public static final int DATABASE_VERSION = 6;

    public static final int DATABASE_VERSION_CONTACT_PROFILES = 7;

    /**
     * Each table-name constant has to match the name written inside its CREATE TABLE string,
     * because queries use the constant while the table is created from the literal SQL text.
     */
    public static final String TABLE_NAME_CONTACT_DATA = "contact_numbers";

    public static final String TABLE_NAME_CALL_HISTORY = "call_history";

    public static final String TABLE_NAME_MESSAGE_INFO = "message_info";

    public static final String TABLE_NAME_CONTACT_PROFILES = "contact_profiles";

    public static final String TABLE_NAME_MESSAGE_HISTORY = "message_history";

    public static final String TABLE_NAME_CONTACT_NAMES = "contact_names";

    /**
     * Every column except _id is NOT NULL, so an insert must supply all nine of the other columns
     * or SQLite rejects the row.
     */
    public static final String CREATE_TABLE_CALL_HISTORY = "CREATE TABLE IF NOT EXISTS call_history ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "name TEXT NOT NULL,"
            + "number TEXT NOT NULL,"
            + "dialed TEXT NOT NULL,"
            + "contact_id LONG NOT NULL,"
            + "direction INTEGER NOT NULL,"
            + "duration LONG NOT NULL,"
            + "call_info TEXT NOT NULL,"
            + "seen BOOLEAN NOT NULL,"
            + "date LONG NOT NULL);";

    /**
     * contact_name is the only nullable column here, and this table's _id is the value that
     * message_history.message_id points to.
     */
    public static final String CREATE_TABLE_MESSAGE_INFO = "CREATE TABLE IF NOT EXISTS message_info ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "contact_name TEXT,"
            + "contact_number TEXT NOT NULL,"
            + "dialed_number TEXT NOT NULL,"
            + "unread_count INTEGER NOT NULL,"
            + "seen BOOLEAN NOT NULL,"
            + "last_update LONG NOT NULL,"
            + "type_messageinfo INTEGER NOT NULL,"
            + "contact_id LONG NOT NULL,"
            + "creation_date LONG NOT NULL,"
            + "is_groupmsg BOOLEAN NOT NULL);";

    /**
     * file_state falls back to 0 when an insert leaves it out; every other column must be given.
     * SQLite checks the message_id foreign key only when foreign-key enforcement is on for the
     * connection.
     */
    public static final String CREATE_TABLE_MESSAGE_HISTORY = "CREATE TABLE IF NOT EXISTS message_history ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "message_id INTEGER NOT NULL,"
            + "message_heading TEXT NOT NULL,"
            + "message_text TEXT NOT NULL,"
            + "type BOOLEAN NOT NULL,"
            + "direction BOOLEAN NOT NULL,"
            + "message_link TEXT NOT NULL,"
            + "date_created LONG NOT NULL,"
            + "packet_id TEXT NOT NULL,"
            + "file_state integer default('0'),"
            + "date_updated LONG NOT NULL,"
            + "delivery_seen INTEGER NOT NULL,"
            + "message_text_type INTEGER NOT NULL,"
            + "groupmsg_from TEXT NOT NULL,"
            + "FOREIGN KEY(message_id) REFERENCES message_info(_id));";

    /**
     * Because profile_contact_jid is UNIQUE, a second insert with the same jid fails; DBWrapper
     * finds a profile by exact match on this column.
     */
    public static final String CREATE_TABLE_CONTACT_PROFILES = "CREATE TABLE IF NOT EXISTS contact_profiles ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "profile_contact_id TEXT NOT NULL,"
            + "profile_contact_jid TEXT NOT NULL UNIQUE,"
            + "profile_name TEXT NOT NULL,"
            + "profile_status TEXT NOT NULL,"
            + "profile_lut TEXT NOT NULL,"
            + "profile_image TEXT NOT NULL);";

    /**
     * zaldatia is the only column here that may be null. initializeDB resets it and is_favourite to
     * 0 on every row.
     */
    public static final String CREATE_TABLE_CONTACT_NAMES = "CREATE TABLE IF NOT EXISTS contact_names ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "name_contact_id INTEGER NOT NULL,"
            + "name TEXT NOT NULL,"
            + "zaldatia BOOLEAN,"
            + "is_favourite INTEGER NOT NULL);";

    /**
     * Only data, data_e164, data_contact_id, data_id and state are required. DBWrapper matches
     * phone numbers against data with a suffix LIKE, and the data_contact_id it gets back is
     * compared with contact_names.name_contact_id.
     */
    public static final String CREATE_TABLE_CONTACT_DATA = "CREATE TABLE IF NOT EXISTS contact_numbers ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "data_contact_id LONG NOT NULL,"
            + "data TEXT NOT NULL,"
            + "data_e164 TEXT NOT NULL,"
            + "data2 TEXT,"
            + "data3 TEXT,"
            + "data4 TEXT,"
            + "data5 TEXT,"
            + "data6 TEXT,"
            + "data7 TEXT,"
            + "data8 TEXT,"
            + "data9 TEXT,"
            + "data10 TEXT,"
            + "data11 INTEGER,"
            + "data12 TEXT,"
            + "data13 TEXT,"
            + "data14 TEXT,"
            + "data15 TEXT,"
            + "data_id LONG NOT NULL,"
            + "state INTEGER NOT NULL);";


}
