package com.landeto.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A layout inside a list row that does not show the pressed state when the whole row is pressed,
 * only when it is pressed itself.
 */
public class DontPressWithParentLayout extends LinearLayout {

	public DontPressWithParentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
