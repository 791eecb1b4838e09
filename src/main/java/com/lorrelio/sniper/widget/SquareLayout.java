/*
 * Measures a RelativeLayout as a square: it takes provisional sizes from both specs, picks one
 * side length from them, and then measures again with an exact spec of that length for width and
 * height.
 */
package com.lorrelio.sniper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout measured as a square.
 */

public class SquareLayout extends RelativeLayout {

    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with a minimum of 0 gives the spec size for AT_MOST and EXACTLY and 0 for
        // UNSPECIFIED, so a 0 below marks an unconstrained or zero-sized dimension.
        this.setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0,
                                                                                      heightMeasureSpec));
        int childWidthSize = getMeasuredWidth();
        int childHeightSize = getMeasuredHeight();
        // For example, width 300 and height 200 give a side of 200, and an unspecified width (0)
        // with height 200 also gives 200.
        if (childWidthSize != 0 && childHeightSize != 0) {// 如果宽和高都有固定值时，取较小的一边
            childWidthSize = Math.min(childWidthSize, childHeightSize);
        } else if (childWidthSize == 0) {// 宽度未定，高度定，高度就是宽度
            if (childHeightSize != 0) {
                childWidthSize = childHeightSize;
            }
        }
        // When both sizes come out 0, the original specs pass through unchanged and no square is
        // forced.
        if (childWidthSize != 0) {
            heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
                                                                               MeasureSpec.EXACTLY);
        }

        // The base call sets the final measured size and measures the children, replacing the
        // provisional dimensions set above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
