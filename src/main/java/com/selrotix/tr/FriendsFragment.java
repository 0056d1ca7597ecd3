/*
 * Shows a paginated list of users built from CHAT_INDEX requests, with FriendsListManager turning
 * users and unread messages into rows. The first response, or one flagged as changed data, clears
 * and refills the list; any later page only appends offline users. Live updates come from two
 * listeners registered in onCreateView and removed in onDestroyView: one for users appearing or
 * disappearing in UserDataProvider and one for new chat messages from ChatsModel. Each listener
 * posts its change to the UI thread.
 */
package com.selrotix.tr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selrotix.helpers.FriendsListManager;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.async.wrappers.PaginableListRequestWrapper;
import com.selrotix.helpers.cache.CacheFactory;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.ModelMessageUnread;
import com.selrotix.model.ModelUser;
import com.selrotix.model.ModelUserOnline;
import com.selrotix.model.UserDataProvider;
import com.selrotix.model.chats.ChatConversation;
import com.selrotix.model.chats.ChatMessage;
import com.selrotix.model.chats.ChatsModel;
import com.selrotix.ui.PaginableListView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class FriendsFragment extends SherlockFragment implements
		ChatConversation.OnMessageListener {

	private static final String LOG = "FriendsFragment";
	private String cacheKey = null;
	private SherlockFragmentActivity parentActivity;
	private FriendsListManager friendsManager;
	private PaginableListView pagListView;
	private UserDataProvider.OnlineUsersListener onlineListener;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		this.parentActivity = getSherlockActivity();

		this.cacheKey = CacheFactory.getCacheKey("chatsdata");

		mGaInstance = GoogleAnalytics.getInstance(parentActivity);
		mGaTracker = mGaInstance.getDefaultTracker();

	}

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(parentActivity);
		mGaTracker.sendView(LOG);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(parentActivity);
	}

	public void onDestroyView() {
		super.onDestroyView();
		UserDataProvider.getInstance().getOnlineUsersModel()
				.removeListener(onlineListener);
		ChatsModel.getInstance().removeOnMessageListener(this);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The list view is itself the fragment's root view. friendsManager is created right after
		// it because the listeners and view getter below use it.
		pagListView = new PaginableListView(parentActivity);
		pagListView.setActivity(parentActivity);
		friendsManager = new FriendsListManager(parentActivity, pagListView,
				OtherProfileActivity.class,
				AccountConnector.getInstance().getAuthUser());

		pagListView.setOnRefreshingListener(new PaginableListView.OnRefreshingListener() {
			@Override
			public void onRefreshingStarted() {
				// A refresh restarts the manager; nothing is done when refreshing finishes.
				friendsManager.restart();
			}

			@Override
			public void onRefreshingFinished() {

			}
		});

		pagListView
				.setOnZadaneRequestCompletedListener(new PaginableListView.OnZadaneRequestCompletedListener() {

					@Override
					public ConsumptionStatus onZadaneRequestCompleted(
							PaginableListView view,
							PaginableListRequestWrapper wrapper) {
						return ConsumptionStatus.REQUEST_UPDATE_METADATA;
					}

					@Override
					public void onZadaneRequestCompletedAfterWrap(
							PaginableListView view,
							PaginableListRequestWrapper wrapper) {
						// A first page, or data the view reports as changed, replaces the whole
						// list; any other page is appended.
						if (wrapper.isFirstRequest()
								|| view.getZadaneDataHasChanged()) {
							fillListWithData(wrapper);
						} else {
							updateListWithData(wrapper);
						}
					}
				});

		this.onlineListener = new UserDataProvider.OnlineUsersListener() {

			@Override
			public void onUserDisappeared(final ModelUserOnline user) {
				// Online-status callbacks post to the list view so the manager is changed on the
				// UI thread. A user who disappears is re-added as offline, and one who appears is
				// added as online or away.
				pagListView.post(new Runnable() {

					@Override
					public void run() {
						friendsManager.addOfflineUser(user);
					}
				});
			}

			@Override
			public void onUserAppeared(final ModelUserOnline user) {
				pagListView.post(new Runnable() {
					@Override
					public void run() {
						friendsManager.addOnlineAwayUser(user);
					}
				});
			}
		};

		// Settings are applied before start() so the first request already uses the CHAT_INDEX
		// action and this view getter.
		setListSettings(pagListView);

		pagListView.start();
		// Registered after start(); both listeners are removed again in onDestroyView.
		UserDataProvider.getInstance().getOnlineUsersModel()
				.addListener(onlineListener);
		ChatsModel.getInstance().addOnMessageListener(this);

		return pagListView;
	}

	private void setListSettings(PaginableListView pagListView) {
		pagListView.setAction(RequestsRouter.RouterAction.CHAT_INDEX);
		pagListView.setFooterViewId(R.layout.loading_view);
		pagListView.setListName(PaginableListRequestWrapper.CLASSES.OFFLINE);
		pagListView.setViewGetter(friendsManager.getViewGetter());
		// Caching
		pagListView.setDrawingCacheEnabled(true);
		pagListView.setScrollingCacheEnabled(true);
		pagListView.setAnimationCacheEnabled(true);
		pagListView.setBackgroundColor(getResources().getColor(
				R.color.taskListElementBg));
		pagListView.setUpdateListAutomatically(false);
		pagListView.setDivider(getResources().getDrawable(
				R.drawable.task_view_divider));
		pagListView.setDividerHeight(1);
		pagListView.setCacheContext(MainActivity.COMMUNITY_CACHE_CONTEXT);
	}

	private void fillListWithData(PaginableListRequestWrapper wrapper) {
		pagListView.clear();
		PaginableListRequestWrapper.ListOfObjects online_list = wrapper
				.getList(PaginableListRequestWrapper.CLASSES.ONLINE);
		PaginableListRequestWrapper.ListOfObjects offline_list = wrapper
				.getList(PaginableListRequestWrapper.CLASSES.OFFLINE);

		ChatsModel.getInstance().refreshListener(this);

		if (offline_list != null && !offline_list.isEmpty())
			for (Object item : offline_list.getItems()) {
				ModelUser muser = (ModelUser) item;
				friendsManager.addOfflineUserAtTheEnd(muser);
			}

		// The filler appears only when an online list was returned and is empty and the offline
		// list is missing or empty. With a null online list no filler is added, even if no rows
		// are shown.
		if (online_list != null && online_list.isEmpty()
				&& (offline_list == null || offline_list.isEmpty())) {
			friendsManager.insertEmptyFiller();
		}

		// Done last, after the offline rows have been added to the cleared list.
		UserDataProvider.getInstance().getOnlineUsersModel()
				.refreshListener(onlineListener);
	}

	private void updateListWithData(PaginableListRequestWrapper wrapper) {
		PaginableListRequestWrapper.ListOfObjects offline_list = wrapper
				.getList(PaginableListRequestWrapper.CLASSES.OFFLINE);

		// A later page with no offline users changes nothing; online entries in later pages are
		// never read here.
		if (offline_list == null || offline_list.getItems().isEmpty()) {
			return;
		}

		for (Object item : offline_list.getItems()) {
			ModelUser muser = (ModelUser) item;
			friendsManager.addOfflineUserAtTheEnd(muser);
		}
	}

	@Override
	public void onMessageAdded(final ChatConversation conversation,
			final ChatMessage message) {
		// Unlike the online callbacks, this posts through the activity, so it relies on
		// parentActivity set in onCreate. Each new message is wrapped with its conversation as an
		// unread entry.
		parentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				friendsManager.addUnreadMessage(new ModelMessageUnread(
						conversation, message));
			}
		});
	}
}
