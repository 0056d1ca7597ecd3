/*
 * Sends Facebook app requests to a list of friend ids through an "apprequests" WebDialog, after
 * making sure the active session has publish_stream. It reports the result with toasts and tells
 * an InvitationsFragment parent on success.
 */
package com.selrotix.helpers;

import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.selrotix.tr.InvitationsFragment;
import com.selrotix.tr.R;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

public class FbInviteFriends {
	public static final String LOG = "FbInviteFriends";
	
	private List<String> toInvite;
	
	private SherlockFragment parentActivity;

	public FbInviteFriends(SherlockFragment activity, List<String> toInviteFb) {
		toInvite = toInviteFb;
		parentActivity = activity;
	}
	
	public void execute() {
		
		Session session = Session.getActiveSession();
		
		// With no active session, a new one is opened for publishing. Its callback runs on state
		// changes and sends the invitations whenever the session is opened.
		if (session == null) {
			Session.OpenRequest openReq = new Session.OpenRequest(parentActivity.getActivity());
			List<String> permissions = new ArrayList<String>();
			permissions.add("publish_stream");
			openReq.setPermissions(permissions);
			
			session = new Session(parentActivity.getActivity());

			session.addCallback(new Session.StatusCallback()
			{
				public void call(Session session, SessionState state,
						Exception exception) {
					
					if (session.isOpened()) {
						sendInvitations(session);
					}

					if (session.isClosed()) {
						ZLog.e(LOG, "session close");
					}
				}
			});
			
			// Made active before opening, so later calls find this session instead of creating
			// another.
			Session.setActiveSession(session);
			session.openForPublish(openReq);
		}
		else if (session != null && !session.getPermissions().contains("publish_stream")) {
			List<String> permissions = new ArrayList<String>();
			permissions.add("publish_stream");
			
			session.requestNewPublishPermissions(
					new Session.NewPermissionsRequest(parentActivity, permissions));
		}
		else {
			sendInvitations(session);
		}
		
		// Runs on every path, logging each id whether or not the dialog was sent.
		for (final String friend: toInvite) {
			ZLog.e(LOG, friend);
		}
		
	}
	
	private void sendInvitations(Session session) {
		// An empty list shows no dialog.
		if (toInvite.size() != 0) {
			Bundle params = new Bundle();
			// List.toString gives "[a, b]"; removing the brackets leaves the comma-separated ids
			// "a, b" that the "to" parameter takes.
			String toInviteString = toInvite.toString().replace("[", "").replace("]", "");
			
			params.putString("message", parentActivity.getResources().getString(R.string.fb_invite_message));
			params.putString("to", toInviteString);
			
			WebDialog webDialog = 
				(new WebDialog.Builder(parentActivity.getActivity(), session, "apprequests", params))
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							// A user cancel is ignored; other errors are logged and reported with
							// a toast.
							if (!(error instanceof FacebookOperationCanceledException)) {
								ZLog.e(LOG, error.getMessage());
								Toast.makeText(parentActivity.getActivity(),
										parentActivity.getResources().getString(R.string.fb_invite_fail),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							String requestId = values.getString("request");

							// No request id means the dialog closed without sending, so no success
							// is reported.
							if (requestId != null) {
								Toast.makeText(parentActivity.getActivity(),
										parentActivity.getResources().getString(R.string.fb_invite_success),
										Toast.LENGTH_SHORT).show();
								
								if (parentActivity instanceof InvitationsFragment)
									((InvitationsFragment)parentActivity).onFbInvitationSuccess();
							}
						}
					}
				}).build();
			
			webDialog.show();
		}
	}
}
