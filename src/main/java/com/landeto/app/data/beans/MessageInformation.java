/*
 * Holds one conversation summary: the contact's name, number and dialed number, the unread count,
 * seen flag, two timestamps, type, contact id and group flag. The constructor fills every field
 * through its setter. getDbContentValues maps the fields to database column names so the summary
 * can be stored as a row.
 */
package com.landeto.app.data.beans;

import android.content.ContentValues;

public class MessageInformation
{
    private String name;
    private String number;
    private String dialedNumber;
    private boolean seen;
    private int unreadCount;
    private long lastUpdate;
    private int type;
    private long contactId;
    private long creationDateTime;
    private boolean isGroupMsg;
    
    /**
     * Values are stored as given, with no checks, so a null string argument goes into the row as a
     * null column value.
     */
    public MessageInformation(final String nameArg, final String numberArg, final String dialedNumberArg,
            final int unreadCountArg, final boolean seenArg, final long lastUpdateArg, final int typeArg,
            final long contactIdArg, final long creationDateTimeArg, final boolean isGroupMsgArg)
    {
        setName( nameArg );
        setNumber( numberArg );
        setDialedNumber( dialedNumberArg );
        setUnreadCount( unreadCountArg );
        setSeen( seenArg );
        setLastUpdate( lastUpdateArg );
        setType( typeArg );
        setContactId( contactIdArg );
        setCreationDateTime( creationDateTimeArg );
        setGroupMsg( isGroupMsgArg );
    }
    
    public void setName( final String name )
    {
        this.name = name;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public void setNumber( final String number )
    {
        this.number = number;
    }
    
    public String getNumber()
    {
        return this.number;
    }

    public void setUnreadCount( final int unreadCount )
    {
        this.unreadCount = unreadCount;
    }
    
    public int getUnreadCount()
    {
        return this.unreadCount;
    }
    
    public void setSeen( final boolean seen )
    {
        this.seen = seen;
    }
    
    public boolean isSeen()
    {
        return this.seen;
    }
    
    public void setLastUpdate( final long timestamp )
    {
        this.lastUpdate = timestamp;
    }
    
    public long getLastUpdate()
    {
        return this.lastUpdate;
    }
    
    public void setType( final int type )
    {
        this.type = type;
    }
    
    public int getType()
    {
        return this.type;
    }
    
    public void setContactId( final long contactId )
    {
        this.contactId = contactId;
    }
    
    public long getContactId()
    {
        return this.contactId;
    }

    public long getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(long creationDateTime) {
        this.creationDateTime = creationDateTime;
    }

    public boolean isGroupMsg() {
        return isGroupMsg;
    }

    public void setGroupMsg(boolean isGroupMsg) {
        this.isGroupMsg = isGroupMsg;
    }
    
    /**
     * Builds a new ContentValues on every call with ten columns. The seen and group flags are put
     * as Boolean values, which the Android SQLite layer stores as 1 or 0.
     */
    public ContentValues getDbContentValues()
    {
        ContentValues messageInfoValues = new ContentValues();
        messageInfoValues.put( "contact_name", getName() );
        messageInfoValues.put( "contact_number", getNumber() );
        // The dialed number goes into its own column next to the contact number, so a row keeps
        // both.
        messageInfoValues.put( "dialed_number", getDialedNumber() );
        messageInfoValues.put( "seen", isSeen() );
        messageInfoValues.put( "contact_id", getContactId() );
        messageInfoValues.put( "unread_count", getUnreadCount() );
        // last_update and creation_date come from two separate fields and are written unchanged,
        // in whatever units the caller supplied.
        messageInfoValues.put( "last_update", getLastUpdate() );
        // The type is stored under type_messageinfo, not under a column named type.
        messageInfoValues.put( "type_messageinfo", getType() );
        messageInfoValues.put( "creation_date", getCreationDateTime() );
        messageInfoValues.put( "is_groupmsg", isGroupMsg() );
        
        return messageInfoValues;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }

    public void setDialedNumber(String dialedNumber) {
        this.dialedNumber = dialedNumber;
    }
}
