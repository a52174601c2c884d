/*
 * Parses a login reply from JSON in its constructor: status code, user name, user type, invite
 * count, message and the homemcc integer array. isInit becomes true only when every key is read
 * and every array item is an integer. Otherwise the exception is printed and swallowed, leaving
 * earlier fields filled and isInit false. getHomemCC returns the internal list itself, so changes
 * to it affect this object.
 */
package com.landeto.app.data.beans;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginResponse
{
    
    private int mStatusCode;
    private String mUserName, mUserType, mMessage;
    private int mInviteCount;
    /**
     * Starts empty and gains one entry per homemcc item, in array order. If the loop fails
     * partway, the items already added stay in the list.
     */
    private ArrayList<Integer> mHomemCC = new ArrayList<Integer>();
    
    private boolean isInit = false;
    
    public static final String THIS_FILE = "LoginResponse";
    
    public LoginResponse( final String webResponse )
    {
        try
        {
            if( webResponse != null && webResponse.length() > 0 )
            {
                JSONObject jsonObject = new JSONObject( webResponse );
                
                mStatusCode = jsonObject.getInt( "statuscode" );
                
                mUserName = jsonObject.getString( "username" );
                
                mUserType = jsonObject.getString( "usertype" );
                
                mInviteCount = jsonObject.getInt( "invitecount" );
                
                mMessage = jsonObject.getString( "message" );
                
                // getJSONArray throws when homemcc is missing or is not an array, so isInit needs
                // the key present even if its array is empty.
                JSONArray tempHCCArr = jsonObject.getJSONArray( "homemcc" );
                for( int i = 0; i < tempHCCArr.length(); i++ )
                {
                    mHomemCC.add( tempHCCArr.getInt( i ) );
                }
                
                // Reached only after every array item has been read as an int.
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
    
    @SuppressWarnings( "unused" )
    private void setDummyResponse()
    {
        isInit = true;
        mStatusCode = 200;
        mUserName = "920000000000";
        mUserType = "A";
        mInviteCount = 10;
        mMessage = "dummy message";
        mHomemCC.add( 410 );
        mHomemCC.add( 234 );
    }
    
    public boolean isInit()
    {
        return isInit;
    }
    
    public int getStatusCode()
    {
        return mStatusCode;
    }
    
    public String getUserName()
    {
        return mUserName;
    }
    
    public String getUserType()
    {
        return mUserType;
    }
    
    public int getInviteCount()
    {
        return mInviteCount;
    }
    
    public String getMessage()
    {
        return mMessage;
    }
    
    public ArrayList<Integer> getHomemCC()
    {
        return mHomemCC;
    }
}
