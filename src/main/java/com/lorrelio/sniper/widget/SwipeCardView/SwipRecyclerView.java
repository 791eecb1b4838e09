/*
 * Lets horizontal drags reach the swipeable child cards while the list keeps its vertical
 * scrolling. onInterceptTouchEvent records the down point and locks a direction (1 horizontal, 0
 * vertical, -1 undecided) once a move passes the touch slop. It never intercepts while the
 * direction is horizontal or undecided, and resolveIntercept also refuses when the move from the
 * down point is mostly horizontal. onTouchEvent leaves all handling to RecyclerView.
 */
package com.lorrelio.sniper.widget.SwipeCardView;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorrelio.sniper.utils.PixelUtils;

public class SwipRecyclerView extends RecyclerView {

    private final int touchSlop = PixelUtils.getPxByDp(6f);

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            default:
                return super.onTouchEvent(e);
        }


    }

    public SwipRecyclerView(Context context) {
        super(context);
        init();
    }

    public SwipRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {

        boolean result = super.onInterceptTouchEvent(e);
        int action = e.getAction();
        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) e.getX();
                downY = (int) e.getY();
                // Each gesture starts undecided, so the list never intercepts until the slop is
                // passed.
                lockedDirection = -1;
                directionPending = true;
                result = false;

                break;
            case MotionEvent.ACTION_MOVE:
                // The direction is locked once per gesture, on the first move past the slop on
                // either axis. With a 12 px slop, dx 10 and dy 4 keeps waiting, while dx 14 and dy
                // 4 locks horizontal.
                if ((Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) && directionPending) {
                    directionPending = false;
                    if (Math.abs(x - downX) > Math.abs(y - downY)) {

                        // horizontal
                        lockedDirection = 1;

                    } else {
                        // vertical

                        lockedDirection = 0;
                    }
                }

                result = resolveIntercept(x, y, result);
                if (getParent() != null) {

                    int dx = downX - x;
                    result = resolveIntercept(x, y, result);


                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = resolveIntercept(x, y, result);
                break;
        }

        // Final override: only a gesture locked as vertical keeps the intercept decision made
        // above.
        if (lockedDirection == 1 || lockedDirection == -1) {


            result = false;
        }
        return result;
    }

    private int downX;
    private int downY;

    private boolean directionPending;

    private int lockedDirection = -1;


    /**
     * Returns false when the horizontal distance from the down point exceeds the slop and is
     * larger than the vertical distance; otherwise it passes result through unchanged.
     */
    private boolean resolveIntercept(int x, int y, boolean result) {
        int deltaX = downX - x;
        int deltaY = downY - y;
        if (Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
            result = false;
        }

        return result;
    }


    private String swipTag = "swip";
}
