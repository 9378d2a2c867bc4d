/*
 * EditText subclass whose pre-IME key hooks return false without calling the parent versions, so
 * key events are never consumed before they reach the input method.
 */
package com.MideDor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

public class MyEditText extends EditText 
{
    protected static final String TAG="GT";

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * This is not a View callback override; it always reports the touch as unhandled.
     */
    public boolean onTouch(MotionEvent event) 
    {
        return false;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) 
    {
        // Returning false leaves the event unhandled, so dispatch continues to the input method.
        return false;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) 
    {
        return false;
    }
}
