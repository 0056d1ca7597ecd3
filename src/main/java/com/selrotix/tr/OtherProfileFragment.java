/*
 * Shows another user's profile as a header item above a paged list of that user's buddies.
 * onCreate finds the user, either by the id at the end of the launching intent's data URI or from
 * a serialized extra, and sets the title. onCreateView then fills the header with the basic user
 * data and sets up the list so that it asks for USER_VIEW with the user's id. It must run after
 * onCreate, because it reads user and parentActivity. Each completed request is parsed into a
 * detailed user, which fills the rest of the header and sets the invite and chat buttons. onStart
 * and onStop bracket analytics tracking.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selrotix.helpers.ActionBarHelper;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.IntentFactory;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.wrappers.PaginableListRequestWrapper;
import com.selrotix.model.IUser;
import com.selrotix.model.ModelUserDetailed;
import com.selrotix.model.UserDataProvider;
import com.selrotix.model.wrappers.ModelUserDetailedResponseWrapper;
import com.selrotix.ui.InviteButton;
import com.selrotix.ui.PaginableListView;
import com.selrotix.ui.listhelpers.DetailedUserHolder;
import com.selrotix.ui.listhelpers.DetailedUserViewFiller;
import com.selrotix.ui.listhelpers.EmptyListElement;
import com.selrotix.ui.listhelpers.OtherProfileViewFiller;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class OtherProfileFragment extends SherlockFragment {

	/**
	 * Also used as the screen name sent to analytics in onStart.
	 */
	private static final String LOG = "OtherProfileFragment";
	/**
	 * Inflated once in onCreateView. The list's view getter returns this same instance, so the
	 * header is never rebuilt.
	 */
	View userInfoView;
	PaginableListView pagListView;
	SherlockFragmentActivity parentActivity;
	/**
	 * Set in onCreate and read later by onCreateView and by the chat button's click listener.
	 */
	private IUser user;
	private OtherProfileButtonsHolder otherProfileButtonsHolder;
	private DetailedUserViewFiller detailedUserViewFiller;
	private DetailedUserHolder detailedUserHolder;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	private enum ChatButtonState {
		INACTIVE, ACTIVE
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentActivity = getSherlockActivity();
		pagListView = new PaginableListView(parentActivity);
		Intent intent = parentActivity.getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			// ContentUris.parseId returns the last path segment as a long, so a URI ending in /42
			// gives id 42, narrowed to int for the lookup.
			int id = Long.valueOf(ContentUris.parseId(uri)).intValue();
			user = UserDataProvider.getInstance().getUser(id);
		} else {
			// Without a data URI the user must arrive as a Serializable extra under this key.
			user = (IUser) intent.getExtras().getSerializable("com.selrotix.account.ZadaneUser");
		}
		// The nick is already in the basic user, so the title is set before any detailed data
		// loads.
		ActionBarHelper.setTitle(parentActivity, user.getNick());
		mGaInstance = GoogleAnalytics.getInstance(parentActivity);
		mGaTracker = mGaInstance.getDefaultTracker();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start the Google Analytics tracker for the activity
		EasyTracker.getInstance().activityStart(parentActivity);
		// Runs on every start, so coming back to the fragment sends another view hit.
		mGaTracker.sendView(LOG);

	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the Google Analytics tracker
		EasyTracker.getInstance().activityStop(parentActivity);
	}

	/**
	 * Looks up the chat and invite views in the header once, so later state changes reuse these
	 * references instead of searching the view tree again.
	 */
	private class OtherProfileButtonsHolder {
		private Button chatButton;
		private ProgressBar chatProgress;
		private InviteButton inviteButton;
		private ProgressBar inviteProgress;
		private FrameLayout inviteLayout;

		public OtherProfileButtonsHolder(View userInfoView) {
			chatButton = (Button) userInfoView.findViewById(R.id.chatButton);
			inviteButton = (InviteButton) userInfoView.findViewById(R.id.inviteButton);
			chatProgress = (ProgressBar) userInfoView.findViewById(R.id.chatProgress);
			inviteProgress = (ProgressBar) userInfoView.findViewById(R.id.inviteProgress);
			inviteLayout = (FrameLayout) userInfoView.findViewById(R.id.inviteLayout);

			// The progress bar is handed to the InviteButton here, before onCreateView calls
			// setOtherUser or any relationship state is applied.
			inviteButton.setProgress(inviteProgress);
		}

		public Button getChatButton() {
			return chatButton;
		}

		public InviteButton getInviteButton() {
			return inviteButton;
		}

		public ProgressBar getChatProgress() {
			return chatProgress;
		}

		public ProgressBar getInviteProgress() {
			return inviteProgress;
		}

		public FrameLayout getInviteLayout() {
			return inviteLayout;
		}
	}

	/**
	 * Switches the chat button between disabled and clickable. ACTIVE attaches a listener that
	 * opens a chat with this fragment's user.
	 */
	private void setChatButtonState(OtherProfileButtonsHolder otherProfileButtonsHolder, ChatButtonState chatButtonState) {
		Button chatButton = otherProfileButtonsHolder.getChatButton();
		ProgressBar chatProgress = otherProfileButtonsHolder.getChatProgress();

		// keep the button from shrinking when its state changes
		if (chatButton.getText() != null && chatButton.getText().toString().length() > 0) {
			// getWidth is 0 before layout, so this pins a real width only once the button has been
			// measured.
			chatButton.setMinimumWidth(chatButton.getWidth());
		}

		switch (chatButtonState) {
		case INACTIVE:
			// czat niedostepny
			chatButton.setEnabled(false);
			chatButton.setBackgroundResource(R.drawable.button_later);
			chatButton.setOnClickListener(null);

			break;
		case ACTIVE:
			chatButton.setEnabled(true);
			chatButton.setBackgroundResource(R.drawable.button_accept);
			chatButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The intent is built at click time from the fragment's user.
					startActivity(IntentFactory.chat(parentActivity, user));
				}

			});
			break;
		// Not reachable with the enum's two values.
		default:
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		pagListView.setAction(RequestsRouter.RouterAction.USER_VIEW);
		// The id is appended as decimal text, so user 42 gives the suffix "42".
		pagListView.setUrlSuffix(Integer.toString(user.getId()));

		// The list is passed as parent only for layout params. attachToRoot is false because the
		// list shows the view itself as an additional item.
		userInfoView = inflater.inflate(R.layout.other_profile_layout, pagListView, false);

		detailedUserHolder = new DetailedUserHolder(userInfoView);
		otherProfileButtonsHolder = new OtherProfileButtonsHolder(userInfoView);
		otherProfileButtonsHolder.getInviteButton().setOtherUser(user);
		detailedUserViewFiller = new DetailedUserViewFiller(parentActivity, detailedUserHolder);
		// Fills what the basic user already holds. Detailed fields wait for the request to
		// complete.
		detailedUserViewFiller.fillSimpleUserData(user);

		pagListView.setViewGetter(new OtherProfileViewFiller(parentActivity) {
			@Override
			public View getAdditionalView(View convertView, ViewGroup parent, Object dataItem) {
				// convertView and dataItem are ignored; the single header view is always returned.
				return userInfoView;
			}
		});

		pagListView.setOnStartAction(new Runnable() {

			public void run() {
				// The null item is a placeholder that the view getter above renders as the header.
				// The separator added next puts the buddies below it.
				pagListView.addAdditionalItem(null);

				pagListView.addSeparator(getResources().getString(R.string.buddies_list_title));
			}

		});

		pagListView.setOnZadaneRequestCompletedListener(new PaginableListView.OnZadaneRequestCompletedListener() {
			// Runs for each completed request and takes the detailed user from the same JSON
			// response. If parsing throws a SelrotixException, it is only logged, and the header
			// keeps the simple data and button states it already had.
			public ConsumptionStatus onZadaneRequestCompleted(PaginableListView view, PaginableListRequestWrapper requestWrapper) {

				try {
					ModelUserDetailedResponseWrapper modelUserDetailedResponseWrapper = new ModelUserDetailedResponseWrapper(
							requestWrapper.getJsonResponse());
					ModelUserDetailed detailedUser = modelUserDetailedResponseWrapper.getDetailedUser();
					detailedUserViewFiller.fillDetailedUserData(detailedUser);

					ModelUserDetailed.BuddyRelationship buddyRelationship = detailedUser.getBuddyRelationship();

					otherProfileButtonsHolder.getInviteButton().setStateByBuddyRelationship(detailedUser.getBuddyRelationship());
					// Chat is enabled for anyone but yourself. On your own profile the chat button
					// keeps its layout state.
					if (buddyRelationship != ModelUserDetailed.BuddyRelationship.MYSELF) {
						setChatButtonState(otherProfileButtonsHolder, ChatButtonState.ACTIVE);
					}

				} catch (SelrotixException e) {
					ZLog.printStackTrace(e);
				}

				// Returned on both success and failure.
				return ConsumptionStatus.REQUEST_NOT_CONSUMED;
			}

			public void onZadaneRequestCompletedAfterWrap(PaginableListView listView, PaginableListRequestWrapper moreRequest) {

			}

		});
		pagListView.setOnRefreshingListener(new PaginableListView.OnRefreshingListener() {

			@Override
			public void onRefreshingStarted() {
				// A veil covers the header while the list refreshes and is hidden again when the
				// refresh finishes.
				detailedUserViewFiller.setVeilVisible(true);
			}

			@Override
			public void onRefreshingFinished() {
				detailedUserViewFiller.setVeilVisible(false);
			}
		});

		pagListView.setListName(PaginableListRequestWrapper.CLASSES.BUDDIES);
		pagListView.setFooterViewId(R.layout.loading_view);
		// Shown by the list when it has no buddies to display.
		pagListView.setAutoEmptyListElement(new EmptyListElement(parentActivity, R.drawable.no_buddies, R.string.no_sb_buddies));

		pagListView.setDrawingCacheEnabled(true);
		pagListView.setScrollingCacheEnabled(true);
		pagListView.setAnimationCacheEnabled(true);
		pagListView.setDrawingCacheBackgroundColor(Color.rgb(253, 253, 253));
		pagListView.setBackgroundColor(getResources().getColor(R.color.taskListElementBg));

		pagListView.setActivity(parentActivity);

		pagListView.setBackgroundColor(getResources().getColor(R.color.taskListElementBg));
		pagListView.setDivider(getResources().getDrawable(R.drawable.task_view_divider));

		pagListView.setDividerHeight(1);
		// The host activity must be an OtherProfileActivity; with any other host this cast throws.
		pagListView.setCacheContext(((OtherProfileActivity) parentActivity).cacheContext);

		// Called only after every setter above, so the list starts fully configured.
		pagListView.start();

		return pagListView;

	}
}
