/*
 * Square image view that clips its picture to rounded corners: measuring passes the width spec for
 * both dimensions, so the height follows the width, and each draw clips the canvas to a rounded
 * rectangle over the whole view before ImageView paints.
 */
package com.lorrelio.sniper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorrelio.sniper.utils.PixelUtils;

/**
 * ImageView that takes its width as height and clips its content to rounded corners.
 */

public class SquareImageView extends ImageView {

    /**
     * Used for both the x and the y corner radius, passed through PixelUtils.getPxByDp on every
     * draw.
     */
    private int cornerRadius = 4;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are measured under the same constraint, e.g. an EXACTLY 200px width spec
        // also serves as the height spec.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        int w = this.getWidth();
        int h = this.getHeight();
        path.addRoundRect(new RectF(0, 0, w, h), PixelUtils.getPxByDp(cornerRadius),
                          PixelUtils.getPxByDp(cornerRadius), Path.Direction.CW);
        // The clip has to come before super.onDraw so that the parent's drawing lands inside the
        // rounded path.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

}
