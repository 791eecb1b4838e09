package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the DiscreteScrollView library: a RecyclerView that lays its items out in one
 * horizontal row and snaps to one item at a time. After a layout or once a scroll settles, it
 * tells its listener when the current item has changed.
 */
public class DiscreteScrollView extends RecyclerView {

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@NonNull T viewHolder, int adapterPosition);
    }

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private OnItemChangedListener<ViewHolder> onItemChangedListener;
    // The item last reported to the listener, and the one to show before any item is laid out.
    private int reportedItem = NO_POSITION;
    private int requestedItem = 0;

    private final Runnable itemChangeCheck = new Runnable() {
        @Override
        public void run() {
            notifyIfItemChanged();
        }
    };

    public DiscreteScrollView(Context context) {
        super(context);
        init();
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    notifyIfItemChanged();
                }
            }
        });
    }

    @Override
    public void setAdapter(Adapter adapter) {
        reportedItem = NO_POSITION;
        requestedItem = 0;
        super.setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(int position) {
        requestedItem = position;
        super.scrollToPosition(position);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Posted, since the listener may change the adapter, which is not allowed during layout.
        removeCallbacks(itemChangeCheck);
        post(itemChangeCheck);
    }

    /**
     * The adapter position of the item snapped into view.
     */
    public int getCurrentItem() {
        View snapView = snapHelper.findSnapView(getLayoutManager());
        return snapView == null ? requestedItem : getChildAdapterPosition(snapView);
    }

    /**
     * The holder of the item at this adapter position, or null when it is not laid out.
     */
    @Nullable
    public ViewHolder getViewHolder(int position) {
        View view = getLayoutManager().findViewByPosition(position);
        return view == null ? null : getChildViewHolder(view);
    }

    public void setOnItemChangedListener(OnItemChangedListener<ViewHolder> onItemChangedListener) {
        this.onItemChangedListener = onItemChangedListener;
    }

    private void notifyIfItemChanged() {
        if (getAdapter() == null || getAdapter().getItemCount() == 0 || getScrollState() != SCROLL_STATE_IDLE) {
            return;
        }
        int item = getCurrentItem();
        ViewHolder holder = getViewHolder(item);
        if (item == NO_POSITION || item == reportedItem || holder == null) {
            return;
        }
        reportedItem = item;
        if (onItemChangedListener != null) {
            onItemChangedListener.onCurrentItemChanged(holder, item);
        }
    }
}
