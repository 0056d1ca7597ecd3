/*
 * Shows a paginated list of tasks either for another user named by the hosting activity's intent
 * or, when no user is found there, for the current user. onCreate takes the user from the numeric
 * id ending the intent's data URI, or from a serialized extra when no URI is present, and keeps
 * its id as a URL suffix. onCreateView configures the list with that suffix, a task-stream filler,
 * the tasks list name and an empty-list message that depends on whether a user was found. Loading
 * starts from onResume, which restarts the list each time, and onPause cancels the download in
 * progress.
 */
package com.selrotix.tr;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.async.wrappers.PaginableListRequestWrapper;
import com.selrotix.model.IUser;
import com.selrotix.model.UserDataProvider;
import com.selrotix.ui.PaginableListView;
import com.selrotix.ui.listhelpers.EmptyListElement;
import com.selrotix.ui.listhelpers.TasksStreamViewFiller;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class MyTasksFragment extends SherlockFragment {

	public static final String LOG = "MyTasksFragment";

	
	private SherlockFragmentActivity parentActivity;
	private PaginableListView pagListView;
	private ActionBar actionBar;
	private IUser user;
	private String urlSuffix;

	/* GA */
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		parentActivity = getSherlockActivity();
		actionBar = parentActivity.getSupportActionBar();
			
		/**
		 * Get extras/data from intent to allow showing
		 * other users tasks.
		 */
		Intent intent = parentActivity.getIntent();
		Uri uri = intent.getData();
		
		/**
		 * Attempt to get the user id from the intent data URI
		 */
		if (uri != null) {
    		// parseId takes the last path segment as a long, for example /users/7 gives 7, and
    		// intValue narrows it to an int.
    		int userId = Long.valueOf(ContentUris.parseId(uri))
    				.intValue();
    		user = UserDataProvider.getInstance()
    				.getUser(Integer.valueOf(userId));
		} else {
			/**
			 * Attempt to get user info from other activity
			 */
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Used only when there is no data URI; if there are no extras either, user stays
				// null.
				user = (IUser)extras.getSerializable("com.selrotix.account.ZadaneUser");
			}
		}

	
		// Stays empty when no user was resolved; a user with id 7 gives "7".
		urlSuffix = "";
		if (user!=null)
			urlSuffix = Integer.toString(user.getId());
		
		
		// GA
		mGaInstance = GoogleAnalytics.getInstance(parentActivity);
		mGaTracker = mGaInstance.getDefaultTracker();
	}
	
	/** Create PaginableListView and attach to parent Activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		pagListView = new PaginableListView(parentActivity);
		pagListView.setAction(RequestsRouter.RouterAction.USER_VIEW);
		pagListView.setUrlSuffix(urlSuffix);
		pagListView.setViewGetter(new TasksStreamViewFiller(parentActivity));
		
		/**
		 * If user==null, someone is looking at his own profile, otherwise
		 * it's probably someone else's profile.
		 */
		int textResId = R.string.no_me_tasks;
		// A resolved user means someone else's profile, so the message for another user's empty
		// task list is chosen.
		if (user != null)
			textResId = R.string.no_sb_tasks;
		
		EmptyListElement emptyElement = new EmptyListElement(parentActivity, R.drawable.no_tasks, textResId);
		pagListView.setAutoEmptyListElement(emptyElement);
		
		// Selects the tasks list, where MyResponsesFragment selects responses with otherwise the
		// same setup.
		pagListView.setListName(PaginableListRequestWrapper.CLASSES.TASKS);
		pagListView.setFooterViewId(R.layout.loading_view);
		pagListView.setBackgroundColor(getResources().getColor(R.color.taskListElementBg));
		pagListView.setDrawingCacheEnabled(true);
		pagListView.setScrollingCacheEnabled(true);
		pagListView.setAnimationCacheEnabled(true);
		pagListView.setDrawingCacheBackgroundColor(Color.rgb(253, 253, 253));
		pagListView.setBackgroundColor(getResources().getColor(R.color.taskListElementBg));
		pagListView.setActivity(parentActivity);
		pagListView.setDivider(getResources().getDrawable(R.drawable.task_view_divider));
		pagListView.setDividerHeight(1);
		pagListView.setCacheContext(MainActivity.PROFILE_CACHE_CONTEXT);
		

		return pagListView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancels the download in progress on pause; this relies on onCreateView having built
		// pagListView.
		pagListView.cancelDownload();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(parentActivity);
	    mGaTracker.sendView("MyTasksFragment");
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(parentActivity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts on every resume, including the first one, which is where the list first loads.
		refreshTasks();
	}
	
	public void refreshTasks() {
		pagListView.restart();
	}
}
