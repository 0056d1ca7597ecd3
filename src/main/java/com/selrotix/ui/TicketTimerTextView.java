/*
 * Shows a ticket's countdown. The view is driven by messages sent to its own Handler, which
 * getHandler returns, so a sender can post TicketModel.TicketMessage updates to it.
 */
package com.selrotix.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.selrotix.model.taskview.TicketModel;

public class TicketTimerTextView extends TextView {
	public final static String LOG = "TicketTimerTextView";
	
	private Handler handler;
 
	public TicketTimerTextView(Context context) {
		super(context);
		inConstructor();
	}

	public TicketTimerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inConstructor();
	}
	
	public TicketTimerTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inConstructor();
	}

	private void inConstructor() {
		// Created in the constructor with no Looper argument, so messages are handled on the
		// thread that built the view.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// NORMAL carries a TicketModel.TicketMessage with visibility and remaining time,
				// CANCEL hides and clears the text, and any other value is ignored.
				switch (msg.what) {
				// time left update
				case TicketModel.TicketMessage.NORMAL:
					TicketModel.TicketMessage tm = (TicketModel.TicketMessage) msg.obj;
					// INVISIBLE rather than GONE keeps the view's layout space while it is hidden.
					setVisibility(tm.isShouldShow() ? VISIBLE : View.INVISIBLE);
					setText(tm.getStrLeft());
					break;
					
				// timer finished
				case TicketModel.TicketMessage.CANCEL:
					setVisibility(View.INVISIBLE);
					setText("");
					break;
				}
			}
			
		};
	}

	/**
	 * Overrides View.getHandler to return this message handler instead of the View's own, even
	 * before the view is attached.
	 */
	@Override
	public Handler getHandler() {
		return handler;
	}
}
