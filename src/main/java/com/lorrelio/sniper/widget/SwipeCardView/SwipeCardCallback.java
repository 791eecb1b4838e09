package com.lorrelio.sniper.widget.SwipeCardView;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag callback of CardLayoutManager: only the front card (adapter position 0) can be swiped,
 * left, right or up. It tilts while dragged and reports the progress to the listener.
 */
public class SwipeCardCallback extends ItemTouchHelper.Callback {

    private final float maxRotation = 15f;

    private final SwipeListener listener;

    public SwipeCardCallback(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getAdapterPosition() != 0) {
            return 0;
        }
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            CardLayoutManager.cardAnimating = true;
        }
    }

    /**
     * The direction callback comes first: its handler reads the front item, which onCardExited
     * removes.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (direction == ItemTouchHelper.LEFT) {
            listener.onCardLeft(viewHolder);
        } else if (direction == ItemTouchHelper.RIGHT) {
            listener.onCardRight(viewHolder);
        } else {
            listener.onCardUp(viewHolder);
        }
        listener.onCardExited();
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View view = viewHolder.itemView;
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // Both values reach 1 at the swipe threshold, half the card's size.
        float progressX = Math.max(-1f, Math.min(1f, dX / (view.getWidth() / 2f)));
        float progressY = Math.min(1f, Math.abs(dY) / (view.getHeight() / 2f));
        view.setRotation(maxRotation * progressX);
        listener.onSwipeProgress(Math.max(Math.abs(progressX), progressY), progressX);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setRotation(0);
        CardLayoutManager.cardAnimating = false;
        listener.onSwipeProgress(0, 0);
    }

    public interface SwipeListener {
        /**
         * The front card has left the deck; called after onCardLeft, onCardRight or onCardUp.
         */
        void onCardExited();

        void onCardLeft(Object dataObject);

        void onCardRight(Object dataObject);

        void onCardUp(Object dataObject);

        void onCardTouch(MotionEvent ev, View cardView, Object dataObject);

        /**
         * progress is the overall progress 0..1, progressX the signed horizontal one -1..1.
         */
        void onSwipeProgress(float progress, float progressX);
    }
}
