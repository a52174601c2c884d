/*
 * A TextView that, outside the layout editor, reports and applies the typeface from
 * Methods.Get_tf_SignikaLight; in the layout editor the stock typeface is used as given.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.landeto.app.utils.Methods;

public class SignikaLightTextView extends TextView {

	public SignikaLightTextView(Context context) {
		super(context);
	}

	public SignikaLightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SignikaLightTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Typeface getTypeface() {
		if (isInEditMode()) {
			return super.getTypeface();
		}
		return Methods.Get_tf_SignikaLight(this.getContext());
	}

	@Override
	public void setTypeface(Typeface tf) {
		// The passed typeface counts only in edit mode; at runtime it is ignored, so styles or
		// code cannot switch this view to another face.
		if (isInEditMode()) {
			super.setTypeface(tf);
		}else{
			super.setTypeface(Methods.Get_tf_SignikaLight(this.getContext()));
		}
	}
	
}
