/*
 * Draws a horizontal row of indicator dots centred in the view, one per count given to
 * setIndicatorCount, with the dot at the selected index drawn in the selected radius and paint.
 * Both setters store their value and call invalidate, so onDraw recomputes every dot position from
 * the current size, count and selection, and nothing is cached between draws. Dots sit
 * symmetrically about the centre, with separate layout paths for even and odd counts.
 */
package com.lorrelio.sniper.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorView extends View {

    private Paint mSelectPaint;

    private Paint mUnSelectPaint;

    private int mIndicatorCount;

    /**
     * Centre-to-centre distance between neighbouring dots; onDraw offsets each dot from the view
     * centre by multiples of it.
     */
    private float SPACE = PixelUtils.getPxByDp(13);

    private int mCurrentSelectedNum;

    private int mWidth;

    private int mHeight;

    private float mSelectRadius = PixelUtils.getPxByDp(3.5F);

    private float mUnSelectRadius = PixelUtils.getPxByDp(3);

    public IndicatorView(Context context) {
        super(context);
        init();
    }

    public IndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Both fill paints are created once so onDraw allocates none; the selected paint is opaque
     * white and the unselected one a different colour.
     */
    private void init() {
        // 初始化画笔
        mSelectPaint = new Paint();
        mSelectPaint.setAntiAlias(true);
        mSelectPaint.setColor(Color.parseColor("#ffffffff"));
        mSelectPaint.setStyle(Paint.Style.FILL);

        mUnSelectPaint = new Paint();
        mUnSelectPaint.setAntiAlias(true);
        mUnSelectPaint.setColor(Color.parseColor("#cccccccc"));
        mUnSelectPaint.setStyle(Paint.Style.FILL);
    }

    public void setSelectedNum(int position) {
        mCurrentSelectedNum = position;

        // An index past the last dot falls back to 0: with a count of 3, setSelectedNum(3) selects
        // the first dot.
        if(position > mIndicatorCount - 1) {
            mCurrentSelectedNum = 0;
        }
        invalidate();
    }

    public float getIndicatorCount() {
        return mIndicatorCount;
    }

    public void setIndicatorCount(int count) {
        mIndicatorCount = count;

        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mWidth = getWidth();
        mHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // A count of zero or less draws nothing.
        if(mIndicatorCount < 1) {
            return;
        }

        int w = getWidth();
        int h = getHeight();
        boolean isSelect;
        int cx = w / 2;
        int cy = h / 2;
        int half = mIndicatorCount / 2;
        // Even count: dots sit at half-step offsets. For count 4, half is 2; i = 0 draws index 1
        // at cx - 0.5 SPACE and index 2 at cx + 0.5 SPACE, and i = 1 draws index 0 at cx - 1.5
        // SPACE and index 3 at cx + 1.5 SPACE, so indices run left to right.
        if(mIndicatorCount % 2 == 0) {
            for(int i = 0; i < half; i++) {
                isSelect = (half - 1 - i) == mCurrentSelectedNum;
                canvas.drawCircle(cx - SPACE * (i + 0.5F), cy, isSelect ? mSelectRadius: mUnSelectRadius, isSelect ? mSelectPaint: mUnSelectPaint);
                isSelect = (half + i) == mCurrentSelectedNum;
                canvas.drawCircle(cx + SPACE * (i + 0.5F), cy, isSelect ? mSelectRadius: mUnSelectRadius, isSelect ? mSelectPaint: mUnSelectPaint);
            }
        } else {
            // A single dot is drawn with the selected radius and paint whatever
            // mCurrentSelectedNum holds.
            if(half == 0) {
                canvas.drawCircle(cx, cy, mSelectRadius, mSelectPaint);
            } else {
                // Odd count: index half sits at the centre and the others at whole-step offsets.
                // For count 5, half is 2 and i = 2 puts index 0 at cx - 2 SPACE and index 4 at cx
                // + 2 SPACE; at i = 0 both calls draw index 2 at cx.
                for(int i = 0; i <= half; i++) {
                    isSelect = (half - i) == mCurrentSelectedNum;
                    canvas.drawCircle(cx - SPACE * (i), cy, isSelect ? mSelectRadius: mUnSelectRadius, isSelect ? mSelectPaint: mUnSelectPaint);
                    isSelect = (half + i) == mCurrentSelectedNum;
                    canvas.drawCircle(cx + SPACE * (i), cy, isSelect ? mSelectRadius: mUnSelectRadius, isSelect ? mSelectPaint: mUnSelectPaint);
                }
            }
        }
    }
}
