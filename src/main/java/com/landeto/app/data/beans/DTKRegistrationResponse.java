/*
 * Parses a registration reply from JSON in its constructor, reading status, operation and message
 * in that order. A null or empty body is only logged. A missing key or bad JSON is printed and
 * swallowed, so fields read before the failure keep their values and the rest stay at 0 or null.
 * Nothing records whether parsing finished.
 */
package com.landeto.app.data.beans;

import android.util.Log;

import org.json.JSONObject;

public class DTKRegistrationResponse {
    private int statusCode;
    private String operation;
    private String message;
    
    public static final String THIS_FILE = "DTKRegistrationResponse";
    
    public DTKRegistrationResponse( final String webResponse )
    {
        try
        {
            if( webResponse != null && webResponse.length() > 0 )
            {
                JSONObject jsonObject = new JSONObject( webResponse );
                
                // getInt and getString throw on a missing or wrongly typed key, which stops
                // parsing there. For example, a body without message still keeps its status and
                // operation.
                setStatusCode( jsonObject.getInt( "status" ) );
                
                setOperation( jsonObject.getString( "operation" ) );
                
                setMessage( jsonObject.getString( "message" ) );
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
    
    public void setStatusCode( int statusCode )
    {
        this.statusCode = statusCode;
    }
    
    public int getStatusCode()
    {
        return statusCode;
    }
    
    public void setOperation( String operation )
    {
        this.operation = operation;
    }
    
    public String getOperation()
    {
        return operation;
    }
    
    public void setMessage( String message )
    {
        this.message = message;
    }
    
    public String getMessage()
    {
        return message;
    }
}
