package com.landeto.app.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A row's section header that, like DontPressWithParentLayout, is not pressed with its row.
 */
public class DontPressWithHeader extends DontPressWithParentLayout {

	public DontPressWithHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
