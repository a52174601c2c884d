/*
 * Pairs a ringtone's display name with its URI stored as a string. Both fields are public and can
 * be reassigned.
 */
package com.landeto.app.data.beans;

public class CustomRingtone
{
    public String name = "";
    public String strUri = "";
    
    public CustomRingtone(final String strName, final String strUriPa)
    {
        this.name = strName;
        this.strUri = strUriPa;
    }
}
