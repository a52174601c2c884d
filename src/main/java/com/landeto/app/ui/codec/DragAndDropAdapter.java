/*
 * Adapter that feeds the codec list to the drag-and-drop ListView. It holds the activity's own
 * ArrayList, so onDrop reorders the list the activity later saves from. getView binds each row's
 * name and checkbox to the codec at that position and tags the checkbox with that codec, which the
 * activity's click handler then looks up. onRemove has an empty body.
 */
package com.landeto.app.ui.codec;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.landeto.app.log.Logger;
import com.zaldatia.sip.VSipManager;
import com.zaldatia.sip.ZaldatiaCodecs;

import java.util.ArrayList;

import resource.whitelabel.vender.AppVenderResource;

public final class DragAndDropAdapter extends BaseAdapter implements  RemoveListener, DropListener {
	VSipManager mSipManager;
	CodecSettingsActivity activity;

	private LayoutInflater mInflater;
	
	/**
	 * Same instance as CodecSettingsActivity.codecs, so changes made here are seen by the
	 * activity.
	 */
	private ArrayList<ZaldatiaCodecs.ZaldatiaCodec> codecs;

    public DragAndDropAdapter(CodecSettingsActivity activity, ArrayList<ZaldatiaCodecs.ZaldatiaCodec> codecs) {
        mInflater = LayoutInflater.from(activity);
        this.activity = activity;
        mSipManager = VSipManager.getInstance();
        this.codecs = codecs;
    }
    
	@Override
	public int getCount() {
		return codecs.size();
	}

	@Override
	public Object getItem(int position) {
		return codecs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so a row's id changes after any drop.
		return (long)position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        //When convertView is not null, we can reuse it directly, there is no need to reinflate it.
        //We only inflate a new View when the convertView supplied
        //by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(AppVenderResource.layout.drag_list_item, null);
            //Creates a ViewHolder
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(AppVenderResource.id.itemText);
            holder.checkBox = (CheckBox) convertView.findViewById(AppVenderResource.id.enable_codec);
            convertView.setTag(holder);
            // holder.codec is set only when the row is first inflated and is not refreshed when
            // the row is reused; the binding below reads codecs.get(position) instead.
            holder.codec = codecs.get(position);
        }
        else {
          holder = (ViewHolder) convertView.getTag();
            
        }
        holder.text.setText(codecs.get(position).getCodecName());
        //set enable disable on the basis of codecs status
       
        
        holder.checkBox.setChecked(codecs.get(position).isEnabled());
        // The tag is reset on every bind so that a reused checkbox points at the codec it now
        // shows.
        holder.checkBox.setTag(codecs.get(position));
        return convertView;
    }

	static class ViewHolder{
		TextView text;
		CheckBox checkBox;
		ZaldatiaCodecs.ZaldatiaCodec codec;
	}
	
    public void onRemove(int position) {
    }

    /**
     * For [A,B,C,D] with from 0 and to 2: removing A gives [B,C,D], and adding at 2 gives
     * [B,C,A,D]. So to is an index in the list after the removal.
     */
    public void onDrop(int from, int to) {
    	ZaldatiaCodecs.ZaldatiaCodec temp = codecs.get(from);
        codecs.remove(from);
        codecs.add(to,temp);
        
        notifyDataSetChanged();
        Logger.i("to--------------------"+to+"\tfrom>>>"+from);
    }

}
