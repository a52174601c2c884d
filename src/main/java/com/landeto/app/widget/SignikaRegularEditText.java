/*
 * An EditText that, outside the layout editor, reports and applies the typeface from
 * Methods.Get_tf_SignikaRegular, and that also stores a pre-IME listener and the constructing
 * context.
 */
package com.landeto.app.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.landeto.app.interfaces.EditFieldPreImeEvent;
import com.landeto.app.utils.Methods;

public class SignikaRegularEditText extends EditText {

  /**
   * Set through setListner and null until then.
   */
  EditFieldPreImeEvent listner = null;
  /**
   * The context handed to whichever constructor ran, kept alongside the one the view already
   * holds.
   */
  Context context;

  public SignikaRegularEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  public SignikaRegularEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public SignikaRegularEditText(Context context) {
    super(context);
    this.context = context;
  }

  public void setListner(EditFieldPreImeEvent listner) {
    this.listner = listner;
  }

  @Override
  public Typeface getTypeface() {
    if (isInEditMode()) {
      return super.getTypeface();
    }
    return Methods.Get_tf_SignikaRegular(this.getContext());
  }

  @Override
  public void setTypeface(Typeface tf) {
    // The passed typeface counts only in edit mode; at runtime it is ignored, so styles or code
    // cannot switch this field to another face.
    if (isInEditMode()) {
      super.setTypeface(tf);
    } else {
      super.setTypeface(Methods.Get_tf_SignikaRegular(this.getContext()));
    }
  }
}
