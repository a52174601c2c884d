/*
 * Screen that lists every codec, highest priority first, in a drag-and-drop list so the user can
 * reorder codecs and tick which are enabled. The activity and its DragAndDropAdapter hold the same
 * ArrayList, so a drop that reorders it in the adapter also changes the order onBackPressed later
 * reads. Checkbox clicks change each codec's enabled flag in place. On back, the on-screen order
 * is turned into priorities and the enable state is applied before the codec list is handed to
 * VSipManager for the next registration.
 */
package com.landeto.app.ui.codec;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaldatia.sip.VSipManager;
import com.zaldatia.sip.ZaldatiaCodecs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import resource.whitelabel.vender.AppVenderResource;

public class CodecSettingsActivity extends ListActivity {
	
	private DragAndDropAdapter adapter;
	/**
	 * Wrapped in an ArrayList because Arrays.asList alone is fixed-size and would reject the
	 * remove and add calls that onDrop makes.
	 */
	private ArrayList<ZaldatiaCodecs.ZaldatiaCodec> codecs = new ArrayList<ZaldatiaCodecs.ZaldatiaCodec>(Arrays.asList(ZaldatiaCodecs.ZaldatiaCodec.values()));
	
	/**
	 * Forwards the move to the adapter only when the list's adapter is a DragAndDropAdapter, then
	 * redraws every visible row so they show the new order.
	 */
	private DropListener mDropListener = new DropListener() {
		public void onDrop(int from, int to) {
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragAndDropAdapter) {
				((DragAndDropAdapter)adapter).onDrop(from, to);
				getListView().invalidateViews();
			}
		}
	};
	
	private RemoveListener mRemoveListener =
        new RemoveListener() {
        public void onRemove(int which) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragAndDropAdapter) {
                ((DragAndDropAdapter)adapter).onRemove(which);
                getListView().invalidateViews();
            }
        }
    };
    
    /**
     * onStartDrag hides the picked-up row and onStopDrag shows it again, so the two calls must
     * come in pairs or the row stays invisible.
     */
    private DragListener mDragListener =
        new DragListener() {

        public void onDrag(int x, int y, ListView listView) {
        }

        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            itemView.setBackgroundResource(AppVenderResource.drawable.list_selection_on);
        }

        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundResource(AppVenderResource.drawable.list_selection_off);
        }

    };





	 public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         setContentView(AppVenderResource.layout.drag_drop_listview);
         
         // Collections.sort is stable, so codecs with equal priority keep the order that values()
         // gave them.
         Collections.sort(codecs, comparator);
         for(int i=0;i<codecs.size();i++)
         {
        	 Log.v("codec name: ",codecs.get(i).getCodecName()+" "+codecs.get(i).getPriority());
         }
         
         adapter = new DragAndDropAdapter(this, codecs);

         setListAdapter(adapter);
         ListView listView = getListView();
         // The listeners are attached only if the layout's list is a DragAndDropListView; with a
         // plain ListView, rows cannot be dragged.
         if (listView instanceof DragAndDropListView) {
             ((DragAndDropListView)listView).setDropListener(mDropListener);
             ((DragAndDropListView)listView).setRemoveListener(mRemoveListener);
             ((DragAndDropListView)listView).setDragListener(mDragListener);
         }
	 }
	 
	 /**
	  * Each checkbox's tag is set in getView to the codec of its row, so indexOf finds that codec
	  * in the shared list.
	  */
	 public void onEnableCodecClicked(View view)
	 {
		 CheckBox b = (CheckBox)view;
		 int index =codecs.indexOf((ZaldatiaCodecs.ZaldatiaCodec) b.getTag());
		 Log.v("index", ""+index);
		 
		 if(b.isChecked())
		 {
			 codecs.get(index).setEnabled(true);
		 }else{
			 codecs.get(index).setEnabled(false);
		 }
		 // Rebinds the rows so the checkbox states match the enabled flags.
		 adapter.notifyDataSetChanged();
	 }
	 
	 
	    /**
	     * Sorts in descending priority: for priorities 5 and 9, compare returns 1, so the codec
	     * with priority 9 comes first.
	     */
	    public Comparator<ZaldatiaCodecs.ZaldatiaCodec> comparator = new Comparator<ZaldatiaCodecs.ZaldatiaCodec>() {
	        public int compare(ZaldatiaCodecs.ZaldatiaCodec c1, ZaldatiaCodecs.ZaldatiaCodec c2) {
	            
	            if(c1.getPriority()<c2.getPriority()){
	                return 1;
	            }
	            else if(c1.getPriority()>c2.getPriority()){
	            	return -1;
	            }
	            else
	                return 0;
	        }
	    };

	/**
	 * Runs before super.onBackPressed closes the screen, so the new order and enable state are
	 * written first.
	 */
	@Override
	public void onBackPressed() {
		int size = codecs.size();
		for(int i =0; i<size ; i++)
		{
			Log.v("codec", "  on back pressed "+codecs.get(i).getCodecName());
		
			// The row at index i gets priority 128 minus i: with three codecs, the rows get 128,
			// 127 and 126.
			ZaldatiaCodecs.ZaldatiaCodec.setPriorities(codecs.get(i), 128-i);
			if(codecs.get(i).isEnabled())
			ZaldatiaCodecs.ZaldatiaCodec.enable(codecs.get(i));
			else
			ZaldatiaCodecs.ZaldatiaCodec.disable(codecs.get(i));
		}
		
	   // A fresh list taken from values(), not the reordered list; the on-screen order reaches it
	   // only through the priorities set above.
	   ArrayList<ZaldatiaCodecs.ZaldatiaCodec> c = new ArrayList<ZaldatiaCodecs.ZaldatiaCodec>(Arrays.asList(ZaldatiaCodecs.ZaldatiaCodec.values()));

		
		VSipManager.getInstance().setCodecsForNextRegistration(c);
		super.onBackPressed();
	}
	 
	 
	
}
