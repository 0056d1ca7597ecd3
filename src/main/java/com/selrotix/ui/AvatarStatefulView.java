/*
 * Adds a presence badge to the avatar view by inflating a layout that also holds the presence
 * image. Each avatar result first goes through the parent's handling, then sets the badge from the
 * stored presence status. Layout requests are passed through here rather than swallowed as in the
 * parent.
 */
package com.selrotix.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.selrotix.helpers.AvatarResult;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.IPresentUser;
import com.selrotix.model.user.ModelUserPresenceStatus;
import com.selrotix.tr.R;

public class AvatarStatefulView extends AvatarView {
    public static final String LOG = "AvatarStatefulView";

    private ModelUserPresenceStatus presence = null;

    /**
     * No initializer here: the parent constructor binds this field through initializeChildren, and
     * an initializer would reset it to null afterwards.
     */
    private ImageView presenceView;

    public AvatarStatefulView(Context context) {
        super(context);
        setDefaultParams(context);
    }

    public AvatarStatefulView(Context context, AttributeSet attrs) {
        // Built from XML, so its size comes from the layout and no default params are set.
        super(context, attrs);
    }

    public AvatarStatefulView(Context context, IPresentUser user) {
        super(context, user);
        setDefaultParams(context);
    }

    public AvatarStatefulView(Context context, IPresentUser user, ModelUserPresenceStatus presence) {
        super(context, user);
        setDefaultParams(context);
        this.presence = presence;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.partial_avatar_stateful;
    }

    @Override
    protected void initializeChildren() {
        super.initializeChildren();
        presenceView = (ImageView) findViewById(R.id.presence);
    }

    @Override
    protected void handleAvResult(AvatarResult result) {
        super.handleAvResult(result);

        final Resources r = getContext().getResources();

        // The badge updates on every result, including results for another URL: null shows the
        // responded badge, ANSWERING shows the answering badge, and any other status hides it.
        if (presence == null) {
            ZLog.d(LOG, "Presence is null");
            presenceView.setVisibility(View.VISIBLE);
            presenceView.setImageDrawable(r.getDrawable(R.drawable.status_responded));
        } else if (presence == ModelUserPresenceStatus.ANSWERING) {
            ZLog.d(LOG, "Presence is " + presence.toString());
            presenceView.setVisibility(View.VISIBLE);
            presenceView.setImageDrawable(r.getDrawable(R.drawable.status_answering));
        } else {
            ZLog.d(LOG, "Presence is " + presence.toString());
            presenceView.setVisibility(View.INVISIBLE);
            presenceView.requestLayout();
        }

    }

    @Override
    public void requestLayout() {
        // Undoes the parent's swallowing of layout requests, so changes to the badge's visibility
        // are laid out.
        super.forceRequestLayout();
    }

    @Override
    protected void handleLoader() {
        super.handleLoader();

    }
}
