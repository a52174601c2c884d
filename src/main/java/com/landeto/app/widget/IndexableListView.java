package com.landeto.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose fast scroller, when enabled, shows the section of its adapter's
 * SectionIndexer, so the list can be jumped through by letter.
 */
public class IndexableListView extends ListView {

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
