/*
 * Extends a TextView by reserving room in its right padding and drawing a chevron path there in
 * the text colour. The expanded flag decides both the arrow's direction and which listener method
 * a click calls. Only expand() and collapse() change that flag, so the owner must call one of them
 * after handling the listener, or the next click calls the same method again.
 */
package com.lorrelio.sniper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.sniper.utils.PixelUtils;

/**
 * Header of the album drop-down: its text with an arrow after it that points down while collapsed
 * and up while expanded. A click asks the listener to expand or collapse; expand() and collapse()
 * only change the arrow.
 */
public class BucketView extends TextView {

    private final int arrowSize = PixelUtils.getPxByDp(10);
    private final int arrowGap = PixelUtils.getPxByDp(6);

    private Paint arrowPaint;
    private Path arrowPath;
    private boolean expanded;
    private OnBucketClickListener onBucketClickListener;

    public BucketView(Context context) {
        super(context);
        initViews();
    }

    public BucketView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BucketView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Room for the arrow on the right.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + arrowGap + arrowSize, getPaddingBottom());
        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(PixelUtils.getPxByDp(2));
        arrowPath = new Path();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, a click does nothing and the arrow stays as it is.
                if (onBucketClickListener == null) {
                    return;
                }
                if (expanded) {
                    onBucketClickListener.onCollapse();
                } else {
                    onBucketClickListener.onExpand();
                }
            }
        });
    }

    public void setOnBucketClickListener(OnBucketClickListener onBucketClickListener) {
        this.onBucketClickListener = onBucketClickListener;
    }

    public void expand() {
        expanded = true;
        invalidate();
    }

    public void collapse() {
        expanded = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getPaddingRight includes the reserved room, so this x is arrowGap past the text area's
        // edge; the scroll offsets are added because the canvas is shifted by them, which keeps
        // the arrow in place while the text scrolls.
        float left = getScrollX() + getWidth() - getPaddingRight() + arrowGap;
        float centerY = getScrollY() + getHeight() / 2f;
        // With a 10 dp arrow, halfHeight is 2.5 dp, so the chevron is 10 dp wide and 5 dp tall.
        float halfHeight = arrowSize / 4f;
        // Tip down while collapsed, up while expanded.
        float tip = expanded ? -halfHeight : halfHeight;
        arrowPath.reset();
        // Both ends sit at centerY − tip and the middle at centerY + tip, so a positive tip puts
        // the middle lower.
        arrowPath.moveTo(left, centerY - tip);
        arrowPath.lineTo(left + arrowSize / 2f, centerY + tip);
        arrowPath.lineTo(left + arrowSize, centerY - tip);
        // Read on each draw, so the arrow follows state-dependent text colours such as pressed or
        // disabled.
        arrowPaint.setColor(getCurrentTextColor());
        canvas.drawPath(arrowPath, arrowPaint);
    }

    public interface OnBucketClickListener {
        void onExpand();

        void onCollapse();
    }
}
