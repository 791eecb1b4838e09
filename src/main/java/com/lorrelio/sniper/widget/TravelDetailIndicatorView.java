/*
 * Draws a horizontal row of indicatorCount short round-capped lines centred in the view, with the
 * line at selectedIndex in opaque paint and the others in translucent paint. setIndicatorCount and
 * setSelectedNum store their value and invalidate, and onDraw then lays the lines out from the
 * centre outward using the current width and height. Even counts sit at half-spacing offsets on
 * either side of the centre, while odd counts put one line on the centre.
 */
package com.lorrelio.sniper.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lorrelio.sniper.utils.PixelUtils;

/**
 * Draws a row of line indicators centered in the view, highlighting the selected one.
 */
public class TravelDetailIndicatorView extends View {

    private float lineLength = PixelUtils.getPxByDp(30.0F);//线长度
    private float strokeWidth = PixelUtils.getPxByDp(2.0F);
    /**
     * Centre-to-centre distance between neighbouring lines: one line length plus a 10dp gap.
     */
    private float lineSpacing = lineLength + PixelUtils.getPxByDp(10.0F);
    private float dotPadding = PixelUtils.getPxByDp(3.5f);
    private float edgePadding = PixelUtils.getPxByDp(3.0F);
    private int viewWidth, viewHeight;

    private Paint selectedPaint, unselectedPaint;

    private int indicatorCount;
    private int selectedIndex;

    public TravelDetailIndicatorView(Context context) {
        super(context);
        initPaints();
    }

    public TravelDetailIndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TravelDetailIndicatorView(Context context, @Nullable AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @TargetApi(21)
    public TravelDetailIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                                     int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    /**
     * Each constructor calls this after the field initialisers have run, so strokeWidth is already
     * set. The two paints differ only in colour: opaque versus translucent.
     */
    private void initPaints() {
        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeWidth(strokeWidth);
        selectedPaint.setStrokeCap(Paint.Cap.ROUND);
        selectedPaint.setColor(Color.parseColor("#ffffffff"));
        selectedPaint.setStyle(Paint.Style.FILL);

        unselectedPaint = new Paint();
        unselectedPaint.setAntiAlias(true);
        unselectedPaint.setStrokeWidth(strokeWidth);
        unselectedPaint.setStrokeCap(Paint.Cap.ROUND);
        unselectedPaint.setColor(Color.parseColor("#66ffffff"));
        unselectedPaint.setStyle(Paint.Style.FILL);
    }

    public void setSelectedNum(int selectedNum) {
        this.selectedIndex = selectedNum;
        // Indices past the last line wrap to 0; for example, with 4 lines, setSelectedNum(4)
        // selects 0. The check reads the current indicatorCount, so changing the count later does
        // not recheck the index.
        if (selectedNum > (indicatorCount - 1)) {
            selectedIndex = 0;
        }
        invalidate();
    }

    public float getIndicatorCount() {
        return this.indicatorCount;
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
        // Nothing is drawn for a count of zero or less.
        if (indicatorCount < 1) {
            return;
        }
        final float centerX = getWidth() / 2;
        final float centerY = getHeight() / 2;
        // For even counts this is the number of lines on each side, and for odd counts it is the
        // index of the middle line.
        final int centerIndex = indicatorCount / 2;
        if (indicatorCount % 2 == 0) {//偶数
            // With 4 lines, i=0 draws index 1 at -0.5 spacing and index 2 at +0.5, and i=1 draws
            // index 0 at -1.5 and index 3 at +1.5, so indices run left to right.
            for (int i = 0; i < centerIndex; i++) {
                boolean isSelectedLeft = ((centerIndex - 1 - i) == selectedIndex);
                //左边的
                canvas.drawLine(centerX - (i + 0.5f) * lineSpacing - (lineLength / 2), centerY,
                                centerX - (i + 0.5f) * lineSpacing + (lineLength / 2), centerY,
                        isSelectedLeft ? selectedPaint : unselectedPaint);
                //右边的
                boolean isSelectedRight = ((i + centerIndex) == selectedIndex);
                canvas.drawLine(centerX + (i + 0.5f) * lineSpacing - (lineLength / 2), centerY,
                                centerX + (i + 0.5f) * lineSpacing + (lineLength / 2), centerY,
                        isSelectedRight ? selectedPaint : unselectedPaint);
            }
        } else {
            //只有一个点,奇数并且少于1个(无意义，不理)
            if (centerIndex == 0) {
                // A single line is drawn selected whatever selectedIndex holds.
                canvas.drawLine(centerX - (lineLength / 2), centerY,
                                centerX + (lineLength / 2), centerY,
                        selectedPaint);
            } else {//奇数
                // With 5 lines, centerIndex is 2. The left calls place indices 2, 1, 0 at 0, -1,
                // -2 spacings, and the right calls place 2, 3, 4 at 0, +1, +2. At i=0, both calls
                // draw the middle line at the same spot.
                for (int i = 0; i <= centerIndex; i++) {
                    //左边
                    boolean isSelectedLeft = ((centerIndex - i) == selectedIndex);
                    canvas.drawLine(centerX - i * lineSpacing - (lineLength / 2), centerY,
                                    centerX - i * lineSpacing + (lineLength / 2), centerY,
                            isSelectedLeft ? selectedPaint : unselectedPaint);
                    //右边
                    boolean isSelectedRight = ((i + centerIndex) == selectedIndex);
                    canvas.drawLine(centerX + i * lineSpacing - (lineLength / 2), centerY,
                                    centerX + i * lineSpacing + (lineLength / 2), centerY,
                            isSelectedRight ? selectedPaint : unselectedPaint);
                }
            }
        }
    }

}
