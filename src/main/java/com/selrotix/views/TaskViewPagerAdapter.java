/*
 * Shows tasks from a TaskViewModel as pages of a virtually endless pager. Each position gets a
 * freshly inflated page that is filled from the model right away, or shows a loader and waits
 * until onDataReady delivers its task. Filled pages are tracked by task id in holders, which
 * presence, response and answer-button updates use to reach the right views. The pager reports
 * selections through setPos, which moves the model and either announces the chosen task or keeps
 * the choice pending until its data arrives. Swipe preparation is delegated to the model, and
 * ticket events go to the owning fragment.
 */
package com.selrotix.views;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import com.selrotix.helpers.ZLog;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.ModelResponse;
import com.selrotix.model.ModelTask;
import com.selrotix.model.exceptions.ApiTicketsException;
import com.selrotix.model.taskview.TaskViewModel;
import com.selrotix.model.taskview.TooFastSwipeException;
import com.selrotix.tr.R;
import com.selrotix.tr.TaskViewFragment;
import com.selrotix.ui.AttachmentTable;
import com.selrotix.ui.AvatarView;
import com.selrotix.ui.KeyboardEditText;
import com.selrotix.ui.PresenceView;
import com.selrotix.ui.TicketTimerTextView;
import com.selrotix.ui.listhelpers.ResponseViewFiller;
import com.selrotix.ui.listhelpers.TaskViewFiller;

public class TaskViewPagerAdapter extends PagerAdapter {
	public static final String LOG = "TaskViewPagerAdapter";
	private TaskViewModel model;
	private Activity activity;
	private LayoutInflater inflater;
	private TaskViewPager pager;

	/**
	 * Position the user selected before its task was loaded; onDataReady consumes it, and setPos
	 * clears it when a loaded page is chosen.
	 */
	private Integer pendingChosenPos = null;
	/**
	 * Pages showing a loader, keyed by pager position, waiting for onDataReady to fill them;
	 * reached only through the synchronized add and take methods.
	 */
	private SparseArray<View> awaitingViews = new SparseArray<View>();
	/**
	 * Holders of filled pages keyed by task id rather than position, so model events carrying only
	 * an id can find their page.
	 */
	private SparseArray<TaskViewPageHolder> viewHolders = new SparseArray<TaskViewPageHolder>();


	private TaskViewFragment fragment;
	/**
	 * Normal answer button caption; setAnswerButtonState compares against it and restores it after
	 * LOADING blanks the text.
	 */
	private String baseAnswerButtonText;
	
	// virtual page count; paging starts in the middle so both directions are available
	public static final int FAKE_PAGES = 10000;
	
	/**
	 * Caches one page's subviews so later updates skip findViewById; the constructor looks the
	 * rest up under rootView, so it needs a fully inflated task page.
	 */
	public class TaskViewPageHolder {
	    private View rootView;
	    private PresenceView presenceView;
	    private LinearLayout dataLayout;
	    private KeyboardEditText keyboardEditText;
	    private LinearLayout tailSpacer;
	    private SlidingDrawer slidingDrawer;
	    private TicketTimerTextView timerText;
	    private Button answerButton;
	    private ProgressBar answerButtonProgress;
	    private FrameLayout answerButtonWrapper;
	    private LinearLayout bottomSpace;
	    private AvatarView userAvatar;
	    
        public TaskViewPageHolder(View rootView, PresenceView presenceView, LinearLayout dataLayout, Button answerButton) {
	        this.rootView     = rootView;
	        this.presenceView = presenceView;
            this.dataLayout   = dataLayout;
            this.answerButton = answerButton;
            this.keyboardEditText = (KeyboardEditText)rootView.findViewById(R.id.answerEditText);
            this.slidingDrawer    = (SlidingDrawer)rootView.findViewById(R.id.answerDrawer);
            this.tailSpacer       = (LinearLayout)rootView.findViewById(R.id.taskview_bottomspace);
            this.timerText        = (TicketTimerTextView)rootView.findViewById(R.id.timerText);
            this.answerButtonProgress = (ProgressBar)rootView.findViewById(R.id.answerButtonProgress);
            this.answerButtonWrapper  = (FrameLayout)rootView.findViewById(R.id.answerButtonWrapper);
            // Uses the same id as tailSpacer, so getTailSpacer and getBottomSpace return the same
            // view.
            this.bottomSpace = (LinearLayout)rootView.findViewById(R.id.taskview_bottomspace);
            this.userAvatar = (AvatarView)rootView.findViewById(R.id.drawerAvatar);
        }
	    
	    public View getRootView() {
	        return rootView;
	    }

        public PresenceView getPresenceView() {
            return presenceView;
        }

        public LinearLayout getDataLayout() {
            return dataLayout;
        }

        public KeyboardEditText getKeyboardEditText() {
            return keyboardEditText;
        }

        public LinearLayout getTailSpacer() {
            return tailSpacer;
        }

        public SlidingDrawer getSlidingDrawer() {
            return slidingDrawer;
        }

        public TicketTimerTextView getTimerText() {
            return timerText;
        }

        public Button getAnswerButton() {
            return answerButton;
        }

        public ProgressBar getAnswerButtonProgress() {
            return answerButtonProgress;
        }

        public FrameLayout getAnswerButtonWrapper() {
            return answerButtonWrapper;
        }

        public LinearLayout getBottomSpace() {
            return bottomSpace;
        }

        public AvatarView getUserAvatar() {
            return userAvatar;
        }
	}

	/**
	 * Visual states of a page's answer button, applied by setAnswerButtonState.
	 */
	public enum AnswerButtonState {
	    HIDDEN, ACTIVE, LOADING, INACTIVE
	}
	
	
	public TaskViewPagerAdapter(TaskViewModel model, TaskViewPager pager, Activity activity, TaskViewFragment fragment) {
		this.model = model;
		this.activity = activity;
		this.pager = pager;
		this.fragment = fragment;
		this.inflater = activity.getLayoutInflater();
        this.baseAnswerButtonText = activity.getString(R.string.answer_button);
	}

	@Override
	public int getCount() {
		return FAKE_PAGES;
	}
	
	/**
	 * With 10000 pages this is 5000, leaving positions 0 to 4999 to one side and 5001 to 9999 to
	 * the other.
	 */
	public int getStartPosition() {
		return FAKE_PAGES / 2;
	}
	
	public synchronized void setReady(boolean ready) {
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ZLog.d(LOG, "Creating item at position" + position);
		View view = inflater.inflate(R.layout.task_view_single_task, null);
		// The position is stored as a string tag on the page root.
		view.setTag(Integer.toString(position));
		// A null task means the model has no data for this position yet, so the page is parked in
		// awaitingViews with its loader showing.
		ModelTask task = model.getTask(position);
		
		if (task != null) {
	        fillViewWithTask(view, task);
		} else {
		    addAwaitingView(position, view);
		    showLoader(view, true);
		}

		container.addView(view);
		return view;
	}

    private void showLoader(View view, boolean show) {
        // Afterwards exactly one of loader and data container is visible.
        LinearLayout loader = (LinearLayout)view.findViewById(R.id.loaderLayout);
        RelativeLayout dataLayoutContainer  = (RelativeLayout)view.findViewById(R.id.dataLayoutContainer);
        if(show) {
            loader.setVisibility(View.VISIBLE);
            dataLayoutContainer.setVisibility(View.GONE);
        } else {
            loader.setVisibility(View.GONE);
            dataLayoutContainer.setVisibility(View.VISIBLE);
        }
    }

    private synchronized void addAwaitingView(int pos, View view) {
       awaitingViews.put(pos, view);
    }


    /**
     * Removing the entry means a parked page is filled at most once.
     */
    private synchronized View getAndRemoveAwaitingView(int pos) {
        View view = awaitingViews.get(pos);
        awaitingViews.remove(pos);
        return view;
    }


	@Override
	public void destroyItem(ViewGroup viewGroup, int position, Object view) {
		ZLog.d(LOG, "Removing item from position" + position);
		synchronized(viewHolders) {
            // Only pages whose task the model has can have a holder; the task is looked up by
            // position to get its id key.
            if (model.getTask(position) != null)
                viewHolders.remove(model.getTask(position).getId());
		}
		viewGroup.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so matching is plain
		// equality with the view.
		return view.equals(object);
	}


	/**
	 * Pages that were filled at creation, or not created yet, have no parked view, so data for
	 * them is ignored here.
	 */
	public synchronized void onDataReady(int pos, ModelTask task) {
        ZLog.d(LOG, "Data ready for pos: "+ pos);
		View destView = getAndRemoveAwaitingView(pos);
		if (destView != null) {
	        ZLog.d(LOG, "Got lazy filled view: "+pos);
	        
	        // If the user settled on this page while it loaded, the deferred choice is announced
	        // now, before the page is filled.
	        if (pendingChosenPos != null && pendingChosenPos == pos) {
	            model.onTaskChosen(pos, task);
	            pendingChosenPos = null;
	        }
	        
            fillViewWithTask(destView, task);
            showLoader(destView, false);
		} 
    }

    /**
     * Fills dataLayout with the task summary, a presence view, attachments when present and each
     * response in the order getResponses gives, then registers the page's holder by task id for
     * later updates.
     */
    private void fillViewWithTask(View destView, ModelTask task) {
        LinearLayout dataLayout;
        dataLayout = (LinearLayout) destView.findViewById(R.id.dataLayout);
		View taskView = inflater.inflate(R.layout.partial_stream_task, null);
		
		TaskViewFiller tasksViewFiller = new TaskViewFiller(activity);
		tasksViewFiller.fillViewWithTask(taskView, task);
		dataLayout.addView(taskView);
		
		PresenceView presenceView = new PresenceView(pager.getContext());
		presenceView.setTask(task);
		presenceView.update();
		dataLayout.addView(presenceView);
		
		ZLog.d(LOG, "Filling view " + task.getId());
		
        Button answerButton = (Button) destView.findViewById(R.id.answerButton);
        answerButton.setOnClickListener(fragment.getAnswerButtonListener());

		TaskViewPageHolder pageHolder = new TaskViewPageHolder(destView, presenceView, dataLayout, answerButton);
		
        pageHolder.getUserAvatar().fill(AccountConnector.getInstance().getAuthUser());

        // ACTIVE only when the task reports it can be answered and its asker is not the signed-in
        // user; otherwise the button keeps its inflated state.
        if (task.getCanResponse() != null && task.getCanResponse()
                && task.getAsker().getId() != AccountConnector.getInstance().getAuthUser().getId()) {
            setAnswerButtonState(pageHolder, AnswerButtonState.ACTIVE);
        }
        
		if (!task.getAttachments().isEmpty()) {
		    ZLog.d(LOG, task.getAttachments().toString());
		    AttachmentTable.inject(pager.getContext(), activity, dataLayout, task.getAttachments());
		}
		
		for (ModelResponse response : task.getResponses()) {
		    ResponseViewFiller.addResponseToLayout(activity, inflater, dataLayout, response, false);
		}
		synchronized(viewHolders) {
		     // A later page for the same task id replaces the earlier holder.
		     viewHolders.put(task.getId(), pageHolder);
		}
    }

    /**
     * The model may throw TooFastSwipeException; TaskViewPager catches it and scrolls back by its
     * correcting difference.
     */
    public void preparePrev(int position) throws TooFastSwipeException {
        model.preparePrev(position);
    }

    public void prepareNext(int position) throws TooFastSwipeException {
        model.prepareNext(position);
    }
    
	/**
	 * onTaskChosen runs only when the position actually changes and its task is loaded. When the
	 * task is missing, the choice waits in pendingChosenPos until onDataReady, or until a loaded
	 * position is chosen instead.
	 */
	public synchronized void setPos(int pos) {
	    // oldPos is read before the model moves. Example: going from 5000 to a loaded 5001 calls
	    // onTaskChosen once, choosing 5001 again does nothing, and an unloaded 5002 only sets
	    // pendingChosenPos.
	    int oldPos = model.getPos();
	    model.setPos(pos);
        if (model.hasTask(pos)) {
            pendingChosenPos = null;
            if (oldPos != pos) model.onTaskChosen(pos, model.getTask(pos));
        } else {
            pendingChosenPos = pos;
        }
	}

    public void onInitialDataReady() {
        try {
            // Swaps the activity's loader for the pager and unlocks swiping; if a view is absent,
            // findViewById returns null and the resulting exception is only logged.
            activity.findViewById(R.id.loaderLayout).setVisibility(View.GONE);
            activity.findViewById(R.id.task_view_pager).setVisibility(View.VISIBLE);
            pager.onInitialDataReady();
        } catch(NullPointerException e) { ZLog.e(LOG, "Probably problem with elements loading"); }
    }
    
    public Activity getActivity() {
        return activity;
    }

    public void onTaskPresenceUpdated(int taskId) {
        synchronized(viewHolders) {
            // Ids without a filled page are ignored.
            TaskViewPageHolder viewHolder = viewHolders.get(taskId);
            if (viewHolder != null) {
                PresenceView presenceView = viewHolder.getPresenceView();
                presenceView.update(PresenceView.ANSWERING | PresenceView.OBSERVING);
            }
        }
    }

    public void onNewResponseAdded(int taskId, final ModelResponse response) {
        // newly added response
        synchronized(viewHolders) {
            // The holder is looked up under the lock and captured; the view changes themselves are
            // posted to the UI thread.
            final TaskViewPageHolder viewHolder = viewHolders.get(taskId);
            if (viewHolder != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ResponseViewFiller.addResponseToLayout(activity, inflater, viewHolder.getDataLayout(), response, true);        
                        viewHolder.getPresenceView().update(PresenceView.RESPONDERS);
                    }            
                });
            }
        }
    }

    public synchronized TaskViewPageHolder getTaskViewHolder(int taskId) {
        return viewHolders.get(taskId);
    }

    /*
     *  It might be nicer to move methods below to some generic, external class, 
     *  because otherwise we have a weird relationship between fragment and viewpagerAdapter
     */
    
    public void onTicketExpired(final int taskId) {
        // Ticket events are forwarded unchanged to the owning fragment.
        fragment.onTicketExpired(taskId);
    }

    public void setAnswerButtonState(TaskViewPageHolder holder, AnswerButtonState state) {
        Button button = holder.getAnswerButton();
        ProgressBar progress = holder.getAnswerButtonProgress();
        LinearLayout bottomSpace = holder.getBottomSpace();
        
        // While the button shows its normal caption, its current width becomes its minimum, so
        // blanking the text for LOADING does not shrink it.
        if (button.getText().equals(baseAnswerButtonText))
            button.setMinimumWidth(button.getWidth());
        
        // Only HIDDEN hides the button and bottom space; LOADING swaps the caption for the
        // progress bar, and INACTIVE keeps the caption on the inactive background.
        switch(state) {
            case HIDDEN:
                ZLog.d(LOG, "Staje sie HIDDEN");
                button.setEnabled(false);
                button.setBackgroundResource(R.drawable.button_orange);
                progress.setVisibility(View.INVISIBLE);
                button.setVisibility(View.GONE);
                bottomSpace.setVisibility(View.GONE);
                break;
            case ACTIVE:
                ZLog.d(LOG, "Staje sie ACTIVE");
                button.setEnabled(true);
                button.setBackgroundResource(R.drawable.button_orange);
                progress.setVisibility(View.INVISIBLE);
                button.setText(baseAnswerButtonText);
                button.setVisibility(View.VISIBLE); 
                bottomSpace.setVisibility(View.VISIBLE);
                break;
            case LOADING:
                ZLog.d(LOG, "Staje sie LOADING");
                button.setEnabled(false);
                button.setBackgroundResource(R.drawable.button_orange);
                progress.setVisibility(View.VISIBLE);
                button.setText("");
                button.setVisibility(View.VISIBLE); 
                bottomSpace.setVisibility(View.VISIBLE);
                break;
            case INACTIVE:
                ZLog.d(LOG, "Staje sie INACTIVE");
                button.setBackgroundResource(R.drawable.answer_button_inactive);
                button.setEnabled(false);
                progress.setVisibility(View.INVISIBLE);
                button.setText(baseAnswerButtonText);
                button.setVisibility(View.VISIBLE);
                bottomSpace.setVisibility(View.VISIBLE);
                break;
        }
    }
    
    public void onTicketError(int taskId, ApiTicketsException e) {
        fragment.onTicketError(taskId, e);
    }

    public TaskViewFragment getParentFragment() {
        return fragment;
    }
}
