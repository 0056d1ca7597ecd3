/*
 * Shows received friend invitations and Facebook friends to invite in a paginated list.
 * onCreateView builds the Facebook-link callback and an InvitationsListFiller, then configures the
 * list and starts pagination. On the first page, received invitations go on top under an
 * accept-friends separator, followed by an invite-friends separator for Facebook-linked accounts
 * or a Facebook prompt row with a link button for others. A successful link updates
 * AccountConnector and reloads the list from scratch. The options menu send button sends
 * invitations to the filler's selected users, and onFbInvitationSuccess resets that selection and
 * reloads.
 */
package com.selrotix.tr;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.FbInviteFriends;
import com.selrotix.helpers.FbLoginExecutor;
import com.selrotix.helpers.PaginableListAdapter;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.cb.BaseDataCallback1;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.FbMergeWrapper;
import com.selrotix.helpers.async.wrappers.PaginableListRequestWrapper;
import com.selrotix.helpers.cache.CacheFactory;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.exceptions.ApiFacebookException;
import com.selrotix.ui.PaginableListView;
import com.selrotix.ui.listhelpers.InvitationsListFiller;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Vector;

public class InvitationsFragment extends SherlockFragment {

	public static String LOG = "InvitationsFragment";

	private ActionBar actionBar;
	private SherlockFragmentActivity parentActivity;
	private Resources resources;

	private PaginableListView mainList;

	private String cacheKey;
	
	private View ourView;
	private Button fbButton;
	private Button sendButton;

	private IDataCallback1<FbMergeWrapper, ApiFacebookException> cb;

	private InvitationsListFiller invitationsListFiller;

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		ZLog.d(LOG, "onCreate");
		super.onCreate(savedInstanceState);
		
		this.setHasOptionsMenu(true);		
		// Kept for later use: analytics in onStart and onStop, toasts in the callbacks, and
		// inflation in the filler.
		parentActivity = getSherlockActivity();
		actionBar = parentActivity.getSupportActionBar();
		
		resources = parentActivity.getResources();
		mGaInstance = GoogleAnalytics.getInstance(parentActivity);
        mGaTracker = mGaInstance.getDefaultTracker();
	}
	
	@Override
	public void onStart() {
		ZLog.d(LOG, "onStart");
	  super.onStart();
	  EasyTracker.getInstance().activityStart(parentActivity);
	  mGaTracker.sendView(LOG);
	}
	
	@Override
	public void onStop() {
		ZLog.d(LOG, "onStop");
	  super.onStop();
	  EasyTracker.getInstance().activityStop(parentActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ZLog.d(LOG, "onCreateView");
		
		ourView = inflater.inflate(R.layout.invitations, container, false);

		mainList = (PaginableListView) ourView.findViewById(R.id.paginableListView);

		// The filler must exist before prepareListView, which hands it to the list and starts
		// pagination.
		initializeListsFiller();
		prepareListView();
		cacheKey = CacheFactory.getCacheKey("chatsdata");
		return ourView;
	}

	private void initializeListsFiller(){
		ZLog.d(LOG, "initializeListsFiller");
		
		cb = new BaseDataCallback1<FbMergeWrapper, ApiFacebookException>(){

			// The link button was disabled on click, so it is enabled again here to allow a retry;
			// fbButton is set whenever the prompt row is built, which is the only place a link
			// starts.
			public void onException1(ApiFacebookException ex) {
				DialogHandler.serveToast(parentActivity, resources.getString(R.string.merging_error));
				fbButton.setEnabled(true);
			}

			public void onUnexpectedFail(Exception ex) {
			}

			public void onSuccess(FbMergeWrapper data) {

				AccountConnector.getInstance().setAuthUser(data.getAuthUser());
				AccountConnector.getInstance().setFbId(data.getFbId());

				DialogHandler.serveToast(parentActivity, parentActivity.getString(R.string.authorization_succeeded));

				// After linking, rows of type 3 (the Facebook prompt) are removed, the cached pages
				// are dropped, and forcedRestart empties the list and loads it again from the first
				// page, so it is rebuilt for the linked account.
				mainList.getAdapter().removeItemsOfType(PaginableListAdapter.TYPE_ADDITIONAL2);
				if (mainList.getCacheContext() != null)
					mainList.getCacheContext().clear();
				mainList.forcedRestart();
			}

		};

		invitationsListFiller = new InvitationsListFiller(parentActivity, mainList){

			@Override
			public View getAdditionalView2(View convertView, ViewGroup parent, Object additionalData){

				ZLog.e("InvitationsListFiller", "getAdditionalView2");
				// The prompt row is built only for accounts without a Facebook id; otherwise no
				// view is returned for it.
				if(!AccountConnector.getInstance().isFacebookId()){
					LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// Inflated without a parent, and fbButton always points to the most recently
					// built prompt.
					View v = inflater.inflate(R.layout.facebook_attractor, null, false);
					fbButton = (Button) v.findViewById(R.id.fbButton);

					fbButton.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							// The result goes to cb, and the button stays disabled until the
							// failure handler enables it again, blocking repeated taps.
							new FbLoginExecutor(parentActivity, true).execute(cb);
							fbButton.setEnabled(false);
						}
					});

					return v;
				}

				return null;

			}

			@Override
			public void setSendButtonVisibility(boolean visible){
				// Routes the filler's show or hide request to the menu's send button, which exists
				// only after onCreateOptionsMenu has run.
				setFBSendButtonVisibility(visible);
			}
		};

	}


	/**
	 * Sets ListView's properties and listeners
	 */
	private void prepareListView(){
		ZLog.d(LOG, "prepareListView");
		
		mainList.setAction(RequestsRouter.RouterAction.CHAT_INDEX);

		mainList.setFooterViewId(R.layout.loading_view);
		mainList.setViewGetter(invitationsListFiller);
		mainList.setActivity(parentActivity);
		mainList.setListName(PaginableListRequestWrapper.CLASSES.FB_INVITATIONS);

		//Set those to true to make scrolling more efficient
		mainList.setDrawingCacheEnabled(true);
		mainList.setScrollingCacheEnabled(true);
		mainList.setAnimationCacheEnabled(true);
		mainList.setBackgroundColor(getResources().getColor(R.color.taskListElementBg));
		mainList.setDivider(resources.getDrawable(R.drawable.divider));
		mainList.setDividerHeight(1);
		mainList.setOverwriteType(PaginableListView.OverwriteType.DEFAULT);
		// Uses the same cache context the link-success handler clears before forcing the reload.
		mainList.setCacheContext(MainActivity.COMMUNITY_CACHE_CONTEXT);
		mainList.switchToProperOnRefreshListener();
		mainList.setOnRefreshingListener(new PaginableListView.OnRefreshingListener() {

			public void onRefreshingStarted() {
			    //Set our ArrayAdapter empty after a refreshing request is fired.
			     mainList.clear();
			}

			public void onRefreshingFinished() {
			}
		});

		mainList.setOnZadaneRequestCompletedListener(new PaginableListView.OnZadaneRequestCompletedListener() {

			public ConsumptionStatus onZadaneRequestCompleted(PaginableListView listView,PaginableListRequestWrapper wrapper) {
				// Not consuming the response lets the list process its pages as usual; the
				// after-wrap hook then adds the extra rows.
				return ConsumptionStatus.REQUEST_NOT_CONSUMED;
			}

			public void onZadaneRequestCompletedAfterWrap(PaginableListView listView, PaginableListRequestWrapper wrapper) {
				// Extra rows are added only for the first page, so the separators and prompt
				// appear once per load.
				if(wrapper.isFirstRequest()){
					Vector<Object> invitations = wrapper.getList(PaginableListRequestWrapper.CLASSES.fromString("invitations")).getItems();
					if(invitations != null && !invitations.isEmpty()){
						// Invitations go in at 0, then the separator at 0 pushes them down. With
						// two invitations: separator at 0, invitations at 1 and 2, and the invite
						// separator at size+1 = 3; with none it goes at 0.
						mainList.addItems(invitations, PaginableListAdapter.TYPE_ADDITIONAL, 0);
						mainList.addItemAt(0, PaginableListAdapter.TYPE_SEPARATOR, resources.getString(R.string.accept_friends));					
					}
					if(AccountConnector.getInstance().isFacebookId()){
						mainList.addItemAt(invitations!=null && invitations.size()>0?invitations.size()+1:0,PaginableListAdapter.TYPE_SEPARATOR,resources.getString(R.string.invite_friends));
					}else{
						// The prompt row added here is later drawn by getAdditionalView2 in the
						// filler.
						mainList.addAdditionalItem2(null);
					}
				}
			}
		});

		//Start pagination
		mainList.start();
	}

	@Override
	public void onDetach() {
		ZLog.d(LOG, "onDetach");
		super.onDetach();
	}
	@Override
	public void onAttach(Activity activity) {
		ZLog.d(LOG, "onAttach");
		super.onAttach(activity);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ZLog.d(LOG, "onCreateOptionsMenu");
		
		inflater.inflate(R.menu.invitations_fragment_menu, menu);
		
        MenuItem item = menu.findItem(R.id.send_button);
        View v = item.getActionView();
        sendButton = (Button) v.findViewById(R.id.send_button_inside);
        
        sendButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				ZLog.e(LOG, "sendFbInvitations");
				FbInviteFriends fbInviteFriends = new FbInviteFriends(InvitationsFragment.this, invitationsListFiller.getUsersToInvite());
				fbInviteFriends.execute();

			}});

        // The button starts visible only if some friend is already in the INVITE_PROCESSING state.
        setFBSendButtonVisibility(invitationsListFiller.isAnyFacebookFriendState(InvitationsListFiller.StateOfFacebookFriend.INVITE_PROCESSING));
        
	}

	public void setFBSendButtonVisibility(boolean visible){
		if(visible){
			// INVISIBLE rather than GONE keeps the button's space in the action bar.
			this.sendButton.setVisibility(View.VISIBLE);
		}else{
			this.sendButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * After a successful send, the selection state is cleared, the send button hidden and the list
	 * reloads from the first page.
	 */
	public void onFbInvitationSuccess(){
		invitationsListFiller.reset();
		setFBSendButtonVisibility(false);
		mainList.restart();
	}

}
