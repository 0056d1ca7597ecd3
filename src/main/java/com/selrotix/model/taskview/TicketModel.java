/*
 * Keeps a countdown for a ticket on one task and keeps it in step with the server. A timer task
 * runs every second to mark the user inactive, send update requests, expire the ticket when its
 * deadline passes, and count the display down while the user is inactive. Remaining time goes to
 * an optional Handler, and outcomes go to the TaskViewModel.
 */
package com.selrotix.model.taskview;

import android.os.Handler;
import android.os.Message;

import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.cb.BaseDataCallback1;
import com.selrotix.helpers.async.processors.TicketExpiredRequestProcessor;
import com.selrotix.helpers.async.processors.TicketUpdateRequestProcessor;
import com.selrotix.helpers.async.wrappers.TicketAnswerWrapper;
import com.selrotix.helpers.async.wrappers.TicketExpiredWrapper;
import com.selrotix.helpers.async.wrappers.TicketUpdateWrapper;
import com.selrotix.helpers.async.wrappers.TicketWrapper;
import com.selrotix.model.exceptions.ApiTicketsException;

import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;

public class TicketModel {
	public static final String LOG = "TicketModel";
	/**
	 * All periods are seconds of time(), and the timer period is multiplied by 1000 when it is
	 * scheduled.
	 */
	private static final int CHECKING_PERIOD = 1;
	private static final int INACTIVE_PERIOD = 5;
	private static final int AJAX_PERIOD = 30;
	/**
	 * This is a count of checker ticks: while a request is unanswered, a retry goes out after this
	 * many ticks.
	 */
	private static final int AJAX_PERIOD_DURING_PROBLEMS = 15;
	private Handler handler;
	/**
	 * Local clock minus server clock, in seconds, so time() reads server time.
	 */
	private long syncDelay = 0;
	private long lastKeyPressed;
	private Long startInactive = null;
	private long left;
	private String strLeft;
	private long lastAjaxSend;
	private long lastAjaxResponse;
	/**
	 * Server deadline; while it is null, validByRank is the deadline instead.
	 */
	private Long validByAjax = null;
	private long validByRank;
	private long inactiveDelay = 0;
	private boolean activeStatus = true;;
	private boolean shouldShow = false;
	private int taskId;
	private long ticketValid;
	private Timer checkerTimer;
	private TaskViewModel taskViewModel;
	private int ajaxAttempts = 0;

	public TicketModel(TicketAnswerWrapper wrapper) {
		updateByWrapper(wrapper);
		lastKeyPressed = lastAjaxSend = lastAjaxResponse = time();
		validByRank = wrapper.getValidByRank();
		ticketValid = wrapper.getTicketValid();
		taskId = wrapper.getTaskId();

		setLeft(ticketValid);
		checkerTimer = new Timer();
		checkerTimer.schedule(new Checker(), 0, CHECKING_PERIOD * 1000);
	}

	class Checker extends TimerTask{
		@Override
		public void run() 
		{
			long time = time();
			// Inactivity starts once, more than five seconds after the last onKeyPressed, and a
			// keystroke ends it and restores the full countdown.
			if (time - lastKeyPressed > INACTIVE_PERIOD) {
				if (startInactive == null) {
					startInactive = time;

					shouldShow = true;
					activeStatus = false;
				}
			}
			else {
				if (startInactive != null) {
					startInactive = null;
					activeStatus = true;
					resetWatch();
				}
			}

			// While the user is inactive, updates go out only if the last answered request was
			// sent before inactivity began.
			if (time - lastAjaxResponse > AJAX_PERIOD &&
					(activeStatus || //normal || inactive after  long activity 
					(!activeStatus && lastAjaxResponse < startInactive)) ) { //inactive after active while ajax running
				// The stamps are equal only after onSuccess copies the send time. Otherwise the
				// request is pending and a retry goes out on the sixteenth due tick.
				if (lastAjaxResponse == lastAjaxSend) {
					send();
				}
				else {
					if (ajaxAttempts >= AJAX_PERIOD_DURING_PROBLEMS) {
						send();
						ajaxAttempts = 0;
					}
					else {
						ajaxAttempts++;
					}
				}
			}

			// The server deadline, when present, takes the place of validByRank.
			if ((validByAjax == null && time - validByRank > 0) ||
					(validByAjax != null && time - validByAjax > 0)
							) {
				ZLog.e(LOG, "validByRank " + String.valueOf(validByRank));
				ZLog.e(LOG, "time " + String.valueOf(time));
				ZLog.e(LOG, "validByAjax " + String.valueOf(validByAjax));
				expire();
			}

			if (!activeStatus) {
				setWatch();
			}
		}
	};

	/**
	 * Derives the offset from the wrapper's server time. For example, local 1000 and server 990
	 * give syncDelay 10.
	 */
	private void updateByWrapper(TicketWrapper wrapper) {
		syncDelay = System.currentTimeMillis() / 1000 - wrapper.getTime();
		validByAjax = wrapper.getValidByAjax();
	}

	private long time() {
		return System.currentTimeMillis() / 1000 - syncDelay;
	}

	public void onKeyPressed() {
		lastKeyPressed = time();
	}

	/**
	 * Counts down by the seconds spent inactive, clamped at zero. For example, ticketValid 120
	 * after 30 inactive seconds gives 90.
	 */
	private void setWatch() {
		long time = time();
		inactiveDelay = time - startInactive;
		long left = ticketValid - inactiveDelay;
		if (left < 0) left = 0;
		setLeft(left);
	}

	public void resetWatch() {
		inactiveDelay = 0;
		setLeft(ticketValid);
	}

	/**
	 * Pushes the current state at once, so a late handler still gets the countdown.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
		sendRegularToHandler();
	}

	private void setLeft(long left) {
		// The value is formatted and sent only when it changes. For example, 125 gives "02:05".
		if (left != this.left) {
			this.left = left;
			long min = left / 60;
			long sec = left - min * 60;
			strLeft = (new Formatter()).format("%02d:%02d", min, sec).toString();
			sendRegularToHandler();
		}
	}

	private void sendRegularToHandler() {
		if (handler != null) {
			shouldShow = true;
			Message msg = handler.obtainMessage(TicketMessage.NORMAL, new TicketMessage(left, strLeft, shouldShow));
			handler.sendMessage(msg);
		}
	}

	private void sendCancelToHandler() {
		if (handler != null) {
			Message msg = handler.obtainMessage(TicketMessage.CANCEL);
			handler.sendMessage(msg);
		}
	}

	public void cancelTimer() {
		checkerTimer.cancel();
		sendCancelToHandler();
	}

	private void cancelExpire(final Runnable runnable) {
		// Stopping the timer first keeps the checker from calling expire again. The runnable runs
		// once the server confirms, or when the request fails unexpectedly.
		cancelTimer();
		DataRequest req = DataRequestFactory.ticket_expired(taskId);
		TicketExpiredRequestProcessor processor = new TicketExpiredRequestProcessor();
		processor.process(req, new BaseDataCallback1<TicketExpiredWrapper, ApiTicketsException>() {
			@Override
			public void onSuccess(TicketExpiredWrapper data) {
				runnable.run();
			}

			@Override
			public void onException1(ApiTicketsException exception) {
				// After an API error the runnable does not run, and the error goes to the
				// TaskViewModel instead.
				taskViewModel.onTicketError(taskId, exception);
			}

			@Override
			public void onUnexpectedFail(Exception exception) {
				runnable.run();
			}
		});
	}

	public void expire() {
		cancelExpire(new Runnable() {
			@Override
			public void run() {
				taskViewModel.onTicketExpired(taskId);
			}
		});
	}

	public void cancel() {
		cancelExpire(new Runnable() {
			@Override
			public void run() {
				taskViewModel.onTicketCancelled(taskId);
			}
		});
	}

	public void send() {
		final long time = time();
		lastAjaxSend = time;
		// Sends the seconds spent inactive so far, cast to int.
		DataRequest req = DataRequestFactory.ticket_update(taskId, (int) inactiveDelay);
		TicketUpdateRequestProcessor processor = new TicketUpdateRequestProcessor();
		processor.process(req, new BaseDataCallback1<TicketUpdateWrapper, ApiTicketsException>() {
			@Override
			public void onSuccess(TicketUpdateWrapper data) {
				lastAjaxResponse = time;
				updateByWrapper(data);
			}

			@Override
			public void onException1(ApiTicketsException exception) {
				taskViewModel.onTicketError(taskId, exception);
			}

			@Override
			public void onUnexpectedFail(Exception exception) {
			}
		});
	}

	/**
	 * Reports the grant at once. The request callbacks use this model, so it has to be set before
	 * they fire.
	 */
	public void setTaskViewModel(TaskViewModel taskViewModel) {
		this.taskViewModel = taskViewModel;
		taskViewModel.onTicketGranted(taskId);
	}

	/**
	 * Payload of NORMAL messages; CANCEL messages carry no object.
	 */
	public class TicketMessage
	{
		public static final int NORMAL = 0x1;
		public static final int CANCEL = 0x2;
		private long left;
		private String strLeft;
		private boolean shouldShow = false;
		private boolean success = true;
		private Exception exception;

		public TicketMessage(long left, String strLeft, boolean shouldShow) {
			super();
			this.left = left;
			this.strLeft = strLeft;
			this.shouldShow = shouldShow;
		}

		public TicketMessage(Exception exception) {
			super();
			this.exception = exception;
			this.success  = false;
		}

		public long getLeft() {
			return left;
		}

		public String getStrLeft() {
			return strLeft;
		}

		public boolean isShouldShow() {
			return shouldShow;
		}

		public boolean isSuccess() {
			return success;
		}

		public Exception getException() {
			return exception;
		}
	}
}
