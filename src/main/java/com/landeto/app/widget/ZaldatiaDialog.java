/*
 * A title-less dialog whose body is built through chained setters that return the dialog. Added
 * views go into a main linear layout, while a list and a bottom area come from view stubs. Each
 * stub is inflated on first use and then kept in a field, because a stub can be inflated only
 * once. The button setters and the don't-show-again checkbox all share that one bottom area. List
 * and button clicks are forwarded to a DialogInterface.OnClickListener, with the dialog as the
 * first argument.
 */
package com.landeto.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import resource.whitelabel.vender.AppVenderResource;

public class ZaldatiaDialog extends Dialog {

    private LinearLayout mainView;
    private ListView listView;
    private View bottomView;
    /**
     * Set in enableDonotShowMessageAgainView and read later by the checkbox listener created
     * there.
     */
    SharedPreferences settings ;

    public ZaldatiaDialog(Context context) {
        super(context, AppVenderResource.style.dialogTheme);
        // Window features must be requested before setContentView, or Android throws when the
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppVenderResource.layout.btel_dialog);
        mainView = (LinearLayout) findViewById(AppVenderResource.id.dialog_main_view);
    }

    public ZaldatiaDialog setTitle(String title) {
        return this;
    }

    public ZaldatiaDialog setTitle(Spanned title) {
        return this;
    }

    public ZaldatiaDialog setIcon(int icon) {
        return this;
    }

    public ZaldatiaDialog setIcon(Drawable icon) {
        return this;
    }

    public void setHeaderInCenter() {
    }

    public ZaldatiaDialog setView(View view) {
        // Each call appends another view, so repeated calls stack views in mainView rather than
        // replacing them.
        mainView.setVisibility(View.VISIBLE);
        mainView.addView(view);
        return this;
    }

    public ZaldatiaDialog setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
        // Only the first call inflates the list stub; later calls reuse listView and swap its
        // adapter and click listener.
        if (listView == null) {
            listView = (ListView) inflateView(AppVenderResource.id.list_stub, AppVenderResource.id.dialog_list_view);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view,
                                                                    int position, long id) {
                                                // The item position is passed as the which argument;
                                                // with a null listener, item clicks are ignored.
                                                if (listener != null) {
                                                    listener.onClick(ZaldatiaDialog.this, position);
                                                }
                                            }
                                        }
        );
        return this;
    }

    public ZaldatiaDialog setLeftButton(String buttonText, DialogInterface.OnClickListener listener) {
        // A drawableId of -1 leaves the button background alone, since setButton applies only ids
        // above zero.
        return setButton(listener, buttonText, AppVenderResource.id.tv_copy_btn, -1, false);
    }

    public ZaldatiaDialog setRightButton(String buttonText, DialogInterface.OnClickListener listener) {
        return setButton(listener, buttonText, AppVenderResource.id.right_button, -1, false);
    }

    /**
     * A single button reuses the left button's view and also hides the separator between the
     * buttons.
     */
    public ZaldatiaDialog setSingleButton(String buttonText, DialogInterface.OnClickListener listener) {
        return setButton(listener, buttonText, AppVenderResource.id.tv_copy_btn, -1, true);
    }

    public ZaldatiaDialog setSingleButtonWithColor(String buttonText, DialogInterface.OnClickListener listener, int textColor) {
        return setButtonWithColor(listener, buttonText, AppVenderResource.id.tv_copy_btn, -1, textColor );
    }

    /**
     * Inflates the bottom stub only if no earlier call has done so, and otherwise reuses the
     * bottom area already inflated.
     */
    public void enableDonotShowMessageAgainView(boolean isVisible , final String key){
        // The preferences must be set before the listener below can fire, because that listener
        // writes through this field.
        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Button setters and this method share bottomView, so whichever runs first inflates the
        // stub.
        if (bottomView == null) {
            bottomView = inflateView(AppVenderResource.id.bottom_stub, AppVenderResource.id.control_buttons);
        }
        LinearLayout doNotShowMsgLayout  =  (LinearLayout) bottomView.findViewById(AppVenderResource.id.donot_show_dialog_msg_layout);
        CheckBox doNotShowMsgCheckBox = (CheckBox)doNotShowMsgLayout.findViewById(AppVenderResource.id.checkbox);
        doNotShowMsgCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // commit writes synchronously: a checked box stores true under key and an
                    // unchecked box stores false, on every change.
                    settings.edit().putBoolean(key , true).commit();
                }
                else{
                    settings.edit().putBoolean(key , false).commit();
                }
            }
        });
        // Hiding the layout uses GONE, so it takes no space; its listener stays attached either
        // way.
        doNotShowMsgLayout.setVisibility(isVisible ?  View.VISIBLE : View.GONE);
    }

    /**
     * Fetches or first inflates the bottom area, then shows the button with the id buttonId, sets
     * its text and wires its click listener.
     */
    private ZaldatiaDialog setButton(final DialogInterface.OnClickListener listener, String buttonText, int buttonId, int drawableId, boolean singleButton) {
        View bottomView;
        if (this.bottomView == null) {
            bottomView = inflateView(AppVenderResource.id.bottom_stub, AppVenderResource.id.control_buttons);
            this.bottomView = bottomView;
        } else {
            bottomView = this.bottomView;
        }

        TextView tvLeftBtn = (TextView) bottomView.findViewById(buttonId);
        if (singleButton) {
            this.bottomView.findViewById(AppVenderResource.id.buttons_separator).setVisibility(View.GONE);
        }
        tvLeftBtn.setText(buttonText);

        tvLeftBtn.setVisibility(View.VISIBLE);
        if (drawableId > 0) {
            tvLeftBtn.setBackgroundResource(drawableId);
        }

        tvLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                // Every button passes 1 as the which argument, so a listener shared by several
                // buttons cannot tell them apart by it.
                if (listener != null)
                    listener.onClick(ZaldatiaDialog.this, 1);
            }
        });
        return this;
    }

    /**
     * Unlike setButton, this always hides the separator and also restyles the button's color,
     * width, margin and gravity.
     */
    private ZaldatiaDialog setButtonWithColor(final DialogInterface.OnClickListener listener, String buttonText, int buttonId, int drawableId, int textColor) {
        View bottomView;
        if (this.bottomView == null) {
            bottomView = inflateView(AppVenderResource.id.bottom_stub, AppVenderResource.id.control_buttons);
            this.bottomView = bottomView;
        } else {
            bottomView = this.bottomView;
        }

        TextView tvLeftBtn = (TextView) bottomView.findViewById(buttonId);
        tvLeftBtn.setText(buttonText);
        this.bottomView.findViewById(AppVenderResource.id.buttons_separator).setVisibility(View.GONE);
        tvLeftBtn.setVisibility(View.VISIBLE);

        tvLeftBtn.setTextColor(textColor);
        // A zero width with weight 10 makes the width come from the parent's leftover space when
        // the parent is a LinearLayout; the margin below is 50 pixels.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 10);
        param.setMargins(50, 0, 0, 0);
        tvLeftBtn.setLayoutParams(param);
        tvLeftBtn.setGravity(Gravity.LEFT);

        if (drawableId > 0) {
            tvLeftBtn.setBackgroundResource(drawableId);
        }

        tvLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                if (listener != null)
                    listener.onClick(ZaldatiaDialog.this, 1);
            }
        });
        return this;
    }

    private View inflateView(int stubId, int viewId) {
        // After its first inflate a ViewStub removes itself from the hierarchy, so this lookup
        // works only once per stub; callers cache the result for that reason.
        ViewStub viewStub = (ViewStub) findViewById(stubId);
        return viewStub.inflate();
    }

}
