/*
 * Lists CustomRingtone entries as rows, each a name with a checkbox, and keeps exactly which one
 * row is ticked. initializeSelected rebuilds lsSelected, one flag per entry of lsNames, whenever a
 * list is given. getView ticks each box from those flags and writes the ticked row's index into
 * the static selectedPosition. The next rebuild in any instance of this class starts from that
 * index.
 */
package com.landeto.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.CustomRingtone;

import java.util.ArrayList;

public class RingtoneAdapter extends ArrayAdapter<CustomRingtone> {
    Context context;

    ArrayList<CustomRingtone> lsNames = null;
    public ArrayList<Boolean> lsSelected = new ArrayList<Boolean>();
    /**
     * Static, so every instance shares it and it outlives the adapter; the first construction with
     * a non-empty list therefore ticks row 0.
     */
    public static int selectedPosition = 0;

    public RingtoneAdapter(Context context, ArrayList<CustomRingtone> lsNames) {
        super(context, R.layout.row_ringtone, R.id.tvRingtoneName, lsNames);
        this.context = context;
        this.lsNames = lsNames;
        initializeSelected();
    }

    /**
     * Replaces the list that getCount and getView read and resizes the flags; notifyDataSetChanged
     * is not called here.
     */
    public void setAdapterList(ArrayList<CustomRingtone> lsNames) {
        this.lsNames = lsNames;
        initializeSelected();
    }

    @Override
    public int getCount() {
        // Uses lsNames, not the list handed to ArrayAdapter, so the count tracks setAdapterList.
        return lsNames.size();
    }

    /**
     * Rebuilds lsSelected to match lsNames in size with only selectedPosition set; leaves every
     * flag unset if selectedPosition is not below the new size.
     */
    public void initializeSelected() {
        lsSelected.clear();
        for (int i = 0; i < lsNames.size(); i++) {
            lsSelected.add(false);
        }
        // Skipped on an empty list or an out-of-range position, so no index error occurs.
        if (this.lsSelected != null && selectedPosition >= 0 && selectedPosition < this.lsSelected.size()) {
        	this.lsSelected.set(selectedPosition, true);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.row_ringtone, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvRingtoneName);
            holder.cbSelected = (CheckBox) convertView.findViewById(R.id.cbRingtoneSelect);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvName.setText(lsNames.get(position).name);

        // Saves the ticked row while drawing; with flags [false, false, true], drawing row 2 sets
        // selectedPosition to 2.
        if (lsSelected.get(position)) {
            selectedPosition = position;
        }
        holder.cbSelected.setChecked(lsSelected.get(position));

        return convertView;
    }

    private static class ViewHolder {
        TextView tvName;
        CheckBox cbSelected;
    }
}
