/*
 * An EditText that reports key events to an EditFieldPreImeEvent listener before the input method
 * handles them. setListener must be called before keys arrive, because every key except a Back
 * press-down calls the listener.
 */
package com.landeto.app.data.beans;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.landeto.app.interfaces.EditFieldPreImeEvent;

public class CustomEditField extends EditText {
	
	public CustomEditField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomEditField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditField(Context context) {
        super(context);
    }
    EditFieldPreImeEvent editFieldPreImeEvent;
    public void setListener(EditFieldPreImeEvent editFieldListener){
    	editFieldPreImeEvent=editFieldListener;
    }
    
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
    	
        boolean ret = true;
        // A Back press-down is consumed by returning true without calling super. Only the Back
        // release calls the no-argument callback, and it then goes on to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                return ret;
            } else if (KeyEvent.ACTION_UP == event.getAction()) {              		
            	editFieldPreImeEvent.onEditFieldPreIme();
            }
        }else{
          
        	// Every non-Back key reports its key code and then still goes through the default
        	// pre-IME dispatch.
        	editFieldPreImeEvent.onEditFieldPreIme(event.getKeyCode());
        }
        
        ret = super.dispatchKeyEventPreIme(event);
        return ret;
    }
}
