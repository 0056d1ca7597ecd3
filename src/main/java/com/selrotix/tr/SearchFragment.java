/*
 * Shows search results in a paged list. onCreate loads the stored queries, and onCreateView builds
 * the list with the last query but only clears it to its empty state. Each onResume takes the
 * query from the intent or from preferences, stores it, and restarts the list when the query has
 * at least three characters. When dontReload is set, onResume skips that step once.
 * onCreateOptionsMenu adds an expanded SearchView prefilled with the last user query. onCreateView
 * must run before onResume, which uses pagListView.
 */
package com.selrotix.tr;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;
import com.selrotix.helpers.ActionBarHelper;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.wrappers.PaginableListRequestWrapper;
import com.selrotix.helpers.cache.CacheContext;
import com.selrotix.ui.PaginableListView;
import com.selrotix.ui.listhelpers.EmptyListElement;
import com.selrotix.ui.listhelpers.SearchViewFiller;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Search results list. The query comes from the launching intent's extras or, without one there,
 * from the stored last query. The flags and last queries are static, so all instances share them and
 * they outlive the fragment.
 */
public class SearchFragment extends SherlockFragment {

	public static final String LOG = "SearchFragment";
	View ourView;
	PaginableListView pagListView;
	SherlockFragmentActivity parentActivity;
	/**
	 * One-shot: the next onResume skips reloading and resets this to false.
	 */
	public static boolean dontReload = false;
	public static boolean tooShort = false;
	/**
	 * Allows the length warning toast. onResume sets it back to false every time.
	 */
	public static boolean showToasts = false;
	public static boolean zeroResults = false;
	/**
	 * Set from the "show_results" extra in onResume.
	 */
	public static boolean showResults = false;
	public static boolean enterFromEditText = false;

	/**
	 * Null until first loaded from preferences, then kept in step with them whenever an intent
	 * brings a query.
	 */
	private static String LAST_QUERY;
	/**
	 * Stored apart from LAST_QUERY. Only this value is put back into the search box.
	 */
	private static String LAST_USER_QUERY;
	private static final String LAST_QUERY_KEY = "last_query";
	private static final String LAST_USER_QUERY_KEY = "last_user_query";
	/**
	 * Public and static, and reassigned in every onCreate.
	 */
	public static SharedPreferences preferences;
	private SearchView mSearchView;
	private AutoCompleteTextView mAutoCompleteTextView;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	/**
	 * One cache context shared by every instance, named with LOG.
	 */
	public static final CacheContext CACHE_CONTEXT = new CacheContext(LOG);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZLog.i(LOG, "onCreate");
		setHasOptionsMenu(true);
		parentActivity = getSherlockActivity();
		preferences = PreferenceManager.getDefaultSharedPreferences(parentActivity);
		// Loaded only while null, so a value set earlier in the same process is not replaced by
		// the stored one.
		if (LAST_QUERY == null) {
			LAST_QUERY = preferences.getString(LAST_QUERY_KEY, "");
		}
		if (LAST_USER_QUERY == null) {
			LAST_USER_QUERY = preferences.getString(LAST_USER_QUERY_KEY, "");
		}

		mGaInstance = GoogleAnalytics.getInstance(parentActivity);
		mGaTracker = mGaInstance.getDefaultTracker();
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		ZLog.d(LOG, "onResume()");
		super.onResume();

		Intent intent = parentActivity.getIntent();
		Bundle extras = intent.getExtras();
		String query, userQuery;
		userQuery = "";
		if (extras != null) {
			if (extras.containsKey("show_results")) {
				// The extra must hold a Boolean for this cast and unboxing to succeed.
				showResults = (Boolean) extras.get("show_results");
			}
		}

		if (extras != null && extras.containsKey("query")) {
			ZLog.d(LOG, "bundle is not null");
			// A query in the extras becomes the last query; other extras (e.g. from a notification)
			// leave the stored one.
			query = extras.getString("query");
			Object userQueryObject = intent.getExtras().get("user_query");
			if (userQueryObject != null) {
				// When "user_query" is missing, userQuery stays "".
				userQuery = userQueryObject.toString();
			}
			LAST_QUERY = query;
			LAST_USER_QUERY = userQuery;
			// Two separate edits, each committed at once, so both values are on disk before the
			// list reloads.
			preferences.edit().putString(LAST_QUERY_KEY, query).commit();
			preferences.edit().putString(LAST_USER_QUERY_KEY, userQuery).commit();
			// For example "ab" (length 2) triggers the warning, but only when showToasts was set
			// before this resume.
			if (query.length() < 3 && showToasts) {
				Toast.makeText(parentActivity, "Wpisana fraza musi mie\u00c4\u2021 wi\u00c4\u2122cej ni\u0139\u013d 3 znaki", Toast.LENGTH_LONG).show();
			}
		} else {
			// Reads preferences rather than the static fields. The two agree, because both are
			// updated together above.
			query = preferences.getString(LAST_QUERY_KEY, "");
			userQuery = preferences.getString(LAST_USER_QUERY_KEY, "");
		}
		showToasts = false;
		if (!dontReload) {
			ZLog.d(LOG, "dontReload, uzupelnij liste z query : " + query);
			Map<String, String> mapParams = new HashMap<String, String>();
			// The post params are rebuilt on each resume, so the list always asks for the current
			// query.
			mapParams.put("query", query);
			pagListView.setPostParams(mapParams);
			if (query.length() >= 3) {
				// "abc" restarts the list. "ab" leaves the current rows in place, though the post
				// params now hold the short query.
				pagListView.restart();
			} else {
				if (showToasts) {
					Toast.makeText(parentActivity, "Wpisana fraza musi mie\u00c4\u2021 wi\u00c4\u2122cej ni\u0139\u013d 3 znaki", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			dontReload = false;
		}

		// Empty title, since the search box in the action bar takes its place.
		ActionBarHelper.setTitle(parentActivity, "");

	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_menu, menu);
		ZLog.d(LOG, "onCreateOptionsMenu");

		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getSherlockActivity().getSystemService(Context.SEARCH_SERVICE);
		// Assumes current activity is the searchable activity
		mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		// Ties the SearchView to this activity's searchable configuration, so submitted queries
		// come back to it.
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getSherlockActivity().getComponentName()));

		// The library's inner text field, used for the hint color, prefill and caret placement.
		mAutoCompleteTextView = (AutoCompleteTextView) mSearchView.findViewById(R.id.abs__search_src_text);
		mAutoCompleteTextView.setHintTextColor(getSherlockActivity().getResources().getColor(R.color.white));

		mSearchView.setIconifiedByDefault(false);

		// Prefills only a non-empty last user query, so a first visit shows the hint.
		if (LAST_USER_QUERY != null && LAST_USER_QUERY.equals("") == false) {
			mAutoCompleteTextView.setText(LAST_USER_QUERY);
		}

		mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				Cursor c = (Cursor) mSearchView.getSuggestionsAdapter().getItem(position);
				// The suggestion's text is copied into the field and the caret moved to its end.
				// Returning false lets the SearchView also run its default handling.
				String suggestionSelected = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
				mAutoCompleteTextView.setText(suggestionSelected);
				mAutoCompleteTextView.clearFocus();
				mAutoCompleteTextView.setSelection(suggestionSelected.length());
				return false;
			}
		});

		mAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ZLog.d(LOG, "focus changed focus : " + hasFocus);
			}
		});
		mSearchView.setFocusable(false);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroy() {
		ZLog.d(LOG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ZLog.d(LOG, "onCreateView()");

		// At this point it holds the value onCreate loaded, or whatever a previous resume set.
		String query = LAST_QUERY;

		ZLog.d(LOG, "step 1 tworze PaginableListView dla query = " + query);

		pagListView = new PaginableListView(parentActivity);
		pagListView.setAction(RequestsRouter.RouterAction.SEARCH_VIEW);

		Map<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("query", query);
		pagListView.setPostParams(mapParams);

		pagListView.setFooterViewId(R.layout.loading_view);
		pagListView.setViewGetter(new SearchViewFiller(parentActivity));
		pagListView.setListName(PaginableListRequestWrapper.CLASSES.RESULTS);

		pagListView.setDrawingCacheEnabled(true);
		pagListView.setScrollingCacheEnabled(true);
		pagListView.setAnimationCacheEnabled(true);
		pagListView.setBackgroundColor(getResources().getColor(R.color.taskListElementBg));
		pagListView.setAutoEmptyListElement(new EmptyListElement(parentActivity, R.drawable.no_results, R.string.no_search_results));
		pagListView.setDivider(getResources().getDrawable(R.drawable.task_view_divider));
		pagListView.setDividerHeight(1);
		pagListView.setCacheContext(CACHE_CONTEXT);
		pagListView.setActivity(parentActivity);

		// Shows the empty state without a request. Loading is left to the restart in onResume.
		pagListView.clearAndAddEmpty();

		return pagListView;

	}

}
