/*
 * Shows tasks in a pager and lets the user answer the task on screen. The task id and options come
 * from the intent's data URI or the fragment arguments. The answer button requests a ticket; on
 * success a TicketModel is stored, the drawer with the answer field opens, and the action-bar
 * timer and send button appear. Sending posts the text with newlines turned into <br/>.
 * cancelSolving undoes everything showKeyboard set up, and both share userIsAnswering,
 * prevTailSpacerHeight and the pager's swipe lock. onCreateOptionsMenu must run before any of
 * these, because they use the action-bar views it builds.
 */
package com.selrotix.tr;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.cb.BaseDataCallback1;
import com.selrotix.helpers.async.cb.BaseDataCallback2;
import com.selrotix.helpers.async.processors.TaskRespondRequestProcessor;
import com.selrotix.helpers.async.processors.TicketAnswerRequestProcessor;
import com.selrotix.helpers.async.wrappers.TaskRespondWrapper;
import com.selrotix.helpers.async.wrappers.TicketAnswerWrapper;
import com.selrotix.model.ModelTask;
import com.selrotix.model.exceptions.ApiResponseAddException;
import com.selrotix.model.exceptions.ApiResponseAddValidationException;
import com.selrotix.model.exceptions.ApiTasksMobileViewException;
import com.selrotix.model.exceptions.ApiTicketsException;
import com.selrotix.model.taskview.TaskViewModel;
import com.selrotix.model.taskview.TicketModel;
import com.selrotix.ui.KeyboardEditText;
import com.selrotix.ui.TicketTimerTextView;
import com.selrotix.ui.listhelpers.TaskViewFiller;
import com.selrotix.views.TaskViewPager;
import com.selrotix.views.TaskViewPagerAdapter;
import com.selrotix.views.TaskViewPagerAdapter.AnswerButtonState;
import com.selrotix.views.TaskViewPagerAdapter.TaskViewPageHolder;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Model errors arrive through the ITaskViewModelErrors callbacks. Ticket expiry and ticket errors
 * come in through onTicketExpired and onTicketError, which post their view work to the UI thread.
 */
public class TaskViewFragment extends SherlockFragment implements ITaskViewModelErrors {

	public static final String LOG = "TaskViewFragment";

    public String baseAnswerButtonText;

	private SherlockFragmentActivity parentActivity;

	private View ourView;

	private TaskViewModel model;

	private TaskViewPagerAdapter pagerAdapter;

	/**
	 * True from showKeyboard until cancelSolving; onBackPressed uses it to choose between closing
	 * the answer drawer and finishing the activity.
	 */
	boolean userIsAnswering = false;

	/**
	 * Captured from the button the first time setSendButtonState sees a non-empty label, so
	 * LOADING can blank the text and ACTIVE can restore it.
	 */
	private String baseSendButtonText;

	/**
	 * Spacer height saved by showKeyboard before it enlarges the spacer, and restored by
	 * cancelSolving.
	 */
	private int prevTailSpacerHeight;

	private OnAnswerButtonClickListener answerButtonListener;

	private View sendView;

	private Button sendButton;

	private ProgressBar sendButtonProgress;

	private View timerView;

	private TicketTimerTextView timerText;

	private GoogleAnalytics mGaInstance;

	private Tracker mGaTracker;

	private TaskViewPager viewPager;
	
	/**
	 * Task passed in the arguments; when present it fills the header element, otherwise that
	 * element is hidden.
	 */
	private ModelTask intentTask;
	
	/**
	 * Stays false when the fragment is opened from a URI or with swipe set to "block"; otherwise
	 * true.
	 */
	private boolean swipeable;

	/**
	 * ACTIVE shows the label, LOADING shows the progress bar over an empty disabled button, and
	 * INACTIVE hides both.
	 */
	enum SendButtonState {
		ACTIVE, LOADING, INACTIVE
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		parentActivity = getSherlockActivity();
        // The task id is the URI's trailing numeric segment, cast to int (a URI ending in /42
        // gives 42). Without a URI it comes from the arguments and defaults to -1.
        Intent intent = parentActivity.getIntent();
        Uri uri = intent.getData();
        
        Integer taskId, gradeId, subjectId;
        
        gradeId = null;
        subjectId = null;
        swipeable = false;
       
        if (uri != null) {
            taskId = (int) ContentUris.parseId(uri);
        } else {
            // Arguments are required on this branch, because getInt is called on them directly.
            final Bundle args = getArguments();
            taskId = args.getInt("taskId", -1);
            intentTask = (ModelTask) args.getSerializable("task");
            
            String swipingEnable=args.getString("swipe");
            // Only the exact value "block" turns swiping off and sets the activity's static
            // back-to-search flag; any other value or a missing key leaves the pager swipeable.
            if(swipingEnable !=null && swipingEnable.equals("block")){
            	TaskViewActivity.isBackSearch=true;
            } else {
            	swipeable = true;
            }

            // Subject and grade ids stay null unless detailViewParams holds those keys.
            final Bundle detailViewParams = args.getBundle("detailViewParams");
            if (detailViewParams != null) {
                if (detailViewParams.containsKey("subject_id")) {
                    subjectId = detailViewParams.getInt("subject_id");
                }
                if (detailViewParams.containsKey("grade_id")) {
                    gradeId = detailViewParams.getInt("grade_id");
                }
            }
        }
        // From a URI, subject and grade are both null and swiping is off.
        model = new TaskViewModel(taskId, subjectId, gradeId, swipeable);
        mGaInstance = GoogleAnalytics.getInstance(parentActivity);
        // Get the default tracker
        mGaTracker = mGaInstance.getDefaultTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ourView = inflater.inflate(R.layout.task_view, container, false);
		viewPager = (TaskViewPager) ourView.findViewById(R.id.task_view_pager);
		if (!swipeable) {
			viewPager.setSwipingEnabled(false);
		}
	
		// The adapter and model reference each other. The model is given the adapter before the
		// pager is initialised with it, and model.init runs only after both links exist.
		pagerAdapter = new TaskViewPagerAdapter(model, viewPager, parentActivity, this);
		answerButtonListener = new OnAnswerButtonClickListener();
		model.setPagerAdapter(pagerAdapter);
		viewPager.init(pagerAdapter);
		
		View taskListElement = ourView.findViewById(R.id.taskListElement);
		if (intentTask != null) {
			TaskViewFiller tasksViewFiller = new TaskViewFiller(parentActivity);
			tasksViewFiller.fillViewWithTask(taskListElement, intentTask);
		} else {
			taskListElement.setVisibility(View.GONE);
		}
		
		// Initialisation errors are only logged; the view is still returned.
		try {
			model.init();
		} catch (SelrotixException e) {
			ZLog.printStackTrace(e);
		}
		
		return ourView;
	}

	@Override
	public void onStart() {
		super.onStart();
	    // Analytics tracking is started and stopped together with the fragment, and every start
	    // also sends one view hit named by LOG.
	    EasyTracker.getInstance().activityStart(parentActivity);  
	    mGaTracker.sendView(LOG);
	}

	@Override
	public void onStop() {
		super.onStop();
	    EasyTracker.getInstance().activityStop(parentActivity); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Handlers the model registered are released only on destroy, not on stop.
		model.unregisterHandlers();
	}

	public OnAnswerButtonClickListener getAnswerButtonListener() {
		return answerButtonListener;
	}

	@Override
	public void handleSoftError(ApiTasksMobileViewException e) {
		ZLog.d(LOG, "soft error: " + e.getMessage());
		DialogHandler.serveToast(parentActivity, getErrorString(e));
	}

	@Override
	public void handleHardError(ApiTasksMobileViewException e) {
		ZLog.d(LOG, "hard error: " + e.getMessage());
		// The dialog finishes the activity only while the loader layout is still visible, meaning
		// no task has been shown yet; otherwise the user stays on the current page.
		DialogHandler.handleError(parentActivity, getErrorString(e),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (ourView.findViewById(R.id.loaderLayout).getVisibility() == View.VISIBLE) {
							parentActivity.finish();
						} 
					}
				});
	}

	/**
	 * Maps the three navigation codes to strings; any other code gives null, which is passed on as
	 * is to the toast or dialog.
	 */
	public String getErrorString(ApiTasksMobileViewException ex) {
		String errorString = null;
		switch (ex.getCode()) {
		case TASK_DELETED:
			errorString = getResources().getString(R.string.task_deleted);
			break;
		case NO_PREV_TASK:
			errorString = getResources().getString(R.string.no_prev_task);
			break;
		case NO_NEXT_TASK:
			errorString = getResources().getString(R.string.no_next_task);
			break;
		}
		return errorString;
	}

	private void setSendButtonState(SendButtonState state) {
        // On the first call with a label, the text is saved and the current width is set as the
        // minimum, so blanking the text in LOADING does not shrink the button.
        if (baseSendButtonText == null && sendButton.getText().toString().length() > 0) {
        	baseSendButtonText = sendButton.getText().toString();
        	sendButton.setMinimumWidth(sendButton.getWidth());
        }

		switch (state) {
		case ACTIVE:
			sendButtonProgress.setVisibility(View.INVISIBLE);
			sendButton.setVisibility(View.VISIBLE);
			sendButton.setText(baseSendButtonText);
			sendButton.setEnabled(true);
			break;
		case LOADING:
			sendButtonProgress.setVisibility(View.VISIBLE);
			sendButton.setText("");
			sendButton.setVisibility(View.VISIBLE);
			sendButton.setEnabled(false);
			break;
		case INACTIVE:
			sendButton.setVisibility(View.INVISIBLE);
			sendButtonProgress.setVisibility(View.INVISIBLE);
			sendButton.setEnabled(false);
			break;
		}
	}

	/**
	 * Sets the static flags that the search screen and activity read, then chooses one path. A
	 * visible loader finishes the activity at once, an answer in progress is cancelled with the
	 * ticket cancellation sent, and otherwise the activity finishes.
	 */
	public void onBackPressed() {
		ZLog.d(LOG, "onBackPressed");
		SearchFragment.dontReload = true;
		if (!swipeable) {
			// Only a non-swipeable view also asks SearchFragment to show its results again.
			SearchFragment.showResults = true;
		}
		TaskViewActivity.isBackSearch = true;
		if (ourView.findViewById(R.id.loaderLayout).getVisibility() == View.VISIBLE) {
			ZLog.v(LOG, "loader detected, ignoring");
			parentActivity.finish();
			return;
		}
		
		// Swiping is re-enabled before the branches, so it is unlocked even when the activity is
		// about to finish.
		viewPager.setSwipingEnabled(true);
		
		// A null holder is handled like a missing drawer: the activity finishes.
		TaskViewPageHolder holder = getPageHolder();
		SlidingDrawer drawer = null;
		if (holder != null) {
		    drawer = holder.getSlidingDrawer();
		}
		if (drawer == null) {
			ZLog.e(LOG, "drawer is NULL, exiting task view");
			parentActivity.finish();
		} else if (userIsAnswering) {
		    userIsAnswering = false;
		    cancelSolving(getPageHolder(), true);
			ZLog.v(LOG, "drawer is OPENED, closing it");
		} else {
			ZLog.v(LOG, "drawer is CLOSED, exiting task view");
			parentActivity.finish();
		}
	}

    /**
     * The model's pager position picks the task; getPageHolder then finds that task's view holder
     * by id.
     */
    private ModelTask getCurrentTask() {
        int pos = model.getPos();
        return model.getTask(pos);
    }

	public TaskViewPagerAdapter.TaskViewPageHolder getPageHolder() {
	    ModelTask currentTask = getCurrentTask();
	    return pagerAdapter.getTaskViewHolder(currentTask.getId());
	}

	/**
	 * Undoes showKeyboard for the current task. With sendCancellation the ticket model's cancel()
	 * is used; otherwise only its timer stops, as after expiry, a ticket error or a successful
	 * send. The ticket model is then removed, so the next answer press stores a new one.
	 */
	protected void cancelSolving(TaskViewPageHolder holder, final boolean sendCancellation) {
	    SlidingDrawer drawer = holder.getSlidingDrawer();
		final KeyboardEditText ket = holder.getKeyboardEditText();
		InputMethodManager mgr = (InputMethodManager) parentActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		final LinearLayout tailSpacer = holder.getTailSpacer();
		
        TicketModel ticketModel = model.getTicketModel(getCurrentTask());
        if (ticketModel != null) {
            if (sendCancellation) {
                ticketModel.cancel();
            } else {
                ticketModel.cancelTimer();
            }
            model.removeTicketModel(getCurrentTask());
        }

        // The timer and send button sit in the action bar and are shared by all pages, so they are
        // hidden here rather than per holder.
        timerText.setVisibility(View.INVISIBLE);
		setSendButtonState(SendButtonState.INACTIVE);

		drawer.close();
		mgr.hideSoftInputFromWindow(ket.getWindowToken(), 0);
		pagerAdapter.setAnswerButtonState(getPageHolder(), AnswerButtonState.ACTIVE);
		
        // Puts back the spacer height saved by showKeyboard.
        LayoutParams params = tailSpacer.getLayoutParams();
        params.height = prevTailSpacerHeight;
        tailSpacer.setLayoutParams(params);
		
		userIsAnswering = false;
		// Unlocks the pager that the answer button locked when the ticket request started.
		viewPager.setSwipingEnabled(true);
	}

	private void showKeyboard(TaskViewPageHolder holder) {
	    final SlidingDrawer drawer = holder.getSlidingDrawer();
		final KeyboardEditText ket = holder.getKeyboardEditText();
		final InputMethodManager mgr = (InputMethodManager) parentActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		drawer.open();
		drawer.close();
		mgr.showSoftInput(ket, 0);

		drawer.animateOpen();

		// The answer button is hidden while the drawer is open; cancelSolving sets it back to
		// ACTIVE.
		pagerAdapter.setAnswerButtonState(holder, AnswerButtonState.HIDDEN);
		
		LinearLayout tailSpacer = holder.getTailSpacer();
		// Read before the new height is applied, so cancelSolving can restore the original.
		prevTailSpacerHeight = tailSpacer.getHeight();
		
        LayoutParams params = tailSpacer.getLayoutParams();
        params.height = getResources().getDimensionPixelOffset(R.dimen.answerEditTextHeight);
        tailSpacer.setLayoutParams(params);
		
		userIsAnswering = true;
		timerText.setVisibility(View.VISIBLE);
		// The first call here also captures the send button's base label and minimum width.
		setSendButtonState(SendButtonState.ACTIVE);

		// The field's own task, which stays current only until the pager is swiped.
		final ModelTask task = getCurrentTask();
		ket.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The watcher is bound to the task captured above, so key presses go to that
				// task's ticket model even if the current position changes.
				model.getTicketModel(task).onKeyPressed();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		ket.setOnKeyPreImeListener(new KeyboardEditText.OnKeyPreImeListener() {
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				// Only back while the drawer is open is consumed: it cancels answering. Every other
				// key goes on to the IME and the activity.
				if (drawer.isOpened() && keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelSolving(getPageHolder(), true);
                    return true;
				}
				return false;
			}
		});
	}

	/**
	 * Builds the action-bar views the answer flow uses: the send button with its progress bar and
	 * the timer text.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.task_view_menu, menu);

		sendView = menu.findItem(R.id.send_button).getActionView();
		sendButton = (Button) sendView.findViewById(R.id.send_button_inside);
		sendButton.setOnClickListener(new OnSendButtonClickListener());
		sendButtonProgress = (ProgressBar) sendView
				.findViewById(R.id.send_button_progress);

		timerView = menu.findItem(R.id.timer_action).getActionView();
		timerText = (TicketTimerTextView) timerView.findViewById(R.id.timerText);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The work is posted to the UI thread because it changes views. An expiry for a task other
	 * than the one on screen is ignored, and only the timer is stopped, with no cancellation sent.
	 */
	public void onTicketExpired(final int taskId) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (taskId == getCurrentTask().getId()) {
                    cancelSolving(getPageHolder(), false);
                    DialogHandler.serveToast(parentActivity, parentActivity.getResources().getString(
                            R.string.ticket_expired));
                }
            }
        });
	}

	public void onTicketError(final int taskId, ApiTicketsException ex) {
		String errorString = null;

		// Codes without a case here leave errorString null, and the method then returns without
		// any UI change.
		switch (ex.getCode()) {
		case TASK_ALREADY_SOLVED:
			errorString = parentActivity.getResources().getString(
					R.string.task_solved_by_user);
			break;
		case TOO_MANY_USERS_TICKETS:
			errorString = parentActivity.getResources().getString(
					R.string.too_many_users_tickets);
			break;
		case TOO_MANY_TASK_TICKETS:
			errorString = parentActivity.getResources().getString(
					R.string.too_many_task_tickets);
			break;
		case NO_SUCH_TASK:
			errorString = parentActivity.getResources().getString(
					R.string.no_such_task);
			break;
		case MAX_RESPONSES_REACHED:
			errorString = parentActivity.getResources().getString(
					R.string.task_already_solved);
			break;
		case TOO_LATE_AFTER_FIRST_RESP:
			errorString = parentActivity.getResources().getString(
					R.string.too_late_after_first_resp);
			break;
		}
		
		if (errorString == null) {
			return;
		}
		
		final String message = errorString;
		// The message is chosen on the calling thread; the cancel and toast run on the UI thread,
		// and only when the task is still the one shown.
		parentActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            if (taskId == getCurrentTask().getId()) {
	                cancelSolving(getPageHolder(), false);
	                DialogHandler.serveToast(parentActivity, message);
	            }
	        }
	    });
	}

	private void onResponseAddError(ApiResponseAddException ex) {
		DialogHandler.serveToast(parentActivity, ex.getMessage());
	}

	/**
	 * Swiping is locked while the ticket request runs, so the page cannot change under the
	 * captured task and holder. On success a TicketModel is stored and the editor opens.
	 */
	public class OnAnswerButtonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
            final ModelTask zadaneTask = getCurrentTask();
            final TaskViewPageHolder holder = getPageHolder();
            
            viewPager.setSwipingEnabled(false);
            
			pagerAdapter.setAnswerButtonState(holder, AnswerButtonState.LOADING);
			DataRequest taskReq = DataRequestFactory.ticket_answer(zadaneTask.getId());
			TicketAnswerRequestProcessor processor = new TicketAnswerRequestProcessor();
			processor.process(taskReq,
					new BaseDataCallback1<TicketAnswerWrapper, ApiTicketsException>() {
						@Override
						public void onSuccess(TicketAnswerWrapper response) {
						    TicketModel ticketModel = new TicketModel(response);
						    // The ticket's timer is driven through the timer view's handler.
						    ticketModel.setHandler(timerText.getHandler());
						    model.addTicketModel(zadaneTask, ticketModel);
							ZLog.i(LOG, "sukces odpowiedz");
							showKeyboard(holder);
							pagerAdapter.setAnswerButtonState(holder, AnswerButtonState.ACTIVE);
						}

						@Override
						public void onException1(ApiTicketsException e) {
							// A ticket error cancels with the cancellation sent, then leaves the
							// answer button INACTIVE. onTicketError then shows a message for known
							// codes.
							cancelSolving(getPageHolder(), true);
							viewPager.setSwipingEnabled(true);
							ZLog.w(LOG, "error api");
							pagerAdapter.setAnswerButtonState(holder, AnswerButtonState.INACTIVE);
							onTicketError(zadaneTask.getId(), e);
						}

						@Override
						public void onUnexpectedFail(Exception e) {
							// An unexpected failure resets the answer button to ACTIVE so the user
							// can retry, unlike a ticket error, which disables it.
							Toast.makeText(parentActivity, R.string.try_again, Toast.LENGTH_SHORT).show();
							cancelSolving(getPageHolder(), true);
							viewPager.setSwipingEnabled(true);
							ZLog.w(LOG, "error dramat");
							pagerAdapter.setAnswerButtonState(holder, AnswerButtonState.ACTIVE);
						}
					});
		}

	}

	/**
	 * Sends the current task's answer text with every newline turned into <br/>; for example
	 * "a\nb" is sent as "a<br/>b". The send button shows its progress state until a callback
	 * returns.
	 */
	public class OnSendButtonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			final ModelTask zadaneTask = getCurrentTask();
            final TaskViewPageHolder holder = getPageHolder();

			String responseContent = holder.getKeyboardEditText().getText().toString();

            final Pattern p = Pattern.compile("\\n");
            final Matcher m = p.matcher(responseContent);
            responseContent = m.replaceAll("<br/>");

            setSendButtonState(SendButtonState.LOADING);
			DataRequest taskReq = DataRequestFactory.respond(zadaneTask.getId(),
					responseContent);
			TaskRespondRequestProcessor processor = new TaskRespondRequestProcessor();
			processor.process(
					taskReq,
					new BaseDataCallback2<TaskRespondWrapper, ApiResponseAddException, ApiResponseAddValidationException>() {

						@Override
						public void onSuccess(TaskRespondWrapper response) {
							// After a successful send the ticket timer is only stopped, without a
							// cancellation request. The answer button stays hidden for the solved
							// task, and the server's message is shown.
							setSendButtonState(SendButtonState.INACTIVE);
							model.onSuccessfulSolve(zadaneTask);
							cancelSolving(getPageHolder(), false);
							viewPager.setSwipingEnabled(true);
							ZLog.e("RESPOND BUTTON", "ON SUCCESS CALLED");
							pagerAdapter
									.setAnswerButtonState(holder, AnswerButtonState.HIDDEN);
							DialogHandler.serveToast(parentActivity,
									response.getMessage());

						}

						@Override
						public void onException2(ApiResponseAddValidationException validation) {
                            // Only the "content" field's validation message is shown, as an error
                            // on the answer field. The drawer stays open so the text can be edited
                            // and sent again.
                            setSendButtonState(SendButtonState.ACTIVE);
                            final KeyboardEditText ket = holder.getKeyboardEditText();
                            ket.setError(validation.getValidationErrors().get("content"));
                            viewPager.setSwipingEnabled(true);
                            ZLog.e("RESPOND BUTTON", "ON onException2 CALLED: " + validation);
						}

						@Override
						public void onException1(ApiResponseAddException e) {
                            // The server's message is shown as a toast, and the editor stays open
                            // with the send button active again.
                            setSendButtonState(SendButtonState.ACTIVE);
                            onResponseAddError(e);
                            viewPager.setSwipingEnabled(true);
                            ZLog.e("RESPOND BUTTON", "ON onException1 CALLED: " + e);
						}

						@Override
						public void onUnexpectedFail(Exception e) {
                            // The editor stays open and the send button is re-enabled, so the same
                            // text can be sent again.
                            setSendButtonState(SendButtonState.ACTIVE);
                            viewPager.setSwipingEnabled(true);
                            ZLog.e("RESPOND BUTTON", "ON UNEXPECTED EXCEPTION CALLED: " + e
                                    + "Exception class" + e.getClass());
						}
					});
		}

	}

}
