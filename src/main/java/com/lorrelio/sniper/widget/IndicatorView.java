/*
 * Draws a horizontal row of dots centred in the view, one per indicator, with the selected index
 * drawn larger and in the selected paint. setIndicatorCount and setSelectedNum only store a value
 * and call invalidate. onDraw then places the dots symmetrically about the centre, drawing a left
 * dot and its mirror on the right in each loop pass. Odd counts put the middle index on the
 * centre, and even counts put the two middle indices half a spacing to either side.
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

public class IndicatorView extends View {
    private int indicatorCount;
    /**
     * Centre-to-centre distance between neighbouring dots.
     */
    private float dotSpacing = PixelUtils.getPxByDp(13);
    private float selectedRadius = PixelUtils.getPxByDp(3.5f);
    private float normalRadius = PixelUtils.getPxByDp(3);
    private Paint selectedPaint;
    private Paint normalPaint;
    private int selectedIndex;
    private int viewWidth;
    private int viewHeight;

    public IndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public IndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private void initPaints() {
        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setColor(Color.parseColor("#ffffffff"));
        selectedPaint.setStyle(Paint.Style.FILL);

        normalPaint = new Paint();
        normalPaint.setAntiAlias(true);
        normalPaint.setColor(Color.parseColor("#cccccccc"));
        normalPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The bound check reads the current count, so set the count first. An index above count - 1
     * falls back to 0, while a negative index is kept and then matches no dot when the count is 2
     * or more.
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
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        int mid = indicatorCount / 2;
        // Even count, e.g. 4: mid is 2, so pass 0 draws index 1 at x - 0.5 spacing and index 2 at
        // x + 0.5 spacing, and pass 1 draws index 0 and index 3 at 1.5 spacings out.
        if (indicatorCount % 2 == 0) {
            for (int i = 0; i < mid; i++) {
                boolean isSelected = (mid - 1 - i) == selectedIndex;
                canvas.drawCircle(x - dotSpacing * (i + 0.5f), y, isSelected ? selectedRadius : normalRadius, isSelected ? selectedPaint : normalPaint);
                isSelected = (mid + i) == selectedIndex;
                canvas.drawCircle(x + dotSpacing * (i + 0.5f), y, isSelected ? selectedRadius : normalRadius, isSelected ? selectedPaint : normalPaint);
            }
        } else {
            if (mid == 0) {
                // A single dot is always drawn as selected, whatever the index.
                canvas.drawCircle(x, y, selectedRadius, selectedPaint);
            } else {
                // Odd count, e.g. 5: mid is 2, so pass 0 draws index 2 at the centre, pass 1 draws
                // indices 1 and 3 one spacing out, and pass 2 draws indices 0 and 4 two spacings
                // out.
                for (int i = 0; i <= mid; i++) {
                    boolean isSelected = (mid - i) == selectedIndex;
                    canvas.drawCircle(x - dotSpacing * i, y, isSelected ? selectedRadius : normalRadius, isSelected ? selectedPaint : normalPaint);
                    isSelected = (mid + i) == selectedIndex;
                    canvas.drawCircle(x + dotSpacing * i, y, isSelected ? selectedRadius : normalRadius, isSelected ? selectedPaint : normalPaint);
                }
            }
        }
    }
}
