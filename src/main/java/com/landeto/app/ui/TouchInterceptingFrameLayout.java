/*
 * Wraps a RelativeLayout so that an optional listener sees each key event first and can consume it
 * by returning true. If there is no listener, or it returns false, the event takes the normal
 * dispatch path.
 */
package com.landeto.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class TouchInterceptingFrameLayout extends RelativeLayout
{
	
	public interface InterceptTouchListener
	{
		public boolean didInterceptTouch(KeyEvent ev);
	}
	
	private InterceptTouchListener mListener;
	
	public TouchInterceptingFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only key events reach the listener here; touch events are not passed to it.
		if(mListener != null && mListener.didInterceptTouch(event))
		{
			return true;
		}
		else
		{
			return super.dispatchKeyEvent(event);
		}
    }

	public InterceptTouchListener getInterceptTouchListener() {
		return mListener;
	}

	public void setInterceptTouchListener(InterceptTouchListener listener) {
		mListener = listener;
	}
}
