package com.selrotix.tr;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selrotix.helpers.cache.CacheContext;
import com.selrotix.model.IUser;
import com.selrotix.model.UserDataProvider;
import com.selrotix.views.MultiFragmentInfo;
import com.selrotix.views.SingleFragmentInfo;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * @brief Used to display profile of other selrotix users.
 *
 * Fragment pages: OtherProfileFragment, MyTasksFragment,
 * MyResponsesFragment
 */
public class OtherProfileActivity extends FragmentPagerActivity {

   /**
    * Tags of the pager fragments
    */
    public static final String TAG_FRAGMENT_OTHER_PROFILE = "otherprofile";
	/**
	 * Tags identify the three pager pages and are passed to each SingleFragmentInfo.
	 */
	public static final String TAG_FRAGMENT_OTHER_TASKS = "othertasks";
	public static final String TAG_FRAGMENT_OTHER_RESPONSES = "otherresponses";

	private IUser user;
	
	/* GA */
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	/* CacheContext for this profile section */
	public CacheContext cacheContext;
	
	public OtherProfileActivity() {
		super();
		// Created once per activity instance, before onCreate runs.
		cacheContext = new CacheContext("OtherProfile");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// See extras/data Intents for getting Serializable data
		Bundle extras = getIntent().getExtras();
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		
		/**
		 * Attempt to get the user id from the intent data URI
		 */
		if (uri != null) {
    		// Numeric last path segment; anything else throws NumberFormatException, and large ids
    		// are truncated to int.
    		int userId = Long.valueOf(ContentUris.parseId(uri))
    				.intValue();
    		user = UserDataProvider.getInstance()
    				.getUser(Integer.valueOf(userId));
		} else {
			/**
			 * Attempt to get user info from other activity
			 */
			if (extras != null) {
				// The serialized user is used only when there is no data URI.
				user = (IUser)extras.getSerializable("com.selrotix.account.ZadaneUser");
			}
		}
		
		// GA
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getDefaultTracker();
		
		
		/**
		 *  Prepare pager info
		 */
		MultiFragmentInfo fragmentList = new MultiFragmentInfo(
				R.layout.fragment_pager_otherprofile, R.id.pager_otherprofile);
		
		/**
		 *  Create fragments (intent extras are passed along to each of them).
		 */
		fragmentList.add(new SingleFragmentInfo(TAG_FRAGMENT_OTHER_PROFILE, OtherProfileFragment.class, extras,
				getString(R.string.actionbar_tab_otherprofile)));
		
		fragmentList.add(new SingleFragmentInfo(TAG_FRAGMENT_OTHER_TASKS, MyTasksFragment.class, extras,
				getString(R.string.actionbar_tab_mytasks)));
		
		fragmentList.add(new SingleFragmentInfo(TAG_FRAGMENT_OTHER_RESPONSES, MyResponsesFragment.class, extras,
				getString(R.string.actionbar_tab_myresponses)));
		
		/**
		 *  Let's launch ViewPager which will display fragments in action!
		 */
		super.onCreate(savedInstanceState, fragmentList);
		
	}

	
	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	    mGaTracker.sendView("/OtherProfileScreen");
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			
		case android.R.id.home:
	       // app icon in action bar clicked; close this activity
	        setResult(RESULT_CANCELED);
	        finish();
	        return true;
        
		default:
			// Any other item is left to the superclass, and its result is returned.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;

	}
}
