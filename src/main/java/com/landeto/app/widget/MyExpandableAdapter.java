/*
 * Turns two parallel lists into an expandable list. Each group row shows a heading from
 * parentItems and two values from the Package at the same index. Each child row shows a
 * URL-decoded HTML string taken from the inner list that childtems holds at that group's index.
 * setInflater and setCallSMSPackages must both be called before the list draws, because the row
 * builders read the inflater and mPackages. Tapping a group's buy button reports that group's
 * index to the KeyClickListener passed to the constructor.
 */
package com.landeto.app.widget;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landeto.app.R;
import com.landeto.app.data.beans.Package;

import java.net.URLDecoder;
import java.util.ArrayList;

public class MyExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * child is scratch state, overwritten on every getChildView call with the current group's
     * list.
     */
    private ArrayList<String> parentItems, child;
    /**
     * Each element is cast to ArrayList<String> and indexed in step with parentItems.
     */
    private ArrayList<Object> childtems;
    private LayoutInflater inflater;
    private Activity activity;
    KeyClickListener keyClickedListener;

    public interface KeyClickListener {
        void keyClickedIndex(int index);
    }

    public MyExpandableAdapter(ArrayList<String> parents, ArrayList<Object> childern, KeyClickListener listener) {
        this.parentItems = parents;
        this.childtems = childern;
        this.keyClickedListener = listener;
    }

    public void setInflater(LayoutInflater inflater, Activity activity) {
        this.inflater = inflater;
        this.activity = activity;
    }

    /**
     * Must line up by index with parentItems, because getGroupView reads mPackages at each group
     * position.
     */
    public void setCallSMSPackages(ArrayList<Package> mPackages) {
        this.mPackages = mPackages;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        child = (ArrayList<String>) childtems.get(groupPosition);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.call_sms_packages_layout_item_child, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.tvheading);
        // Percent-escapes are decoded first and the result is then parsed as HTML, so
        // "%3Cb%3EHi%3C%2Fb%3E" becomes "<b>Hi</b>" and shows a bold "Hi".
        textView.setText(Html.fromHtml(URLDecoder.decode(child.get(childPosition))));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty childtems gives every group zero children. Otherwise childtems needs an entry
        // for every group index.
        return childtems.size() > 0 ? ((ArrayList<String>) childtems.get(groupPosition)).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return parentItems.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.call_sms_packages_layout_item, null);
        }

        ImageView ivArrow = (ImageView) convertView.findViewById(R.id.img_right_arrow);
        TextView textViewHeading = (TextView) convertView.findViewById(R.id.tvheading);
        TextView tvSubHeading = (TextView) convertView.findViewById(R.id.tvsub_heading);
        Button btnBuy = (Button) convertView.findViewById(R.id.btn_buy);
        View bottomLineSeperator = (View) convertView.findViewById(R.id.bottom_line);
        RelativeLayout layoutContainer = (RelativeLayout) convertView.findViewById(R.id.layout_container);
        // A new LayoutParams is built on each call, so the margin chosen below applies only to
        // this row's container.
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);;

        textViewHeading.setText(parentItems.get(groupPosition));
        // Joins getIsRenewable() and getPackagePrice() of the same-index Package with one space
        // between them.
        tvSubHeading.setText(mPackages.get(groupPosition).getIsRenewable() + " " + mPackages.get(groupPosition).getPackagePrice());
        // A new listener is set on every bind, so a recycled row reports its current group index
        // and not the one it showed first.
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyClickedListener.keyClickedIndex(groupPosition);
            }
        });

        // An expanded header drops its bottom margin and shows the separator above its children. A
        // collapsed header gets a 15-pixel margin and hides the separator while keeping its space
        // (INVISIBLE, not GONE).
        if (isExpanded) {
            ivArrow.setImageResource(R.drawable.icon_arrow_bottom);
            layoutContainer.setBackgroundResource(R.drawable.bottom_borderless_rectangle);
            layoutParam.bottomMargin = 0;
            layoutContainer.setLayoutParams(layoutParam);
            layoutContainer.setPadding(15, 5, 15, 5);
            layoutContainer.setGravity(Gravity.CENTER_VERTICAL);
            bottomLineSeperator.setVisibility(View.VISIBLE);
        } else {
            ivArrow.setImageResource(R.drawable.icon_arrow_right);
            layoutContainer.setBackgroundResource(R.drawable.rounded_edittext);
            layoutContainer.setPadding(15, 5, 15, 5);
            layoutParam.bottomMargin = 15;
            layoutContainer.setLayoutParams(layoutParam);
            layoutContainer.setGravity(Gravity.CENTER_VERTICAL);
            bottomLineSeperator.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // getGroupId and getChildId return 0 for every row, so the IDs cannot be declared stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    ArrayList<Package> mPackages;

}
