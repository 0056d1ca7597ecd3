/*
 * Shows the signed-in user's profile as a header above a paginated notifications list. onCreate
 * gets the account and data singletons and the authenticated user, then sets up plural resources
 * and the analytics tracker. onCreateView builds the list, inflates the profile header and fills
 * it at once with basic data from the authenticated user. Each completed list request is parsed
 * into a detailed user, which refills the header and is kept in a static field read through
 * getUserDetailed. The logout button opens the preferences activity with request code 0, and
 * onActivityResult sends a logout broadcast when that activity returns RESULT_OK.
 */
package com.selrotix.tr;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.wrappers.PaginableListRequestWrapper;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.ModelUserAuth;
import com.selrotix.model.ModelUserDetailed;
import com.selrotix.model.UserDataProvider;
import com.selrotix.model.wrappers.ModelUserDetailedResponseWrapper;
import com.selrotix.ui.AvatarView;
import com.selrotix.ui.PaginableListView;
import com.selrotix.ui.listhelpers.DetailedUserHolder;
import com.selrotix.ui.listhelpers.DetailedUserViewFiller;
import com.selrotix.ui.listhelpers.EmptyListElement;
import com.selrotix.ui.listhelpers.NotificationViewFiller;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.seppius.i18n.plurals.PluralResources;

public class MyAccountFragment extends SherlockFragment {

	public static final String LOG = "MyAccountFragment";
	
	/* View elements */
	private View statsView;
	private SherlockFragmentActivity parentActivity;
	
	private AvatarView avatar;
	
	private PaginableListView pagListView;
	
	/* DetailedUserViewFiller */
	private DetailedUserHolder detailedUserHolder;
	private DetailedUserViewFiller detailedUserViewFiller;

	/* Account Manager */
	private PluralResources pluralResources = null;
	private AccountConnector ac;
	private ModelUserAuth authUser;
	/**
	 * Static, so it is shared by every instance of this fragment and outlives any one of them. It
	 * stays null until a request response has been parsed without error.
	 */
	private static ModelUserDetailed userDetailed;
	
	/* System utilities */
	private UserDataProvider udp;
	
	/* Logout button */
	private Button logoutButton; 
	
	/* GA */
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		udp = UserDataProvider.getInstance();
		ac = AccountConnector.getInstance();
		// Captured once in onCreate; onCreateView and all the listeners below use this reference,
		// so onCreateView relies on onCreate having run first.
		parentActivity = getSherlockActivity();
		
		authUser = ac.getAuthUser();
		
		// If the constructor throws, the exception is only logged, pluralResources stays null and
		// creation carries on.
		try {
			// Attempt to call PluralResources, which may throw SecurityException/NoSuchMethodException
			pluralResources = new PluralResources(parentActivity.getResources());
		}  catch (SecurityException e) {
			ZLog.printStackTrace(e);
		} catch (NoSuchMethodException e) {
			ZLog.printStackTrace(e);
		}
		
		// GA
		mGaInstance = GoogleAnalytics.getInstance(parentActivity);
		mGaTracker = mGaInstance.getDefaultTracker();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(parentActivity);
	    mGaTracker.sendView("MyAccountFragment");
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(parentActivity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Main listview
		pagListView = new PaginableListView(parentActivity);
		pagListView.setAction(RequestsRouter.RouterAction.USER_VIEW);
				
		/* Upper part of main notifications listView */
		statsView = inflater.inflate(R.layout.my_profile, pagListView, false);
		
		logoutButton = (Button) statsView.findViewById(R.id.logoutButton);
		logoutButton.setVisibility(View.VISIBLE);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PrefsActivityNewSDK.class);
				// Request code 0 is the value onActivityResult checks to recognise a return from
				// this screen.
				startActivityForResult(intent, 0);
			}
		});
		
		detailedUserHolder = new DetailedUserHolder(statsView);
		detailedUserViewFiller = new DetailedUserViewFiller(parentActivity, detailedUserHolder);
		// Fills the header from the locally held auth user so it shows something before any
		// request completes; detailed data from the first response overwrites it later.
		detailedUserViewFiller.fillSimpleUserData(authUser);
		
		// ListView get item view closure
		pagListView.setViewGetter(new NotificationViewFiller(parentActivity){
			@Override
			public View getAdditionalView(View convertView, ViewGroup parent, Object object) {
				// Always returns the same statsView instance and ignores convertView, so the
				// header keeps its filled state however the list recycles rows.
				return statsView;
			}
		});
		
		// "Static element" handling
		pagListView.setOnStartAction(new Runnable() {
			
			public void run() {
				// The null item stands for the additional view served by the getter above, and it
				// is added before the separator so the profile header sits above the notifications
				// title.
				pagListView.addAdditionalItem(null);
				pagListView.addSeparator(getResources().getString(R.string.notifications));
			}
		});
		
		pagListView.setOnRefreshingListener(new PaginableListView.OnRefreshingListener() {
			
			@Override
			public void onRefreshingStarted() {
				// Covers the header with a veil while the list refreshes; onRefreshingFinished
				// removes it.
				detailedUserViewFiller.setVeilVisible(true);
			}
			
			@Override
			public void onRefreshingFinished() {
				detailedUserViewFiller.setVeilVisible(false);
			}
		});
		
		pagListView.setOnZadaneRequestCompletedListener(new PaginableListView.OnZadaneRequestCompletedListener() {
			
			@Override
			public ConsumptionStatus onZadaneRequestCompleted(final PaginableListView listView, PaginableListRequestWrapper wrapper) {
				try {
					// If the wrapper or getDetailedUser throws SelrotixException, userDetailed is
					// not reassigned and the header keeps its earlier data; the exception is only
					// logged.
					userDetailed = new ModelUserDetailedResponseWrapper(wrapper.getJsonResponse()).getDetailedUser();
					// A new filler is created on each response but writes into the same holder, so
					// the same header views are updated.
					new DetailedUserViewFiller(parentActivity, detailedUserHolder)
						.fillDetailedUserData(userDetailed);
				} catch (SelrotixException e) {
					ZLog.printStackTrace(e);
				}
				// Returns REQUEST_NOT_CONSUMED whether or not parsing succeeded.
				return ConsumptionStatus.REQUEST_NOT_CONSUMED;
			}
			
			public void onZadaneRequestCompletedAfterWrap(
					PaginableListView listView,
					PaginableListRequestWrapper wrapper) {
				// do nothing
			}
		});
		
		pagListView.setListName(PaginableListRequestWrapper.CLASSES.NOTIFICATIONS);
		pagListView.setFooterViewId(R.layout.loading_view);
		
		pagListView.setBackgroundColor(getResources().getColor(R.color.taskListElementBg));
		pagListView.setDrawingCacheEnabled(true);
		pagListView.setScrollingCacheEnabled(true);
		pagListView.setAnimationCacheEnabled(true);
		// Near-white drawing cache background, rgb(253, 253, 253).
		pagListView.setDrawingCacheBackgroundColor(Color.rgb(253, 253, 253));
		pagListView.setBackgroundColor(getResources().getColor(R.color.taskListElementBg));
		pagListView.setActivity(parentActivity);
		pagListView.setAutoEmptyListElement(new EmptyListElement(parentActivity, R.drawable.no_notifications, R.string.no_notifications));
		pagListView.setDivider(getResources().getDrawable(R.drawable.task_view_divider));
		pagListView.setDividerHeight(1);
		pagListView.setCacheContext(MainActivity.PROFILE_CACHE_CONTEXT);
		// Called last, after the action, listeners, list name and cache context are set, so every
		// setting is in place before loading begins.
		pagListView.start();
		
		return pagListView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Logout code
		if (requestCode == 0) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				Intent broadcastIntent = new Intent();
				// Sent through the parent activity, so any receiver registered for this action
				// string handles the actual logout.
				broadcastIntent.setAction("com.selrotix.helpers.async.cb.ACTION_LOGOUT");
				parentActivity.sendBroadcast(broadcastIntent);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns null until a detailed user has been parsed from a response.
	 */
	public static ModelUserDetailed getUserDetailed() {
		return userDetailed;
	}
}
