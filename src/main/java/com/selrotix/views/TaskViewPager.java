/*
 * Pages through tasks, refusing touch paging until initial data has arrived and while swiping is
 * off, and reporting each selection to its TaskViewPagerAdapter. init must run before any paging:
 * it attaches the adapter, jumps to its start position and installs a listener that asks the
 * adapter to prepare pages by swipe direction. A TooFastSwipeException makes the pager scroll back
 * by the exception's correcting difference.
 */
package com.selrotix.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selrotix.helpers.ZLog;
import com.selrotix.model.taskview.TooFastSwipeException;

public class TaskViewPager extends ViewPager {
        
    /**
     * Set only by onInitialDataReady; until then both touch handlers return false.
     */
    private boolean          initialDataLoaded = false;
    protected Context        mContext;
    private TaskViewPagerAdapter pagerAdapter;
    private boolean          swipingEnabled = true;

    
    public TaskViewPager(Context context) {
        super(context);
        mContext = context;
    }
    
    public TaskViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void init(TaskViewPagerAdapter adapter) {
        this.pagerAdapter = adapter;
        setAdapter(adapter);
        int startPos = adapter.getStartPosition();
        // The position goes to the adapter directly because the listener is installed only
        // afterwards and misses this first jump.
        pagerAdapter.setPos(startPos);
        setCurrentItem(startPos);
        setOnPageChangeListener(new TVPPageChangeListener(startPos));
    }
    
    class TVPPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        private int prevPos;

        public TVPPageChangeListener(int startPos) {
            this.prevPos = startPos;
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            ZLog.d("TaskViewPager.TVPPageChangeListener", "Selected page "+position);
            // Example: prevPos 5000 and position 5001 give diff 1 and preparePrev(5001); a jump of
            // two or more pages only logs.
            int diff = position - prevPos;
            int finalPos = position;
            prevPos  = position;
            try {
                switch(diff) {
                case 1:
                    ZLog.d("TaskViewPager.TVPPageChangeListener", "User swiped right");
                    pagerAdapter.preparePrev(position);
                    break;
                case -1:
                    ZLog.d("TaskViewPager.TVPPageChangeListener", "User swiped left");
                    pagerAdapter.prepareNext(position);
                    break;
                case 0:
                    ZLog.d("TaskViewPager.TVPPageChangeListener", "User did not swipe");
                    break;
                default:
                    ZLog.e("TaskViewPager.TVPPageChangeListener", "Unknown swiping direction, diff: "+diff);
                    break;
                }
            } catch (TooFastSwipeException swipeEx) {
                // Example: position 5003 with correcting diff -1 returns to 5002; prevPos is set
                // first, so the resulting onPageSelected(5002) sees diff 0.
                int destPos = position + swipeEx.getCorrectingDiff();
                ZLog.d("TaskViewPager.TVPPageChangeListener", "Too fast swipe, back to pos: " + destPos);
                prevPos = destPos;
                setCurrentItem(destPos, true);
                finalPos = destPos;
            }
            pagerAdapter.setPos(finalPos);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While blocked, returning false keeps ViewPager from starting a drag.
        return initialDataLoaded && swipingEnabled ? super.onInterceptTouchEvent(ev) : false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return initialDataLoaded && swipingEnabled ? super.onTouchEvent(ev) : false;
    }

    public void onInitialDataReady() {
        initialDataLoaded = true;        
    }
    
    public void setSwipingEnabled(boolean enabled) {
        this.swipingEnabled = enabled;
    }
}
