/*
 * Shows either terms or privacy text, chosen by the "VALUE" extra: "terms", in any case, picks
 * terms and anything else picks privacy. Heading and body extras are concatenated, URL-decoded and
 * rendered as HTML, and the button returns `RESULT_OK` to a caller that started it for a result.
 */
package com.landeto.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.net.URLDecoder;

import resource.whitelabel.vender.AppVenderResource;

public class TNPDescription extends Activity {

	private String value, content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(AppVenderResource.layout.tnp_description);
		
		
		// "VALUE" must be present, or `equalsIgnoreCase` is called on null and throws.
		if(((getIntent().getStringExtra("VALUE"))).equalsIgnoreCase("terms")){
			
			// A missing heading or body extra joins as the text "null".
			content = getIntent().getStringExtra("TERMS_HEADING") + 
					getIntent().getStringExtra("TERMS_BODY");
			
		} else{
			
			content = getIntent().getStringExtra("PRIVACY_HEADING") + 
					getIntent().getStringExtra("PRIVACY_BODY");
		}
		
		
		content = URLDecoder.decode(content);
		
		TextView tv = (TextView) findViewById(AppVenderResource.id.tv_description_view);
		
		tv.setText(Html.fromHtml(content));
		
		
	}
	

	public void onBtnClicked(View v)
	{
		setResult(RESULT_OK);
		finish();
	}
}
