/*
 * A single Matrix, imageMatrix, is the only record of where the bitmap sits on screen. fitImage
 * resets it whenever the bitmap or the view size changes. Drags and the pinch listener post
 * translations and scales onto it, and keepFrameCovered pulls it back after each change. onDraw
 * dims everything outside the frame rect that fitImage computes, and getCroppedImage replays the
 * same matrix on an offscreen canvas, so the saved pixels match what the frame shows.
 */
package com.lorrelio.sniper.personal.select.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.lorrelio.sniper.utils.PixelUtils;

/**
 * Image under a fixed 9:16 frame in the middle of the view. The image can be dragged and pinched
 * but always covers the frame; outside the frame it is dimmed. getCroppedImage returns the part
 * of the bitmap inside the frame.
 */
public class CropImageView extends ImageView {

    /**
     * Frame width / height.
     */
    private static final float FRAME_RATIO = 9f / 16f;

    /**
     * Largest zoom, relative to the scale at which the image just covers the frame.
     */
    private static final float MAX_ZOOM = 4f;

    /**
     * Gap in px kept between the view edge and the frame; fitImage subtracts it twice on each
     * axis.
     */
    private final int frameMargin = PixelUtils.getPxByDp(16);

    private final RectF frame = new RectF();
    private final Matrix imageMatrix = new Matrix();
    /**
     * Scratch array that currentScale reuses, so reading the matrix allocates nothing on each
     * gesture step.
     */
    private final float[] matrixValues = new float[9];
    private Paint dimPaint;
    private Paint borderPaint;
    private ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    /**
     * Scale at which the bitmap exactly covers the frame, set by fitImage and used as the lower
     * bound of pinch zoom.
     */
    private float minScale;
    /**
     * Previous finger midpoint, so each ACTION_MOVE translates by the distance moved since the
     * last event.
     */
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
        initHelpers(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelpers(context);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHelpers(context);
    }

    private void initHelpers(Context context) {
        // The MATRIX scale type makes ImageView draw through setImageMatrix instead of fitting the
        // image itself.
        setScaleType(ScaleType.MATRIX);
        dimPaint = new Paint();
        dimPaint.setColor(Color.parseColor("#99000000"));
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(PixelUtils.getPxByDp(1));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                // Clamps the new scale to the range minScale to 4 × minScale. For example, at
                // scale 1.0 with minScale 0.5, a factor of 3 asks for 3.0, which is cut to 2.0.
                float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * detector.getScaleFactor()));
                // Scaling about the focus point keeps the content under the fingers still; zooming
                // out can uncover frame edges, which keepFrameCovered then corrects.
                imageMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                keepFrameCovered();
                return true;
            }
        });
    }

    /**
     * Null clears the view.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        // Before layout fitImage returns early, and onSizeChanged does the fit later.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Places the frame and scales the image to just cover it, centred.
     */
    private void fitImage() {
        int width = getWidth();
        int height = getHeight();
        // No size yet, so the frame stays empty; onDraw and getCroppedImage both check for that.
        if (width == 0 || height == 0) {
            return;
        }
        float availableWidth = width - 2 * frameMargin;
        float availableHeight = height - 2 * frameMargin;
        float frameWidth = availableWidth;
        // Full width is tried first. A 1080×1920 view with a 48 px margin gives a frame 984 wide
        // and 1749.3 high, which fits the 1824 px available.
        float frameHeight = availableWidth / FRAME_RATIO;
        if (frameHeight > availableHeight) {
            frameHeight = availableHeight;
            frameWidth = availableHeight * FRAME_RATIO;
        }
        frame.set((width - frameWidth) / 2, (height - frameHeight) / 2, (width + frameWidth) / 2, (height + frameHeight) / 2);

        if (bitmap == null) {
            return;
        }
        // The larger ratio makes both sides cover the frame: a 2000×1000 bitmap in a 900×1600
        // frame gets max(0.45, 1.6) = 1.6 and overflows horizontally.
        minScale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        imageMatrix.reset();
        imageMatrix.postScale(minScale, minScale);
        imageMatrix.postTranslate(frame.centerX() - bitmap.getWidth() * minScale / 2, frame.centerY() - bitmap.getHeight() * minScale / 2);
        setImageMatrix(imageMatrix);
    }

    private float currentScale() {
        imageMatrix.getValues(matrixValues);
        // Only uniform scales and translations are ever posted, so MSCALE_X is the current scale.
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Moves the image back so that no part of the frame is left uncovered.
     */
    private void keepFrameCovered() {
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(bounds);
        float dx = 0;
        float dy = 0;
        // The image is at least as large as the frame, so at most one side per axis can be
        // uncovered and the if/else picks at most one shift.
        if (bounds.left > frame.left) {
            dx = frame.left - bounds.left;
        } else if (bounds.right < frame.right) {
            dx = frame.right - bounds.right;
        }
        if (bounds.top > frame.top) {
            dy = frame.top - bounds.top;
        } else if (bounds.bottom < frame.bottom) {
            dy = frame.bottom - bounds.bottom;
        }
        imageMatrix.postTranslate(dx, dy);
        setImageMatrix(imageMatrix);
    }

    /**
     * Drags follow the midpoint of the fingers, so a pinch can pan too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        // A lifted finger no longer counts towards the midpoint.
        int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        // count is at least 1, because ACTION_POINTER_UP only occurs while another pointer
        // remains.
        x /= count;
        y /= count;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            // Resetting the anchor when the finger count changes keeps the midpoint jump from
            // moving the image.
            case MotionEvent.ACTION_POINTER_UP:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                imageMatrix.postTranslate(x - lastX, y - lastY);
                keepFrameCovered();
                lastX = x;
                lastY = y;
                break;
        }
        // Consuming every event while a bitmap is shown keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame.isEmpty()) {
            return;
        }
        // Full-width bands above and below the frame, then side pieces between frame.top and
        // frame.bottom, so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
        canvas.drawRect(frame, borderPaint);
    }

    /**
     * A new bitmap of the framed part at the picture's own resolution, or null without a picture
     * or before layout.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null || frame.isEmpty()) {
            return null;
        }
        float scale = currentScale();
        // Output size in bitmap pixels is the frame size divided by the on-screen scale; a 900 px
        // frame at scale 1.6 gives 563 px. The minimum of 1 keeps createBitmap valid.
        int outWidth = Math.max(1, Math.round(frame.width() / scale));
        int outHeight = Math.max(1, Math.round(frame.height() / scale));
        Bitmap cropped = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        // Canvas transforms apply innermost first: imageMatrix maps bitmap to view, the translate
        // moves the frame corner to the origin, and this scale, about 1/scale, turns view px into
        // output px.
        canvas.scale(outWidth / frame.width(), outHeight / frame.height());
        canvas.translate(-frame.left, -frame.top);
        canvas.drawBitmap(bitmap, imageMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return cropped;
    }
}
