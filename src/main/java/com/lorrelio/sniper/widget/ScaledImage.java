/*
 * Image view that shrinks while pressed, springs back with an overshoot on release, and turns a
 * release near the press point into a click. A press runs pressAnimator from scale 1 down to
 * minScale. The release runs releaseAnimator either at once from onTouchEvent or, if the press
 * animation is still going, from its end listener through the touchUp flag. canPress and
 * canRelease are cleared while their animator runs, and neither animation starts unless both are
 * set, so the two never overlap.
 */
package com.lorrelio.sniper.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.lorrelio.sniper.utils.MathUtils;

public class ScaledImage extends AppCompatImageView {

    private final String tag = "ScaledImage";


    public ScaledImage(Context context) {
        super(context);
        this.initAnimators();
    }

    public ScaledImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAnimators();
    }

    public ScaledImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initAnimators();
    }

    private boolean sizeInitialized;
    private float width;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Width is read once, so a later resize keeps the first value; before the first layout it
        // is 0 and no release counts as a click.
        if (!sizeInitialized) {
            sizeInitialized = true;
            width = getWidth();
        }
    }

    private ValueAnimator pressAnimator;
    private ValueAnimator releaseAnimator;

    private final float minScale = 0.85f;
    private boolean canPress = true, canRelease = true;
    private float overshootScale = 1.5f;
    private float shrinkScale = 0.55f;

    private void initAnimators() {
        pressAnimator = ValueAnimator.ofFloat(0, 1);
        pressAnimator.setDuration(60);
        pressAnimator.setInterpolator(new LinearInterpolator());
        pressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                // Fraction 0 to 1 maps the scale from 1 down to 0.85; for example, 0.5 gives
                // 0.925.
                float scale = 1 - fraction * (1 - minScale);
                setScaleX(scale);
                setScaleY(scale);
            }
        });
        pressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                canPress = false;
            }

            @Override
            public void onAnimationStart(Animator animation, boolean isReverse) {
                canPress = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canPress = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the finger lifted during the press, the release was held back until this
                // point. touchUp is reset on each DOWN, so an earlier gesture cannot trigger it.
                canPress = true;
                if (touchUp) {
                    startReleaseAnimation();
                }
            }
        });

        releaseAnimator = ValueAnimator.ofFloat(0, 1);
        releaseAnimator.setDuration(300);
        // This passes elapsed time through unchanged, in place of the default eased timing, so
        // each bounce phase below lasts a fixed share of the 300 ms.
        releaseAnimator.setInterpolator(new IdentityInterpolator());


        releaseAnimator.setEvaluator(new BounceEvaluator());
        releaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                // The evaluated value is mapped from 0..1 onto minScale..1, so 0 is the pressed
                // size and 1 is full size.
                fraction = minScale + fraction * (1 - minScale);
                setScaleX(fraction);
                setScaleY(fraction);
            }
        });
        releaseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                canRelease = false;
            }

            @Override
            public void onAnimationStart(Animator animation, boolean isReverse) {
                canRelease = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canRelease = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                canRelease = true;
            }
        });
    }

    private class IdentityInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            return input;
        }
    }

    /**
     * With 0 and 1 as start and end, the first 40% of the time climbs from 0 to overshootScale,
     * the next 40% falls to shrinkScale, and the last 20% rises to 1. Traced: fraction 0.4 gives
     * 1.5, which is scale 0.85 + 1.5 × 0.15 = 1.075. Fraction 0.8 gives 0.55, which is scale
     * 0.9325, and fraction 1 gives scale 1.
     */
    private class BounceEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolate(fraction, (Float) startValue, (Float) endValue);
        }

        public Float interpolate(float fraction, Float startValue, Float endValue) {
            float offset;
            if (fraction < 0.4) {
                offset = (startValue + (endValue - startValue) * fraction * 2.5f) * overshootScale;
                Log.i(tag, "---log---1>" + offset);
            } else if (fraction < 0.8) {
                offset = endValue * overshootScale - (endValue * overshootScale - endValue * shrinkScale) * (fraction * 2.5f - 1);
                Log.i(tag, "---log---------2>" + offset);
            } else {
                offset = endValue * shrinkScale + (endValue - endValue * shrinkScale) * (fraction * 5f - 4);
                Log.i(tag, "---log---------------3>" + offset);
            }
            return offset;
        }
    }

    private boolean touchUp;
    private float downX, downY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used, so the distance is not affected by the view's
                // own scaling during the press.
                downX = event.getRawX();
                downY = event.getRawY();
                touchUp = false;
                startPressAnimation();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchUp = true;
                // While the press animation runs, canPress is false and the release is left to
                // that animator's end listener.
                if (canPress) {
                    startReleaseAnimation();
                }
                float dis = MathUtils.distance(downX, downY, event.getRawX(), event.getRawY());
                // The click fires only on UP, when the finger moved less than half the view width
                // from the press point, e.g. under 100 px for a 200 px wide view; CANCEL, as when
                // a parent takes the gesture over, only releases.
                if (event.getAction() == MotionEvent.ACTION_UP && dis < width / 2) {
                    callOnClick();
                }
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture, including
        // UP.
        return true;
    }

    private void startPressAnimation() {
        // A press that lands while the release is still bouncing is ignored.
        if (canPress && canRelease) {
            pressAnimator.start();
        }
    }

    private void startReleaseAnimation() {
        if (canPress && canRelease) {
            releaseAnimator.start();
        }
    }
}
