/*
 * Turns touches on a clickable overlay into three gestures for a listener: a tap on the left half,
 * a tap on the right half, and an upward swipe of more than 100dp. On the first layout it walks up
 * its parents to the nearest RecyclerView. On the first move past half the touch slop, a steep
 * drag makes that RecyclerView stop intercepting, so the rest of the gesture stays here rather
 * than scrolling the list. onTouchEvent returns true for every event, so this view receives each
 * gesture from down to up.
 */
package com.lorrelio.sniper.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.lorrelio.sniper.utils.MathUtils;
import com.lorrelio.sniper.utils.PixelUtils;

/**
 * 处理滑动冲突：接收所有TouchEvent，监听滑动方向,防止上下滑动同时唤起左右翻页
 */

public class PaPaCardGestureView extends View {
    private final String TAG = "PaPaCardGestureView";
    private GestureListener gestureListener;
    private float downX;
    private float downY;
    private final float swipeThreshold = PixelUtils.getPxByDp(100);
    private RecyclerView recyclerView;
    private float touchSlop;
    private boolean swipedUpFlag;
    /**
     * Makes the parent search run once, so a later move to another parent keeps the first
     * RecyclerView found.
     */
    private boolean attachedOnce;
    private boolean movedFlag;

    public PaPaCardGestureView(Context context) {
        super(context);
        initView(context);
    }

    public PaPaCardGestureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PaPaCardGestureView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PaPaCardGestureView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!attachedOnce) {
            attachedOnce = true;
            // The direct parent must be a ViewGroup or this cast throws. With no RecyclerView
            // above, the field stays null and the steep-drag lock is skipped.
            findRecyclerView((ViewGroup) getParent());
        }
    }

    // 当在父级找到recyclerView之后，就无需再递归
    private void findRecyclerView(ViewGroup parent) {
        if (parent instanceof RecyclerView) {
            recyclerView = (RecyclerView) parent;
            return;
        } else if (parent.getParent() instanceof ViewGroup) {
            // The walk stops at the root, whose parent is not a ViewGroup.
            findRecyclerView((ViewGroup) parent.getParent());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                movedFlag = false;
                swipedUpFlag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!movedFlag) {
                    float disFromDown = MathUtils.distance(downX, downY, event.getX(), event.getY());
                    // Uses half the system slop, so the direction is judged on a short first move.
                    if (disFromDown > touchSlop / 2) {
                        movedFlag = true;
                        // 不能在down的时候就锁定，只能第一次move的时候锁定，否则recyclerview就无法上下滑动
                        float tanValue = Math.abs((event.getY() - downY) / (event.getX() - downX));
                        if (tanValue > 0.6f && recyclerView != null) {
                            // 禁止recyclerView拦截触摸事件
                            recyclerView.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                // 往上滑的距离已经大于阈值了
                if (!swipedUpFlag && downY - event.getY() > swipeThreshold) {
                    // The flag makes the swipe fire at most once per gesture, and the next down
                    // resets it.
                    swipedUpFlag = true;
                    if (gestureListener != null) {
                        gestureListener.onSwipeUp();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                float distFromDown = MathUtils.distance(downX, downY, event.getX(), event.getY());
                // A tap is judged by the start-to-end distance against the full slop, so a drag
                // that ends near its start also counts as a tap.
                if (distFromDown < touchSlop) {
                    // 根据点击位置在左半边还是右半边判断翻页方向
                    if (event.getX() < getWidth() / 2) {
                        if (gestureListener != null) {
                            gestureListener.onLeftTap();
                        }
                    } else {
                        if (gestureListener != null) {
                            gestureListener.onRightTap();
                        }
                    }
                }
                break;
        }
        return true;
    }

    public void setGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public interface GestureListener {
        void onLeftTap();

        void onRightTap();

        void onSwipeUp();
    }
}
