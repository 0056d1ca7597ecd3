/*
 * Builds the rows of a paginable list of people, with three row kinds: Facebook friends that can
 * be picked for an invite, text separators, and waiting invitations that can be accepted or put
 * off. Each row reuses its recycled view through a holder stored in the view's tag. Each per-user
 * state lives in one of two maps keyed by user id, so a recycled row is always redrawn from the
 * map and not from whatever the view last showed. Taps change a map entry and repaint the row at
 * once. Invitation taps also start an async request whose callbacks write the final state, clear a
 * cache entry on success and ask the adapter to rebind.
 */
package com.selrotix.ui.listhelpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrotix.helpers.GetViewForPaginableList;
import com.selrotix.helpers.IntentFactory;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.cb.BaseDataCallback1;
import com.selrotix.helpers.async.processors.BuddyAcceptRequestProcessor;
import com.selrotix.helpers.async.processors.BuddyHideRequestProcessor;
import com.selrotix.helpers.async.wrappers.BuddyAcceptWrapper;
import com.selrotix.helpers.async.wrappers.BuddyHideWrapper;
import com.selrotix.helpers.cache.CacheFactory;
import com.selrotix.model.ModelUser;
import com.selrotix.model.ModelUserFacebook;
import com.selrotix.model.exceptions.ApiBuddiesException;
import com.selrotix.model.exceptions.ApiCommunityException;
import com.selrotix.tr.R;
import com.selrotix.ui.AvatarView;
import com.selrotix.ui.PaginableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class InvitationsListFiller extends BaseViewFiller implements GetViewForPaginableList {
    public final static String LOG = "InvitationsListFiller";
    /**
     * Waiting-invitation state per user id. An entry is created as NORMAL the first time the row
     * is bound, and a request callback replaces it later. Only reset removes entries.
     */
    private Map<Integer, StateOfInvitaion> waitingInvitationsStates;
    /**
     * Facebook-friend state per user id (a String, unlike the Integer ids above). It defaults to
     * TO_INVITE on first bind and is read back by getUsersToInvite.
     */
    private Map<String, StateOfFacebookFriend> facebookFriendsState;
    private Resources resources;
    private PaginableListView pagListView;
    /**
     * Internal-cache key deleted after a successful accept or hide. If it is null, nothing is
     * deleted.
     */
    private String keyOfCacheToClear;

    /**
     * NORMAL is idle. The two *_PROCESSING values hold while a request is pending. ACCEPTED and
     * REJECTED are set only on success, and any failure sends the row back to NORMAL.
     */
    public enum StateOfInvitaion {
        NORMAL,
        LATER_PROCESSING,
        ACCEPT_PROCESSING,
        ACCEPTED,
        REJECTED,
    }

    /**
     * INVITE_PROCESSING marks a friend as picked. The row's click only toggles between the two
     * values and starts no request here.
     */
    public enum StateOfFacebookFriend {
        TO_INVITE,
        INVITE_PROCESSING,
    }

    public InvitationsListFiller(Context context, PaginableListView pagListView) {
        super(context);
        this.pagListView = pagListView;
        waitingInvitationsStates = new HashMap<Integer, StateOfInvitaion>();
        facebookFriendsState = new HashMap<String, StateOfFacebookFriend>();
        resources = mContext.getResources();
    }

    /**
     * Overwrites any state already stored for the id. Because bind only defaults missing entries,
     * a state set before the row is first shown is the one it draws.
     */
    public void addWaitingInvitationState(Integer userId, StateOfInvitaion state) {
        waitingInvitationsStates.put(userId, state);
    }

    public void addFacebookFriendState(String userId, StateOfFacebookFriend state) {
        facebookFriendsState.put(userId, state);
    }

    /**
     * A linear scan over all stored values; false when the map is empty.
     */
    public boolean isAnyFacebookFriendState(StateOfFacebookFriend state) {
        return facebookFriendsState.values().contains(state);
    }

    public void setKeyOfCacheToClear(String key) {
        this.keyOfCacheToClear = key;
    }

    /**
     * Cache errors are logged and swallowed, so a success callback still goes on to notify the
     * adapter.
     */
    private void cacheClear() {
        try {
            if (keyOfCacheToClear != null) {
                CacheFactory.getInternalCache().delete(keyOfCacheToClear);
            }
        } catch (CacheFactory.CacheException e) {
            ZLog.printStackTrace(e);
        }
    }

    /**
     * Empties the adapter and both maps, so rows bound afterwards start again from the NORMAL and
     * TO_INVITE defaults.
     */
    public void reset() {
        this.pagListView.getAdapter().clear();
        waitingInvitationsStates.clear();
        facebookFriendsState.clear();
    }

    /**
     * Hook with an empty body. The Facebook row calls it after every toggle, passing true while at
     * least one friend is picked.
     */
    public void setSendButtonVisibility(boolean enabled) {
    }

    /**
     * Collects the ids in the INVITE_PROCESSING state, in HashMap iteration order rather than list
     * order. The list is empty when nobody is picked.
     */
    public List<String> getUsersToInvite() {
        List<String> toInvite = new ArrayList<String>();
        for (Map.Entry<String, StateOfFacebookFriend> pair : facebookFriendsState.entrySet()) {
            switch (pair.getValue()) {
                case INVITE_PROCESSING:
                    toInvite.add(pair.getKey());
                    break;
            }
        }
        return toInvite;
    }

    /**
     * Makes the invite button at least as wide as the wider of two measured labels plus 10 pixels,
     * using the button's own paint. For example, labels measuring 80 and 95 give a minimum width
     * of 105.
     */
    private void setFacebookBtnMatchState(final ModelUserFacebook user, Button newbtn, ProgressBar progress) {
        Paint textPaint_inv = newbtn.getPaint();
        int maxwidth_inv = (int) textPaint_inv.measureText(resources.getString(R.string.already_invited_button));
        int maxwidth_new = (int) textPaint_inv.measureText(resources.getString(R.string.invite_button));
        int maxwidth = Math.max(maxwidth_inv, maxwidth_new);
        newbtn.setMinimumWidth(maxwidth + 10);
        // A missing entry is stored as TO_INVITE here, so the click handler bound right after
        // finds a non-null state.
        StateOfFacebookFriend state = facebookFriendsState.get(user.getId());
        if (state == null) {
            facebookFriendsState.put(user.getId(), StateOfFacebookFriend.TO_INVITE);
            state = facebookFriendsState.get(user.getId());
        }
        switch (state) {
            case TO_INVITE:
                newbtn.setText(resources.getString(R.string.invite_button_fb));
                newbtn.setBackgroundDrawable(resources.getDrawable(R.drawable.button_choose));
                newbtn.setClickable(true);
                newbtn.setEnabled(true);
                progress.setVisibility(View.INVISIBLE);
                break;
            // Both states leave the button enabled and clickable, since a second tap undoes the
            // pick.
            case INVITE_PROCESSING:
                newbtn.setText(resources.getString(R.string.invite_button_fb_selected));
                newbtn.setBackgroundDrawable(resources.getDrawable(R.drawable.button_invited));
                newbtn.setClickable(true);
                newbtn.setEnabled(true);
                progress.setVisibility(View.INVISIBLE);
                break;
        }

    }

    private void setButtonsMatchState(Integer userId, Button laterBtn, ProgressBar laterProgress, Button acceptBtn,
                                      ProgressBar acceptProgress) {

        // The minimum width is pinned to the current width only while the button has text. The
        // processing states clear the text, so the button keeps its earlier minimum instead of
        // shrinking while the spinner shows.
        if (laterBtn.getText() != null && laterBtn.getText().toString().length() > 0) {
            laterBtn.setMinimumWidth(laterBtn.getWidth());
        }
        if (acceptBtn.getText() != null && acceptBtn.getText().toString().length() > 0) {
            acceptBtn.setMinimumWidth(acceptBtn.getWidth());
        }
        // An unseen user is stored as NORMAL, which also covers rows bound after reset.
        StateOfInvitaion state = waitingInvitationsStates.get(userId);
        if (state == null) {
            waitingInvitationsStates.put(userId, StateOfInvitaion.NORMAL);
            state = waitingInvitationsStates.get(userId);
        }
        // ACCEPTED and REJECTED hide the later button, so a recycled row shows it again first.
        laterBtn.setVisibility(View.VISIBLE);
        switch (state) {
            case NORMAL:
                laterProgress.setVisibility(View.INVISIBLE);
                acceptProgress.setVisibility(View.INVISIBLE);
                laterBtn.setEnabled(true);
                laterBtn.setText(resources.getString(R.string.not_now));
                laterBtn.setClickable(true);
                acceptBtn.setEnabled(true);
                acceptBtn.setText(resources.getString(R.string.accept));
                acceptBtn.setClickable(true);
                break;
            // Only the later spinner is visible. The later button stays enabled but takes no
            // clicks, and accept is disabled, so no second request can start until a callback
            // moves the state on.
            case LATER_PROCESSING:
                laterProgress.setVisibility(View.VISIBLE);
                acceptProgress.setVisibility(View.INVISIBLE);
                laterBtn.setEnabled(true);
                laterBtn.setText(null);
                laterBtn.setClickable(false);
                acceptBtn.setEnabled(false);
                acceptBtn.setText(resources.getString(R.string.accept));
                acceptBtn.setClickable(false);
                break;
            // Mirror of LATER_PROCESSING: the accept spinner shows, the later button is disabled
            // and accept takes no clicks.
            case ACCEPT_PROCESSING:
                laterProgress.setVisibility(View.INVISIBLE);
                acceptProgress.setVisibility(View.VISIBLE);
                laterBtn.setEnabled(false);
                laterBtn.setText(resources.getString(R.string.not_now));
                laterBtn.setClickable(false);
                acceptBtn.setEnabled(true);
                acceptBtn.setText(null);
                acceptBtn.setClickable(false);
                break;
            // Final states hide the later button and both spinners with GONE. The accept button is
            // left disabled with a result label.
            case ACCEPTED:
                laterBtn.setVisibility(View.GONE);
                acceptBtn.setEnabled(false);
                acceptBtn.setText(resources.getString(R.string.invite_accepted));
                acceptBtn.setClickable(false);
                laterProgress.setVisibility(View.GONE);
                acceptProgress.setVisibility(View.GONE);
                break;
            case REJECTED:
                laterBtn.setVisibility(View.GONE);
                acceptBtn.setEnabled(false);
                acceptBtn.setText(resources.getString(R.string.invite_rejected));
                acceptBtn.setClickable(false);
                laterProgress.setVisibility(View.GONE);
                acceptProgress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Binds a Facebook-friend row. A non-null convertView is taken to have been inflated here,
     * since its tag is cast back to the holder. A null object returns the view unfilled.
     */
    @Override
    public View getDefaultView(View convertView, ViewGroup parent, Object object) {
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ReferenceHolder refHolder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.partial_friend_to_invite, parent, false);
            refHolder = new ReferenceHolder();
            refHolder.setAvatar((AvatarView) view.findViewById(R.id.userAvatar));
            refHolder.setNick((TextView) view.findViewById(R.id.userNick));
            refHolder.setChooseButton((Button) view.findViewById(R.id.chooseBtn));
            refHolder.setProgress((ProgressBar) view.findViewById(R.id.buttonProgress));
            view.setTag(refHolder);
        } else {
            refHolder = (ReferenceHolder) view.getTag();
        }

        final ModelUserFacebook user = (ModelUserFacebook) object;
        if (user != null) {
            TextView nick = refHolder.getNick();
            final AvatarView avatar = refHolder.getAvatar();
            final Button chooseButton = refHolder.getChooseButton();
            final ProgressBar progress = refHolder.getProgress();
            nick.setText(user.getName());
            avatar.fill(user);
            setFacebookBtnMatchState(user, chooseButton, progress);
            // The listener is replaced on every bind, so it always refers to the user the row
            // currently shows.
            chooseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The state can be null if reset ran after the bind. Then nothing is toggled,
                    // and the repaint below stores and shows TO_INVITE.
                    StateOfFacebookFriend state = facebookFriendsState.get(user.getId());
                    if (state != null) {
                        switch (state) {
                            case TO_INVITE:
                                facebookFriendsState.put(user.getId(), StateOfFacebookFriend.INVITE_PROCESSING);
                                break;
                            case INVITE_PROCESSING:
                                facebookFriendsState.put(user.getId(), StateOfFacebookFriend.TO_INVITE);
                                break;
                        }
                    }
                    setFacebookBtnMatchState(user, chooseButton, progress);
                    // After the toggle, tell the hook whether any friend is still picked. For
                    // example, one friend picked and then unpicked gives true, then false.
                    setSendButtonVisibility(isAnyFacebookFriendState(StateOfFacebookFriend.INVITE_PROCESSING));
                }
            });
        }
        return view;
    }

    /**
     * Binds a separator row, whose item is the String it shows. A null item leaves the old text in
     * a recycled view.
     */
    @Override
    public View getSeparatorView(View convertView, ViewGroup parent, Object object) {
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ReferenceHolder refHolder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.partial_separator, parent, false);
            refHolder = new ReferenceHolder();
            refHolder.setText((TextView) view.findViewById(R.id.text));
            view.setTag(refHolder);
        } else {
            refHolder = (ReferenceHolder) view.getTag();
        }

        String text = (String) object;
        if (text != null) {
            TextView txtView = refHolder.getText();
            txtView.setText(text);
        }
        return view;
    }

    /**
     * The second extra row kind must be supplied by subclasses.
     */
    @Override
    abstract public View getAdditionalView2(View convertView, ViewGroup parent, Object object);

    /**
     * The third extra row kind is not supported and yields null.
     */
    @Override
    public View getAdditionalView3(View convertView, ViewGroup parent, Object object) {
        return null;
    }

    /**
     * Binds a waiting-invitation row for a ModelUser. Its state, listeners and row click are
     * rebuilt on every bind.
     */
    @Override
    public View getAdditionalView(View convertView, ViewGroup parent, Object object) {
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ReferenceHolder refHolder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.partial_waiting_invitation, parent, false);

            refHolder = new ReferenceHolder();
            refHolder.setNick((TextView) view.findViewById(R.id.userNick));
            refHolder.setAvatar((AvatarView) view.findViewById(R.id.userAvatar));
            refHolder.setLaterButton((Button) view.findViewById(R.id.notNowBtn));
            refHolder.setAcceptButton((Button) view.findViewById(R.id.acceptBtn));
            refHolder.setLaterProgress((ProgressBar) view.findViewById(R.id.buttonNotNowProgress));
            refHolder.setAcceptProgress((ProgressBar) view.findViewById(R.id.buttonAcceptProgress));
            view.setTag(refHolder);
        } else {
            refHolder = (ReferenceHolder) view.getTag();
        }

        final ModelUser user = (ModelUser) object;
        if (user != null) {
            TextView nick = refHolder.getNick();
            final AvatarView avatar = refHolder.getAvatar();
            final Button laterButton = refHolder.getLaterButton();
            final Button acceptButton = refHolder.getAcceptButton();
            final ProgressBar laterProgress = refHolder.getLaterProgress();
            final ProgressBar acceptProgress = refHolder.getAcceptProgress();
            // Buttons are drawn from the map before the nick and avatar, so a recycled row drops
            // the previous user's button state.
            setButtonsMatchState(user.getId(), laterButton, laterProgress, acceptButton, acceptProgress);
            nick.setText(user.getNick());
            avatar.fill(user);
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is written and the row repainted before the hide request is sent,
                    // so the spinner is up while the request runs.
                    waitingInvitationsStates.put(user.getId(), StateOfInvitaion.LATER_PROCESSING);
                    setButtonsMatchState(user.getId(), laterButton, laterProgress, acceptButton, acceptProgress);
                    DataRequest request = DataRequestFactory.hide_invitation(user.getId());
                    BuddyHideRequestProcessor buddyHideRequest = new BuddyHideRequestProcessor();
                    buddyHideRequest
                            .process(request, new BaseDataCallback1<BuddyHideWrapper, ApiCommunityException>() {
                                public void onSuccess(BuddyHideWrapper dataWrapper) {
                                    // The callbacks write to the map by user id and rebind the rows,
                                    // so each row shows its own user's state even if this row now
                                    // shows someone else.
                                    waitingInvitationsStates.put(user.getId(), StateOfInvitaion.REJECTED);
                                    // The cache is cleared only on success, before the adapter
                                    // rebinds.
                                    cacheClear();
                                    pagListView.getAdapter().notifyDataSetChanged();
                                }

                                public void onException1(ApiCommunityException exception) {
                                    ZLog.d(LOG, "BuddyAcceptRequestProcessor onException1");
                                    // A failure returns the row to NORMAL without touching the
                                    // cache, so the user can tap again.
                                    waitingInvitationsStates.put(user.getId(), StateOfInvitaion.NORMAL);
                                    pagListView.getAdapter().notifyDataSetChanged();
                                }

                                public void onUnexpectedFail(Exception ex) {
                                    ZLog.d(LOG, "BuddyAcceptRequestProcessor onException1");
                                    waitingInvitationsStates.put(user.getId(), StateOfInvitaion.NORMAL);
                                    pagListView.getAdapter().notifyDataSetChanged();
                                }
                            });
                }
            });

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The accept request is built before the state changes. Apart from that, the
                    // order matches the later button: mark, repaint, then send.
                    DataRequest request = DataRequestFactory.accept_invitation(user.getId());
                    waitingInvitationsStates.put(user.getId(), StateOfInvitaion.ACCEPT_PROCESSING);
                    setButtonsMatchState(user.getId(), laterButton, laterProgress, acceptButton, acceptProgress);
                    BuddyAcceptRequestProcessor buddyAcceptRequest = new BuddyAcceptRequestProcessor();
                    buddyAcceptRequest
                            .process(request, new BaseDataCallback1<BuddyAcceptWrapper, ApiBuddiesException>() {
                                public void onSuccess(BuddyAcceptWrapper dataWrapper) {
                                    // On success the row turns ACCEPTED and the cached entry is
                                    // dropped. notifyDataSetChanged then rebinds every visible row
                                    // from the map.
                                    waitingInvitationsStates.put(user.getId(), StateOfInvitaion.ACCEPTED);
                                    cacheClear();
                                    pagListView.getAdapter().notifyDataSetChanged();
                                }

                                public void onException1(ApiBuddiesException exception) {
                                    ZLog.d(LOG, "BuddyAcceptRequestProcessor onException1");
                                    // Either failure path restores NORMAL, re-enabling both
                                    // buttons on the next rebind.
                                    waitingInvitationsStates.put(user.getId(), StateOfInvitaion.NORMAL);
                                    pagListView.getAdapter().notifyDataSetChanged();
                                }

                                public void onUnexpectedFail(Exception ex) {
                                    ZLog.d(LOG, "BuddyAcceptRequestProcessor onUnexpectedFail");
                                    waitingInvitationsStates.put(user.getId(), StateOfInvitaion.NORMAL);
                                    pagListView.getAdapter().notifyDataSetChanged();
                                }
                            });
                }
            });
            // Tapping the row outside the buttons opens this user's screen through an intent.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(IntentFactory.viewUser(mContext, user));
                }
            });
        }

        return view;
    }

    /**
     * Holds a row's child views so a recycled view skips its lookups. Each layout fills only the
     * fields it uses, and the rest stay null.
     */
    private class ReferenceHolder {
        AvatarView avatar;
        TextView nick;
        Button chooseButton;
        /**
         * Set only for separator rows.
         */
        TextView text;
        Button laterButton;
        Button acceptButton;
        ProgressBar laterProgress;
        ProgressBar acceptProgress;
        /**
         * Spinner of the Facebook-friend row, separate from the two invitation spinners.
         */
        ProgressBar progress;

        public AvatarView getAvatar() {
            return avatar;
        }

        public void setAvatar(AvatarView avatar) {
            this.avatar = avatar;
        }

        public TextView getNick() {
            return nick;
        }

        public void setNick(TextView nick) {
            this.nick = nick;
        }

        public Button getChooseButton() {
            return chooseButton;
        }

        public void setChooseButton(Button chooseButton) {
            this.chooseButton = chooseButton;
        }

        public TextView getText() {
            return text;
        }

        public void setText(TextView text) {
            this.text = text;
        }

        public Button getLaterButton() {
            return laterButton;
        }

        public void setLaterButton(Button laterButton) {
            this.laterButton = laterButton;
        }

        public Button getAcceptButton() {
            return acceptButton;
        }

        public void setAcceptButton(Button acceptButton) {
            this.acceptButton = acceptButton;
        }

        public ProgressBar getLaterProgress() {
            return laterProgress;
        }

        public void setLaterProgress(ProgressBar laterProgress) {
            this.laterProgress = laterProgress;
        }

        public ProgressBar getAcceptProgress() {
            return acceptProgress;
        }

        public void setAcceptProgress(ProgressBar acceptProgress) {
            this.acceptProgress = acceptProgress;
        }

        public ProgressBar getProgress() {
            return progress;
        }

        public void setProgress(ProgressBar progress) {
            this.progress = progress;
        }
    }

}
