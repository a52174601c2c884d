/*
 * Callbacks a drag-capable list makes as a row is picked up, moved and dropped.
 */
package com.landeto.app.ui.codec;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	    void onDrag(int x, int y, ListView listView);
	    void onStartDrag(View itemView);
	    void onStopDrag(View itemView);

}
