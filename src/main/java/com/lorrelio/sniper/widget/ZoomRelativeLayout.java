/*
 * Turns a RelativeLayout into a pan-and-zoom surface. A single Matrix holds a uniform scale and a
 * translation and is concatenated onto the canvas in onDraw, and every incoming touch is first
 * mapped back through it into content coordinates before children see it. A second finger that
 * lands before the first has moved past the click slop makes the layout intercept the gesture.
 * While the layout handles a gesture, two-pointer moves scale about the pinch centre within 1x to
 * 15x, one-pointer moves pan by raw screen deltas, and on release a short animation slides the
 * content so it is centred or its edges meet the view. A content rectangle of a set width/height
 * ratio is letterboxed inside the padded area and kept in step with every matrix change, and
 * optional crop and stretch modes pull touches near its edges inward.
 */
package com.lorrelio.sniper.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorrelio.sniper.utils.MathUtils;
import com.lorrelio.sniper.utils.PixelUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZoomRelativeLayout extends RelativeLayout{


    /**
     * Distance in pixels (8dp) that decides both when the first pointer counts as moved and
     * whether a release counts as a click.
     */
    private final float clickSlop = PixelUtils.getPxByDp(8);

    /**
     * Maps content coordinates to view coordinates; it is built from uniform scales and
     * translations posted after the current transform, which is what lets toContentX and
     * toContentY invert it with a subtraction and a divide.
     */
    private Matrix zoomMatrix;
    /**
     * Scratch matrix holding one scale or translation step before it is applied to the frames and
     * posted onto zoomMatrix.
     */
    private Matrix tempMatrix;
    /**
     * Last value given to setZoomTransX; the setter moves the content by the difference from this,
     * not from the matrix's actual translation.
     */
    private float zoomTransXValue;
    private float zoomTransYValue;

    /**
     * Set once the first pointer's raw position leaves clickSlop of its down position; until then
     * a second pointer starts interception.
     */
    private boolean moved;
    /**
     * Screen coordinates of the first pointer at DOWN, used for the slop test and the click test.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Screen position of the previous drag sample; each drag moves the content by the difference
     * from it.
     */
    private float lastRawX;
    private float lastRawY;

    /**
     * The padded area at zoom 1, from (0,0); the reset animation aligns contentFrame against it.
     */
    private RectF viewFrame;
    /**
     * Letterboxed content rectangle in view coordinates; every scale and translation step is
     * applied to it as well as to zoomMatrix, so it tracks where the content is drawn.
     */
    private RectF contentFrame;
    private RectF contentFrameCopy;
    /**
     * The padded area carried through the same steps as contentFrame; its left/top after a reset
     * is what updateContentBounds restores.
     */
    private RectF viewBounds;

    /**
     * Content rectangle as fractions of the padded area (0 to 1), independent of zoom.
     */
    private RectF contentRatioFrame;
    /**
     * Set by setContentFrameRatio so the next onLayout rebuilds the frames for the new ratio.
     */
    private boolean ratioPending;

    /**
     * Pinch distance at the previous step; each zoom step scales by the ratio of the new distance
     * to this.
     */
    private float lastPinchDistance;

    /**
     * Holds pointer indices 0..n-1 of the current event, not pointer ids; the pinch helpers read
     * the first two entries as indices.
     */
    private List<Integer> pointerIds;

    /**
     * Total offset the reset animation must apply to bring contentFrame back into place.
     */
    private float resetDx;
    private float resetDy;
    /**
     * Part of that offset already applied, so each animation frame translates only by the
     * increment.
     */
    private float animatedX;
    private float animatedY;
    private ValueAnimator resetAnimator;

    private final String tag = "ZoomRelativeLayout";

    /**
     * True once this layout takes over the gesture; onInterceptTouchEvent returns it, and it is
     * cleared on each DOWN.
     */
    private boolean intercepting;

    private boolean canZoom = true;

    /**
     * Crop mode wins when both modes are set, as dispatchTouchEvent checks it first.
     */
    private boolean cropMode = false;
    private boolean stretchMode = false;




    /**
     * Set when a DOWN lands in a crop edge band; later MOVE positions are clamped inside the bands
     * until UP.
     */
    boolean cropTouching;
    boolean stretchTouching ;
    /**
     * Set when a stretch DOWN is vertically within contentFrame; then y passes through unchanged
     * and only x is adjusted.
     */
    boolean stretchInside;

    private OnVerticalClickListener verticalClickListener;


    /**
     * Width in pixels (20dp by default) of the edge bands from which crop touches are pushed
     * inward.
     */
    private float extraCropBound = PixelUtils.getPxByDp(20);

    private float stretchBound = PixelUtils.getPxByDp(20);

    /**
     * Whichever of onSizeChanged and onLayout runs first with this set derives a default
     * contentRatio from the padded size.
     */
    private boolean firstLayout = true;

    /**
     * Scratch array for reading the current scale out of zoomMatrix.
     */
    private float[] matrixValues = new float[9];

    /**
     * Scale reached at the last zoom step; the ratio current/previous is the factor posted to the
     * matrix, so a clamped step applies only what remains up to the limit.
     */
    private float previousScale = 1.0f;
    private float currentScale = 1.0f;


    /**
     * Pinch scale limits, applied to the accumulated currentScale.
     */
    private final float maxScale = 15.0f;

    private final float minScale = 1.0f;

    /**
     * Width/height ratio of the content; 0 means not yet set, in which case the first size seen
     * supplies it.
     */
    private float contentRatio = 0; // content ratio

    /**
     * Translation of viewBounds at the end of the last reset animation; when either value is
     * non-zero, updateContentBounds rebuilds the matrix at this position after a size change.
     */
    private float lastContentLeft =0;

    private float lastContentTop =0;

    RectF cropBounds = new RectF();

    RectF stretchBounds = new RectF();

    /**
     * Content-space position of the DOWN; while the pointer stays within clickSlop, MOVE events
     * are pinned back to it so children see no movement.
     */
    private PointF downPoint = new PointF();

    private PointF pinchCenter = new PointF();

    /**
     * Scratch point for mapping the first pointer through zoomMatrix in handleZoom.
     */
    private float [] pointerPosition = new float[2];

    private PointF tempPoint = new PointF();

    /**
     * Pair of x/y offsets interpolated by resetAnimator.
     */
    private class Offset{
        public float offsetX;
        public float offsetY;

        public Offset(float offsetX, float offsetY){
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    public ZoomRelativeLayout(Context context) {
        super(context);
        init();
    }

    public ZoomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ZoomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Creates the matrices and frames and configures resetAnimator for 200 ms: each update
     * translates by the change since the last frame, and the end callback, which also follows a
     * cancel, records where viewBounds settled.
     */
    private void init(){

        setWillNotDraw(false);
        zoomMatrix = new Matrix();

        tempMatrix = new Matrix();

        contentRatioFrame = new RectF(0, 0, 1, 1.0f);

        viewBounds = new RectF();
        contentFrame = new RectF();
        contentFrameCopy = new RectF();

        viewFrame = new RectF();

        pointerIds = new ArrayList<>();


        resetAnimator = new ValueAnimator();
        resetAnimator.setDuration(200);
        resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Offset offset = (Offset)animation.getAnimatedValue();
                // Subtracting the previous value makes the sum of all steps equal the animated
                // total, whatever the frame timing.
                translateContent(offset.offsetX - animatedX, offset.offsetY - animatedY);
                animatedX = offset.offsetX;
                animatedY = offset.offsetY;
            }
        });
        resetAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lastContentLeft = viewBounds.left;
                lastContentTop =  viewBounds.top;
            }
        });
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // Concatenating before super.onDraw makes the drawing that follows on this canvas go
        // through the zoom.
        canvas.concat(zoomMatrix);

        super.onDraw(canvas);

    }



    /**
     * Sets the first-size default ratio if onSizeChanged has not, then rebuilds the frames only
     * when setContentFrameRatio asked for it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (firstLayout){
            firstLayout = false;

            if (contentRatio <= 0){

                // For a 1000x500 padded area the default ratio is 2, so the content fills the area
                // with no letterbox.
                contentRatio = (float)(r - l - getPaddingLeft() - getPaddingRight()) / (b-t-getPaddingBottom() - getPaddingTop());
            }

        }

        if (ratioPending){

            ratioPending = false;

            updateContentBounds(r - l - getPaddingLeft() - getPaddingRight(), b-t-getPaddingBottom() - getPaddingTop());

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (firstLayout){
            firstLayout = false;

            if (contentRatio <= 0){

                contentRatio = (float)(w - getPaddingLeft() - getPaddingRight()) / (h-getPaddingBottom() - getPaddingTop());
            }

        }

        // Runs on every size change, rebuilding the frames for the new padded size.
        updateContentBounds(w - getPaddingLeft() - getPaddingRight(), h -getPaddingBottom() - getPaddingTop());

    }


    /**
     * Resets both view rects to the new padded size at zoom 1 and letterboxes contentFrame inside
     * it. When a settled position is stored, the matrix is rebuilt as the old scale followed by a
     * translation to that position and both rects are carried through it; with no stored position
     * the matrix is left as it is.
     */
    private void updateContentBounds(int newContentWidth, int newContentHeight){

        viewFrame.set(0,0,newContentWidth, newContentHeight);

        viewBounds.set(0,0,newContentWidth, newContentHeight);

        computeContentRatio(newContentWidth ,newContentHeight);

        if (lastContentLeft != 0 || lastContentTop != 0){


            zoomMatrix.getValues(matrixValues); // get current scale.

            // Only the scale survives; the matrix's previous translation is replaced by the stored
            // one.
            zoomMatrix.reset();

            zoomMatrix.postScale(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSCALE_Y]);  // set current scale.

            zoomMatrix.postTranslate(lastContentLeft, lastContentTop);

            zoomMatrix.mapRect(contentFrame);
            zoomMatrix.mapRect(viewBounds);
        }

    }


    /**
     * Fits a rect of contentRatio inside the given size, centred on the free axis. With a 1000x500
     * size (view ratio 2) and contentRatio 1, the width fraction is 0.5, so contentRatioFrame
     * spans 0.25..0.75 across and contentFrame spans x 250..750, y 0..500. A zero or negative side
     * leaves all three rects as they were.
     */
    private void computeContentRatio(float actualContentWidth, float actualHeight){


        if (actualContentWidth > 0 && actualHeight > 0){

            float viewRatio = actualContentWidth / actualHeight;

            if (contentRatio <= viewRatio){

                contentRatioFrame.set(0.5f-contentRatio/viewRatio/2, 0, 0.5f + contentRatio/viewRatio/2, 1);

                contentFrame.set((0.5f-contentRatio/viewRatio/2) * actualContentWidth,
                        0,
                        (0.5f + contentRatio/viewRatio/2)*actualContentWidth,
                        actualHeight);


                contentFrameCopy.set((0.5f-contentRatio/viewRatio/2) * actualContentWidth,
                        0,
                        (0.5f + contentRatio/viewRatio/2)*actualContentWidth,
                        actualHeight);

            }else{

                // Content wider than the view: full width, height fraction viewRatio/contentRatio
                // centred, so 500x1000 with ratio 1 gives y 250..750.
                contentRatioFrame.set(0,0.5f-viewRatio/contentRatio/2, 1, 0.5f + viewRatio/contentRatio/2);

                contentFrame.set(0,
                        (0.5f-viewRatio/contentRatio/2)*actualHeight,
                        actualContentWidth,
                        (0.5f + viewRatio/contentRatio/2) * actualHeight);


                contentFrameCopy.set(0,
                        (0.5f-viewRatio/contentRatio/2)*actualHeight,
                        actualContentWidth,
                        (0.5f + viewRatio/contentRatio/2) * actualHeight);
            }


        }


    }

    /**
     * Works on the event already in content coordinates. cropBounds is contentFrame grown by twice
     * extraCropBound to the right and bottom only, and a DOWN strictly inside a band of that width
     * along any of its edges is moved one pixel past the band and marks a crop touch. With
     * contentFrame x 250..750 and a 20 px band, cropBounds runs to 790, so a DOWN at x 260 becomes
     * 271 and one at 780 becomes 769.
     */
    private void handleCropTouch(MotionEvent ev){
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:

                cropBounds.left = contentFrame.left;
                cropBounds.top = contentFrame.top;
                cropBounds.right = contentFrame.right + extraCropBound * 2;
                cropBounds.bottom = contentFrame.bottom + extraCropBound * 2;

                if (x > cropBounds.left && x < cropBounds.left + extraCropBound){
                    x = cropBounds.left + extraCropBound + 1;
                    cropTouching = true;
                }else if (x > cropBounds.right - extraCropBound && x < cropBounds.right)
                {
                    x = cropBounds.right - extraCropBound - 1;
                    cropTouching = true;
                }



                if (y > cropBounds.top && y < cropBounds.top + extraCropBound){
                    y = cropBounds.top + extraCropBound + 1;
                    cropTouching = true;
                }else if (y > cropBounds.bottom - extraCropBound && y < cropBounds.bottom){
                    y = cropBounds.bottom - extraCropBound - 1;
                    cropTouching = true;
                }

                ev.setLocation(x,y);
                break;
            case MotionEvent.ACTION_MOVE:

                // After a crop DOWN, moves are clamped to the same inner range, 271..769 in that
                // example, until UP.
                if (cropTouching){

                    if (x < cropBounds.left + extraCropBound){

                        x = cropBounds.left + extraCropBound + 1;
                    }else if (x > cropBounds.right - extraCropBound){

                        x = cropBounds.right - extraCropBound - 1;
                    }

                    if (y < (cropBounds.top + extraCropBound)){
                        y = cropBounds.top + extraCropBound + 1;
                    }else if (y > cropBounds.bottom - extraCropBound){
                        y = cropBounds.bottom - extraCropBound - 1;
                    }

                    ev.setLocation(x,y);
                }
                break;
            case MotionEvent.ACTION_UP:
                cropTouching = false;

                break;
        }

    }


    /**
     * Same edge-band adjustment as the crop case but with stretchBound, except that a touch
     * starting vertically inside contentFrame keeps its own y throughout and only x is pulled in.
     */
    private void handleStretchTouch(MotionEvent ev){

        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (y > contentFrame.top && y < contentFrame.bottom){
                    stretchInside = true;
                }else{
                    stretchInside = false;
                }

                stretchBounds.left = contentFrame.left;
                stretchBounds.top = contentFrame.top;
                stretchBounds.right = contentFrame.right + stretchBound * 2;
                stretchBounds.bottom = contentFrame.bottom + stretchBound * 2;

                if (x > stretchBounds.left && x < stretchBounds.left + stretchBound){
                    x = stretchBounds.left + stretchBound + 1;
                    stretchTouching = true;
                }else if (x > stretchBounds.right - stretchBound && x < stretchBounds.right)
                {
                    x = stretchBounds.right - stretchBound - 1;
                    stretchTouching = true;
                }

                if (y > stretchBounds.top && y < stretchBounds.top + stretchBound){
                    y = stretchBounds.top + stretchBound + 1;
                    stretchTouching = true;
                }else if (y > stretchBounds.bottom - stretchBound && y < stretchBounds.bottom){
                    y = stretchBounds.bottom - stretchBound - 1;
                    stretchTouching = true;
                }

                if (stretchInside){
                    y = ev.getY();
                }

                ev.setLocation(x,y);
                break;
            case MotionEvent.ACTION_MOVE:

                if (stretchTouching){

                    if (x < stretchBounds.left + stretchBound){

                        x = stretchBounds.left + stretchBound + 1;
                    }else if (x > stretchBounds.right - stretchBound){

                        x = stretchBounds.right - stretchBound - 1;
                    }

                    if (y < (stretchBounds.top + stretchBound)){
                        y = stretchBounds.top + stretchBound + 1;
                    }else if (y > stretchBounds.bottom - stretchBound){
                        y = stretchBounds.bottom - stretchBound - 1;
                    }

                    if (stretchInside){
                        y = ev.getY();
                    }
                    ev.setLocation(x,y);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Both flags are cleared on release so the next gesture starts unclamped.
                stretchTouching = false;
                stretchInside = false;
                break;
        }
    }



    /**
     * Lets a caller force or clear interception; the next DOWN clears it again.
     */
    public void setShouldIntercept(boolean shouldIntercept){
        intercepting = shouldIntercept;
    }


    /**
     * Rewrites the event into content coordinates before anything else, so the crop and stretch
     * clamps, the children and onTouchEvent all see content positions. The gesture bookkeeping
     * runs here rather than only in onTouchEvent so it also sees events headed for children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {



        float downToCurrentDist;
        ev.setLocation(toContentX(ev.getX()), toContentY(ev.getY()));


        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN){
            intercepting = false;
        }

        if (cropMode){

            handleCropTouch(ev);

        }else if (stretchMode){

            handleStretchTouch(ev);

        }


        // With zooming off, the coordinate rewrite and crop/stretch clamps still apply, but no
        // pan, pinch or click handling runs.
        if (!canZoom){
            return super.dispatchTouchEvent(ev);
        }



        switch (ev.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                moved = false;
                intercepting = false;

                downPoint.set(ev.getX(), ev.getY());

                onPointerDown(ev);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                // A second finger counts as a pinch only while the first is still within
                // clickSlop; once it has moved, this branch does not start interception.
                if (!moved){

                    intercepting = true;
                }

                if (intercepting){
                    onSecondPointerDown(ev);

                }

                break;
            case MotionEvent.ACTION_MOVE:

                if (!moved){
                    // Measured on raw screen positions, so the zoom level does not change the
                    // slop.
                    downToCurrentDist = MathUtils.distance(ev.getRawX(), ev.getRawY(), downRawX, downRawY);
                    if (downToCurrentDist > clickSlop){
                        moved = true;

                    }else{
                        ev.setLocation(downPoint.x, downPoint.y);  // reset current pos to down pos.
                    }
                }

                if (intercepting){
                    handleTouchMove(ev);
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:

                if (intercepting) {
                    onSecondPointerUp(ev);
                }
                break;
            case MotionEvent.ACTION_UP:

                if (intercepting)
                    onPointerUp(ev);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Returning true makes ViewGroup dispatch send ACTION_CANCEL to the child holding the touch
     * and route later events of the gesture to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (!intercepting)
            return false;
        else
            return true;
    }

    /**
     * Receives the gesture after interception, or from the start when no child took the DOWN;
     * returning true keeps the rest of the gesture coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!canZoom){
            return super.onTouchEvent(event);
        }

        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onSecondPointerDown(event);
                break;
            case MotionEvent.ACTION_UP:
                // The release of an intercepted gesture was handled in dispatchTouchEvent.
                if (!intercepting) {
                    onPointerUp(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event);
                break;
        }
        return true;
    }


    /**
     * Starts a gesture: resets the pointer index list, sets both the raw start and the drag
     * reference to the first pointer, and stops a running reset so it does not move the content
     * under the finger.
     */
    private void onPointerDown(MotionEvent ev){

        fillPointerIds(ev.getPointerCount());

        downRawX = ev.getRawX();
        downRawY = ev.getRawY();
        lastRawX = ev.getRawX();
        lastRawY = ev.getRawY();

        resetAnimator.cancel();

    }

    /**
     * Ends a gesture: snaps the content back via resetContentPosition, then reports a click when
     * the release lies less than clickSlop from the raw down position, e.g. 3 px away with a 16 px
     * slop.
     */
    private void onPointerUp(MotionEvent ev){


        removePointerId(ev.getActionIndex());


        resetContentPosition();

        double d = Math.sqrt(Math.pow(ev.getRawX() - downRawX, 2) + Math.pow(ev.getRawY() - downRawY, 2));

        if ( d  < clickSlop){

            if (verticalClickListener != null)
                verticalClickListener.onVerticalClick();

        }

    }

    /**
     * Refills the index list; only the second finger sets the pinch baseline, so a third finger
     * leaves the running pinch as it was.
     */
    private void onSecondPointerDown(MotionEvent ev){

        fillPointerIds(ev.getPointerCount());

        if (ev.getPointerCount() == 2){

            recordPinchState(ev);

        }
    }

    private void onSecondPointerUp(MotionEvent ev){

        removePointerId(ev.getActionIndex());

        // Three pointers before the lift means two remain; the baseline is re-taken from the two
        // indices left in pointerIds, which still address them in this event.
        if (ev.getPointerCount() == 3){

            recordPinchState(ev);
        }





        // getRawX is the first pointer's screen position. If the second pointer lifted, the first
        // stays and becomes the drag reference; if the first lifted, the second takes its place,
        // so its offset from the first is added. Lifting a later pointer leaves the reference
        // alone.
        if (ev.getActionIndex() <= 1){

            lastRawX = ev.getRawX();
            lastRawY = ev.getRawY();

            float xDiff = ev.getX(1) - ev.getX(0);
            float yDiff = ev.getY(1) - ev.getY(0);

            if (ev.getActionIndex() == 0){
                lastRawX += xDiff;
                lastRawY += yDiff;
            }

        }


        // After the lift the pointers are renumbered from 0, so the list is rebuilt for one fewer.
        fillPointerIds(ev.getPointerCount() - 1);
    }



    /**
     * Three or more pointers neither pan nor zoom.
     */
    private void handleTouchMove(MotionEvent ev){

        if (ev.getPointerCount() == 1){

            handleDrag(ev);

        }else if (ev.getPointerCount() == 2){

            handleZoom(ev);
        }
    }


    /**
     * Scales by the change in finger spread since the last step. From currentScale 1 with a last
     * distance of 200 and a new one of 300, currentScale becomes 1.5 and the factor 1.5 is posted;
     * from 14 with the same spread ratio it would reach 21, is clamped to 15, and only 15/14 is
     * applied.
     */
    private void handleZoom(MotionEvent ev){

        float dist = calculatePinchDistance(ev);

        pinchCenter.set(calculatePinchCenter(ev));

        // The event holds content coordinates: every pointer moved by the first one's offset
        // from the view's own. The centre takes that offset back, as the matrix change below
        // is made in the view's own coordinates.
        pointerPosition[0] = ev.getX();
        pointerPosition[1] = ev.getY();
        zoomMatrix.mapPoints(pointerPosition);
        pinchCenter.offset(pointerPosition[0] - ev.getX(), pointerPosition[1] - ev.getY());


        currentScale = currentScale * (dist/lastPinchDistance);


        if (currentScale > maxScale){
            currentScale = maxScale;
        }else if (currentScale < minScale){
            currentScale = minScale;
        }

        float scaleFactor = currentScale/previousScale;


        scaleContent(scaleFactor, pinchCenter);

        lastPinchDistance = dist;
        previousScale = currentScale;

    }


    /**
     * Pans by the raw screen movement since the last sample; raw positions ignore the rewritten
     * event location, and since the translation is posted after the scale, the content follows the
     * finger one to one at any zoom.
     */
    private void handleDrag(MotionEvent ev){

        float currentX = ev.getRawX();
        float currentY = ev.getRawY();

        float xOffset = currentX - lastRawX;
        float yOffset = currentY - lastRawY;

        translateContent(xOffset, yOffset);


        lastRawX = currentX;
        lastRawY = currentY;

    }


    /**
     * Stores the two-finger midpoint and spread as the baseline for the next zoom step.
     */
    private void recordPinchState(MotionEvent ev){

        pinchCenter.set(calculatePinchCenter(ev));

        lastPinchDistance = calculatePinchDistance(ev);

    }



    /**
     * Midpoint of the pointers at the first two indices in pointerIds; with any other count it
     * returns (0,0). A new PointF is made on each call.
     */
    private PointF calculatePinchCenter(MotionEvent ev){

        PointF point = new PointF();

        if (pointerIds.size() == 2){
            float p1x = ev.getX(pointerIds.get(0));
            float p1y = ev.getY(pointerIds.get(0));
            float p2x = ev.getX(pointerIds.get(1));
            float p2y  = ev.getY(pointerIds.get(1));

            point.x = (p1x + p2x)/2;
            point.y = (p2y + p1y)/2;
        }

        return point;
    }


    /**
     * Distance between those same two pointers, e.g. (100,100) and (400,500) give 500; 0 unless
     * exactly two are listed.
     */
    private float calculatePinchDistance(MotionEvent ev){

        float dist = 0;

        if (pointerIds.size() == 2){

            float xDiff = ev.getX(pointerIds.get(0)) - ev.getX(pointerIds.get(1));
            float yDiff = ev.getY(pointerIds.get(0)) - ev.getY(pointerIds.get(1));

            dist  = (float)Math.sqrt(xDiff*xDiff + yDiff*yDiff);

        }

        return dist;
    }

    /**
     * Rebuilds the list as 0..pointCount-1, matching the event's pointer indices.
     */
    private void fillPointerIds(int pointCount){
        pointerIds.clear();

        for (int i = 0; i < pointCount; i ++){
            pointerIds.add(i);
        }
    }


    /**
     * Removes the first entry equal to the lifted pointer's index; an index not in the list leaves
     * it unchanged.
     */
    private void removePointerId(int actionIndex){


        Iterator<Integer> iterator = pointerIds.listIterator();

        while (iterator.hasNext()){

            if (actionIndex == iterator.next()){
                iterator.remove();
                break;
            }
        }

    }

    /**
     * Works out one offset per axis: content narrower or shorter than the view is centred;
     * otherwise a gap at one edge is closed by moving that edge to the view's edge, left or top
     * checked first. With a 1000 px view, 500 px content and left at 400, dx = 250 - 400 = -150.
     */
    private void  resetContentPosition(){

        // The animator is reused, so a running one must stop before its offsets and counters are
        // reset.
        if (resetAnimator.isRunning()){

            resetAnimator.cancel();
        }

        resetDx = 0;
        resetDy = 0;

        animatedX = 0;
        animatedY = 0;

        if (contentFrame.width() < viewFrame.width()){

            resetDx = (viewFrame.width() - contentFrame.width())/2 - contentFrame.left;

        }else{

            if (contentFrame.left > viewFrame.left){
                resetDx = -contentFrame.left + viewFrame.left;
            }else if (contentFrame.right < viewFrame.right){

                resetDx = viewFrame.right - contentFrame.right;
            }
        }


        if (contentFrame.height() < viewFrame.height()){
            resetDy = (viewFrame.height() - contentFrame.height())/2 - contentFrame.top;
        }else{

            if (contentFrame.top > viewFrame.top){
                resetDy = -contentFrame.top + viewFrame.top;
            }else if (contentFrame.bottom < viewFrame.bottom){

                resetDy = viewFrame.bottom - contentFrame.bottom;
            }
        }





        resetAnimator.setObjectValues(new Offset(0, 0), new Offset(resetDx, resetDy));
        resetAnimator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {


                Offset startOffset = (Offset) startValue;
                Offset endOffset = (Offset)endValue;

                // Each step is truncated toward zero to whole pixels, so the last step applies the
                // integer part of the offset, e.g. -150 for -150.6.
                float offsetX = startOffset.offsetX + (int)((endOffset.offsetX - startOffset.offsetX)*fraction);

                float offsetY = startOffset.offsetY + (int)((endOffset.offsetY - startOffset.offsetY)*fraction);


                return new Offset(offsetX, offsetY);
            }
        });
        resetAnimator.start();

    }




    /**
     * Scales about the pinch centre in view coordinates, or about the origin when it is null.
     * Posting the step after zoomMatrix and mapping both frames with that same step keeps them in
     * step with the matrix.
     */
    private void scaleContent(float scale, PointF pinchCenter){

        if (null == pinchCenter){

            tempMatrix.setScale(scale, scale);
        }else{
            tempMatrix.setScale(scale, scale, pinchCenter.x, pinchCenter.y);
        }

        tempMatrix.mapRect(contentFrame);
        tempMatrix.mapRect(viewBounds);

        zoomMatrix.postConcat(tempMatrix);
        invalidate();

        onScaleApplied(this);


    }

    private void onScaleApplied(ViewGroup viewGroup){



    }

    /**
     * Same as scaleContent but for a translation in view pixels.
     */
    private void translateContent(float xOffset, float yOffset){

        tempMatrix.setTranslate(xOffset, yOffset);


        tempMatrix.mapRect(contentFrame);
        tempMatrix.mapRect(viewBounds);

        zoomMatrix.postConcat(tempMatrix);
        invalidate();

    }


    /**
     * Horizontal translation of zoomMatrix in view pixels.
     */
    public float getZoomTransX(){

        if (zoomMatrix != null){

            float [] values = new float[9];

            zoomMatrix.getValues(values);


            return values[Matrix.MTRANS_X];

        }else{

            return 0;
        }
    }


    /**
     * Starting from 0, setZoomTransX(50) pans 50 px and a later setZoomTransX(80) pans a further
     * 30; pans made by touch are not counted.
     */
    public void setZoomTransX(float transX){

        translateContent(transX - zoomTransXValue, 0);

        zoomTransXValue = transX;
    }

    public float getZoomTransY(){

        if (zoomMatrix != null){

            float [] values = new float[9];

            zoomMatrix.getValues(values);


            return values[Matrix.MTRANS_Y];

        }else{

            return 0;
        }
    }

    public void setZoomTransY(float transY){

        translateContent(0, transY - zoomTransYValue);

        zoomTransYValue = transY;
    }


    /**
     * Scale factor of zoomMatrix; the pinch scales x and y alike, so the x entry stands for both.
     */
    public float getZoomScale(){

        if (zoomMatrix != null){

            float [] values = new float[9];

            zoomMatrix.getValues(values);


            return values[Matrix.MSCALE_X];

        }else{

            return 0;
        }
    }


    /**
     * Values of 0 or less are ignored. The new ratio takes effect on the next layout pass, which
     * rebuilds the frames for it.
     */
    public void setContentFrameRatio(float contentFrameRatio){

        if (contentFrameRatio <= 0) return ;

        contentRatio = contentFrameRatio;


        ratioPending = true;

        requestLayout();


    }

    /**
     * The rect returned is the field itself and is overwritten by the next recompute.
     */
    public RectF getContentRatioFrame(){


        // The frames are rebuilt from the current size; contentFrame then takes the zoom and pan
        // back from the matrix.
        computeContentRatio(getActualWidth(), getActualHeight());
        zoomMatrix.mapRect(contentFrame);



        return contentRatioFrame;
    }

    /**
     * Returns where the content is drawn in view coordinates: the zoom-1 letterbox rect mapped
     * through the current matrix. The same field is returned on each call.
     */
    public RectF getContentFrame(){


        computeContentRatio(getActualWidth(), getActualHeight());
        zoomMatrix.mapRect(contentFrame);

        return contentFrame;
    }

    /**
     * Width inside the padding, which is the area the content is fitted into.
     */
    public int getActualWidth(){
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    public int getActualHeight(){
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    public void setCanZoom(boolean value){
        canZoom = value;
    }

    public void setCropMode(boolean value){

        cropMode = value;
    }

    public void setStretchMode(boolean value){

        stretchMode = value;
    }

    public void setExtraCropBound(float value){

        extraCropBound = value;
    }


    /**
     * Accumulated pinch scale, clamped to 1..15 at each zoom step; unlike getZoomScale it is read
     * from the tracked value, not the matrix.
     */
    public float getCurrentScale(){

        return currentScale;
    }

    public void setOnVerticalClickListener(OnVerticalClickListener verticalClickListener){

        this.verticalClickListener = verticalClickListener;
    }

    /**
     * Called from onPointerUp when a release lies less than clickSlop from its down position.
     */
    public interface OnVerticalClickListener{
        void onVerticalClick();
    }






    /**
     * Separate scratch arrays for the x and y inversions.
     */
    private float [] inverseXValues = new float[9];
    private float [] inverseYValues = new float[9];
    /**
     * Returns the live matrix, not a copy; changes to it alter both drawing and touch mapping.
     */
    public Matrix getCurerntMatrix(){
        return zoomMatrix;
    }


    /**
     * Inverts the scale-and-translate matrix for x as (x - translation) / scale; at scale 2 with
     * translation -300, a view x of 100 maps to content x 200.
     */
    public float toContentX(float screenX){

        Matrix matrix = getCurerntMatrix();

        matrix.getValues(inverseXValues);
        return (screenX - inverseXValues[Matrix.MTRANS_X])/inverseXValues[Matrix.MSCALE_X];
    }


    /**
     * Same inversion on the y axis.
     */
    public float toContentY(float screenY){
        Matrix matrix = getCurerntMatrix();
        matrix.getValues(inverseYValues);
        return (screenY - inverseYValues[Matrix.MTRANS_Y])/inverseYValues[Matrix.MSCALE_Y];
    }



}
