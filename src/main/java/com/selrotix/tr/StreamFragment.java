/*
 * Shows a paged task list loaded through the task-index request, optionally filtered by one
 * subject and one grade, and gathers tasks pushed over the comet connection into a queue until the
 * user asks to see them. The two menu items open chooser activities; their results set the filter
 * fields, swap the menu icon and restart the list through filterTasks. Every list start runs the
 * start action, which points NewTaskHandler at channels for the current filter, empties the queue
 * and emits a new subscription. Pushed tasks are posted to the UI thread, where they grow the
 * queue, a counter row at the top of the list, the button label and the tab balloon. Pressing the
 * button moves the queued tasks into the list.
 */
package com.selrotix.tr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selrotix.comet.CometClient;
import com.selrotix.comet.model.pubsub.BaseNewsHandler;
import com.selrotix.comet.model.pubsub.News;
import com.selrotix.comet.model.pubsub.PubSubGroup;
import com.selrotix.comet.model.pubsub.PubSubObject;
import com.selrotix.comet.model.pubsub.PubSubType;
import com.selrotix.comet.model.pubsub.SubscribeStream;
import com.selrotix.comet.model.pubsub.TaskNewExt;
import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.wrappers.PaginableListRequestWrapper;
import com.selrotix.helpers.cache.CacheContext;
import com.selrotix.model.ModelTask;
import com.selrotix.model.SubjectGradeHelper;
import com.selrotix.ui.PaginableListView;
import com.selrotix.ui.listhelpers.TasksStreamViewFiller;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.selrotix.helpers.TimeHelper;
import com.seppius.i18n.plurals.PluralResources;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class StreamFragment extends SherlockFragment {
	public static final String LOG = "StreamFragment";
	protected boolean shouldRefreshTasks = true;
	/**
	 * Adapter view types: 1 marks real task rows, 2 marks the single counter row that discardQueue
	 * removes by type.
	 */
	private static final int PAGINABLE_LIST_VIEW_TASK_TYPE = 1;
	private static final int PAGINABLE_LIST_VIEW_FILLER_TYPE = 2;

	private View ourView;
	/**
	 * Both -1 values mean "no filter": filterTasks then leaves out the matching post parameter,
	 * and the start action passes null instead.
	 */
	public static final int ALL_SUBJECTS = -1;
	public static final int ALL_GRADES = -1;
	private int gradeId = ALL_GRADES;
	private int subjectId = ALL_SUBJECTS;
	private static final int SUBJECT_CHOICE_REQUEST_CODE = 10;
	private static final int GRADE_CHOICE_REQUEST_CODE = 20;
	private static final String SUBJECT_ID = "subject_id";
	private static final String GRADE_ID = "grade_id";

	/**
	 * Static, so every instance of this fragment hands the list view the same cache context, named
	 * by the LOG tag.
	 */
	public static final CacheContext CACHE_CONTEXT = new CacheContext(LOG);

	private PluralResources pluralResources = null;// plurals support
	private Activity parentActivity;

	// views and listeners
	private PaginableListView pagListView;
	private TasksStreamViewFiller streamViewFiller;
	private LinearLayout newTasksLayout;
	private Button newTasksButton;
	private NewTaskHandler newTaskHandler;
	
	//action bar
	private MenuItem subjectChooseMenu;
	private MenuItem gradeChooseMenu;
	
	// queue's tasks
	private List<ModelTask> taskQueue = new LinkedList<ModelTask>();
	/**
	 * Holds the queued count, and is also the object added to the adapter as the counter row; it
	 * is created in onCreateView, so queue methods need the view to exist first.
	 */
	private CountHolder countHolder;

	private StaticDataProvider sdp;

	private enum NewTasksButtonState {
		SHOWN,
		HIDDEN
	};

	private NewTasksButtonState curNewTasksButtonState = NewTasksButtonState.HIDDEN;
	
	//google analytics
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ZLog.d(LOG, "onCreate");

		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu would not run and the menu item fields used by the
		// icon updaters would stay null.
		setHasOptionsMenu(true);

		parentActivity = getSherlockActivity();

		// Stays null if PluralResources cannot be built. Later quantity-string calls then use the
		// resources' own.
		this.pluralResources = null;
		try {
			this.pluralResources = new PluralResources(
					parentActivity.getResources());
		} catch (SecurityException e) {
			ZLog.printStackTrace(e);
		} catch (NoSuchMethodException e) {
			ZLog.printStackTrace(e);
		}

		newTaskHandler = new NewTaskHandler();

		sdp = StaticDataProvider.getInstance();

		// Registered in onCreate and unregistered in onDestroy, so the handler outlives any one
		// view; its channels are set only once the list's start action runs.
		CometClient.getInstance().registerEventHandler(newTaskHandler);
		
		//googleanalytics
		mGaInstance = GoogleAnalytics.getInstance(parentActivity);
		mGaTracker = mGaInstance.getDefaultTracker();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(parentActivity);
		// Reports a screen view named after the LOG tag on every start.
		this.mGaTracker.sendView(LOG);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(parentActivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CometClient.getInstance().unregisterEventHandler(newTaskHandler);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ZLog.d(LOG, "onCreateOptionsMenu");

		inflater.inflate(R.menu.task_stream_menu, menu);
		subjectChooseMenu = menu.findItem(R.id.choose_subject);
		subjectChooseMenu
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Returning false leaves the click unconsumed, so the usual menu dispatch
						// still runs after the chooser is launched.
						shouldRefreshTasks = false;
						Intent intent = new Intent(
								StreamFragment.this.getSherlockActivity(),
								SubjectChoiceActivity.class);
						startActivityForResult(intent, SUBJECT_CHOICE_REQUEST_CODE);
						return false;
					}
				});
		gradeChooseMenu = menu.findItem(R.id.choose_grade);
		gradeChooseMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				shouldRefreshTasks = false;
				Intent intent = new Intent(StreamFragment.this.getSherlockActivity(),
						GradeChoiceActivity.class);
				startActivityForResult(intent, GRADE_CHOICE_REQUEST_CODE);
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 10 and 20 identify the two choosers; any other code goes to the
		// superclass.
		switch(requestCode){
		case SUBJECT_CHOICE_REQUEST_CODE:
			changeSubject(resultCode, data);
			break;
		case GRADE_CHOICE_REQUEST_CODE:
			changeGrade(resultCode, data);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	private void updateSubjectIcon(int subjectId) {
		// Any other id must be a key in the static subject list, because its white icon is used
		// directly.
		if (subjectId != ALL_SUBJECTS) {
			// Passing the resources lets the drawable scale the bitmap for the screen density.
			Drawable d = new BitmapDrawable(getResources(), sdp.getSubjects().getByKey(subjectId).getIconWhiteBitmap());
			subjectChooseMenu.setIcon(d);
		} else {
			int actionbarIconID = R.drawable.ic_menu_subject;
			subjectChooseMenu.setIcon(actionbarIconID);
		}
	}
	
	private void updateGradeIcon(int gradeId) {
		// Any other id must be a key in the static grade list, because its white icon is used
		// directly.
		if (gradeId != ALL_GRADES) {
			Drawable d = new BitmapDrawable(getResources(), sdp.getGrades().getByKey(gradeId).getIconWhiteBitmap());
			gradeChooseMenu.setIcon(d);
		} else {
			// The all-grades case falls back to the generic grade icon.
			int actionbarIconID = R.drawable.ic_menu_grade;
			gradeChooseMenu.setIcon(actionbarIconID);
		}
	}
	
	private void changeSubject(int resultCode, Intent data){
		// Cancelled or other results leave the filter, the icon and the list untouched. A result
		// lacking the extra resets to ALL_SUBJECTS; a result of 5 sets subject 5, shows its icon
		// and reloads with subject_id=5.
		if (resultCode==Activity.RESULT_OK) {
			subjectId = data.getIntExtra(SubjectChoiceActivity.SUBJECT_ID_EXTRA, ALL_SUBJECTS);
			ZLog.d(LOG, "changing subject to: "+subjectId);
			updateSubjectIcon(subjectId);
			filterTasks();
		}
	}
	
	private void changeGrade(int resultCode, Intent data){
		if(resultCode == Activity.RESULT_OK){
			// A result without this extra resets to ALL_GRADES, which removes the grade filter.
			this.gradeId = data.getIntExtra("grade id", ALL_GRADES);
			ZLog.d(LOG, "changing grade to: "+this.gradeId);
			updateGradeIcon(this.gradeId);
			filterTasks();
		}
	}
	
	/**
	 * Reloads the list for the current filter. The running download is cancelled first so the
	 * request for the old filter does not go on. With subjectId 3 and gradeId -1 the parameters
	 * are just {subject_id=3}; the LinkedHashMap keeps subject before grade.
	 */
	private void filterTasks() {
		pagListView.cancelDownload();

		Map<String, String> params = new LinkedHashMap<String, String>();

		if (subjectId != ALL_SUBJECTS) {
			params.put(SUBJECT_ID, Integer.toString(subjectId));
		}
		if(gradeId != ALL_GRADES){
			params.put(GRADE_ID, Integer.toString(gradeId));
		}

		// Posted, so the scroll reset runs after the clear and restart below.
		pagListView.post(new Runnable() {

			@Override
			public void run() {
				pagListView.setSelection(0);
			}
		});

		pagListView.clear();
		pagListView.setPostParams(params);
		// start() also triggers the start action, so the comet subscription follows the new
		// filter.
		pagListView.start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ZLog.d(LOG, "onCreateView");

		ourView = inflater.inflate(R.layout.stream, container, false);

		newTasksLayout = (LinearLayout) ourView
				.findViewById(R.id.newTasksLayout);
		newTasksButton = (Button) ourView.findViewById(R.id.newTasksButton);

		newTasksButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				insertQueue();
			}
		});

		countHolder = new CountHolder(0);

		pagListView = (PaginableListView) ourView.findViewById(R.id.pagListView);
		pagListView.setAction(RequestsRouter.RouterAction.TASK_INDEX);
		pagListView.setFooterViewId(R.layout.loading_view);
		streamViewFiller = new TasksStreamViewFiller(parentActivity);
		pagListView.setViewGetter(streamViewFiller);
		pagListView.setListName(PaginableListRequestWrapper.CLASSES.TASKS);
		pagListView.setDrawingCacheEnabled(true);
		pagListView.setScrollingCacheEnabled(true);
		pagListView.setAnimationCacheEnabled(true);
		pagListView.setBackgroundColor(getResources().getColor(
				R.color.taskListElementBg));
		pagListView.setDivider(getResources().getDrawable(
				R.drawable.task_view_divider));
		pagListView.setDividerHeight(1);
		pagListView.setCacheContext(CACHE_CONTEXT);
		pagListView.setActivity(parentActivity);

		// The -1 sentinels become null before the subscription and the handler's channels are
		// built.
		pagListView.setOnStartAction(new Runnable() {
			public void run() {
				// subscribe to new tasks matching the current filter
				Integer grade = (gradeId == ALL_GRADES) ? null : gradeId; 
				Integer subject = (subjectId == ALL_SUBJECTS) ? null : subjectId;
				SubscribeStream ss = new SubscribeStream(subject, grade);
				newTaskHandler.setSubjectAndGrade(subject, grade);
				// The queue is emptied before the new subscription goes out, so tasks gathered
				// under the old filter are not shown with the new ones.
				discardQueue();
				CometClient.getInstance().emit(ss);
			}
		});

		pagListView
				.setOnRefreshingListener(new PaginableListView.OnRefreshingListener() {

					public void onRefreshingStarted() {
						ZLog.d(LOG, "onRefreshingStarted");
						// Refreshing reloads the list, so queued tasks and the counter row are
						// dropped rather than inserted later.
						discardQueue();
					}

					public void onRefreshingFinished() {
						ZLog.d(LOG, "onRefreshingFinished");
					}
				});
		pagListView.start();

		return ourView;
	}

	// tasks adding utils
	private void incQueueCount() {
		// The first increment also adds countHolder to the adapter at position 0; later ones only
		// bump the same object the row already holds. From 0 to 1 the row appears; from 1 to 2
		// only the count and label change.
		if (countHolder.isZero()) {
			countHolder.inc();
			ZLog.d(LOG, "addItem to adapter Holder for 'new task' button");
			pagListView.getAdapter().addItem(countHolder,
					PAGINABLE_LIST_VIEW_FILLER_TYPE, 0);
		} else {
			countHolder.inc();
		}

		// The count is passed twice: once to pick the plural form and once as the number in the
		// text.
		newTasksButton.setText(TimeHelper.getQuantityString(pluralResources, parentActivity,
				R.plurals.new_tasks, countHolder.getCount(),
				countHolder.getCount()));
		((MainActivity) parentActivity).getBalloonManager().increment(
				BalloonManager.BalloonPlacement.TAB_STREAM);
	}

	/**
	 * Hides the button only when something was queued, then always removes the counter row, zeroes
	 * the count and clears the queue and the stream tab balloon; with an empty queue only the
	 * clearing steps have an effect.
	 */
	private void discardQueue() {
		ZLog.d(LOG, "discardQueue");
		if (!countHolder.isZero()) {
			ZLog.d(LOG, "seting newTaskButton to HIDDEN");
			setNewTasksButtonState(NewTasksButtonState.HIDDEN);
		}
		pagListView.getAdapter().removeItemsOfType(
				PAGINABLE_LIST_VIEW_FILLER_TYPE);
		countHolder.zero();

		taskQueue.clear();

		((MainActivity) parentActivity).getBalloonManager().clear(
				BalloonManager.BalloonPlacement.TAB_STREAM);
	}
	
	private void insertQueue() {
		ZLog.d(LOG, "insertQueue");
		// Queued tasks are added at position 0, above the loaded tasks.
		pagListView.getAdapter().addItems((Collection) taskQueue, PAGINABLE_LIST_VIEW_TASK_TYPE, 0);

		// Runs after the insert because it clears taskQueue.
		discardQueue();
		pagListView.setSelection(0);
	}

	private void setNewTasksButtonState(NewTasksButtonState state) {
		ZLog.d(LOG, "setNewTasksButtonState" + state);
		ZLog.d(LOG, "setting the state" + state);
		switch (state) {
		case SHOWN:
			newTasksLayout.setVisibility(View.VISIBLE);
			break;

		case HIDDEN:
			// INVISIBLE rather than GONE, so the layout keeps its space while hidden.
			newTasksLayout.setVisibility(View.INVISIBLE);
		}
		curNewTasksButtonState = state;
	}

	/**
	 * Listens for "task_new_ext" notify events; its channels are swapped by setSubjectAndGrade
	 * whenever the list starts with a new filter.
	 */
	private class NewTaskHandler extends BaseNewsHandler {

		private static final String LOG = "NewTaskHandler";

		public NewTaskHandler() {
			super(new PubSubObject(PubSubType.NOTIFY, PubSubGroup.SUBJECT),
					new String[] { "task_new_ext" });
		}

		public void setSubjectAndGrade(Integer subject, Integer grade) {
			// pso is the pub/sub object given to the superclass constructor; the helper builds the
			// channels from it and the current filter.
			setChannels(SubjectGradeHelper.genChannels(pso, subject, grade));
		}

		@Override
		synchronized public void handleEvent(String event, Object arg) {
			final News news = getNews(arg);

			// A packet with no News is logged and dropped without touching the queue.
			if (news == null) {
				ZLog.d(LOG, "Strayed packet is about to be handled");
				return;
			}

			try {
				// A payload that fails to parse throws JSONException, which is logged and drops
				// the event.
				TaskNewExt taskNew = new TaskNewExt(news.getPayloadObject());

				final ModelTask modelTask = taskNew.getZadaneTask();
				// Marks the task as one received by push rather than loaded with a page.
				modelTask.setFromComet(true);

				ZLog.d(LOG, "Task parsed ok");

				// The queue is touched on the UI thread only, where refresh and the button use it.
				ourView.post(new Runnable() {

					@Override
					public void run() {
						taskQueue.add(0, modelTask);
						incQueueCount();
						setNewTasksButtonState(NewTasksButtonState.SHOWN);
					}
				});

			} catch (JSONException e) {
				ZLog.d(LOG, "Unparseable response");
				ZLog.printStackTrace(e);
			}
		}
	}
		
    /**
     * A mutable counter, so the fragment and the adapter row share one count object; it has no
     * upper bound.
     */
    public class CountHolder {
        private int count;
        public CountHolder(int count) {
            this.count = count;
        }
        public int getCount() {
            return count;
        }
        public void inc() {
            ++count;
        }
        public void zero() {
            count = 0;
        }
        public boolean isZero() {
            return count == 0;
        }
    }
}
