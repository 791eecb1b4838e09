/*
 * A ValueAnimator drives a phase from 0 to 1, repeating every 1.5 s; each update stores the phase
 * and invalidates, and onDraw builds the three waves from it. The animator field doubles as the
 * running flag: non-null means running, and onDraw draws nothing when it is null. Detaching from
 * the window calls stop, so the animator does not outlive the view.
 */
package com.lorrelio.sniper.widget;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lorrelio.sniper.utils.PixelUtils;

/**
 * Searching animation: bezier waves that run across the middle of the view between start() and
 * stop(). Nothing is drawn while stopped.
 */
public class BezierView extends View {

    private final int waveCount = 3;
    /**
     * Height of the first wave's control points above and below the centre line, converted from dp
     * once at construction.
     */
    private final int waveAmplitude = PixelUtils.getPxByDp(24);
    private final long waveDuration = 1500;

    private Paint paint;
    private Path path;
    private ValueAnimator animator;
    private float phase;

    public BezierView(Context context) {
        super(context);
        initHelpers();
    }

    public BezierView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initHelpers();
    }

    public BezierView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelpers();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BezierView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initHelpers();
    }

    private void initHelpers() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PixelUtils.getPxByDp(2));
        // A fixed colour; its alpha is set again for each wave in onDraw.
        paint.setColor(Color.parseColor("#FC0F42"));
        path = new Path();
    }

    /**
     * Does nothing while already running.
     */
    public void start() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(waveDuration);
        // Each repeat restarts the phase at 0, and because one cycle shifts a wave by exactly one
        // wavelength, the jump does not show.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Stored for onDraw; invalidate schedules the redraw that uses it.
                phase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            // Nulling the field lets start run again and makes onDraw return early.
            animator = null;
        }
        // Redraws so that the last waves are cleared from the screen.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null || getWidth() == 0) {
            return;
        }
        // One wavelength spans the whole width, so the screen always shows one full crest and one
        // full trough.
        float waveLength = getWidth();
        float centerY = getHeight() / 2f;
        for (int i = 0; i < waveCount; i++) {
            // Each wave is shifted by a fraction of a wavelength, lower and fainter than the one
            // before it.
            float amplitude = waveAmplitude * (1f - 0.25f * i);
            // With width 900 and phase 0.5, wave 1 starts at (0.5 + 1/3) % 1 × 900 − 900 = 750 −
            // 900 = −150, off-screen to the left.
            float x = (phase + (float) i / waveCount) % 1f * waveLength - waveLength;
            // Alpha is 255, 185 and 115 for waves 0, 1 and 2.
            paint.setAlpha(255 - 70 * i);
            path.reset();
            path.moveTo(x, centerY);
            // Whole wavelengths are added until the path passes the right edge, so the width is
            // covered at any phase.
            while (x < getWidth()) {
                // A wavelength is two quadratic halves that end on the centre line so the segments
                // join; each curve's peak reaches half of amplitude, since a quadratic's midpoint
                // lies halfway to its control point.
                path.quadTo(x + waveLength / 4, centerY - amplitude, x + waveLength / 2, centerY);
                path.quadTo(x + waveLength * 3 / 4, centerY + amplitude, x + waveLength, centerY);
                x += waveLength;
            }
            canvas.drawPath(path, paint);
        }
    }
}
