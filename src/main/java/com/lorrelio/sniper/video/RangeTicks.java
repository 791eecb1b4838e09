/*
 * Holds the geometry of evenly spaced tick marks and a center line, and maps a thumb's x position
 * to the nearest tick index.
 */
package com.lorrelio.sniper.video;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

public class RangeTicks {
    private final float startX;       // X of the first tick mark
    private final float endX;         // X of the last tick mark
    private final float centerX;      // X of the center tick line
    private final float lineWidth;
    private final float leftEdge;
    private final float rightEdge;
    private final Paint paint;
    private int segments;
    private float tickSpacing;

    public RangeTicks(Context context,
                      float firstTickXInPixels,
                      float centerXInPixels,
                      float cumulativeTickSpacing,
                      int tickCount,
                      float tickWidthDimens,
                      float tickHeightDimens,
                      int color) {
        startX = firstTickXInPixels;
        endX = firstTickXInPixels + cumulativeTickSpacing;
        centerX = centerXInPixels;
        // tickCount must be at least 2, because the span is split into tickCount minus one equal
        // gaps; 11 ticks over 200 px gives a spacing of 20 px.
        segments = (tickCount - 1);
        tickSpacing = cumulativeTickSpacing / segments;

        lineWidth = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        tickWidthDimens,
                        context.getResources().getDisplayMetrics());

        leftEdge = centerX - lineWidth / 2f;
        rightEdge = centerX + lineWidth / 2f;

        paint = new Paint();
        paint.setColor(color);
        // The height value is used as the stroke width as given, without the dp conversion applied
        // to the width.
        paint.setStrokeWidth(tickHeightDimens);
        paint.setAntiAlias(true);
    }


    int indexFor(ThumbDrawable thumb) {
        float x = thumb.getX() - startX;
        float width = tickSpacing;
        // Adding half a spacing before truncating rounds to the nearest tick: with startX 10 and
        // spacing 20, a thumb at 45 gives 2.25, which is index 2, and a thumb at 61 gives 3.05,
        // which is index 3.
        float offsetWidth = x + width / 2f;
        int index = (int) (offsetWidth / width);

        return index;
    }
}
