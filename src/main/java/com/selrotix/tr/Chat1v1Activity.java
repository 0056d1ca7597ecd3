/*
 * This single-fragment host adds the chat fragment to the content area on first creation only. The
 * action bar's home item closes the screen.
 */
package com.selrotix.tr;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Hosts Chat1v1Fragment, which reads the user to chat with from its arguments: the intent's
 * extras.
 */
public class Chat1v1Activity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a recreation the fragment manager restores the fragment with its arguments.
		if (savedInstanceState == null) {
			Chat1v1Fragment fragment = new Chat1v1Fragment();
			// getExtras may be null when the intent carries no extras, and the fragment then has
			// null arguments.
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close this activity
			finish();
			return true;
		default:
			// Every item other than home goes to the superclass unchanged.
			return super.onOptionsItemSelected(item);
		}
	}
}
