/*
 * Clips an ImageView's drawing to a speech-bubble outline. The outline is a single Path, rebuilt
 * whenever the size changes or setSide switches the tail, and onDraw clips the image to it. Until
 * the view has a non-zero size, the path stays empty and the image draws unclipped.
 */
package com.lorrelio.sniper.widget.roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorrelio.sniper.utils.PixelUtils;

/**
 * Picture in a chat bubble: a rounded rectangle with a small tail at the top on the left (side 0,
 * the peer's messages) or on the right (side 1, own messages).
 */
public class CustomImageView extends ImageView {

    private final int cornerRadius = PixelUtils.getPxByDp(8);
    private final int tailWidth = PixelUtils.getPxByDp(6);
    private final int tailTop = PixelUtils.getPxByDp(12);
    private final int tailHeight = PixelUtils.getPxByDp(10);

    private final Path bubblePath = new Path();
    /**
     * Any value other than 1, including the default 0, puts the tail on the left.
     */
    private int side;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 0 puts the tail on the left, 1 on the right.
     */
    public void setSide(int side) {
        this.side = side;
        // Uses the current size; before layout that is 0, which leaves the path empty until
        // onSizeChanged rebuilds it.
        buildPath(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildPath(w, h);
    }

    private void buildPath(int width, int height) {
        bubblePath.reset();
        if (width == 0 || height == 0) {
            return;
        }
        if (side == 1) {
            // The body rectangle stops tailWidth short of the tail side, and the tail is a
            // triangle filling that strip. It starts at the body edge tailTop down, points to the
            // outer edge at its middle, and returns tailHeight lower: that is, at 12dp, 17dp and
            // 22dp from the top.
            bubblePath.addRoundRect(new RectF(0, 0, width - tailWidth, height), cornerRadius, cornerRadius, Path.Direction.CW);
            bubblePath.moveTo(width - tailWidth, tailTop);
            bubblePath.lineTo(width, tailTop + tailHeight / 2f);
            bubblePath.lineTo(width - tailWidth, tailTop + tailHeight);
        } else {
            bubblePath.addRoundRect(new RectF(tailWidth, 0, width, height), cornerRadius, cornerRadius, Path.Direction.CW);
            bubblePath.moveTo(tailWidth, tailTop);
            bubblePath.lineTo(0, tailTop + tailHeight / 2f);
            bubblePath.lineTo(tailWidth, tailTop + tailHeight);
        }
        bubblePath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bubblePath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // Saving and restoring the canvas keeps the clip from outlasting the image drawing.
        int saveCount = canvas.save();
        canvas.clipPath(bubblePath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
