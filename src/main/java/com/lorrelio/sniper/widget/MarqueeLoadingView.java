/*
 * Shows a loading animation of three dots in a row, lighting one dot at a time from left to right.
 * startLoading clears pending callbacks, resets the frame counter and, after 500ms, starts a
 * one-second cycle. In each cycle startRunnable reposts itself and schedules four frame ticks
 * 150ms apart, and each tick increments frame and invalidates. onDraw picks the lit dot from frame
 * modulo 4, and the attach and detach hooks pause and resume the cycle while the loading flag
 * stays set.
 */
package com.lorrelio.sniper.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lorrelio.sniper.utils.PixelUtils;

/**
 * 跑马灯Loading动画
 */

public class MarqueeLoadingView extends View {
    private final String TAG ="MarqueeLoadingView";

    private final int dotGap = PixelUtils.getPxByDp(20);
    private final int dotRadius = PixelUtils.getPxByDp(5);

    private Paint paint;
    private Handler handler;

    private int viewWidth;

    private int viewHeight;

    /**
     * At -1 no dot is lit, because Java's -1 % 4 is -1 and matches none of the draw cases.
     */
    private int frame = -1;

    private Runnable startRunnable;

    private Runnable frameRunnable;

    /** Between startLoading and stopLoading; a view attached again goes on with its loop. */
    private boolean loading;

    public MarqueeLoadingView(Context context) {
        super(context);
        initHelpers();
    }


    public MarqueeLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initHelpers();
    }

    public MarqueeLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelpers();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MarqueeLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initHelpers();
    }

    private void initHelpers() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        handler = new Handler(Looper.getMainLooper());
        startRunnable = new Runnable() {
            @Override
            public void run() {
                // Reposting first fixes the period at one second, and the four ticks at 150, 300,
                // 450 and 600ms finish before the next cycle starts.
                handler.postDelayed(startRunnable, 1000);
                for (int i = 1; i < 5; i++) {
                    handler.postDelayed(frameRunnable, i * 150);
                }
            }
        };
        frameRunnable = new Runnable() {
            @Override
            public void run() {
                frame++;
                invalidate();
            }
        };
    }

    public void stopLoading() {
        handler.removeCallbacks(startRunnable);
        // removeCallbacks drops every pending post of the runnable, including all queued ticks.
        handler.removeCallbacks(frameRunnable);
        frame = -1;
        loading = false;
    }

    public void startLoading() {
        handler.removeCallbacks(startRunnable);
        handler.removeCallbacks(frameRunnable);
        frame = -1;
        loading = true;
        handler.postDelayed(startRunnable, 500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loading) {
            // Restarting resets frame to -1 and waits out the 500ms start delay again, so the
            // animation begins again from the left dot.
            startLoading();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The loop reposts itself on the main looper, so it ends here, or it would keep the view
        // and its screen alive; stopLoading still ends the load.
        handler.removeCallbacks(startRunnable);
        handler.removeCallbacks(frameRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Drawing is skipped when the view is narrower than the dots need. The outer centres sit
        // 2r + gap = 30dp from the middle, and each outer dot adds its 5dp radius, so 70dp in all.
        if (viewWidth < dotRadius * 6 + dotGap * 2) {
            return;
        }
        // Frames 0, 1 and 2 of each cycle light the left, middle and right dot. Frame 3 lights
        // none and stays on screen until the next cycle's first tick, 550ms later.
        if (frame % 4 == 0) {
            paint.setColor(Color.parseColor("#ffffff"));
        } else {
            paint.setColor(Color.parseColor("#cccccc"));
        }
        canvas.drawCircle(viewWidth / 2 - dotRadius * 2 - dotGap, viewHeight / 2, dotRadius, paint);

        if (frame % 4 == 1) {
            paint.setColor(Color.parseColor("#ffffff"));
        } else {
            paint.setColor(Color.parseColor("#cccccc"));
        }
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, dotRadius, paint);

        if (frame % 4 == 2) {
            paint.setColor(Color.parseColor("#ffffff"));
        } else {
            paint.setColor(Color.parseColor("#cccccc"));
        }
        canvas.drawCircle(viewWidth / 2 + dotRadius * 2 + dotGap, viewHeight / 2, dotRadius, paint);
    }
}
