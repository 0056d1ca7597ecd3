/*
 * Fills a discussion's nick text and avatar image for a user, doing all view work on the
 * activity's UI thread.
 */
package com.selrotix.helpers;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrotix.model.IUserFillable;
import com.selrotix.model.ModelUser;

public class DiscussionUserDataFiller implements IUserFillable {
	
	private TextView nickView;
	private ImageView avatarView;
	
	private Activity uiActivity;

	public DiscussionUserDataFiller(Activity uiActivity, TextView nickView, ImageView avatarView) {
		this.nickView = nickView;
		this.avatarView = avatarView;
		this.uiActivity = uiActivity;
	}

	
	public void fillUser(final ModelUser user) {
		// The views and the fetch spawner are touched only inside this runnable, on the UI thread.
		uiActivity.runOnUiThread(new Runnable() {
			public void run() {
				nickView.setText(user.getNick());
				
				DrawablesFetchTaskSpawner.enqueue(new ImageViewUrlPair(avatarView, user.getAvatar()));
				// Starts a fetch at once instead of waiting for a batch of five; other pairs
				// already queued go along in the same task.
				DrawablesFetchTaskSpawner.forceFetch();
			}
		});
	}

}
