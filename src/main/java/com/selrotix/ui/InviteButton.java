/*
 * Button that shows the buddy relationship with one other user and lets the user send an
 * invitation or accept one. setState is the single entry point: it sets text, background, enabled
 * flag, progress visibility and click listener for each state, and it needs setProgress and
 * setOtherUser to have been called first. Only the invite and accept states are clickable; a click
 * switches to a loading state and sends a request, and the matching callback then moves the button
 * to the result state or back to the state it started from.
 */
package com.selrotix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.cb.BaseDataCallback1;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.processors.BuddyAcceptRequestProcessor;
import com.selrotix.helpers.async.processors.BuddyInviteRequestProcessor;
import com.selrotix.helpers.async.wrappers.BuddyAcceptWrapper;
import com.selrotix.helpers.async.wrappers.BuddyInviteWrapper;
import com.selrotix.model.IBasicUser;
import com.selrotix.model.ModelUserDetailed;
import com.selrotix.model.exceptions.ApiBuddiesException;
import com.selrotix.tr.R;

/**
 * Invite button showing the buddy relationship with another user and
 * sending invite / accept requests, with a progress bar while loading.
 * Keeps its minimum width when its text is cleared.
 */
public class InviteButton extends Button {

    /**
     * User the invite and accept requests are sent for; must be set before any setState call.
     */
    private IBasicUser otherUser;
    /**
     * Spinner shown in place of the button text while a request is running.
     */
    private ProgressBar progress;

    public void setProgress(ProgressBar progress) {
        this.progress = progress;
    }

    public void setOtherUser(IBasicUser otherUser) {
        this.otherUser = otherUser;
    }

    /**
     * Display states. The two loading states exist only between a click and its callback.
     */
    private enum InviteButtonState {
        INVITE,
        INVITE_LOADING,
        INVITED_BY_ME,

        INVITED_BY_OTHER,
        ACCEPT_LOADING,

        BUDDIES,
        MYSELF
    }

    public InviteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public InviteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public InviteButton(Context context) {
        super(context);
        initialize();
    }

    /**
     * Result of an invite: success becomes INVITED_BY_ME, and any failure returns to INVITE so the
     * user can try again.
     */
    private IDataCallback1<BuddyInviteWrapper, ApiBuddiesException> inviteCallback;
    private void initialize() {
        inviteCallback = new BaseDataCallback1<BuddyInviteWrapper, ApiBuddiesException>() {
            @Override
            public void onSuccess(final BuddyInviteWrapper response) {
                ZLog.i("INVITE BUTTON", "ON SUCCESS CALLED");
                InviteButton.this.setState(InviteButtonState.INVITED_BY_ME);
            }

            @Override
            public void onException1(final ApiBuddiesException e) {
                ZLog.i("INVITE BUTTON", "ON exception 1: [code: "+e.getCode()+"] "+e.getMessage());
                InviteButton.this.setState(InviteButtonState.INVITE);
            }

            @Override
            public void onUnexpectedFail(final Exception e) {
                ZLog.i("INVITE BUTTON", "ON Unexpected fail: "+e.getMessage());
                InviteButton.this.setState(InviteButtonState.INVITE);
            }
        };
        // Result of an accept: success becomes BUDDIES, and any failure returns to
        // INVITED_BY_OTHER so the user can try again.
        acceptCallback = new BaseDataCallback1<BuddyAcceptWrapper, ApiBuddiesException>() {
            @Override
            public void onException1(final ApiBuddiesException e) {
                ZLog.i("INVITE BUTTON", "ON exception 1: [code: "+e.getCode()+"] "+e.getMessage());
                InviteButton.this.setState(InviteButtonState.INVITED_BY_OTHER);
            }

            @Override
            public void onSuccess(final BuddyAcceptWrapper response) {
                InviteButton.this.setState(InviteButtonState.BUDDIES);
            }

            @Override
            public void onUnexpectedFail(final Exception e) {
                InviteButton.this.setState(InviteButtonState.INVITED_BY_OTHER);
                ZLog.i("INVITE BUTTON", "ON Unexpected fail: "+e.getMessage());
            }
        };
    }

    private IDataCallback1<BuddyAcceptWrapper, ApiBuddiesException> acceptCallback;

    /**
     * Maps the model relationship one-to-one onto a button state, and any value not listed falls
     * back to INVITE. A null relationship makes the enum switch throw NullPointerException.
     */
    private InviteButtonState getInviteButtonStateByBuddyRelationship(ModelUserDetailed.BuddyRelationship relationship) {
        switch (relationship) {
            case STRANGERS:
                return InviteButtonState.INVITE;
            case INVITED_BY_OTHER:
                return InviteButtonState.INVITED_BY_OTHER;
            case INVITED_BY_ME:
                return InviteButtonState.INVITED_BY_ME;
            case BUDDIES:
                return InviteButtonState.BUDDIES;
            case MYSELF:
                return InviteButtonState.MYSELF;
            default:
                return InviteButtonState.INVITE;
        }
    }

    public void setStateByBuddyRelationship(ModelUserDetailed.BuddyRelationship buddyRelationship) {
        setState( getInviteButtonStateByBuddyRelationship(buddyRelationship) );
    }

    /**
     * Throws IllegalStateException if progress or otherUser is missing.
     */
    public void setState(final InviteButtonState state) {
        if(progress==null)
            throw new IllegalStateException("Progress bar not set");
        if(otherUser==null)
            throw new IllegalStateException("Other user not set");

        // keep the current width when the text is about to be cleared
        if(getText()!=null && getText().toString().length()>0)
            setMinimumWidth( getWidth() );

        switch (state) {
            case INVITE:
                setEnabled(true);
                setText(R.string.invite_button);
                setBackgroundResource(R.drawable.button_accept);
                progress.setVisibility(INVISIBLE);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switches to the loading state before sending, which disables the button
                        // and removes this listener, so a second tap cannot send the request
                        // again.
                        setState(InviteButtonState.INVITE_LOADING);
                        final DataRequest request;
                        request = DataRequestFactory.invite(otherUser.getId());
                        new BuddyInviteRequestProcessor().process(request, inviteCallback);
                    }
                });
                break;

            case INVITED_BY_ME:
                setText(R.string.invited_by_me_button);
                setBackgroundResource(R.drawable.button_later);
                progress.setVisibility(INVISIBLE);
                setEnabled(false);
                // A listener is removed in every non-actionable state as well as disabling the
                // button.
                setOnClickListener(null);

                break;
            case INVITE_LOADING:
                progress.setVisibility(VISIBLE);
                setText("");
                setBackgroundResource(R.drawable.button_accept);
                setEnabled(false);
                setOnClickListener(null);
                break;

            case INVITED_BY_OTHER:
                setEnabled(true);
                setText(R.string.invite_accept_button);
                setBackgroundResource(R.drawable.button_accept);
                progress.setVisibility(INVISIBLE);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same guard as the invite click: the button enters ACCEPT_LOADING before
                        // the request goes out.
                        setState(InviteButtonState.ACCEPT_LOADING);
                        final DataRequest request;
                        request = DataRequestFactory.accept_invitation(otherUser.getId());
                        new BuddyAcceptRequestProcessor().process(request, acceptCallback);
                    }
                });
                break;
            case ACCEPT_LOADING:
                progress.setVisibility(VISIBLE);
                setText("");
                setBackgroundResource(R.drawable.button_accept);
                setEnabled(false);
                setOnClickListener(null);
                break;

            case BUDDIES:
                setText(R.string.invite_buddies_button);
                setBackgroundResource(R.drawable.button_invited);
                progress.setVisibility(INVISIBLE);
                setEnabled(false);
                setOnClickListener(null);
                break;

            case MYSELF:
                setText(R.string.invite_its_me_button);
                setBackgroundResource(R.drawable.button_later);
                progress.setVisibility(INVISIBLE);
                setEnabled(false);
                setOnClickListener(null);
                break;
        }
    }
}
