/*
 * Draws a horizontal row of short round-capped line segments centred in the view, one per
 * indicator, with the selected index in the selected paint and the rest in the normal paint. Both
 * paints share one stroke width, so only the colour marks the selection. The setters store the
 * count and the selected index and call invalidate. onDraw lays the segments out about the centre
 * in mirrored left and right pairs: odd counts centre the middle index, and even counts straddle
 * the centre.
 */
package com.lorrelio.sniper.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lorrelio.sniper.utils.PixelUtils;

/**
 * 显示一组线条的指示器View
 */

public class InsIndicatorView extends View {
    private int indicatorCount;
    private float lineLength = PixelUtils.getPxByDp(10);
    private float strokeWidth = PixelUtils.getPxByDp(2f);
    /**
     * Centre-to-centre distance is a 10dp segment plus a 10dp gap, 20dp in all. The round caps
     * extend each end by half the 2dp stroke, so the visible gap between segments is about 8dp.
     */
    private float lineSpacing = lineLength + PixelUtils.getPxByDp(10);
    private float largeDotRadius = PixelUtils.getPxByDp(3.5f);
    private float smallDotRadius = PixelUtils.getPxByDp(3);
    private Paint selectedPaint;
    private Paint normalPaint;
    private int selectedIndex;
    private int viewWidth;
    private int viewHeight;

    public InsIndicatorView(Context context) {
        super(context);
        initPaints();
    }

    public InsIndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public InsIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InsIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private void initPaints() {
        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeWidth(strokeWidth);
        selectedPaint.setStrokeCap(Paint.Cap.ROUND);
        selectedPaint.setColor(Color.parseColor("#ff0278"));
        selectedPaint.setStyle(Paint.Style.FILL);

        normalPaint = new Paint();
        normalPaint.setAntiAlias(true);
        normalPaint.setStrokeWidth(strokeWidth);
        normalPaint.setStrokeCap(Paint.Cap.ROUND);
        normalPaint.setColor(Color.parseColor("#efefef"));
        normalPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * As with the dot indicator, call setIndicatorCount first, because the check reads the current
     * count. Indices above count - 1 become 0, and negative indices are kept.
     */
    public void setSelectedNum(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (selectedIndex > indicatorCount - 1) {
            this.selectedIndex = 0;
        }
        invalidate();
    }

    public float getIndicatorCount() {
        return indicatorCount;
    }

    public void setIndicatorCount(int indicatorCount) {
        this.indicatorCount = indicatorCount;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (indicatorCount < 1) {
            return;
        }
        // The integer division happens before widening, so a 101px-wide view gives a centre of
        // 50.0.
        float x = getWidth() / 2;
        float y = getHeight() / 2;
        int mid = indicatorCount / 2;
        // Even count, e.g. 2: mid is 1, and the single pass draws index 0 centred 10dp left of x
        // and index 1 centred 10dp right of it.
        if (indicatorCount % 2 == 0) {
            for (int i = 0; i < mid; i++) {
                boolean isSelected = (mid - 1 - i) == selectedIndex;
                // Each segment spans from its centre minus half the length to its centre plus half
                // the length.
                canvas.drawLine(x - lineSpacing * (i + 0.5f) - lineLength / 2, y,
                        x - lineSpacing * (i + 0.5f) + lineLength / 2, y,
                        isSelected ? selectedPaint : normalPaint);
                isSelected = (mid + i) == selectedIndex;
                canvas.drawLine(x + lineSpacing * (i + 0.5f) - lineLength / 2, y,
                        x + lineSpacing * (i + 0.5f) + lineLength / 2, y,
                        isSelected ? selectedPaint : normalPaint);
            }
        } else {
            if (mid == 0) {
                // A single segment is always drawn in the selected paint.
                canvas.drawLine(x - lineLength / 2, y, x + lineLength / 2, y, selectedPaint);
            } else {
                // Odd count, e.g. 3: mid is 1, so pass 0 draws index 1 on the centre, and pass 1
                // draws index 0 at x - 20dp and index 2 at x + 20dp.
                for (int i = 0; i <= mid; i++) {
                    boolean isSelected = (mid - i) == selectedIndex;
                    canvas.drawLine(x - lineSpacing * i - lineLength / 2, y,
                            x - lineSpacing * i + lineLength / 2, y,
                            isSelected ? selectedPaint : normalPaint);
                    isSelected = (mid + i) == selectedIndex;
                    canvas.drawLine(x + lineSpacing * i - lineLength / 2, y,
                            x + lineSpacing * i + lineLength / 2, y,
                            isSelected ? selectedPaint : normalPaint);
                }
            }
        }
    }
}
