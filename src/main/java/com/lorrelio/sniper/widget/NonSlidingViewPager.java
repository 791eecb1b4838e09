/*
 * A ViewPager whose swipe paging depends on a flag. While the flag is off, the pager neither
 * intercepts nor handles touches, so children still get their events and unhandled ones go back to
 * the parent. Page changes made in code still work, and the one-argument setCurrentItem jumps
 * without animation.
 */
package com.lorrelio.sniper.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSlidingViewPager extends ViewPager {
    /**
     * Swipe paging stays off until setScrollEnabled(true); setCurrentItem still changes pages.
     */
    private boolean scrollEnabled = false;

    public NonSlidingViewPager(@NonNull Context context) {
        super(context);
    }

    public NonSlidingViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean scrollEnabled){
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        if(scrollEnabled){
            return super.onInterceptTouchEvent(ev);
        }
        // Never intercepting while disabled means a child that handles the gesture keeps every
        // event of it.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        if(scrollEnabled){
            return super.onTouchEvent(ev);
        }
        // Not consuming the event lets it return to the parent.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item,boolean smoothscroll){
        super.setCurrentItem(item,smoothscroll);
    }

    @Override
    public void setCurrentItem(int item){
        // Passing false makes the page switch instantly, while the two-argument form keeps the
        // caller's choice.
        super.setCurrentItem(item,false);
    }
}
