/*
 * A grid layout manager for RecyclerView that catches IndexOutOfBoundsException during layout and
 * scrolling, logs it and carries on instead of letting it propagate. The constructors only forward
 * to GridLayoutManager.
 */
package com.lorrelio.sniper.personal.select;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

/**
 * @Description: 包装的网格布局
 */
public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * RecyclerView uses this four-argument form when the layout manager is named in XML.
     */
    public WrapContentGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("onLayoutChildren", "WrapContentGridLayoutManager onLayoutChildren() meet a error in RecyclerView");
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrollBy = 0;
        try {
            scrollBy = super.scrollVerticallyBy(dy, recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("scrollVerticallyBy", "WrapContentLinearLayoutManager scrollVerticallyBy() meet a error in RecyclerView");
        }
        return scrollBy;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Horizontal scrolls get the same handling and also report 0 on failure.
        int scrollBy = 0;
        try {
            scrollBy = super.scrollHorizontallyBy(dx, recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("scrollVerticallyBy", "WrapContentLinearLayoutManager scrollVerticallyBy() meet a error in RecyclerView");
        }
        return scrollBy;
    }
}
