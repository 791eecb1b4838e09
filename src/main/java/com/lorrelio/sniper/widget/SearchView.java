/*
 * Builds a round photo button in code. A full-size ripple view sits behind a centred square
 * container holding the user photo, a tint overlay and a placeholder icon, stacked in that order
 * with the placeholder on top. On the first layout the three images are sized to a quarter of the
 * content width, with a corner radius of half that side, which makes them circles. Touches on the
 * container run a shrink and then a restore, coordinated by downAnimationDone, touchReleased and
 * tapped so the restore never starts before the shrink ends.
 */
package com.lorrelio.sniper.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Circular photo button over a ripple; press shrinks it and release restores it, and a tap fires
 * the ripple and the click listener.
 */
public class SearchView extends RelativeLayout {

    /**
     * Length in milliseconds of both the shrink and the restore.
     */
    private final int animDuration = 80;
    private final int defaultWidth = PixelUtils.getPxByDp(200);
    private final int defaultHeight = PixelUtils.getPxByDp(200);
    private Context context;
    private RoundedImageView userPhotoImage;
    private ImageView placeholderImage;
    private RoundedImageView overlayImage;
    private RippleView rippleView;
    private FrameLayout photoContainer;
    private int contentWidth, contentHeight;
    private OnSearchClickListener onSearchClickListener;

    public SearchView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    @TargetApi(21)
    public SearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initViews();
    }

    private void initViews() {
        rippleView = new RippleView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(rippleView, params);
        photoContainer = new FrameLayout(context);
        // This runs in the constructor, before any measurement, so the container's size comes from
        // the screen width.
        params = new LayoutParams(DeviceUtils.getScreenWidth() / 4, DeviceUtils.getScreenWidth() / 4);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(photoContainer, params);
        userPhotoImage = new RoundedImageView(context);
        userPhotoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoContainer.addView(userPhotoImage);
        overlayImage = new RoundedImageView(context);
        overlayImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        photoContainer.addView(overlayImage);
        placeholderImage = new ImageView(context);
        placeholderImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Added last, so it draws above the photo and the overlay until hidePlaceholders hides it.
        photoContainer.addView(placeholderImage);
        photoContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downAnimationDone = false;
                        touchReleased = false;
                        // Any restore still running is stopped, so the new shrink starts from the
                        // current scale.
                        photoContainer.animate().cancel();
                        photoContainer.animate().scaleX(0.9f).scaleY(0.9f)
                                .setDuration(animDuration)
                                .setInterpolator(new LinearInterpolator())
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // If the finger had already lifted, the restore was held
                                        // back until now.
                                        downAnimationDone = true;
                                        if (touchReleased) {
                                            animateRestore();
                                        }
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation, boolean isReverse) {
                                        downAnimationDone = true;
                                        if (touchReleased) {
                                            animateRestore();
                                        }
                                    }
                                })
                                .start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touchReleased = true;
                        // Only UP is a tap; CANCEL, as when a parent takes the gesture over, just
                        // restores the size, with no ripple and no click.
                        tapped = event.getAction() == MotionEvent.ACTION_UP;
                        // If the shrink is still running, its end listener starts the restore
                        // instead.
                        if (downAnimationDone) {
                            animateRestore();
                        }
                        // The click is reported at once on UP, without waiting for the animations.
                        if (tapped && onSearchClickListener != null) {
                            onSearchClickListener.onSearchClick();
                        }
                        break;
                }
                return true;
            }
        });
    }

    private boolean downAnimationDone, touchReleased, tapped;

    public RoundedImageView getUserPhotoImage() {
        return userPhotoImage;
    }

    public void hidePlaceholders() {
        placeholderImage.setVisibility(INVISIBLE);
        overlayImage.setVisibility(INVISIBLE);
    }

    private boolean firstLayout = true;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Content size is refreshed on every layout, but the images are sized only on the first,
        // so a later resize keeps the first sizes.
        contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (firstLayout) {
            firstLayout = false;
            // For example, a content width of 800 gives 200×200 images with radius 100.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(contentWidth / 4, contentWidth / 4);
            // Rounds the background as well, so the overlay's tint colour stays inside the circle.
            userPhotoImage.mutateBackground(true);
            userPhotoImage.setCornerRadius(contentWidth / 8);
            userPhotoImage.setLayoutParams(params);
            params = new FrameLayout.LayoutParams(contentWidth / 4, contentWidth / 4);
            overlayImage.setLayoutParams(params);
            overlayImage.setCornerRadius(contentWidth / 8);
            overlayImage.mutateBackground(true);
            overlayImage.setBackgroundColor(Color.parseColor("#20000000"));
            params = new FrameLayout.LayoutParams(contentWidth / 4, contentWidth / 4);
            placeholderImage.setLayoutParams(params);
            // A padding of 16 dp on each side shrinks the placeholder icon inside the circle.
            int padding = PixelUtils.getPxByDp(16);
            placeholderImage.setPadding(padding, padding, padding, padding);
            placeholderImage.setImageResource(R.drawable.placeholder);
        }
    }

    private void animateRestore() {
        // setListener(null) drops the shrink listener. Otherwise its end callback would see
        // touchReleased still set and start this restore again each time the restore ends.
        photoContainer.animate().scaleX(1)
                .scaleY(1)
                .setDuration(animDuration)
                .setInterpolator(new LinearInterpolator())
                .setListener(null)
                .start();
        // tapped still holds the last release, so the ripple plays only after an UP, even when the
        // restore runs later from the shrink's end listener.
        if (tapped) {
            rippleView.startRipple();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setOnSearchClickListener(OnSearchClickListener onSearchClickListener) {
        this.onSearchClickListener = onSearchClickListener;
    }

    public interface OnSearchClickListener {
        void onSearchClick();
    }
}
