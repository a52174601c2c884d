/*
 * Shows the profile registration form from register_profile and looks up its full name, street
 * address and email fields once the layout is set.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.landeto.app.R;

public class RegisterProfileScreen extends Activity
{
    
    private EditText fullName;
    private EditText streetAddress;
    private EditText emailAddress;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_profile);
        fullName = (EditText)findViewById(R.id.et_full_name);
        streetAddress = (EditText)findViewById(R.id.et_street_address);
        emailAddress = (EditText)findViewById(R.id.et_email_address);
        
        TextView tvReceiveMarketingInfo = (TextView)findViewById(R.id.tv_receive_marketing_info);
        // Marking the marketing text selected lets a TextView with marquee ellipsizing scroll
        // without needing focus.
        tvReceiveMarketingInfo.setSelected(true);
    }

}
