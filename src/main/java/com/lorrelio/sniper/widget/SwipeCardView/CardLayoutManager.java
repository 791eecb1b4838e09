package com.lorrelio.sniper.widget.SwipeCardView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the adapter items out as a deck of centred cards with position 0 on top; the cards behind
 * it are drawn slightly smaller. The front card can be dragged out (SwipeCardCallback) or flown out
 * with swipe(ExitType).
 */
public class CardLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Why a card left the deck; also handed back by the detail screens as a result.
     */
    public enum ExitType {
        none, left, right, up, login
    }

    /**
     * True while the front card is dragged or flown out.
     */
    public static boolean cardAnimating;

    /**
     * Set before notifyDataSetChanged when a removed card is put back; the next layout clears it.
     */
    public static boolean restoringCard;

    private final int maxVisibleCards = 3;
    private final float scaleStep = 0.05f;
    private final long exitDuration = 300;
    private final float exitRotation = 15f;

    private final RecyclerView recyclerView;
    private final SwipeCardCallback.SwipeListener listener;

    public CardLayoutManager(RecyclerView recyclerView, final SwipeCardCallback.SwipeListener listener) {
        this.recyclerView = recyclerView;
        this.listener = listener;
        // Touches are reported before the swipe helper takes the gesture over.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View front = findViewByPosition(0);
                if (front != null) {
                    listener.onCardTouch(e, front, rv.getChildViewHolder(front));
                }
                return false;
            }
        });
        new ItemTouchHelper(new SwipeCardCallback(listener)).attachToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        restoringCard = false;
        int count = Math.min(getItemCount(), maxVisibleCards);
        // The last card is added first, so position 0 is drawn on top.
        for (int i = count - 1; i >= 0; i--) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            layoutDecoratedWithMargins(view, left, top, left + width, top + height);

            // Recycled views may still carry the offset of a card that flew out.
            if (i != 0 || !cardAnimating) {
                view.setTranslationX(0);
                view.setTranslationY(0);
                view.setRotation(0);
            }
            float scale = 1f - scaleStep * i;
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    /**
     * Flies the front card out; left, right and up call the matching listener method, then
     * onCardExited. Other types and calls during an animation do nothing.
     */
    public void swipe(final ExitType type) {
        final View front = findViewByPosition(0);
        if (front == null || cardAnimating) {
            return;
        }
        float dx = 0;
        float dy = 0;
        float rotation = 0;
        switch (type) {
            case left:
                dx = -1.5f * getWidth();
                rotation = -exitRotation;
                break;
            case right:
                dx = 1.5f * getWidth();
                rotation = exitRotation;
                break;
            case up:
                dy = -1.5f * getHeight();
                break;
            default:
                return;
        }
        cardAnimating = true;
        final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(front);
        front.animate()
                .translationX(dx)
                .translationY(dy)
                .rotation(rotation)
                .setDuration(exitDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        front.animate().setListener(null);
                        cardAnimating = false;
                        if (type == ExitType.left) {
                            listener.onCardLeft(holder);
                        } else if (type == ExitType.right) {
                            listener.onCardRight(holder);
                        } else {
                            listener.onCardUp(holder);
                        }
                        listener.onCardExited();
                    }
                })
                .start();
    }
}
