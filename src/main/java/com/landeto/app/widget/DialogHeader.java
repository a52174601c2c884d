/*
 * Compound dialog title view that inflates its own layout and shows an optional icon, a title text
 * and a colored line. The constructor inflates the layout, finds the child views and then calls
 * init, which applies the styled XML attributes. The setters keep the cached fields and the child
 * views in step.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import resource.whitelabel.vender.AppVenderResource;

public class DialogHeader extends RelativeLayout {
    private View     lineView;
    private ImageView headerImage;
    private TextView headerTextView;
    private String   headerText;
    private int      textColor;
    private int      lineColor;
    private Drawable headerDrawable;


    /**
     * The only constructor takes an AttributeSet, so the view is meant to be created from layout
     * XML.
     */
    public DialogHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(AppVenderResource.layout.dialog_header, this);

        headerImage = (ImageView) findViewById(AppVenderResource.id.header_icon);
        headerTextView = (TextView) findViewById(AppVenderResource.id.header_text);
        lineView = findViewById(AppVenderResource.id.line_view);
        init(attrs);
        // A clickable view consumes touches, so taps on the header do not fall through to the
        // views behind it.
        setClickable(true);
    }
    
    /**
     * Both colors default to disabled_text_on_white. The drawable is stored but not shown; the
     * icon appears only through setHeaderDrawable or setImageResource.
     */
    private void init(AttributeSet attrs){
    	

        TypedArray ta = getContext().obtainStyledAttributes(attrs,AppVenderResource.styleable.DialogHeader);        
        // Attribute indices: 0 text, 1 drawable, 2 text color, 3 line color
        headerText = ta.getString(0);
        headerDrawable = ta.getDrawable(1);
        textColor = ta.getColor(2, getResources().getColor(AppVenderResource.color.disabled_text_on_white));
        lineColor = ta.getColor(3, getResources().getColor(AppVenderResource.color.disabled_text_on_white));
        lineView.setBackgroundColor(lineColor);
        headerTextView.setText(headerText);
        headerTextView.setTextColor(textColor);
        // The TypedArray must not be read after recycle, so every value is read above this line.
        ta.recycle();
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
        headerTextView.setText(headerText);
    }

    public Drawable getHeaderDrawable() {
        return headerDrawable;
    }

    public void setHeaderDrawable(Drawable headerDrawable) {
        this.headerDrawable = headerDrawable;
        headerImage.setImageDrawable(headerDrawable);
        headerImage.setVisibility(View.VISIBLE);
    }
    
    /**
     * Does not update headerDrawable, so getHeaderDrawable can differ from what is displayed.
     */
    public void setImageResource(int resId){
    	headerImage.setImageResource(resId);
    	headerImage.setVisibility(View.VISIBLE);
    }
    /**
     * This also updates headerText, so getHeaderText returns the displayed text.
     */
    public void setText(String text){
    	this.headerText = text;
    	headerTextView.setText(text);
    }
    
    /**
     * Keeps only the plain text in headerText, dropping the spans; a null text stays null.
     */
    public void setText(Spanned text){
    	this.headerText = text != null ? text.toString() : null;
    	headerTextView.setText(text);
    }

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;		
		headerTextView.setTextColor(textColor);
	}
	
    /**
     * Copies the text view's current layout params, so the rules it already has are kept, and adds
     * horizontal centering.
     */
    public void setHeaderInCenter()
    {
    	RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(headerTextView.getLayoutParams());
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);

        headerTextView.setLayoutParams(param);
        
    }
}
