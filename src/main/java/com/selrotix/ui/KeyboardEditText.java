/*
 * A set listener fully replaces the default pre-IME handling: its return value is passed back as
 * is, and super.onKeyPreIme runs only when no listener is set. The three constructors mirror the
 * standard View ones, so the widget can be inflated from layout XML.
 */
package com.selrotix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that hands keys to a listener before the soft keyboard sees them, so a screen can react
 * to Back while the keyboard is up.
 */
public class KeyboardEditText extends EditText {

    public interface OnKeyPreImeListener {
        /**
         * Returns true to consume the key.
         */
        public boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    private OnKeyPreImeListener onKeyPreImeListener;

    public KeyboardEditText(Context context) {
        super(context);
    }

    public KeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing null restores the default behaviour.
     */
    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        this.onKeyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (onKeyPreImeListener != null) {
            // When the listener returns false, the key goes on to the input method as usual.
            return onKeyPreImeListener.onKeyPreIme(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
