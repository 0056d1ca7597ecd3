/*
 * Shows a paginated list of task responses either for another user named by the hosting activity's
 * intent or, when no user can be found there, for the current user. onCreate resolves the user
 * from the id at the end of the intent's data URI, or from a serialized extra when there is no
 * URI, and turns that user's id into a URL suffix. onCreateView sets up the list with that suffix,
 * a task-stream filler and an empty-list message chosen by whether a user was found. The list is
 * not started there: onResume restarts it on every resume and onPause cancels the download in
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
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.wrappers.PaginableListRequestWrapper;
import com.selrotix.model.IUser;
import com.selrotix.model.UserDataProvider;
import com.selrotix.ui.PaginableListView;
import com.selrotix.ui.listhelpers.EmptyListElement;
import com.selrotix.ui.listhelpers.TasksStreamViewFiller;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class MyResponsesFragment extends SherlockFragment {

	public static final String LOG = "MyResponsesFragment";
	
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
		// Tells the host activity that this fragment takes part in building the options menu.
		setHasOptionsMenu(true);
		
		parentActivity = getSherlockActivity();
		actionBar = parentActivity.getSupportActionBar();
		
		ZLog.d(this.LOG, "onCreate");
		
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
    		// parseId reads the last path segment as a long, for example a URI ending in /42 gives
    		// 42, which intValue then narrows to an int.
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
				// The extra is read only when the intent has no data URI, so a URI id takes
				// precedence over a passed user.
				user = (IUser)extras.getSerializable("com.selrotix.account.ZadaneUser");
			}
		}

	
		// An empty suffix is what the list gets when no user was resolved.
		urlSuffix = "";
		// A user with id 42 gives the suffix "42".
		if (user!=null)
			urlSuffix = Integer.toString(user.getId());
		
		
		// GA
		mGaInstance = GoogleAnalytics.getInstance(parentActivity);
		mGaTracker = mGaInstance.getDefaultTracker();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(parentActivity);
	    mGaTracker.sendView("MyResponsesFragment");
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(parentActivity);
	}
	
	/** Create PaginableListView and attach to parent Activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ZLog.d(this.LOG, "onCreateView");
		
		pagListView = new PaginableListView(parentActivity);
		pagListView.setAction(RequestsRouter.RouterAction.USER_VIEW);
		pagListView.setUrlSuffix(urlSuffix);
		
		TasksStreamViewFiller filler = new TasksStreamViewFiller(parentActivity);
		
		/**
		 * If user==null, someone is looking at his own profile, otherwise
		 * it's probably someone else's profile.
		 */
		int textResId = R.string.no_me_responses;
		// A found user means another person's profile, so the message for someone else's empty
		// responses is shown.
		if (user != null)
			textResId = R.string.no_sb_responses;
		
		EmptyListElement emptyElement = new EmptyListElement(parentActivity, R.drawable.no_responses, textResId);
		pagListView.setAutoEmptyListElement(emptyElement);
		pagListView.setViewGetter(filler);
		pagListView.setListName(PaginableListRequestWrapper.CLASSES.RESPONSES);
		pagListView.setFooterViewId(R.layout.loading_view);
		pagListView.setDrawingCacheEnabled(true);
		pagListView.setScrollingCacheEnabled(true);
		pagListView.setAnimationCacheEnabled(true);
		pagListView.setDrawingCacheBackgroundColor(Color.rgb(253, 253, 253));
		pagListView.setBackgroundColor(getResources().getColor(R.color.taskListElementBg));
		pagListView.setActivity(parentActivity);
		pagListView.setBackgroundColor(getResources().getColor(R.color.taskListElementBg));
		pagListView.setDivider(getResources().getDrawable(R.drawable.task_view_divider));
		pagListView.setDividerHeight(1);
		pagListView.setCacheContext(MainActivity.PROFILE_CACHE_CONTEXT);
		

		return pagListView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the download in progress when the fragment leaves the foreground; pagListView must
		// already exist from onCreateView.
		pagListView.cancelDownload();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume, including the first, reloads the list from the start, so it always shows
		// fresh data on return.
		refreshTasks();
	}
	
	public void refreshTasks() {
		pagListView.restart();
	}
}
