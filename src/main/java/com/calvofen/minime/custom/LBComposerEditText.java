/*
 * An EditText that tells a listener when the back key is released while the field holds the input
 * method. The check runs in onKeyPreIme, before the IME consumes the key.
 */
package com.calvofen.minime.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class LBComposerEditText extends EditText {
    private static final String TAG = "CommentEditText";


    public LBComposerEditText(Context context) {
        super(context);
    }

    public LBComposerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LBComposerEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnKeyboardBackPressedListener {
        void OnKeyboardBackPressed();
    }

    private OnKeyboardBackPressedListener onKeyboardBackPressedListener;

    public void setOnKeyboardBackPressedListener(OnKeyboardBackPressedListener onKeyboardBackPressedListener) {
        this.onKeyboardBackPressedListener = onKeyboardBackPressedListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only ACTION_UP triggers the callback, so one press reports once rather than on both down
        // and up. With no listener set, nothing extra happens.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && onKeyboardBackPressedListener != null) {
            onKeyboardBackPressedListener.OnKeyboardBackPressed();
        }

        // The key still goes to the default handling after the callback, so the listener cannot
        // consume it.
        return super.onKeyPreIme(keyCode, event);
    }


}
