/*
 * Shows a response's formatted text and collapses long content to a fixed number of lines, with
 * taps switching between the shrunk and full forms. SetWrapper sets the initial text, resets the
 * size state and passes the wrapper and this view's handler to one TexTaskLoader, which runs on a
 * background thread shared by every instance. The handler receives the rendered Spanned, stores it
 * on the wrapper and displays it. On the first size change after setWrapper, content that is cut
 * or longer than CONTENT_MAX_LINES gets an alternating click listener and a posted click so it
 * starts shrunk. Optional hooks run before and after each shrink or expand.
 */
package com.selrotix.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.selrotix.helpers.ZLog;
import com.selrotix.model.wrappers.ModelResponseDetailedViewWrapper;
import com.selrotix.model.wrappers.TexTaskLoader;

public class ShrinkingTextView extends TextView {
	
	public final static String LOG = "ShrinkingTextView";
	
	/**
	 * OnSizeChanged acts only in UNKNOWN, so the fit-or-shrink decision is made once per
	 * setWrapper.
	 */
	enum SizeState {
		UNKNOWN, FITS, SHRINKS_SHRINKED, SHRINKS_FULL
	}

	/**
	 * Static, so the first instance creates and starts the single loader thread with its own
	 * context, and later instances reuse it.
	 */
	private static Runnable texRunnable = null;
	private static Thread texLoader = null;
	
	ModelResponseDetailedViewWrapper wrapper;
	private Runnable actionBeforeShowFull = null;
	private Runnable actionOnShowFull = null;
	private Runnable actionBeforeShrink = null;
	private Runnable actionOnShrink = null;
	
	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			Spanned spanned = (Spanned)msg.obj;
			// The text is stored on the wrapper first, so later Shrink and ShowFull runs, which
			// read getSpannedFormatted, show the rendered text.
			wrapper.setSpannedFormatted(spanned);
			
			try {
				setText(spanned);
				ZLog.d(LOG, "w Holderze: " + msg.obj.toString());
			} catch(Exception e) {
				ZLog.d(LOG, "Problem with orginal thread " + e.toString());
			}
		}
	};

	SizeState state = SizeState.UNKNOWN;

	public ShrinkingTextView(Context context) {
		super(context);
		ZLog.d(LOG, "constructor(1)");
		setThreads(context);
	}

	public ShrinkingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ZLog.d(LOG, "constructor(2)");
		setThreads(context);
	}
	
	public ShrinkingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ZLog.d(LOG, "constructor(3)");
		setThreads(context);
	}
	
	private void setThreads(Context context) {
		// The null check on the static thread means only the first call starts a loader.
		if (texLoader == null) {
			texRunnable = new TexTaskLoader(context);
			texLoader = new Thread(texRunnable);
			if (!texLoader.isAlive())
				texLoader.start();
		}
	}

	public void setOnShowFullAction(Runnable action) {
		actionOnShowFull = action;
	}

	public void setOnShrinkAction(Runnable action) {
		actionOnShrink = action;
	}

	public void setActionBeforeShowFull(Runnable actionBeforeShowFull) {
		this.actionBeforeShowFull = actionBeforeShowFull;
	}

	public void setActionBeforeShrink(Runnable actionBeforeShrink) {
		this.actionBeforeShrink = actionBeforeShrink;
	}
	
	//in general user of this view should use this method
	public void setWrapper(ModelResponseDetailedViewWrapper wrapper) {
		// Resetting to UNKNOWN lets a later onSizeChanged decide again for the new content.
		this.wrapper = wrapper;
		state = SizeState.UNKNOWN;
		setText(wrapper.getContentFormatted());
		((TexTaskLoader)texRunnable).insertTexImages(handler, wrapper);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int linesCount = getLineCount();
		ZLog.v(LOG, "onSizeChanged    line count: " + linesCount);
		
		switch (state) {
		case UNKNOWN:
			if (wrapper == null || linesCount == 0)
				ZLog.w(LOG, "beware! something can be bad    wrapper: " + wrapper + "   linesCount: " + linesCount);
			// Content marked as cut, or more than 20 lines, makes the view switchable. Before
			// setWrapper there is no content to decide on, and setWrapper resets the state anyway.
			if (wrapper != null && (wrapper.isCut() || linesCount > ModelResponseDetailedViewWrapper.CONTENT_MAX_LINES)) {
				state = SizeState.SHRINKS_FULL;
				// Because Shrink comes first in the array, the posted click shrinks, the next tap
				// expands, and taps keep alternating after that.
				this.setOnClickListener(new AlternatingOnClickListener(new Runnable[] { new Shrink(), new ShowFull() }));
				// start in the shrunk state
				this.post(new Runnable() {

					@Override
					public void run() {
						performClick();
					}
				});
			} else {
				state = SizeState.FITS;
			}
			break;

		default:
		}
	}

	/**
	 * Runs the before hook, resets the text from the wrapper, caps the view at CONTENT_MAX_LINES,
	 * runs the after hook and schedules a redraw.
	 */
	private class Shrink implements Runnable {

		@Override
		public void run() {
			if (null != actionBeforeShrink)
				actionBeforeShrink.run();
			ZLog.d(LOG+".Shrink", "Shrink -> run()");
			setText(wrapper.getSpannedFormatted());
			setMaxLines(ModelResponseDetailedViewWrapper.CONTENT_MAX_LINES);
			if (null != actionOnShrink)
				actionOnShrink.run();
			postInvalidate();
		}

	}
	
	/**
	 * Same steps as Shrink, but setting Integer.MAX_VALUE lifts the line cap.
	 */
	private class ShowFull implements Runnable {

		@Override
		public void run() {
			if (null != actionBeforeShowFull)
				actionBeforeShowFull.run();
			ZLog.d(LOG+".ShowFull", "ShowFull -> run()");
			setText(wrapper.getSpannedFormatted());
			setMaxLines(Integer.MAX_VALUE);
			if (null != actionOnShowFull)
				actionOnShowFull.run();			
			postInvalidate();
		}

	}
	
	/**
	 * Runs the actions in turn, one per click, wrapping around; with two actions the index goes 0,
	 * 1, 0, 1.
	 */
	static class AlternatingOnClickListener implements OnClickListener {

		private Runnable[] actions;

		private int textIndex = 0;
		
		public AlternatingOnClickListener(Runnable[] actions) {
			this.actions = actions;
		}
		
		@Override
		public void onClick(View v) {
			ZLog.v(LOG+".AlternatingOnClickListener", "AlternatingOnClickListener  -- click!");
			actions[textIndex].run();
			textIndex = (textIndex + 1) % actions.length;
		}

	}
	
}
