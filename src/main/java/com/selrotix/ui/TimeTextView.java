/*
 * Shows a relative "time ago" label for a creation time and refreshes it whenever update is called
 * through ITimeObject after registration with TimeKeeper.
 */
package com.selrotix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selrotix.helpers.TimeHelper;
import com.selrotix.helpers.async.TimeKeeper;

public class TimeTextView extends TextView implements ITimeObject{

	private Long timeOfCreate;
	private Context mContext;
	
	public TimeTextView(Context context) {
		super(context);
		mContext = context;
	}
	
	public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	public void update() {
		// Throws IllegalStateException if setCreatedTime has not been called. The parent is asked
		// to lay out again because the new text can change the width.
		if(timeOfCreate != null){
			setText(TimeHelper.shortAgo(timeOfCreate, mContext));
			getParent().requestLayout();
		}
		else throw new IllegalStateException("timeOfCraete not set");
	}

	/**
	 * Stores the time, then registers this view with the TimeKeeper singleton so it receives
	 * update calls.
	 */
	public void setCreatedTime(long time){
		this.timeOfCreate = time;
		TimeKeeper.getInstance().register(this);
	}
}
