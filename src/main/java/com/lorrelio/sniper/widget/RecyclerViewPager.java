package com.lorrelio.sniper.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView whose items are pages: after a drag or a fling it settles with one item centred,
 * and it reports the page it settled on when that page changed.
 */
public class RecyclerViewPager extends RecyclerView {

    private final List<OnPageChangedListener> pageChangedListeners = new ArrayList<>();

    private boolean singlePageFling;

    /**
     * Fraction of a page a drag must cover to turn the page.
     */
    private float triggerOffset = 0.25f;

    /**
     * The page the pager last settled on.
     */
    private int currentPosition;

    /**
     * The page when the running drag started; NO_POSITION when no drag is running.
     */
    private int dragStartPosition = NO_POSITION;

    /**
     * A drag ended without a fling taking over, so the pager still has to snap.
     */
    private boolean needsSnap;

    public RecyclerViewPager(Context context) {
        super(context);
    }

    public RecyclerViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewPager(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * True makes a fling turn at most one page.
     */
    public void setSinglePageFling(boolean singlePageFling) {
        this.singlePageFling = singlePageFling;
    }

    public void setTriggerOffset(float triggerOffset) {
        this.triggerOffset = triggerOffset;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        pageChangedListeners.add(listener);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (!singlePageFling || dragStartPosition == NO_POSITION) {
            return super.fling(velocityX, velocityY);
        }
        int velocity = isHorizontal() ? velocityX : velocityY;
        if (Math.abs(velocity) < getMinFlingVelocity()) {
            return false;
        }
        needsSnap = false;
        return snapTo(clampPosition(dragStartPosition + (velocity > 0 ? 1 : -1)));
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) {
            // A drag that interrupts a settle keeps the page the first drag started from.
            if (dragStartPosition == NO_POSITION) {
                dragStartPosition = currentPosition;
            }
            needsSnap = true;
        } else if (state == SCROLL_STATE_IDLE) {
            if (needsSnap) {
                needsSnap = false;
                if (snapTo(findSnapTarget())) {
                    return;
                }
            }
            dragStartPosition = NO_POSITION;
            int page = findCenterPosition();
            if (page != NO_POSITION && page != currentPosition) {
                int oldPosition = currentPosition;
                currentPosition = page;
                for (OnPageChangedListener listener : new ArrayList<>(pageChangedListeners)) {
                    listener.onPageChanged(oldPosition, page);
                }
            }
        }
    }

    /**
     * After a drag: a page already past the centre wins; otherwise the neighbour of the start page
     * once the drag covered triggerOffset of a page, else the start page.
     */
    private int findSnapTarget() {
        int center = findCenterPosition();
        if (center == NO_POSITION || dragStartPosition == NO_POSITION || center != dragStartPosition) {
            return center;
        }
        View start = getLayoutManager().findViewByPosition(dragStartPosition);
        if (start == null) {
            return center;
        }
        int offset = childCenter(start) - pagerCenter();
        int size = isHorizontal() ? start.getWidth() : start.getHeight();
        if (offset < -triggerOffset * size) {
            return clampPosition(dragStartPosition + 1);
        }
        if (offset > triggerOffset * size) {
            return clampPosition(dragStartPosition - 1);
        }
        return dragStartPosition;
    }

    /**
     * Starts a scroll that centres the page; false when it is centred already.
     */
    private boolean snapTo(int position) {
        if (position == NO_POSITION) {
            return false;
        }
        View view = getLayoutManager().findViewByPosition(position);
        if (view == null) {
            smoothScrollToPosition(position);
            return true;
        }
        int delta = childCenter(view) - pagerCenter();
        if (delta == 0) {
            return false;
        }
        if (isHorizontal()) {
            smoothScrollBy(delta, 0);
        } else {
            smoothScrollBy(0, delta);
        }
        return true;
    }

    /**
     * Adapter position of the child nearest the centre, or NO_POSITION.
     */
    private int findCenterPosition() {
        int center = pagerCenter();
        int best = NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getChildAdapterPosition(child);
            int distance = Math.abs(childCenter(child) - center);
            if (position != NO_POSITION && distance < bestDistance) {
                bestDistance = distance;
                best = position;
            }
        }
        return best;
    }

    private int clampPosition(int position) {
        int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
        if (count == 0) {
            return NO_POSITION;
        }
        return Math.max(0, Math.min(count - 1, position));
    }

    private boolean isHorizontal() {
        return !getLayoutManager().canScrollVertically();
    }

    private int pagerCenter() {
        if (isHorizontal()) {
            return (getPaddingLeft() + getWidth() - getPaddingRight()) / 2;
        }
        return (getPaddingTop() + getHeight() - getPaddingBottom()) / 2;
    }

    private int childCenter(View child) {
        if (isHorizontal()) {
            return (child.getLeft() + child.getRight()) / 2;
        }
        return (child.getTop() + child.getBottom()) / 2;
    }

    public interface OnPageChangedListener {
        void onPageChanged(int oldPosition, int newPosition);
    }
}
