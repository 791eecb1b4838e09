/*
 * Wraps a pager RecyclerView with two optional hooks, each set by a setter. One is a TouchListener
 * that is told when every gesture starts and ends, before the children handle it. The other is a
 * smooth scroll that centres its target, used unless setUseDefaultSmoothScrollToPosition(true)
 * restores the inherited scroll. addOnPageChangedListener wraps the local PageChangeListener in
 * the inherited listener type, so callers need only this class's interface.
 */
package com.lorrelio.sniper.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearSmoothScroller;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Card pager of the home screen: a RecyclerViewPager that also reports touch down and up, and can
 * centre the target of smoothScrollToPosition instead of using the layout manager's scroll.
 */
public class RecyclerViewPagerPaPa extends RecyclerViewPager {

    /**
     * False by default, so smoothScrollToPosition centres the target until a caller opts back into
     * the inherited scroll.
     */
    private boolean useDefaultSmoothScroll;
    private TouchListener touchListener;

    public RecyclerViewPagerPaPa(Context context) {
        super(context);
    }

    public RecyclerViewPagerPaPa(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewPagerPaPa(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUseDefaultSmoothScrollToPosition(boolean useDefaultSmoothScroll) {
        this.useDefaultSmoothScroll = useDefaultSmoothScroll;
    }

    public void addOnPageChangedListener(final PageChangeListener listener) {
        addOnPageChangedListener(new OnPageChangedListener() {
            @Override
            public void onPageChanged(int oldPosition, int newPosition) {
                listener.onPageChanged(oldPosition, newPosition);
            }
        });
    }

    public void setOnCustomTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Sees every touch, also those a card consumes.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchListener.onTouchDown();
                    break;
                case MotionEvent.ACTION_UP:
                // A cancelled gesture also counts as an end, so a down is still paired with an up
                // when a parent takes the touch away.
                case MotionEvent.ACTION_CANCEL:
                    touchListener.onTouchUp();
                    break;
            }
        }
        // The hook only watches: the event still goes through normal dispatch, and its result is
        // returned unchanged.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        if (useDefaultSmoothScroll) {
            super.smoothScrollToPosition(position);
            return;
        }
        // Ends with the target centred.
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Returns the offset from the view's centre to the box's centre, using integer
                // division. For example, box 0..1080 and view 1200..1800 give 540 - 1500 = -960,
                // which moves the view 960 px back so its centre lands at 540. snapPreference is
                // ignored.
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        // A layout manager must be set on the pager before this is called.
        getLayoutManager().startSmoothScroll(scroller);
    }

    public interface PageChangeListener {
        void onPageChanged(int lastPos, int newPos);
    }

    public interface TouchListener {
        void onTouchDown();

        void onTouchUp();
    }
}
