/*
 * Turns a RelativeLayout into a draggable card: the view itself is the card, and it moves by its
 * own translation and rotation. onLayout records the card's size and resting translation once.
 * onInterceptTouchEvent records the down point and takes over the gesture once a horizontal move
 * passes the touch slop. onTouchEvent then drags and tilts the card, and on release onSwipeRelease
 * either flies it off screen through animateOut or springs it back through the shared
 * ValueAnimator. Progress, clicks and swipe results go out through FlingListener, and a right or
 * upward exit is refused with a dialog while SessionState's like limit is active.
 */
package com.lorrelio.sniper.widget.SwipeCardView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.MathUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.widget.MaxCountDialog;

public class SwipRecyclerItemLayout extends RelativeLayout {

    private final String TAG =SwipRecyclerItemLayout.class.getSimpleName();


    /**
     * Drag tilt is scaled by twice this value, so a drag of one full card width turns the card by
     * 20 degrees.
     */
    private float maxRotation = 10f;
    private final float rotationLimit = -20f;

    /**
     * Six dp converted to pixels; shorter moves neither start a swipe nor move the card.
     */
    private final int touchSlop = PixelUtils.getPxByDp(6f);

    private final int screenWidth = DeviceUtils.getScreenWidth();

    /**
     * May be null; every callback site checks it before calling.
     */
    private FlingListener listener;


    /**
     * Set to this view by every constructor, so all translation, rotation and animation act on the
     * layout itself.
     */
    private View cardView = null;
    private int cardWidth;
    private int cardHeight;


    /**
     * Raw screen coordinates of the down event; onTouchEvent measures the start of a swipe from
     * these.
     */
    private int touchRawX;
    private int touchRawY;

    /**
     * Set on the first move that passes the slop horizontally, and cleared on up or cancel.
     */
    private boolean isSwiping;
    /**
     * Becomes true once the card has moved past the slop from the down point; an up without it
     * counts as a click.
     */
    private boolean isDragged;
    // TOUCH_ABOVE when touched in the upper half of the card, TOUCH_BELOW in the lower half
    private int touchPosition;

    /**
     * The value that scrollRunnable counts down after a spring-back.
     */
    private float scrollProgress;
    private float lastRawX;

    /**
     * The translation at first layout; rotation and scroll progress measure the drag relative to
     * it.
     */
    private float originTranslationX;

    /**
     * A third of the card width, set on first layout. For example, a 300 px card gives 100, so a
     * dragX beyond ±100 at release counts as a swipe.
     */
    private int swipeThreshold;


    /**
     * The raw down position that dragX and dragY are measured from; it is zeroed after a
     * spring-back.
     */
    private float downTouchX;
    private float downTouchY;

    /**
     * 切换目标图卡的坐标
     */
    private float dragY;
    private float dragX;


    private int cardWidthCopy;
    private int downRawX;
    private int downRawY;
    private boolean isTouching;
    /**
     * A shared 1-to-0 animator for springing back; the down event cancels it so a new drag starts
     * from wherever the card stopped.
     */
    private ValueAnimator animator;
    private float originTranslationY;


    public SwipRecyclerItemLayout(Context context) {
        super(context);
        initAnimator();
    }

    public SwipRecyclerItemLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    public SwipRecyclerItemLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry is captured only on the first layout, so later layouts while the card is
        // translated do not shift the origin or the threshold.
        if (isFirstLayout) {
            isFirstLayout = false;
            originTranslationX = cardView.getTranslationX();
            originTranslationY = cardView.getTranslationY();
            cardWidth = cardView.getWidth();
            cardHeight = cardView.getHeight();
            halfWidth = cardWidth / 2f;
            cardWidthCopy = cardView.getWidth();
            swipeThreshold = cardWidthCopy / 3;
        }
    }


    /**
     * The overshoot interpolator lets the card pass its resting point slightly before it settles.
     */
    private void initAnimator() {
        cardView = this;
        animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(animDuration);
        animator.setInterpolator(new OvershootInterpolator(1.5f));
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {


        // Starts from RelativeLayout's own decision, then overrides it for each action.
        boolean result = super.onInterceptTouchEvent(ev);

        switch (ev.getAction()) {

            // The down event is never intercepted, so children still receive it; only the state
            // for a later drag is recorded here.
            case MotionEvent.ACTION_DOWN:

                downRawX = touchRawX = (int) ev.getRawX();
                downRawY = (int) ev.getRawY();

                touchRawX = (int) ev.getRawX();
                touchRawY = (int) ev.getRawY();

                // Save the current translation to calculate the position
                startTranslationX = getTranslationX();
                isDragged = false;
                isTouching = true;
                animator.cancel();
                // Prepare for scroll callback
                scrollCancelled = true;

                // Save params
                float x = ev.getRawX();
                float y = ev.getRawY();
                downTouchX = x;
                downTouchY = y;
                dragX = cardView.getTranslationX();
                dragY = cardView.getTranslationY();
                // Compares the raw screen Y with half the card height to choose the rotation sign
                // used during the drag.
                if (y < (cardHeight / 2)) {
                    touchPosition = TOUCH_ABOVE;
                } else {
                    touchPosition = TOUCH_BELOW;
                }
                result = false;

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                result = false;
                break;

            case MotionEvent.ACTION_MOVE:

                int dragDx = (int) (ev.getRawX() - downRawX);
                int dragDy = (int) (ev.getRawY() - downRawY);
                // Steals the gesture once the move from the down point passes the slop and is more
                // horizontal than vertical. With a 12 px slop, dx 20 and dy 10 intercepts, but dx
                // 20 and dy 25 does not.
                result = Math.abs(dragDx) > touchSlop && Math.abs(dragDx) > Math.abs(dragDy);
                break;

        }


        return result;
    }


    /**
     * Returns true for every event, so once a gesture reaches this view, this view keeps receiving
     * the rest of it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        switch (event.getAction()) {


            case MotionEvent.ACTION_UP:

                // A release without a drag reports a click first. Release handling then runs in
                // both cases, and Z drops back to 0 after the swipe raised it.
                if (!isDragged) {
                    performClick();
                    if (listener != null) {
                        listener.onCardClick(event, cardView, getTag());
                    }
                }

                isTouching = false;
                lastRawX = event.getRawX();
                onSwipeRelease(event);
                ViewCompat.setTranslationZ(this, 0.0f);
                isSwiping = false;

                break;

            case MotionEvent.ACTION_CANCEL:

                // Same as up, but a cancel never reports a click.
                isTouching = false;
                lastRawX = event.getRawX();
                onSwipeRelease(event);
                ViewCompat.setTranslationZ(this, 0.0f);
                isSwiping = false;

                break;


            case MotionEvent.ACTION_MOVE:

                int dragDx = (int) (event.getRawX() - touchRawX);
                int dragDy = (int) (event.getRawY() - touchRawY);

                // bringToFront and a Z of 1 draw the moving card above its siblings.
                if (!isSwiping && Math.abs(dragDx) > touchSlop && Math.abs(dragDx) > Math.abs(dragDy)) {

                    isSwiping = true;
                    bringToFront();
                    ViewCompat.setTranslationZ(this, 1.0f);
                }


                if (isSwiping) {

                    float x = event.getRawX();
                    float y = (int) event.getRawY();

                    // Calculate linear X and Y factor
                    float dx = x - downTouchX;
                    float dy = y - downTouchY;

                    int delta = (int) MathUtils.distance(downRawX, downRawY, event.getRawX(), event.getRawY());
                    // delta < touchSlop 时不做干扰
                    if (delta < touchSlop) {
                        return true;
                    }
                    isDragged = true;
                    dragX = dx;
                    dragY = dy;

                    // Calculate the rotation of every moving
                    float rotation = (dragX - originTranslationX) * (maxRotation * 2) / cardWidthCopy;


                    // We need to invert the rotation when we touched the view below half
                    // and not the top half of it. We need to do that because we are lacking the backside of the card
                    if (touchPosition == TOUCH_BELOW) {

                        rotation = -rotation;
                    }
                    // With dragging off, the card stays put and no progress is reported, but
                    // isDragged is already set, so the release does not count as a click.
                    if (isDragEnabled) {

                        cardView.setTranslationX(dragX);
                        cardView.setTranslationY(dragY);
                        // Tilts under 0.3 degrees snap to 0, so the card rests straight near its
                        // origin.
                        if (Math.abs(rotation) > 0.3f) {

                            cardView.setRotation(rotation);
                        } else {
                            cardView.setRotation(0f);

                        }

                        // Callback
                        if (listener != null) listener.onScrollProgress(getScrollProgress(), getScrollXProgressPercent());


                    }

                }
                break;


        }

        return true;
    }


    /**
     * The outcome depends on dragX alone. Past the threshold on either side, the card flies out
     * along its drag line; otherwise it springs back toward translation 0 and the drag state is
     * cleared. Always returns false.
     */
    private boolean onSwipeRelease(MotionEvent ev) {
        if (isSwipedLeft()) {

            // The exit Y is the drag line extended to x = -cardWidth, so the card leaves in the
            // direction it was dragged; full progress is reported, with -1 for left.
            animateOut(false, true, computeEndPosition(-cardWidth), 200);
            if (listener != null) listener.onScrollProgress(1f, -1.0f);
        } else if (isSwipedRight()) {
            animateOut(false, false, computeEndPosition(cardWidthCopy), 200);
            if (listener != null) listener.onScrollProgress(1f, 1f);
        } else {


            // Calculate the distance of the X,Y translation
            final float dx = Math.abs(dragX - originTranslationX);
            final float dy = Math.abs(dragY - originTranslationY);
            // Animate back only if the card was moved noticeably
            if (!(dx < 4) || !(dy < 4)) {
                // Calculate from current drag position to the origin
                // translationX
                // Get the rotation before reset
                final float initialRotation = cardView.getRotation();
                final float initialTranslationX = cardView.getTranslationX();
                final float initialTranslationY = cardView.getTranslationY();
                // Scales the translation and tilt at release by the animated value, so the card
                // eases toward translation 0 with the overshoot.
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        cardView.setTranslationX(initialTranslationX * value);
                        cardView.setTranslationY(initialTranslationY * value);

                        // Calculate the rotation to reset
                        if (Math.abs(initialRotation * value) < 0.30f) {

                            cardView.setRotation(0);
                        } else {

                            cardView.setRotation(initialRotation * value);
                        }

                    }
                });
                animator.start();
                // Reset the values
                scrollProgress = getScrollProgress();
                // The runnable runs later on the UI thread, after scrollCancelled is cleared here,
                // so its countdown continues until the next down event sets the flag.
                cardView.postDelayed(scrollRunnable, 0);
                scrollCancelled = false;
            }
            dragX = 0;
            dragY = 0;
            downTouchX = 0;
            downTouchY = 0;
        }


        return false;
    }


    private boolean isSwipedLeft() {
        // Strictly beyond the threshold: a dragX of exactly -swipeThreshold springs back, and
        // isSwipedRight works the same way.
        return dragX < 0 && (-dragX) > swipeThreshold;
    }

    private boolean isSwipedRight() {
        return dragX > 0 && dragX > swipeThreshold;
    }


    /**
     * Set while an exit animation runs and cleared in its end callback; only animateOutUp checks
     * it before starting.
     */
    private boolean isAnimating = false;
    private final int TOUCH_ABOVE = 0;
    private final int TOUCH_BELOW = 1;


    /**
     * A right swipe is refused while the like limit is on (SessionState.likeLimited, until
     * SessionState.nextLikeTime): a dialog is shown and the card returns
     * to the origin instead. With relative set, the card turns to twice maxRotation in the swipe
     * direction. Otherwise it keeps its current tilt.
     */
    public void animateOut(boolean relative, boolean toLeft, float y, long duration) {


        if (!toLeft && SessionState.likeLimited && SessionState.nextLikeTime > System.currentTimeMillis()) {
            showDialog();
            resetPosition();
            return;
        }


        isAnimating = true;

        // The target X is a full screen width left or right of translation 0; the target Y comes
        // from the caller.
        float distance = toLeft ? -screenWidth : screenWidth;
        float currRotation = getRotation();
        cardView.animate().setDuration(duration).setInterpolator(new LinearInterpolator())
                .translationX(distance).translationY(y)
                .rotation(relative ? (toLeft ? maxRotation * 2 : -maxRotation * 2) : currRotation)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Listener calls happen only when the animation ends, and onCardSettled
                        // always follows the swipe callback.
                        if (toLeft) {
                            if (listener != null) {
                                listener.onSwipedLeft(getTag());
                                listener.onCardSettled();
                            }

                        } else {
                            if (listener != null) {
                                listener.onSwipedRight(getTag());
                                listener.onCardSettled();
                            }
                        }

                        isAnimating = false;

                    }
                }).start();
    }


    /**
     * Also refused while the like limit is on. A second call during any running exit animation is
     * ignored. The duration is 300 * 1.4 = 420 ms.
     */
    public void animateOutUp() {
        if (SessionState.likeLimited && SessionState.nextLikeTime > System.currentTimeMillis()) {
            showDialog();
            resetPosition();
            return;
        }
        if (isAnimating) return;
        isAnimating = true;
        // Moves only Y, to one screen height above translation 0, keeping the current X and tilt.
        cardView.animate().setDuration((long) (animDuration * 1.4)).setInterpolator(new LinearInterpolator())
                .translationY(-DeviceUtils.getScreenHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listener != null) {
                            listener.onSwipedUp(getTag());
                            listener.onCardSettled();
                        }
                        isAnimating = false;
                    }
                }).start();


    }


    /**
     * Shows MaxCountDialog with the card's context; the dismiss listener does nothing.
     */
    private void showDialog() {

        if (cardView != null) {
            MaxCountDialog.showMaxCountDialog(cardView.getContext(), new DialogInterface.OnDismissListener() {


                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }

    }

    /**
     * The same spring-back as in onSwipeRelease, but unconditional: it runs even when the card
     * barely moved, then clears the drag state.
     */
    private void resetPosition() {
        final float initialRotation = cardView.getRotation();
        final float initialTranslationX = cardView.getTranslationX();
        final float initialTranslationY = cardView.getTranslationY();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                cardView.setTranslationX(initialTranslationX * value);
                cardView.setTranslationY(initialTranslationY * value);

                // Calculate the rotation to reset
                if (Math.abs(initialRotation * value) < 0.30f) {

                    cardView.setRotation(0);
                } else {

                    cardView.setRotation(initialRotation * value);
                }

            }
        });
        animator.start();
        // Reset the values
        scrollProgress = getScrollProgress();
        cardView.postDelayed(scrollRunnable, 0);
        scrollCancelled = false;
        dragX = 0;
        dragY = 0;
        downTouchX = 0;
        downTouchY = 0;
    }


    /**
     * Returns the horizontal progress of the card relative to the swipe
     * threshold.
     *
     * @return -1 or 1 when swiped past the threshold, otherwise dragX divided by the threshold
     */
    private float getScrollXProgressPercent() {
        if (isSwipedLeft()) {
            return -1;
        } else if (isSwipedRight()) {
            return 1;
        } else {
            // For example, threshold 100 and dragX 50 give 0.5, and dragX -30 gives -0.3.
            return dragX / swipeThreshold;
        }
    }

    private float getRotationWidthOffset() {
        // With cos 45° ≈ 0.7071, a 300 px card gives 300 / 0.7071 - 300 ≈ 124.
        return cardWidth / rotationCos - cardWidth;
    }

    private float startTranslationX;

    private float halfWidth;


    /**
     * From 0 to 1
     *
     * @return the last recorded progress
     */
    private float getScrollProgress() {
        final float dx = dragX - originTranslationX;
        final float dy = dragY - originTranslationY;
        // Manhattan distance from the origin, capped at 400 px. For example, dx 100 and dy -100
        // give 200 / 400 = 0.5, and any sum of 400 or more gives 1.
        final float dis = Math.min(Math.abs(dx) + Math.abs(dy), 400);
        return dis / 400f;
    }

    /**
     * Callbacks for the card's host: scroll progress during a drag and a spring-back, clicks, and
     * one swipe result per finished exit, followed by onCardSettled.
     */
    public static interface FlingListener {
        void onCardSettled();

        void onScrollProgress(float progress, float scrollXProgress);

        void onCardClick(MotionEvent event, View v, Object dataObject);

        void onSwipedLeft(Object dataObject);

        void onSwipedRight(Object dataObject);

        void onSwipedUp(Object dataObject);
    }


    private float rotationCos = (float) Math.cos(Math.toRadians(45));

    /**
     * Whether dragging is enabled or not for the card
     */
    private boolean isDragEnabled = true;
    private int animDuration = 300;


    private boolean scrollCancelled = false;

    private boolean isFirstLayout = true;

    /**
     * Reports the progress, then lowers it by 0.1 every animDuration / 20 = 15 ms until it reaches
     * 0 or a down event sets scrollCancelled. For example, 0.5 is reported, then about 0.4, 0.3
     * and so on.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // set the scroll callback
            if (listener != null) {
                listener.onScrollProgress(scrollProgress, 0);
            }
            if (scrollProgress > 0 && !scrollCancelled) {
                scrollProgress -= 0.1f;
                if (scrollProgress < 0) {
                    scrollProgress = 0;
                }
                cardView.postDelayed(this, animDuration / 20);
            }
        }
    };


    /**
     * Fits a line with LinearFit through the resting point (originTranslationX,
     * originTranslationY) and the release point (dragX, dragY), then evaluates its slope and
     * intercept at X = dest.
     */
    private float computeEndPosition(int dest) {
        float[] x = {originTranslationX, dragX};
        float[] y = {originTranslationY, dragY};
        LinearFit linearfit = new LinearFit(x, y);
        return (float) linearfit.slope() * dest + (float) linearfit.intercept();
    }


    /**
     * Replaces any previous listener; null is accepted because every callback site checks for it.
     */
    public void setFlingListener(FlingListener listener) {
        this.listener = listener;
    }


}
