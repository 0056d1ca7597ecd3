/*
 * Both the Back key and the up arrow end in the fragment's own onBackPressed. The activity never
 * calls super.onBackPressed, so it finishes only when the fragment finishes it.
 */
package com.selrotix.tr;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Hosts TaskViewFragment. The intent's extras become the fragment's arguments; a data URI
 * content://com.selrotix.tr/tasks/<id> is read by the fragment itself.
 */
public class TaskViewActivity extends SherlockFragmentActivity {

	/**
	 * Set by TaskViewFragment when the task was opened from search and when it is left.
	 */
	public static boolean isBackSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the up arrow, whose clicks arrive as android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After a recreation the fragment manager restores the fragment with its arguments.
		if (savedInstanceState == null) {
			TaskViewFragment fragment = new TaskViewFragment();
			// The fragment must sit at android.R.id.content, because onBackPressed looks it up
			// there and casts it to TaskViewFragment.
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	/**
	 * The fragment closes the answer drawer or finishes this activity itself.
	 */
	@Override
	public void onBackPressed() {
		((TaskViewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; as back
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
