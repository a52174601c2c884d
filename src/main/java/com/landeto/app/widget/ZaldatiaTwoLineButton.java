/*
 * A clickable two-line button with a left image, a main and a small text line, and a right icon,
 * styled from XML attributes. The left image and the text color each have an enabled and a
 * disabled variant. setEnabled picks between the variants, and each variant setter updates the
 * views only when the current state matches. The child views must be found before init runs,
 * because init writes into them and calls setEnabled. A call-quality flag from the attributes lets
 * setMargin reposition the main text and shrink the small text.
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

public class ZaldatiaTwoLineButton extends RelativeLayout {

    ImageView leftImage;
    TextView  mainTextView;
    TextView  smallTextView;

    private Drawable enabledLeftDrawable;
    private Drawable disabledLeftDrawable;
    private Drawable backgroundDrawable;
    private Drawable rightIcon;
    private String  mainText;
    private String  smallText;
    private ImageView rightImage;

    private int enabledTextColor;
    private int disabledTextColor;
    private boolean isMainTextBold;
    private boolean isSmallTextBold;
    private boolean isCallQualityFeedBack;

    public ZaldatiaTwoLineButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(AppVenderResource.layout.zaldatia_two_line_button , this);

        leftImage = (ImageView) findViewById(AppVenderResource.id.leftImage);
        mainTextView = (TextView) findViewById(AppVenderResource.id.main_text);
        smallTextView = (TextView) findViewById(AppVenderResource.id.small_text);
        rightImage = (ImageView) findViewById(AppVenderResource.id.rightIcon);

        init(attrs);

        setClickable(true);
    }

    /**
     * Reads the ZaldatiaTwoLineButton styleable by raw index; reordering its attributes shifts every
     * value read here.
     */
    private void init(final AttributeSet attrs) {
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, AppVenderResource.styleable.ZaldatiaTwoLineButton);

        // indices into the ZaldatiaTwoLineButton styleable
        enabledTextColor = attributes.getColor(2, getResources().getColor(AppVenderResource.color.enabled_text_on_white));
        disabledTextColor = attributes.getColor(3, getResources().getColor(AppVenderResource.color.disabled_text_on_white));
        mainText = attributes.getString(0);
        smallText = attributes.getString(1);
        enabledLeftDrawable = attributes.getDrawable(4);
        disabledLeftDrawable = attributes.getDrawable(5);
        rightIcon = attributes.getDrawable(11);
        isMainTextBold = attributes.getBoolean(7, false);
        isSmallTextBold = attributes.getBoolean(8, false);
        isCallQualityFeedBack = attributes.getBoolean(9, false);
        backgroundDrawable = attributes.getDrawable(10);

        // Both text lines from the attributes are put on their views here.
        mainTextView.setText(mainText);
        smallTextView.setText(smallText);
        if(rightIcon != null) {
            rightImage.setImageDrawable(rightIcon);
        }

        if(backgroundDrawable != null) {
            setBackgroundDrawable(backgroundDrawable);
        }else{
            // Without a background attribute, the button falls back to the white_button_plain
            // drawable resource.
            setBackgroundResource(AppVenderResource.drawable.white_button_plain);
        }


        // If the attribute is absent, the button starts enabled.
        final boolean isEnabled =  attributes.getBoolean(6, true);

        if(isMainTextBold){
            mainTextView.setTypeface(null, Typeface.BOLD);
        }

        if(isSmallTextBold){
            smallTextView.setTypeface(null, Typeface.BOLD);
        }

        // The setEnabled override applies the left image and text colors for this state, and the
        // branch below sets the same values again from the same fields.
        setEnabled(isEnabled);
        if(isEnabled()){
            leftImage.setImageDrawable(enabledLeftDrawable);
            mainTextView.setTextColor(enabledTextColor);
            smallTextView.setTextColor(enabledTextColor);
        }else{
            leftImage.setImageDrawable(disabledLeftDrawable);
            mainTextView.setTextColor(disabledTextColor);
            smallTextView.setTextColor(disabledTextColor);
        }

        attributes.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The super call runs first so that isEnabled already reports the new state when other
        // code reads it.
        super.setEnabled(enabled);
        if (enabled) {
            leftImage.setImageDrawable(enabledLeftDrawable);
            mainTextView.setTextColor(enabledTextColor);
            smallTextView.setTextColor(enabledTextColor);
        } else {
            leftImage.setImageDrawable(disabledLeftDrawable);
            mainTextView.setTextColor(disabledTextColor);
            smallTextView.setTextColor(disabledTextColor);
        }
    }


    /**
     * Does nothing unless the call-quality attribute was true. The copied params keep only width
     * and height, so the main text is placed right of the left image with the given pixel margins,
     * and the small text becomes 10 scaled pixels.
     */
    public void setMargin(int left, int top , int right , int bottom){
        if(isCallQualityFeedBack){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mainTextView.getLayoutParams());
            params.setMargins(left, top, right, bottom);
            params.addRule(RelativeLayout.RIGHT_OF, leftImage.getId());
            mainTextView.setLayoutParams(params);
            smallTextView.setTextSize(10);
        }
    }

    public int getEnabledTextColor() {
        return this.enabledTextColor;
    }

    /**
     * Here the value is treated as a color resource id and resolved, and the resolved color is
     * stored in the field as init does, so setEnabled applies it as a color.
     */
    public void setEnabledTextColor(int enabledTextColor) {
        this.enabledTextColor = getResources().getColor(enabledTextColor);

        // While disabled, the new color is only stored, and it shows on the next setEnabled(true).
        if (isEnabled()) {
            mainTextView.setTextColor(this.enabledTextColor);
            smallTextView.setTextColor(this.enabledTextColor);
        }
    }

    public int getDisabledTextColor() {
        return disabledTextColor;
    }

    /**
     * Same as the enabled setter: the argument is resolved as a resource id, and the resolved
     * color is stored, so setEnabled later uses it as a color.
     */
    public void setDisabledTextColor(int disabledTextColor) {
        this.disabledTextColor = getResources().getColor(disabledTextColor);

        if (!isEnabled()) {
            mainTextView.setTextColor(this.disabledTextColor);
            smallTextView.setTextColor(this.disabledTextColor);
        }
    }

    public String getMainText() {
        return mainText;
    }

    public void setMainText(final String mainText) {
        this.mainText = mainText;
        this.mainTextView.setText(mainText);
    }

    public String getSmallText() {
        return smallText;
    }

    public void setSmallText(final String smallText) {
        this.smallText = smallText;
        this.smallTextView.setText(smallText);
    }

    public Drawable getEnabledLeftDrawable() {
        return enabledLeftDrawable;
    }

    /**
     * The drawable is always stored, but it reaches the image only while the button is enabled;
     * otherwise setEnabled(true) applies it later.
     */
    public void setEnabledLeftDrawable(Drawable enabledLeftDrawable) {
        this.enabledLeftDrawable = enabledLeftDrawable;

        if (isEnabled()) {
            leftImage.setImageDrawable(enabledLeftDrawable);
        }
    }

    public Drawable getDisabledLeftDrawable() {
        return disabledLeftDrawable;
    }

    /**
     * The drawable reaches the image only while disabled; otherwise it waits for
     * setEnabled(false).
     */
    public void setDisabledLeftDrawable(Drawable disabledLeftDrawable) {
        this.disabledLeftDrawable = disabledLeftDrawable;

        if (!isEnabled()) {
            leftImage.setImageDrawable(disabledLeftDrawable);
        }
    }

    @Override
    public void setBackgroundResource(final int resid) {
        // Only delegates; the View base class applies the resource through setBackground.
        super.setBackgroundResource(resid);
    }

    /**
     * The main text becomes bold or normal as the argument says.
     */
    public void setMainTextBold(final boolean shouldSetBold){
        // Unlike init, this can also turn bold off; it sets the default family in the chosen style
        // and leaves isMainTextBold unchanged.
        mainTextView.setTypeface(Typeface.defaultFromStyle(shouldSetBold ? Typeface.BOLD : Typeface.NORMAL));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundDrawable(Drawable d) {
        // Storing d keeps getRightIcon's sibling field backgroundDrawable in step with any
        // background set later, including the one init applies.
        this.backgroundDrawable = d;
        super.setBackgroundDrawable(d);
    }

    public Drawable getRightIcon() {
        return rightIcon;
    }

    /**
     * Updates the field and shows the drawable on the right image view.
     */
    public void setRightIcon(final Drawable rightIcon) {
        this.rightIcon = rightIcon;
        rightImage.setImageDrawable(rightIcon);
    }
}
