/*
 * Builds a compound row view: a RelativeLayout that inflates a layout holding an icon, a separator
 * image and a label into itself, then styles those children from its XML attributes. The
 * constructor must find the three child views before init runs, because init writes to them;
 * setItemText later changes only the label text.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import resource.whitelabel.vender.AppVenderResource;

public class ActionItem extends RelativeLayout{


	private Drawable actionIconDrawable;
	private String actionItemText;
	private int textColor;
	private float textSize;
	private boolean isTextBold;
	private boolean hideSeperator;
	private ImageView actionItemImage;
	private ImageView actionSeperatorImage;
	private TextView actionItemTextView;
	private Drawable backgroundDrawable;
	
	public ActionItem(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		//obtain reference to layout inflater
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//inflate the layout file using the inflater
		inflater.inflate(AppVenderResource.layout.action_item, this);
		
		//assign references to xml elements
		actionItemImage = (ImageView)findViewById(AppVenderResource.id.action_icon);
		// These lookups have to come before init, which sets the separator, icon and text on these
		// references.
		actionSeperatorImage = (ImageView)findViewById(AppVenderResource.id.action_separator);
		actionItemTextView = (TextView)findViewById(AppVenderResource.id.action_text);
		
		//call internal initialization method
		init(attrs);
		
	}
	
	
	private void init(AttributeSet attrs){
		
		
		//obtain reference to the custom styleable attributes through TypedArray
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppVenderResource.styleable.ActionItem);
		
		// Attributes are read by position in the styleable array, so each index must match the
		// order of entries in AppVenderResource.styleable.ActionItem; absent text or drawables
		// come back null.
		actionItemText = typedArray.getString(0);
		actionIconDrawable = typedArray.getDrawable(1);
		backgroundDrawable = typedArray.getDrawable(2);
		// Without the attribute the size defaults to 10, which setTextSize treats as scaled
		// pixels.
		textSize = typedArray.getFloat(3, 10);
		hideSeperator = typedArray.getBoolean(4, false);
		textColor = typedArray.getColor(6, getResources().getColor(AppVenderResource.color.btel_contact_action_color));
		isTextBold = typedArray.getBoolean(5, false);
		
		//check to see if the seperator should be hidden and hide it
		if (hideSeperator){
			actionSeperatorImage.setVisibility(View.GONE);
			// With the separator gone, the icon gets a copy of its layout params with zero margins
			// and horizontal centering, so it sits in the middle instead of keeping the space
			// beside the removed separator.
			LayoutParams param = new LayoutParams(actionItemImage.getLayoutParams());
			param.setMargins(0, 0, 0, 0);
			param.addRule(CENTER_HORIZONTAL);
			actionItemImage.setLayoutParams(param);	
		}
		
		//set up the elements in the layout             
		actionItemImage.setImageDrawable(actionIconDrawable);
		actionItemTextView.setText(actionItemText);
		actionItemTextView.setTextSize(textSize);
		actionItemTextView.setTextColor(textColor);
		
		// Only the bold case changes the typeface; otherwise the label keeps the typeface from the
		// layout.
		if (isTextBold){
			actionItemTextView.setTypeface(null, Typeface.BOLD);
		}
		
		// A null background drawable clears the view's background.
		this.setBackgroundDrawable(backgroundDrawable);
		
		//recycle typedarray to prevent leaks
		typedArray.recycle();
	}
	
	/**
	 * Changes only what the label shows; the actionItemText field keeps the value read from XML.
	 */
	public void setItemText(String text){
		
		actionItemTextView.setText(text);
	}
}
