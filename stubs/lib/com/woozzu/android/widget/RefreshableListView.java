// Stand-in for com.woozzu.android.widget.RefreshableListView: a ListView with a pull-to-refresh
// header built in code. Dragging down at the top of the list opens the header with the pull text,
// past the threshold with the release text; letting go there shows the loading text with a
// progress circle and calls the OnRefreshListener, and the header stays until completeRefreshing.
package com.woozzu.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class RefreshableListView extends ListView {
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    /** how far the header must be pulled open before letting go refreshes, in dp */
    private static final int THRESHOLD_DP = 60;

    private FrameLayout header;
    private LinearLayout headerContent;
    private ProgressBar progress;
    private TextView label;
    private int threshold;
    private int touchSlop;

    private String[] texts = new String[3];
    private OnRefreshListener onRefreshListener;
    private int state = STATE_IDLE;
    private float startY = -1;

    public RefreshableListView(Context context) {
        super(context);
        init(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        threshold = (int) (THRESHOLD_DP * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        label = new TextView(context);
        label.setPadding(threshold / 6, 0, 0, 0);
        headerContent = new LinearLayout(context);
        headerContent.setGravity(Gravity.CENTER);
        headerContent.addView(progress);
        headerContent.addView(label);

        header = new FrameLayout(context);
        header.addView(headerContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, threshold,
                Gravity.BOTTOM));
        // selectable, so that setSelection can keep an open header at the top also outside touch mode
        addHeaderView(header, null, true);
        setHeaderDividersEnabled(false);
        setState(STATE_IDLE, 0);
    }

    /**
     * @param texts the pull hint, the release hint and the loading text
     */
    public void setRefreshableTexts(String[] texts) {
        this.texts = texts;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Closes the header after a refresh.
     */
    public void completeRefreshing() {
        setState(STATE_IDLE, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // every gesture passes here first, also one that starts on a clickable row
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = isAtTop() ? ev.getY() : -1;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && state != STATE_REFRESHING && startY >= 0
                && isAtTop() && ev.getY() - startY > touchSlop) {
            // a pull down at the top is taken before the list starts scrolling
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state == STATE_REFRESHING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            // a pull starts where the finger is when the list reaches its top
            if (state == STATE_IDLE && !isAtTop()) {
                startY = -1;
            } else if (startY < 0) {
                startY = ev.getY();
            }
            int pulled = startY < 0 ? 0 : (int) (ev.getY() - startY) / 2;
            if (pulled > 0) {
                setState(pulled > threshold ? STATE_RELEASE : STATE_PULL, pulled);
                return true;
            }
            if (state != STATE_IDLE) {
                setState(STATE_IDLE, 0);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            startY = -1;
            if (state == STATE_IDLE) {
                break;
            }
            if (state == STATE_RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                setState(STATE_REFRESHING, threshold);
                if (onRefreshListener != null) {
                    onRefreshListener.onRefresh(this);
                }
            } else {
                setState(STATE_IDLE, 0);
            }
            // the list saw no moves of the pull; ending its gesture keeps it from scrolling or clicking
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    /**
     * A closed header keeps one pixel of height: the list lays out the header at its top only while
     * it has some height, and a header that is laid out grows as it is pulled.
     */
    private void setState(int state, int headerHeight) {
        this.state = state;
        label.setText(texts[state == STATE_PULL ? 0 : state == STATE_RELEASE ? 1 : 2]);
        progress.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
        headerContent.setVisibility(state == STATE_IDLE ? GONE : VISIBLE);
        // marked as a header, so the list never hands it out as a row to recycle
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                state == STATE_IDLE ? 1 : headerHeight, ITEM_VIEW_TYPE_HEADER_OR_FOOTER));
        if (state != STATE_IDLE) {
            setSelection(0);
        }
    }

    public interface OnRefreshListener {
        void onRefresh(RefreshableListView listView);
    }
}
