/*
 * Consumes touches while an interrupt flag is on and lets them pass while it is off, and the flag
 * can switch itself off once touches stop arriving. onTouchEvent returns the flag, and each down
 * event seen while the flag is on restarts a two-second timer. setShouldInterrupt also sets a
 * recent-change mark, and a timer run clears the flag only if no such call happened since the
 * previous run.
 */
package com.lorrelio.sniper.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 可按需拦截所有触摸事件的View
 */

public class InterruptAllView extends View {
    private Handler handler;
    private Runnable resetRunnable;
    private boolean shouldInterrupt;
    private boolean interruptRecent;

    public InterruptAllView(Context context) {
        super(context);
        initHelpers();
    }

    public InterruptAllView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initHelpers();
    }

    public InterruptAllView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelpers();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InterruptAllView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initHelpers();
    }

    private void initHelpers() {
        handler = new Handler(Looper.getMainLooper());
        resetRunnable = new Runnable() {
            @Override
            public void run() {
                // E.g. setShouldInterrupt(true) then a down: two seconds later the flag stays on
                // and only the mark clears. The next down's run, two seconds after that down,
                // turns the flag off.
                if (shouldInterrupt) {
                    if (!interruptRecent) {
                        shouldInterrupt = false;
                    }
                }
                interruptRecent = false;
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (shouldInterrupt) {
                // Removing the pending run first means only the latest down's timer fires.
                handler.removeCallbacks(resetRunnable);
                handler.postDelayed(resetRunnable, 2000);
            }
        }
        return shouldInterrupt;
    }

    public void setShouldInterrupt(boolean shouldInterrupt) {
        this.interruptRecent = true;
        this.shouldInterrupt = shouldInterrupt;
    }
}
