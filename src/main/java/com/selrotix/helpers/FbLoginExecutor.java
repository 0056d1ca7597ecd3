/*
 * Opens a new Facebook session asking for email and birthday, then asks for publish_stream. Once
 * the session has publish_stream, it sends the token and its remaining lifetime to the server
 * through an authorize or merge request. Each call to execute replaces the active session. An
 * error or a closed session hides the progress on a LoginActivity parent.
 */
package com.selrotix.helpers;

import android.app.Activity;

import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.processors.FbAuthorizeRequestProcessor;
import com.selrotix.helpers.async.processors.FbMergeRequestProcessor;
import com.selrotix.helpers.async.wrappers.FbAuthorizeWrapper;
import com.selrotix.helpers.async.wrappers.FbMergeWrapper;
import com.selrotix.model.exceptions.ApiFacebookException;
import com.selrotix.tr.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.List;

public class FbLoginExecutor {
	public static final String LOG = "FbLoginExecutor";
	
	private Activity parentActivity;
	private boolean isMerge;
	
	String[] permissions = {"email", "user_birthday"};


	public FbLoginExecutor(Activity parentActivity, boolean isMerge) {
		this.parentActivity = parentActivity;
		this.isMerge = isMerge;
	}

	/**
	 * cb is cast unchecked. When isMerge is false it must take FbAuthorizeWrapper, otherwise
	 * FbMergeWrapper; this method does not check it.
	 */
	public void execute(final IDataCallback1<?, ApiFacebookException> cb) {
		
		ZLog.d(LOG, "performNewFbLogin()");

		Session.OpenRequest openReq = new Session.OpenRequest(parentActivity);
		List<String> permissions = new ArrayList<String>();
		permissions.add("email");
		permissions.add("user_birthday");
		openReq.setPermissions(permissions);
		
		Session session = new Session(parentActivity);

		session.addCallback(new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

				// An error only hides the progress; no server request is made for that state
				// change.
				if (exception != null) {
					ZLog.e(LOG, "exception " + exception.getMessage());
					cancelFbLogin();
				}

				if (session.isOpened() && exception == null) {
					ZLog.e(LOG, "session state" + state.toString());
					ZLog.d(LOG, "session opened");

					String fbToken = session.getAccessToken();
					// Stored as milliseconds left, not a date: a token expiring in an hour gives
					// 3600000, and an expired one gives a negative number.
					long fbTokenExpires = session.getExpirationDate().getTime()
							- System.currentTimeMillis();

					ZLog.d(LOG, "facebook token received");

					List<String> perms = session.getPermissions();
					ZLog.e(LOG, "fb perms " + perms.toString());

					// perms is the list from before this request, so this run makes no server
					// call. That happens on a later run of this callback, once perms contains
					// publish_stream.
					if (perms.contains("email")
							&& !perms.contains("publish_stream")) {
						
						ArrayList<String> publishPerms = new ArrayList<String>();
						publishPerms.add("publish_stream");

						session.requestNewPublishPermissions(
								new Session.NewPermissionsRequest(
										parentActivity, publishPerms));
					}


					ZLog.d(LOG, String.valueOf(isMerge));
					if (perms.contains("publish_stream")) {

						if (!isMerge) {
							DataRequest dataReq = DataRequestFactory.authorize_by_fb(fbToken, fbTokenExpires);
							ZLog.d(LOG, "FbAuthorizeRequestProcessor");
							new FbAuthorizeRequestProcessor().process(dataReq, (IDataCallback1<FbAuthorizeWrapper, ApiFacebookException>) cb);
						} else {
							DataRequest dataReq = DataRequestFactory.fb_merge(fbToken, fbTokenExpires);
							ZLog.d(LOG, "FbMRequestProcessor");
							new FbMergeRequestProcessor().process(dataReq, (IDataCallback1<FbMergeWrapper, ApiFacebookException>) cb);
						}
					}
				}

				// Covers a failed or cancelled open as well as a later close.
				if (session.isClosed()) {
					ZLog.e(LOG, "session close");
					ZLog.e(LOG, "session state " + state);
					cancelFbLogin();
				}
			}
		});

		// Set active so other code that reads the active session, such as FbInviteFriends, reuses
		// this one.
		Session.setActiveSession(session);
		session.openForRead(openReq);
		
	}
	
	private void cancelFbLogin() {
		// Only a LoginActivity has progress to hide; other parents get no notice here.
		if (parentActivity instanceof LoginActivity) {
			LoginActivity loginActivity = (LoginActivity)parentActivity;
			loginActivity.hideFbProgress();
		}
	}
}
