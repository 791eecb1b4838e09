/*
 * Linear RecyclerView layout manager whose smooth scrolls stop with the target item centered, and
 * whose horizontal scrolling can be switched off. smoothScrollToPosition hands each request to a
 * new CenterSmoothScroller, whose calculateDtToFit returns the shift that lines up the item's
 * center with the container's center.
 */
package com.lorrelio.sniper.speed;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

/*滑动居中*/
public class CenterLayoutManager extends LinearLayoutManager {
    private String logTag = "CenterLayoutManager";
    /**
     * Read only by canScrollHorizontally; when it is false, RecyclerView treats the list as not
     * horizontally scrollable.
     */
    public boolean scrollEnabled = true;

    public CenterLayoutManager(Context context) {
        super(context);
    }

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CenterLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A fresh scroller is built for each request because a smooth scroller cannot be reused
        // once it has started.
        CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        centerSmoothScroller.setTargetPosition(position);
        Log.e(logTag, "smoothScrollToPosition: position = " + position);
        startSmoothScroll(centerSmoothScroller);
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled;
    }

    public void setScrollEnabled(boolean scroll) {
        scrollEnabled = scroll;
    }

    /**
     * 自定义 Smooth Scroller
     * 算出目标view 中心与容器中心的偏移量 即可居中
     */
    private static class CenterSmoothScroller extends LinearSmoothScroller {
        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            Log.e("CenterLayoutManager", "calculateDtToFit: " + (((boxEnd - boxStart) / 2 + boxStart) - ((viewEnd - viewStart) / 2 + viewStart)));
            // Ignores snapPreference and subtracts the view's center from the box's center, using
            // integer halves. Example: box 0–1000 and view 700–900 give 500 - 100 - 700 = -300,
            // which moves the view's center from 800 to 500.
            return (boxEnd - boxStart) / 2 + boxStart - (viewEnd - viewStart) / 2 - viewStart;
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return super.calculateSpeedPerPixel(displayMetrics);
        }
    }


}
