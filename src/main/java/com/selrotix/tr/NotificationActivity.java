package com.selrotix.tr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selrotix.config.ActivityStack;
import com.selrotix.helpers.ActionBarHelper;
import com.selrotix.model.ModelNotification;
import com.selrotix.model.MoreParagraph;
import com.selrotix.ui.listhelpers.NotificationViewFiller;
import com.selrotix.ui.listhelpers.NotificationViewHolder;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * Shows one notification in detail, plus any extra label/content paragraphs.
 */
public class NotificationActivity extends SherlockActivity {
	
	public static final String LOG = "NotificationActivity";
	private ModelNotification notification;
	private NotificationViewFiller viewFiller;

	// Key for receiving serialized data from previous activity
	public static final String NOTIFICATION_DATA_KEY = "com.selrotix.account.notification_data";
	
	/* GA */
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// GA
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getDefaultTracker();
		
		
		/* Unpack notification data sent from previous activity */
		notification = (ModelNotification)getIntent()
				.getSerializableExtra(NotificationActivity.NOTIFICATION_DATA_KEY);
		
		/* Set content view */
		setContentView(R.layout.notification);
		
		/* Get view main notification-containing view*/
		View parentView = findViewById(R.id.taskListElement);	
		
		/* Set objects to fill notification view */
		NotificationViewHolder holder = new NotificationViewHolder(parentView);
		viewFiller = new NotificationViewFiller(this);
		// Set before filling, so the holder is filled in detailed form.
		viewFiller.setDetailedView(true);
		
		/* Fill view with data */
		viewFiller.fillHolderWithNotification(holder, notification);
				
		/* Get LayoutInflater and ViewGroup */
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		ViewGroup detailsContainer = (ViewGroup)findViewById(R.id.notificationDetails);
		
		/* Add additional data to the notifications view */
		if (notification.hasMore()) {
			
			/* Get LinearLayout */
			LinearLayout notificationBlock = (LinearLayout) findViewById(R.id.notificationBlock);
			
			/* Go through additional paragraphs, add them*/
			for (MoreParagraph m : notification.getMore()) {
				// Inflated without a parent, so the root's layout_* attributes are dropped and
				// addView applies notificationBlock's default params.
				ViewGroup notificationDetails = (ViewGroup)inflater.inflate(R.layout.partial_notification_paragraph, null);
				
				TextView label = (TextView)notificationDetails.findViewById(R.id.label);
				TextView content = (TextView)notificationDetails.findViewById(R.id.content);
				
				// Without a label only the content is set. With a label "Grade" the text becomes
				// "Grade: ".
				if (m.getLabel() != null) {
					label.setText(m.getLabel() + ": ");
				}
				content.setText(m.getContent());
				
				notificationBlock.addView(notificationDetails);
			}
		}
		
		/* Enable back button for details*/
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		ActionBarHelper.setTitle(this, R.string.activity_title_notification);
		
		// adds this activity to ActivityStack
		ActivityStack.getInstance().addActivity(this);
		
	}

	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	    mGaTracker.sendView("NotificationActivity");
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		/* Add view notification button and ActionBar button if possible */
		if(notification.isBrowseable()){
			getSupportMenuInflater().inflate(R.menu.notification_view_menu, menu);
			
			/* Set proper on click listener */
			Button view = (Button)menu.findItem(R.id.view_notification_object)
					.getActionView()
					.findViewById(R.id.view_notification_inside);

			// Clicks on an action view do not reach onOptionsItemSelected, so the listener goes
			// directly on the button.
			view.setOnClickListener(viewFiller.getDetailViewClickListener(notification));

		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
	       // app icon in action bar clicked; close this activity
	        setResult(RESULT_CANCELED);
	        finish();
	        return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
