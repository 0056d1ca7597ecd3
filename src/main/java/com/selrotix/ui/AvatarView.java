/*
 * Shows a user's avatar in a 35dp frame with a loading indicator, and shares fetched avatars among
 * all instances through a static cache keyed by URL. fill stores the URL and calls init, which
 * tags the view with it and then shows the empty avatar, applies a cached result, or shows the
 * loader and queues a fetch. Fetch results arrive as messages on the view's own handler and are
 * applied only if they match the current tag.
 */
package com.selrotix.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selrotix.helpers.AvatarFetcher;
import com.selrotix.helpers.AvatarResult;
import com.selrotix.helpers.AvatarViewUrlPair;
import com.selrotix.helpers.IntentFactory;
import com.selrotix.model.IBasicUser;
import com.selrotix.model.IUser;
import com.selrotix.model.ModelUserFacebook;
import com.selrotix.tr.R;

import java.util.HashMap;
import java.util.Map;

public class AvatarView extends FrameLayout {
    public static final String LOG = "AvatarView";

    /**
     * Shared by every instance and also keeps failed results, so a URL that failed once shows the
     * empty avatar without being fetched again.
     */
    private static Map<String, AvatarResult> prevResults = new HashMap<String, AvatarResult>();

    private ModelUserFacebook fbUser;
    private IBasicUser user;
    private ImageView avatar;
    private View loader;
    private Handler handler;
    private Drawable emptyDrawable;

    /**
     * Default frame size in dp, applied by setDefaultParams.
     */
    protected int DEFAULT_WIDTH_DP = 35;
    protected int DEFAULT_HEIGHT_DP = 35;

    private String avatarUrl = null;

    private boolean clickable = true;

    public AvatarView(Context context) {
        super(context);
        setDefaultParams(context);
        inConstructor(true);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated from XML, so its size comes from the layout params there.
        inConstructor(true);
    }

    public AvatarView(Context context, IBasicUser user) {
        super(context);
        avatarUrl = user.getAvatar();
        setDefaultParams(context);
        inConstructor(false);
    }

    protected int getLayoutId() {
        return R.layout.partial_avatar;
    }

    private void inConstructor(boolean inflated) {
        emptyDrawable = getContext().getResources().getDrawable(R.drawable.empty_avatar);
        // getLayoutId can be overridden so a subclass swaps the layout; its views are bound right
        // after, in initializeChildren.
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);

        initializeChildren();
        // Messages sent here are handled on the thread that created the view, and each carries an
        // AvatarResult.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AvatarResult result = (AvatarResult) msg.obj;
                handleAvResult(result);
            }
        };
    }

    protected void handleAvResult(AvatarResult result) {
        // Caches first, then applies the result only when its URL matches the tag, so a late
        // result for an earlier URL does not overwrite the view.
        prevResults.put(result.getUrl().toString(), result);
        if (result.getUrl().equals(getTag())) {
            if (result.isOk()) {
                avatar.setImageDrawable(result.getDrawable());
            } else {
                avatar.setImageDrawable(emptyDrawable);
            }
            loader.setVisibility(View.INVISIBLE);
        }
    }

    protected void handleLoader() {
        loader.setVisibility(View.VISIBLE);
    }

    public void setImageResource(int resId) {
        avatar.setImageResource(resId);
        loader.setVisibility(View.INVISIBLE);
    }

    public void setImageDrawable(Drawable drawable) {
        avatar.setImageDrawable(drawable);
        loader.setVisibility(View.INVISIBLE);
    }

    protected void setEmptyAvatar() {
        loader.setVisibility(View.INVISIBLE);
        avatar.setImageDrawable(emptyDrawable);
    }

    protected void init() {
        // The tag is set before a cached result is applied, so the URL check in handleAvResult
        // passes.
        setTag(avatarUrl);
        // URLs containing -ON.png or -ONA.png get the empty avatar without a fetch.
        if (isDefaultAvatar(avatarUrl)) {
            setEmptyAvatar();
        } else {
            if (!prevResults.containsKey(avatarUrl)) {
                handleLoader();
                AvatarViewUrlPair pair = new AvatarViewUrlPair(this, avatarUrl);
                AvatarFetcher.enqueue(pair);
            } else {
                handleAvResult(prevResults.get(avatarUrl));
            }
        }

        // Only fill(IUser) sets user, so only those avatars open the user screen on click;
        // blockClickable turns this off because the flag is checked at click time.
        if (user != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickable) {
                        getContext().startActivity(IntentFactory.viewUser(getContext(), user));
                    }
                }
            });
        }
    }

    protected void setDefaultParams(Context context) {
        setLayoutParams(new LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_WIDTH_DP, context.getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_HEIGHT_DP,
                        context.getResources().getDisplayMetrics())));
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public void fill(IUser user) {
        avatarUrl = user.getAvatar();
        this.user = user;
        init();
    }

    public void fill(ModelUserFacebook user) {
        avatarUrl = user.getPictureUrl();
        this.fbUser = user;
        init();
    }

    public ImageView getAvatar() {
        return (avatar);
    }

    @Override
    public void requestLayout() {
    }

    protected void forceRequestLayout() {
        super.requestLayout();
    }

    protected void initializeChildren() {
        avatar = (ImageView) findViewById(R.id.avatar);
        loader = findViewById(R.id.loader);
    }

    @Override
    protected synchronized void onFinishInflate() {
        // Rebinds the avatar and loader children after XML inflation.
        super.onFinishInflate();
        initializeChildren();
    }

    private boolean isDefaultAvatar(String avatarUrl) {
        return avatarUrl.contains("-ON.png") || avatarUrl.contains("-ONA.png");
    }

    public void blockClickable() {
        clickable = false;
    }
}
