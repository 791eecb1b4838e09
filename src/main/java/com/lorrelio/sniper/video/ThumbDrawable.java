/*
 * Draws a draggable handle that sits at a fixed y and moves along x, either as a bitmap that swaps
 * to a second image while selected or as a filled circle that swaps color. The caller moves it
 * with setX, toggles selection with select and deselect, tests touches with isHit and renders it
 * with draw. In both modes the handle is centered on its (x, y) point.
 */
package com.lorrelio.sniper.video;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.TypedValue;

public class ThumbDrawable {
    private Bitmap normalBitmap;
    private Bitmap selectedBitmap;
    private boolean bitmapOnly;
    private final float bitmapHalfWidth;
    private final float bitmapHalfHeight;
    private final float selectedHalfWidth;
    private final float selectedHalfHeight;
    private final float touchRadius;
    private float x;
    private float radius;
    private final float y;
    private Paint normalPaint;
    private Paint selectedPaint;
    private int normalColor;
    private int selectedColor;
    private boolean selected = false;
    public ThumbDrawable(Context context,float yInPixels
            ,int normalColor, int selectedColor,float radiusDimen, int normalId,int selectedId) {

        Resources res = context.getResources();
        Bitmap bmp = BitmapFactory.decodeResource(res,normalId);
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // The normal bitmap is scaled to its own size, a factor of 1.
        normalBitmap = scaleBitmap(bmp,width,height);
        // The selected bitmap comes from selectedId, at the normal bitmap's size.
        selectedBitmap = scaleBitmap(BitmapFactory.decodeResource(res,selectedId),width,height);
        // Passing -1 for all three of radius, normal color and selected color chooses bitmap mode;
        // any other combination draws a circle, with each -1 replaced by a default of 14 dp or a
        // fixed color. Since -1 is also the int value of opaque white, white cannot be passed as a
        // color.
        if(radiusDimen==-1&&normalColor==-1&&selectedColor==-1){
            this.bitmapOnly = true;
        } else {
            this.bitmapOnly = false;
            if(radiusDimen==-1){
                radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, res.getDisplayMetrics());
            } else {
                radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDimen, res.getDisplayMetrics());
            }
            if(normalColor == -1){
                this.normalColor = 0xFF33B5E5;
            } else {
                this.normalColor = normalColor;
            }
            if(selectedColor == -1){
                this.selectedColor = 0xFF33B5E5;
            } else {
                this.selectedColor = selectedColor;
            }
            normalPaint = new Paint();
            normalPaint.setColor(this.normalColor);
            normalPaint.setAntiAlias(true);
            selectedPaint = new Paint();
            selectedPaint.setColor(this.selectedColor);
            selectedPaint.setAntiAlias(true);
        }
        bitmapHalfWidth = normalBitmap.getWidth() / 2f;
        bitmapHalfHeight = normalBitmap.getHeight() / 2f;
        selectedHalfWidth = selectedBitmap.getWidth() / 2f;
        selectedHalfHeight = selectedBitmap.getHeight() / 2f;
        // The touch half-size is the larger of 24 and radiusDimen, truncated to an int and
        // converted from dp, so a radius of -1 gives 24 dp and 30.5 gives 30 dp.
        touchRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (int)Math.max(24f, radiusDimen), res.getDisplayMetrics());

        // Starting x at half the bitmap width puts the bitmap's left edge at zero.
        x = bitmapHalfWidth;
        this.y = yInPixels;
    }
    /**
     * 缩放Bitmap图片
     */
    public static Bitmap scaleBitmap(Bitmap origin,int newWidth,int newHeight) {
        int height = origin.getHeight();
        int width = origin.getWidth();

        float scaleHeight = ((float)newHeight) / height;
        float scaleWidth = ((float)newWidth) / width;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth,scaleHeight);

        // Scales by newWidth/width and newHeight/height with filtering, so a 100 by 50 source
        // sized to 50 by 50 is scaled by 0.5 across and 1.0 down.
        Bitmap newBM = Bitmap.createBitmap(origin,0,0,width,height,matrix,true);

        return newBM;
    }


    public float getHalfWidth() {
        return bitmapHalfWidth;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getX() {
        return this.x;
    }

    public boolean isSelected() {
        return selected;
    }

    public void select() {
        selected = true;
    }

    public void deselect() {
        selected = false;
    }

    public boolean isHit(float x, float y) {
        // The hit area is a square of side twice the touch radius around the handle, not a circle.
        return (Math.abs(x - this.x) <= touchRadius) && (Math.abs(y - this.y) <= touchRadius);
    }

    public void draw(Canvas canvas) {

        if(bitmapOnly) {
            Bitmap currentBitmap = selected ? selectedBitmap : normalBitmap;
            // Offsets by the half size of whichever bitmap is shown, so the image is centered on
            // the handle point.
            float selectionXOffset = selected ? selectedHalfWidth : bitmapHalfWidth;
            float selectionYOffset = selected ? selectedHalfHeight : bitmapHalfHeight;

            canvas.drawBitmap(currentBitmap, this.x - selectionXOffset, this.y - selectionYOffset, null);
        } else {
            Paint currentPaint = selected ? selectedPaint : normalPaint;

            canvas.drawCircle(this.x, this.y, radius, currentPaint);
        }
    }
}
