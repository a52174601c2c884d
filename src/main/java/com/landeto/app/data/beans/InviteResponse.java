/*
 * Parses an invite reply from JSON in its constructor, reading statuscode, invitecount, message
 * and invitedto with strict getters that throw on a missing key. isInit becomes true only after
 * all four are read. Callers should check it before trusting the other getters, which may
 * otherwise return partly set or default values.
 */
package com.landeto.app.data.beans;

import android.util.Log;

import org.json.JSONObject;

public class InviteResponse
{
    
    private int mStatusCode;
    private int mInviteCount;
    private String mInvitedTO, mMessage;
    
    private boolean isInit = false;
    
    public static final String THIS_FILE = "InviteResponse";
    
    public InviteResponse(final String webResponse)
    {
        try
        {
            if( webResponse != null && webResponse.length() > 0 )
            {
                JSONObject jsonObject = new JSONObject( webResponse );
                
                mStatusCode = jsonObject.getInt( "statuscode" );
                
                mInviteCount = jsonObject.getInt( "invitecount" );
                
                mMessage = jsonObject.getString( "message" );
                
                mInvitedTO = jsonObject.getString( "invitedto" );
                
                // Set last, so any missing key or JSON error, which the catch below swallows,
                // leaves the flag false.
                isInit = true;
            }
            else
            {
                Log.e( THIS_FILE, "invalid webResponse response" );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        
    }
    
    public int getStatusCode()
    {
        return mStatusCode;
    }
    
    public int getInviteCount()
    {
        return mInviteCount;
    }
    
    public String getInvitedTO()
    {
        return mInvitedTO;
    }
    
    public String getMessage()
    {
        return mMessage;
    }
    
    public boolean isInit()
    {
        return isInit;
    }
    
}
