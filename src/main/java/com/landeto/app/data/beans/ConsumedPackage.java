/*
 * Builds a package entry from a JSON object. The constructor takes the package name and turns each
 * item of its packageDetails array into a PackageField holding that item's name and value, in
 * array order. Units, type and network are set only through their setters. getExpiryDate turns a
 * stored yyyy-MM-dd string into dd/MM/yyyy and returns an empty string when there is nothing to
 * show.
 */
package com.landeto.app.data.beans;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsumedPackage {
    
    private int units;
    private String type;
    private String network;
    /**
     * Each instance has its own parser, and only getExpiryDate uses it.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
    private ArrayList<PackageField> pkgFieldsList = new ArrayList<PackageField>();
    public ArrayList<PackageField> getPkgFieldsList()
    {
        return pkgFieldsList;
    }

    /**
     * Stores the given list reference itself, so later changes to that list are visible through
     * getPkgFieldsList.
     */
    public void setPkgFieldsList( ArrayList<PackageField> pkgFieldsList )
    {
        this.pkgFieldsList = pkgFieldsList;
    }

    private String pkgName;
    
    private String pkgExpiryDate;
    
    public int getUnits()
    {
        return units;
    }
    
    public void setUnits( int units )
    {
        this.units = units;
    }
    
    public String getType()
    {
        return type;
    }
    
    public void setType( String type )
    {
        this.type = type;
    }
    
    public String getNetwork()
    {
        return network;
    }
    
    public void setNetwork( String network )
    {
        this.network = network;
    }
    
    public String getPackageName()
    {
        return pkgName;
    }
    
    public void setPackageName( String packageName )
    {
        this.pkgName = packageName;
    }
    
    /**
     * Constructor
     */
    public ConsumedPackage( final JSONObject pkgJSon )
    {
        try
        {
            pkgName = pkgJSon.optString( "name" );
            
            // optJSONArray returns null when packageDetails is missing. The NullPointerException
            // that follows is caught below, leaving the name set and the field list empty.
            JSONArray pkgDetailinfo = pkgJSon.optJSONArray( "packageDetails" );
            for( int i = 0; i < pkgDetailinfo.length(); i++ )
            {
                PackageField field = new PackageField();
                
                // optJSONObject returns null for an item that is not an object. That throws here
                // and ends the loop early, and the fields already added stay in the list.
                field.setName( pkgDetailinfo.optJSONObject( i ).optString( "name" ) );
                field.setValue( pkgDetailinfo.optJSONObject( i ).optString( "value" ) );
                
                pkgFieldsList.add( field );
            }
            setPkgFieldsList( pkgFieldsList );
        }
        catch( Exception e )
        {
            // Every exception is printed and swallowed, so the constructor does not throw from
            // this block but can leave a partly filled list.
            e.printStackTrace();
        }
    }
    
    /**
     * Returns "" when no expiry string is stored or when it fails to parse. Otherwise a yyyy-MM-dd
     * value comes back as dd/MM/yyyy.
     */
    public String getExpiryDate()
    {
        String expiryDate = "";
        if( this.pkgExpiryDate == null )
        {
            return expiryDate;
        }
        try
        {
            Date aDate = dateFormat.parse( this.pkgExpiryDate );
            expiryDate = DateFormat.format( "dd/MM/yyyy", aDate ).toString();
        }
        catch( ParseException e )
        {
            e.printStackTrace();
        }
        
        return expiryDate;
    }


    // //////////////////////// Inner Class
    
    public class PackageField
    {
        private String name, value;
        
        public PackageField()
        {
            name = "";
            value = "";
        }
        
        public String getName()
        {
            return name;
        }
        
        public void setName( String name )
        {
            this.name = name;
        }
        
        public String getValue()
        {
            return value;
        }
        
        public void setValue( String value )
        {
            this.value = value;
        }
    }
}
