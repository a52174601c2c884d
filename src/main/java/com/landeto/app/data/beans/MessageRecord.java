/*
 * Holds one chat message: its id, heading, text, type, direction, link, time, packet id,
 * delivery/seen status, chat type, group sender and file state. The constructor fills every field
 * except from, which only setFrom sets. getDbContentValues turns the record into a database row of
 * thirteen columns. Heading, link, group sender and file state have only private accessors, so
 * outside code reaches them only through that row.
 */
package com.landeto.app.data.beans;

import android.content.ContentValues;

public class MessageRecord
{
    
    private int messageId;
    
    private String messageHeading;
    
    private String messageText;
    
    private int type;
    
    private int fileState;
    
    /**
     * Stored as a Boolean under the direction column.
     */
    private boolean direction; // Sent or Received
    
    private String messageLink;
    
    private long time;
    
    /**
     * Not set by the constructor and not written by getDbContentValues, so this value stays in
     * memory only.
     */
    private String from;

    private int deliverySeenStatus;

    private String packetId;

    private String groupMsgFrom;
    
    /**
     * Written under the message_text_type column.
     */
    private int chatType;
    
    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }



    /**
     * Constructor
     */
    public MessageRecord( final int messageIdArg, final String messageHeadingArg, final String messageTextArg,
            final int typeArg, final boolean directionArg, final String messageLinkArg, final long timeArg,
            final String packetIdArg, final int deliverySeenStatus, int chatType, String groupMsgFrom, int fileState )
    {
        this.setMessageId( messageIdArg );
        this.setMessageHeading( messageHeadingArg );
        this.setMessageText( messageTextArg );
        this.setType( typeArg );
        this.setDirection( directionArg );
        this.setMessageLink( messageLinkArg );
        this.setTime( timeArg );
        this.setDeliverySeenStatus( deliverySeenStatus );
        this.setChatType( chatType );
        this.setGroupMsgFrom(groupMsgFrom);
        this.setPacketId( packetIdArg );
        // Assigned directly rather than through the private setter, with the same result.
        this.fileState = fileState;
    }
    
    private void setMessageLink( final String messageLinkArg )
    {
        this.messageLink = messageLinkArg;
    }
    
    private String getMessageLink()
    {
        return this.messageLink;
    }
    
    public String getMessageText()
    {
        return this.messageText;
    }
    
    public void setMessageId( final int messageIdArg )
    {
        this.messageId = messageIdArg;
    }
    
    public int getMessageId()
    {
        return this.messageId;
    }
    
    public void setMessageText( final String messageTextArg )
    {
        this.messageText = messageTextArg;
    }
    
    public void setType( final int typeArg )
    {
        this.type = typeArg;
    }
    
    public int getType()
    {
        return this.type;
    }
    
    public void setDirection( final boolean directionArg )
    {
        this.direction = directionArg;
    }
    
    public boolean isDirection()
    {
        return this.direction;
    }
    
    public void setTime( final long timeArg )
    {
        this.time = timeArg;
    }
    
    public long getTime()
    {
        return this.time;
    }
    
    public void setFrom( final String fromArg )
    {
        this.from = fromArg;
    }
    
    public String getFrom()
    {
        return this.from;
    }
    
    private void setMessageHeading( final String messageHeadingArg )
    {
        this.messageHeading = messageHeadingArg;
    }
    
    private String getMessageHeading()
    {
        return this.messageHeading;
    }

    public void setDeliverySeenStatus(int deliverySeenStatus) {
        this.deliverySeenStatus = deliverySeenStatus;
    }
    
    public int getDeliverySeenStatus() {
        return deliverySeenStatus;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public String getPacketId() {
        return packetId;
    }

    private void setGroupMsgFrom(String groupMsgFrom) {
        this.groupMsgFrom = groupMsgFrom;
    }
    
    private String getGroupMsgFrom() {
        return groupMsgFrom;
    }
    
    private void setFileState(int fileState )
    {
        this.fileState= fileState;
    }
    
    private int getFileState()
    {
        return this.fileState;
    }

    public ContentValues getDbContentValues()
    {
        // Builds a new ContentValues on every call, so changes made to it do not affect the
        // record.
        ContentValues messageRecordValues = new ContentValues();
        messageRecordValues.put( "message_id", getMessageId() );
        messageRecordValues.put( "message_heading", getMessageHeading() );
        messageRecordValues.put( "message_text", getMessageText() );
        messageRecordValues.put( "type", getType() );
        messageRecordValues.put( "direction", isDirection() );
        messageRecordValues.put( "message_link", getMessageLink() );
        // The single time value fills both date_created and date_updated, so a freshly built row
        // has the two equal.
        messageRecordValues.put( "date_created", getTime() );
        messageRecordValues.put( "date_updated", getTime() );
        messageRecordValues.put( "packet_id", getPacketId() );
        messageRecordValues.put( "delivery_seen", getDeliverySeenStatus() );
        // The chat type, not the text type, goes into message_text_type.
        messageRecordValues.put( "message_text_type", getChatType() );
        // Can be null when the constructor was given a null group sender, and then the column
        // value is null.
        messageRecordValues.put( "groupmsg_from", getGroupMsgFrom());
        // The file state, taken from the constructor argument, is stored under file_state.
        messageRecordValues.put("file_state", getFileState());
        return messageRecordValues;
    }
}
