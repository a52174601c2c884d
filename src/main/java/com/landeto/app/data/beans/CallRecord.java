package com.landeto.app.data.beans;

import android.content.ContentValues;

/**
 * One call-log entry; getDbContentValues maps it to database columns.
 */
public class CallRecord {

	private String name;

	private String number;
        
        /**
         * The number as dialed, kept apart from number and stored in the "dialed" column.
         */
        private String dialedNumber;

	private long callTime;

	private long duration;

	/**
	 * The int code is stored as given and not checked.
	 */
	private int direction;

	private String callStateInfo;

	private boolean seen;

	private long contactId;

	/**
	 * CallRecord constructor.
	 * 
	 * @param name
	 *            callee name.
	 * @param number
	 *            callee number.
	 * @param dialedNumber
	 *            the dialed number.
	 * @param callTime
	 *            call time.
	 * @param duration
	 *            call duration.
	 * @param direction
	 *            call direction (incoming or outgoing).
	 * @param callStateInfo
	 *            the call state information.
	 * @param contactId
	 *            the callee contact id.
	 * @param seen
	 *            whether the call has been seen by user (read or not).
	 */
	public CallRecord(String name, String number, String dialedNumber, long callTime, long duration, int direction, String callStateInfo,
			long contactId, boolean seen) {
		setName(name);
		setNumber(number);
                setDialedNumber(dialedNumber);
		setCallTime(callTime);
		setDuration(duration);
		setDirection(direction);
		setCallStateInfo(callStateInfo);
		setContactId(contactId);
		setSeen(seen);
	}

	/**
	 * Default class constructor.
	 * 
	 */
	public CallRecord()
	{
	}
	
	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * @param callTime
	 *            the callTime to set
	 */
	public void setCallTime(long callTime) {
		this.callTime = callTime;
	}

	/**
	 * @return the callTime
	 */
	public long getCallTime() {
		return callTime;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param duration
	 *            the duration to set
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * @return the duration
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * @param direction
	 *            the direction to set
	 */
	public void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * @return the direction
	 */
	public int getDirection() {
		return direction;
	}

	/**
	 * @param callStateInfo
	 *            the callStateInfo to set
	 */
	public void setCallStateInfo(String callStateInfo) {
		this.callStateInfo = callStateInfo;
	}

	/**
	 * @return the callStateInfo
	 */
	public String getCallStateInfo() {
		return callStateInfo;
	}

	/**
	 * @param seen
	 *            the seen to set
	 */
	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	/**
	 * @return the seen
	 */
	public boolean isSeen() {
		return seen;
	}

	/**
	 * @param contactId
	 *            the contactId to set
	 */
	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	/**
	 * @return the contactId
	 */
	public long getContactId() {
		return contactId;
	}
	
	/**
	 * Retrieves the {@link ContentValues} object of the call record
	 * to be inserted into the database.
	 * 
	 * @return {@link ContentValues}
	 */
	public ContentValues getDbContentValues()
	{
		// Column names must match the database schema. The "dialed" column holds dialedNumber;
		// seen is stored as a boolean value.
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", getName());
		contentValues.put("number", getNumber());
                contentValues.put("dialed", getDialedNumber());
		contentValues.put("date", getCallTime());
		contentValues.put("duration", getDuration());
		contentValues.put("contact_id", getContactId());
		contentValues.put("direction", getDirection());
		contentValues.put("call_info", getCallStateInfo());
		contentValues.put("seen", isSeen());
		return contentValues;
	}

        /**
         * @return the dialedNumber
         */
        public String getDialedNumber() 
        {
            return dialedNumber;
        }

        /**
         * @param dialedNumber the dialedNumber to set
         */
        public void setDialedNumber(String dialedNumber) 
        {
            this.dialedNumber = dialedNumber;
        }
}
