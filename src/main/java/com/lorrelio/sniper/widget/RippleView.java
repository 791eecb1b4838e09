package com.lorrelio.sniper.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.lorrelio.sniper.utils.PixelUtils;

/**
 * Ring that grows from the edge of SearchView's round photo to the edge of the view and fades out
 * each time startRipple() is called.
 */
public class RippleView extends View {

    private final long rippleDuration = 1000;

    private Paint paint;
    private ValueAnimator animator;
    private float progress;

    public RippleView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PixelUtils.getPxByDp(3));
        paint.setColor(Color.parseColor("#FC0F42"));
    }

    /**
     * Restarts the ring if it is still running.
     */
    public void startRipple() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(rippleDuration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null || !animator.isRunning()) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // SearchView's photo is a quarter of the width across, so its radius is width / 8.
        float startRadius = getWidth() / 8f;
        float radius = startRadius + (maxRadius - startRadius) * progress;
        paint.setAlpha((int) (255 * (1f - progress)));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
