/*
 * Holds a line's start x and an antialiased paint in the given color; the stroke width arrives in
 * dp and is converted to pixels with the display metrics.
 */
package com.lorrelio.sniper.video;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

public class ScaleLine {
    private final float startX;
    private final float strokeWidth;
    private final Paint paint;

    public ScaleLine(Context context, float startXInPixels, float strokeWidthDimens, int color) {
        startX = startXInPixels;
        strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                strokeWidthDimens,
                context.getResources().getDisplayMetrics());
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);

    }
}
