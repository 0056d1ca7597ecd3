/*
 * Preferences screen with a background from DrawableHelper and a logout button. Pressing the
 * button finishes the activity with RESULT_OK. Leaving through Back keeps the default result.
 */
package com.selrotix.tr;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selrotix.helpers.DrawableHelper;

public class PrefsActivityNewSDK extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_layout);
		
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		mainLayout.setBackgroundDrawable(DrawableHelper.getBgDrawable());
		
		Button logoutButton = (Button) findViewById(R.id.logoutButton);
		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result must be set before finish so that the caller receives it.
				setResult(RESULT_OK);
                finish();
			}

		});
		
        
	}
	
}
