/*
 * Draws a two-ended range bar: a faint full-width track, a solid segment between the low and high
 * values, and a thumb circle at each end, with values out of maxProgress taken from XML attributes
 * or the setters. Down and move events feed updateProgressAt, which picks the thumb nearer the
 * touch, converts the x position to a whole progress value and invalidates. Each onDraw then
 * clamps the values and reports them to the listener. The size is captured at the first layout,
 * and each coordinate is a progress ratio times that width.
 */
package com.lorrelio.sniper.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.utils.PixelUtils;

import java.math.BigDecimal;

/**
 * 滑动条的自定义控件
 */

public class MySeekBar extends View {
    private final String TAG = "MySeekBar";
    private final int thumbRadius = PixelUtils.getPxByDp(6);
    private final int touchPadding = PixelUtils.getPxByDp(5);
    private final int defaultSize = PixelUtils.getPxByDp(50);

    private float thumbX;
    private Paint rangePaint;
    private Paint trackPaint;
    private Paint thumbPaint;

    private int viewWidth;

    private int viewHeight;

    private int progressLow;
    private int progressHigh;
    private int maxProgress;
    private float lowOffset;
    private float highOffset;
    /**
     * Guards the size capture so only the first layout sets viewWidth and viewHeight, and later
     * layouts keep that first width and height.
     */
    private boolean sizeMeasured;
    private OnRangeChangeListener progressListener;


    public MySeekBar(Context context) {
        super(context);
        initPaints(context, null, 0);
    }

    public MySeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs, 0);
    }

    public MySeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MySeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints(context, attrs, defStyleAttr);
    }

    private void initPaints(Context context, AttributeSet attrs, int defStyleAttr) {
        rangePaint = new Paint();
        rangePaint.setColor(Color.RED);
        rangePaint.setStrokeWidth(PixelUtils.getPxByDp(2));
        rangePaint.setStyle(Paint.Style.FILL);
        rangePaint.setAntiAlias(true);

        trackPaint = new Paint();
        trackPaint.setColor(Color.RED);
        trackPaint.setAlpha(96);
        trackPaint.setStrokeWidth(PixelUtils.getPxByDp(2));
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setAntiAlias(true);

        thumbPaint = new Paint();
        thumbPaint.setColor(Color.RED);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setAntiAlias(true);

        // Attributes low, high and max, with defaults 0, 0 and 100.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.MySeekBar, defStyleAttr, 0);
        progressLow = array.getInt(R.styleable.MySeekBar_leftProgress, 0);
        progressHigh = array.getInt(R.styleable.MySeekBar_rightProgress, 0);
        maxProgress = array.getInt(R.styleable.MySeekBar_totalProgress, 100);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.e(TAG, "onMeasure ");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.e(TAG, "onLayout: ");
        if (!sizeMeasured) {
            sizeMeasured = true;
            // 要在measure之后才能getWidth
            viewWidth = getWidth();
            viewHeight = getHeight();
            Log.e(TAG, "onLayout: mWidth：" + viewWidth + "  mHeight：" + viewHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.e(TAG, "onDraw: ");
        canvas.drawLine(0, viewHeight / 2, viewWidth, viewHeight / 2, trackPaint);
            // The range segment is drawn before the clamps below, so an out-of-bounds value shows
            // on the segment for this frame while the thumbs use the clamped value. E.g. with
            // width 300px, max 100, low 20 and high 80, the segment spans x 60 to 240.
            canvas.drawLine(((float) progressLow / maxProgress + lowOffset) * viewWidth,viewHeight/2,((float) progressHigh / maxProgress + highOffset)*viewWidth,viewHeight/2,rangePaint);
        // Here only the low end is floored at 0 and only the high end is capped at maxProgress.
        if(progressLow < 0){
            progressLow = 0;
        }
        if( progressHigh > maxProgress){
            progressHigh = maxProgress;
        }
        thumbX = ( (float) progressLow/maxProgress+lowOffset)*viewWidth;
        // Each thumb is shifted inward by its radius, so at 0 and at maxProgress the circle stays
        // inside the view. In the example above the centres are 60 + r and 240 - r.
        canvas.drawCircle(thumbX + thumbRadius, viewHeight/2 , thumbRadius,thumbPaint );
        thumbX = ( (float) progressHigh/maxProgress+highOffset)*viewWidth;
        canvas.drawCircle(thumbX - thumbRadius, viewHeight/2,thumbRadius,thumbPaint);
        // The listener is called on every draw, not only after touches, with the int values
        // widened to double.
        if (progressListener!=null)  {progressListener.onProgressChange(this,progressLow,progressHigh);}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateProgressAt(x, y);
                Log.e(TAG, "onTouchEvent: down" + x + ":" + y);
                break;
            case MotionEvent.ACTION_UP:
                Log.e(TAG, "onTouchEvent: up" + x + ":" + y);
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e(TAG, "onTouchEvent: move");
                updateProgressAt(x, y);
                break;
        }
        // Returning true keeps the whole gesture coming to this view; the up event only logs.
        return true;
    }

    /**
     * Splits at the midpoint of the two thumbs' x positions. E.g. with width 300px, max 100, low
     * 20 and high 80: lowX is 60, highX is 240 and the split is at 150. A touch at 90 gives 90 /
     * 300 * 100 = 30 and moves low to 30. A touch at 200 gives 66.67, rounded half up to 67, and
     * moves high.
     */
    private void updateProgressAt(float x, float y) {
        float paddingLeft = getPaddingLeft();
        float trackRight = getPaddingLeft() + viewWidth;
        final int low = progressLow;
        final int high = progressHigh;
        // maxProgress must not be 0, because the ratio would then be NaN or infinite and
        // BigDecimal throws NumberFormatException for it.
        final double lowX = roundRatio(low,maxProgress) * viewWidth;
        final double highX = roundRatio(high,maxProgress) * viewWidth;
        if(x <= lowX +((highX-lowX)/2)){
            final double offset = ( x - paddingLeft)/viewWidth *maxProgress;
            final BigDecimal bigDecimal = new BigDecimal(offset);
            int num = bigDecimal.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
            // A low value past high is pulled back to high - 4, leaving a 4-unit gap. A negative
            // value from a touch left of the padding is kept until onDraw floors it.
            if( num > high){
                num = high - 4;
            }
            if( num != progressLow){
                progressLow = num;
                // 边界
                if(progressLow>maxProgress){
                    progressLow = maxProgress;
                }else if( progressLow <= progressLow){
                    progressLow = progressLow;
                }
                if(progressListener !=null){

                }

                // Redrawing only when the value changed also limits listener calls, since they
                // come from onDraw.
                invalidate();
            }
        }else{
            final double offset = ( x - paddingLeft)/viewWidth *maxProgress;
            final BigDecimal bigDecimal = new BigDecimal(offset);
            int num = bigDecimal.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
            // Mirror rule: a high value below low is pushed to low + 4, and values above
            // maxProgress are capped just below.
            if( low > num){
                num = low + 4;
            }
            if( num != progressHigh){
                progressHigh = num;
                // 边界
                if(progressHigh>maxProgress){
                    progressHigh = maxProgress;
                }else if( progressHigh <= progressHigh){
                    progressHigh = progressHigh;
                }
                if(progressListener !=null){

                }
                invalidate();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Asked on every event so that no parent, such as a scrolling container, takes over the
        // drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    public void setOnProgressChangeListener(OnRangeChangeListener listener){
        this.progressListener = listener;
    }

    public interface OnRangeChangeListener{
        void onProgressChange(MySeekBar mySeekBar,double low,double high);
    }

    /**
     * Rounds num1 / num2 half up to two decimals, e.g. 1 and 3 give 0.33. Hit-test positions can
     * therefore differ from drawn positions by up to half a percent of the width.
     */
    private double roundRatio(int num1,int num2){
        BigDecimal bigDecimal = new BigDecimal((float) num1 / num2);
        final double vb = bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        Log.e("返回的两位数",vb + "'");
        return  vb;
    }

    /**
     * Stores the value unchecked. onDraw floors a negative low at 0, but nothing here keeps low at
     * or below high.
     */
    public void setProgressLow(int progressLow){
        this.progressLow = progressLow;
        invalidate();
    }

    public void setProgressHigh(int progressHigh){
        this.progressHigh = progressHigh;
        invalidate();
    }
}
