/*
 * Overrides onSizeChanged to run the normal ScrollView handling first and then forward the same
 * four values to the listener, if one is set. The listener is called during layout, once the view
 * has its new size, so it can scroll against the new height.
 */
package com.selrotix.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener when its size changes, e.g. when the soft keyboard resizes the
 * window, so the owner can scroll again.
 */
public class ShowmoreableScrollView extends ScrollView {

    public interface OnSizeChangedListener {
        public void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private OnSizeChangedListener onSizeChangedListener;
    private Activity parentActivity;

    public ShowmoreableScrollView(Context context) {
        super(context);
    }

    public ShowmoreableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowmoreableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * Only one listener is kept: a new call replaces the previous one, and null stops the
     * notifications.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // super runs first, so the listener sees the view already resized. A shrink from 1200 to
        // 700 pixels reports h = 700 and oldh = 1200.
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeChangedListener != null) {
            onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
