/*
 * A clickable RelativeLayout that inflates a one-line button layout into itself and styles its
 * left icon, text and right icon from XML attributes. The constructor must find the three child
 * views before init runs, because init writes into them. After construction, each setter updates a
 * field and its view together, so the getters return what the views show.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import resource.whitelabel.vender.AppVenderResource;

public class SingleLineButton extends RelativeLayout {

    private String  mainText;
    private Drawable leftDrawable;
    private Drawable backgroundDrawable;
    private Drawable rightDrawable;
    private boolean  isOnDashboard;
    private boolean  isMainTextInCenter;
    private boolean isMainTextBold;
    private int textColor;

    private ImageView leftImage;
    private TextView  mainTextView;
    private ImageView rightImage;

    public SingleLineButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // inflate view
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's children directly to this
        // RelativeLayout, which is why findViewById on this finds them.
        mInflater.inflate(AppVenderResource.layout.single_line_button , this);

        // initialize UI
        leftImage = (ImageView) findViewById(AppVenderResource.id.left_icon);
        mainTextView = (TextView) findViewById(AppVenderResource.id.button_text);
        rightImage = (ImageView) findViewById(AppVenderResource.id.right_icon);

        // get attributes
        init(attrs);

        setClickable(true);
    }

    private void init(final AttributeSet attrs) {
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, AppVenderResource.styleable.SingleLineButton);

        // indices into the SingleLineButton styleable
        mainText = attributes.getString(0);
        // Raw styleable indices, not read in index order: 0 text, 2 bold, 3 dashboard, 4
        // background, 5 right icon, 6 left icon, 7 text color; index 1 is not read here.
        rightDrawable = attributes.getDrawable(5);
        leftDrawable = attributes.getDrawable(6);
        backgroundDrawable = attributes.getDrawable(4);
        isMainTextBold = attributes.getBoolean(2, false);
        isOnDashboard = attributes.getBoolean(3, false);
        // When the color attribute is absent, the text color falls back to the
        // disabled_text_on_white color resource.
        textColor = attributes.getColor(7, getResources().getColor(AppVenderResource.color.disabled_text_on_white));

        if(isOnDashboard) {
            // The constructor used here copies only width and height from the inflated params, so
            // margins and rules from the layout file are replaced by a 36-pixel left margin and
            // vertical centering.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(leftImage.getLayoutParams());
            params.setMargins(36, 0, 0, 0);
            params.addRule(CENTER_VERTICAL);
            leftImage.setLayoutParams(params);
        }

        if (isMainTextInCenter) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mainTextView.getLayoutParams());
            params.addRule(CENTER_IN_PARENT);
            mainTextView.setLayoutParams(params);
        }

        // mainText is null when the attribute is absent, and TextView then shows empty text.
        mainTextView.setText(mainText);

        if(isMainTextBold){
            // A null typeface with the BOLD style makes TextView use the default family in bold.
            mainTextView.setTypeface(null, Typeface.BOLD);
        }

        // These null checks keep the layout file's own background and icons when the attributes
        // are absent.
        if(backgroundDrawable != null) {
            // This goes through the override below, so the backgroundDrawable field is stored
            // again with the same value.
            setBackgroundDrawable(backgroundDrawable);
        }

        if(rightDrawable != null) {
            rightImage.setImageDrawable(rightDrawable);
        }

        if(leftDrawable != null) {
            leftImage.setImageDrawable(leftDrawable);
        }

        mainTextView.setTextColor(textColor);

        // Recycling returns the TypedArray to the system's pool, so it must be the last use of
        // attributes.
        attributes.recycle();
    }

    public String getMainText() {
        return mainText;
    }

    public void setMainText(final String mainText) {
        this.mainText = mainText;
        this.mainTextView.setText(mainText);
    }

    public Drawable getLeftDrawable() {
        return leftDrawable;
    }

    public void setLeftDrawable(final Drawable leftDrawable) {
        this.leftDrawable = leftDrawable;
        this.leftImage.setImageDrawable(leftDrawable);
    }

    public Drawable getRightDrawable() {
        return rightDrawable;
    }

    public void setRightDrawable(final Drawable rightDrawable) {
        this.rightDrawable = rightDrawable;
        this.rightImage.setImageDrawable(rightDrawable);
    }

    /**
     * The override keeps backgroundDrawable in step with any background set later, not only the
     * one from attributes.
     */
    @Override
    public void setBackgroundDrawable(Drawable d) {
        this.backgroundDrawable = d;
        super.setBackgroundDrawable(d);
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Unlike the attribute read in init, this value is taken as a color int, not a resource id.
     */
    public void setTextColor(int value) {
        this.textColor =value;
        mainTextView.setTextColor(value);
    }
}
