/*
 * Draws a two-thumb range selector whose smallest span depends on a video duration: a white frame,
 * dimmed areas outside the selection and two draggable handles. onMeasure fixes the width and
 * derives minGap from the duration. onSizeChanged then builds the thumbs and tick marks and places
 * the thumbs by tick index. Touch events drag one thumb at a time, relative to where the finger
 * went down, clamped to the view edges and to minGap from the other thumb. The listener gets index
 * changes on resize or tick-count changes, and pixel positions once after layout and on each drag
 * step.
 */
package com.lorrelio.sniper.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lorrelio.sniper.R;

public class RangeBar extends View {
	/**
	 * Number of tick positions; thumbs sit at indices 0 to tickCount - 1, evenly spaced along the
	 * bar.
	 */
	private int tickCount = 3;
	private float tickHeight = 24f;
	private float barWeight = 2f;
	private int barColor = 0xFFCCCCCC;
	private float connectingLineWeight = 4f;
	private int connectingLineColor = 0xFF33b5e5;
	private int thumbImageNormal = R.drawable.video_handle_left;
	private int thumbImagePressed = R.drawable.video_handle_left;
	/**
	 * Passed unchanged to ThumbDrawable; -1 is also the default when no radius attribute is given.
	 */
	private float thumbRadius = -1;
	private int thumbColorNormal = 0xFFffffff;
	private int thumbColorPressed = 0xFFffffff;
	private Paint barPaint,maskPaint;
	/**
	 * True until the first thumb press; while it is true, setTickCount moves the thumbs back to
	 * the two ends.
	 */
	private boolean initialPlacement = true;
	/** 两个滑块之间的最小间距 */
    private float minGap;
    private OnRangeBarChangeListener listener;
    private int defaultWidth = 500;
    private int defaultHeight = 100;
    private int measuredWidth,measuredHeight;
    private ThumbDrawable leftThumb;
    private ThumbDrawable rightThumb;
    private RangeTicks tickMarks;
    private ScaleLine connectingLine;
    private int leftIndex = 0;
    /**
     * Evaluated once from the field default, so with tickCount 3 the right thumb starts at index
     * 2.
     */
    private int rightIndex = tickCount - 1;
    /** 动作按下的时候左边滑块的x坐标 */
    private float touchStartLeft;
    /** 动作按下的时候右边滑块的x坐标 */
    private float touchStartRight;
    /** 动作按下的时候手指的x坐标*/
    private float touchStartX;
	// flag used to determine whether or not the listener should begin
	// listening
	private boolean listenerPending = true;
	
	public int getmTickCount() {
		return tickCount;
	}

	/**
	 * Unlike setTickCount, stores the count without validation and without rebuilding ticks or
	 * thumbs.
	 */
	public void setmTickCount(int mTickCount) {
		this.tickCount = mTickCount;
	}

	/** 视频时长 */
	private float videoDuration;
	
	/**
	 * Takes effect at once only if the view has been measured; otherwise onMeasure applies it
	 * later.
	 */
	public void setVideoDuration(float videoDuration) {
		this.videoDuration = videoDuration;
		updateMinGap();
	}

	/**
	 * 根据当前的视频时间更新所占的比例
	 */
	private void updateMinGap(){
		// Until the view is measured and a duration is set, minGap keeps its previous value.
		if(measuredWidth != 0 && videoDuration != 0){
			if(videoDuration > 5000){
				// Integer division comes first: a width of 1001 gives 1001 / 5 = 200, and times 2
				// that is 400.
				minGap = measuredWidth / 5 * 2;
			} else {
				// Shorter videos get a wider gap: width 1000 with duration 4000 gives 500, with
				// 2000 the full 1000, and below 2000 more than the width.
				minGap = measuredWidth * (2000 / videoDuration);
			}
		}
	}
	
	/**
	 * {边的距离，垂直方向中点，线的长度，刻度数，刻度高，线宽，线的背景颜色}
	 */
	private void rebuildTicks(){
		// Uses the current view size, with the left thumb's half width as margin, which is 0 if no
		// thumbs exist yet.
		tickMarks = new RangeTicks(
				getContext(), getMarginLeft(), getYPos(),
				getBarLength(), tickCount, tickHeight, barWeight,
				barColor);
		invalidate();
	}
	
	private void rebuildConnectingLine() {
		connectingLine = new ScaleLine(
				getContext(), getYPos(), connectingLineWeight,
				connectingLineColor);
		invalidate();
	}

	private void rebuildThumbs() {
		Context ctx = getContext();
		float yPos =  getYPos();
		
		leftThumb = new ThumbDrawable(ctx, yPos, thumbColorNormal,
				thumbColorPressed, thumbRadius, thumbImageNormal,
				thumbImagePressed);
		rightThumb = new ThumbDrawable(ctx, yPos, thumbColorNormal,
				thumbColorPressed, thumbRadius, thumbImageNormal,
				thumbImagePressed);
		float left = getMarginLeft();
		float barLength = getBarLength();
		// Thumb centres sit at index / (tickCount - 1) of the bar, past the margin: with width
		// 500, half width 20 and three ticks, index 1 gives 20 + 460 * 0.5 = 250.
		leftThumb.setX(leftIndex / (float) (tickCount - 1) * barLength + left);
		rightThumb.setX(left + barLength * (rightIndex / (float) (tickCount - 1)));
		invalidate();
	}
	
	/**
	 * Half a thumb width on each side keeps a thumb centred at either end of the bar fully inside
	 * the view.
	 */
	private float getMarginLeft() {
		return leftThumb != null ? leftThumb.getHalfWidth() : 0;
	}

	/**
	 * 控件垂直方向的中点
	 */
	private float getYPos() {
		return getHeight() / 2f;
	}

	private float getBarLength() {
		return getWidth() - 2 * getMarginLeft();
	}

	private boolean isIndexOutOfRange(int leftThumbIndex, int rightThumbIndex) {
		return leftThumbIndex < 0 || leftThumbIndex >= tickCount
				|| rightThumbIndex < 0 || rightThumbIndex >= tickCount;
	}

	private boolean isValidTickCount(int tickCount) {
		return tickCount > 1;
	}

	public RangeBar(Context context) {
		super(context);
		// With no attributes every value takes its default, and the paints are made.
		initAttributes(context, null);
	}

	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public RangeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Used when the parent gives no bound (UNSPECIFIED).
		int width = defaultWidth;
		int height = defaultHeight;
		
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY
				|| widthMode == MeasureSpec.AT_MOST) {
			// AT_MOST takes the whole offered width, while height is capped at the default 100.
			width = widthSize;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(defaultHeight, heightSize); 
		}
		
		measuredWidth = width;
		measuredHeight = height;
		// minGap starts at the full width, and updateMinGap only narrows it once a duration is
		// known.
		minGap = measuredWidth;
		setMeasuredDimension(width, height);
		updateMinGap();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Every size change rebuilds thumbs and ticks from scratch and places the thumbs back at
		// their stored indices.
		super.onSizeChanged(w, h, oldw, oldh);
		//滑块的放在在上下方向的高度中间
		final float y = h / 2f;
		
		Context ctx = getContext();
		/**初始化左右滑块*/
		leftThumb = new ThumbDrawable(ctx, y, thumbColorNormal,
				thumbColorPressed, thumbRadius, thumbImageNormal,
				thumbImagePressed);
		rightThumb = new ThumbDrawable(ctx, y, thumbColorNormal,
				thumbColorPressed, thumbRadius, thumbImageNormal,
				thumbImagePressed);
		/**滑块最左侧的点的x坐标位置*/
		float left = leftThumb.getHalfWidth();
		/**滑块最右侧的点的x坐标位置*/
		float right = w - left;
		/**底部线条总长度*/
		float barLength = right - left;
		
		tickMarks = new RangeTicks(ctx, left, y, barLength, tickCount,
				tickHeight, barWeight, barColor);// 设置背景条刻度尺长度和位置
		leftThumb.setX(leftIndex / (float) (tickCount - 1) * barLength + left);
		rightThumb.setX(rightIndex / (float) (tickCount - 1) * barLength + left);

		// Snaps each thumb to the tick index that tickMarks computes for it; the listener hears
		// only if the result differs from the stored indices.
		int newLeftIndex = tickMarks.indexFor(leftThumb);
		int newRightIndex = tickMarks.indexFor(rightThumb);
		if (newLeftIndex != leftIndex || newRightIndex != rightIndex) {
			leftIndex = newLeftIndex;
			rightIndex = newRightIndex;
			if (listener != null)
				listener.onIndexesChanged(this, leftIndex, rightIndex);
		}
		connectingLine = new ScaleLine(ctx, y,
				connectingLineWeight, connectingLineColor);
		// Reports the starting positions once, now that the thumbs have a half width.
		notifyListener();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Relies on the thumbs created in onSizeChanged. The masks cover from the view's left edge
		// to the left thumb's left edge, and from the right thumb's right edge to the view's right
		// edge.
		super.onDraw(canvas);
		//画白色边框
		canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), barPaint);
		//左侧滑块左边未选中区域的半透明遮罩
		canvas.drawRect(0, 0, leftThumb.getX() - leftThumb.getHalfWidth(), getMeasuredHeight(), maskPaint);
		//右侧滑块右边未选中区域的半透明遮罩
		canvas.drawRect(rightThumb.getX() + rightThumb.getHalfWidth(), 0, getMeasuredWidth(), getMeasuredHeight(), maskPaint);
		leftThumb.draw(canvas);
		rightThumb.draw(canvas);
	}

	/**
	 * 判断是否按在滑块附近，否则不处理
	 */
	private boolean isTouchOnThumb(MotionEvent event){
		float x = event.getX();
		// The accepted band is lopsided: with half width 10 and a thumb at 100, x must lie between
		// 80 and 130.
		return leftThumb.getX() - leftThumb.getHalfWidth() * 2 < x && leftThumb.getX() + leftThumb.getHalfWidth() * 3 > x || 
			rightThumb.getX() - rightThumb.getHalfWidth() * 2 < x && rightThumb.getX() + rightThumb.getHalfWidth() * 3 > x;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean anyThumbActive = false;
		if (isEnabled()) {
			switch (event.getAction()) {
			// Returning false for a DOWN away from the thumbs tells Android not to send the rest
			// of this gesture here.
			case MotionEvent.ACTION_DOWN:
				if(isTouchOnThumb(event)){
					// The start positions are saved so each MOVE places a thumb by the finger's
					// offset from where it first went down, not by the raw x.
					touchStartX = event.getX();
					touchStartLeft = leftThumb.getX();
					touchStartRight = rightThumb.getX();
					anyThumbActive = true;
					selectThumbAt(event.getX(), event.getY());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				moveThumb(event.getX());
				// Stops a scrolling parent from taking over the drag once movement begins.
				getParent().requestDisallowInterceptTouchEvent(true);
				anyThumbActive = true;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				getParent().requestDisallowInterceptTouchEvent(false);
				releaseActiveThumb();
				anyThumbActive = true;
				break;
			}
		}
		return anyThumbActive;
	}
	
	public void setOnRangeBarChangeListener(OnRangeBarChangeListener l) {
		listener = l;
		notifyListener();
	}
	
	/**
	 * Runs at most once per view: listenerPending is cleared on the first report, and after that
	 * positions come only from drags.
	 */
	private void notifyListener(){
		if (listenerPending && listener != null && leftThumb != null
				&& rightThumb != null && leftThumb.getHalfWidth() != 0) {
			listenerPending = false;
			
			float left = leftThumb.getX() - leftThumb.getHalfWidth();
			// right is the width from the left thumb's left edge to the right thumb's right edge:
			// thumbs at 100 and 400 with half width 10 give left 90 and right 320.
			float right = rightThumb.getX() - leftThumb.getX() + leftThumb.getHalfWidth() + rightThumb.getHalfWidth();
			listener.onPositionsChanged(left, right);
		}
	}
	
	/**
	 * 设置共分多少等分
	 */
	public void setTickCount(int tickCount) {
		// With fewer than two ticks, tickCount - 1 would be zero in the thumb placement division.
		if (!isValidTickCount(tickCount)) {
			Log.e("RangeBar",
					"tickCount less than 2; invalid tickCount.");
			throw new IllegalArgumentException(
					"tickCount less than 2; invalid tickCount.");
		}
		this.tickCount = tickCount;
		// Before any press, the thumbs reset to the two ends; after a press, their indices are
		// kept unless the new count puts them out of range.
		if (initialPlacement) {
			leftIndex = 0;
			rightIndex = this.tickCount - 1;
			if (listener != null)
				listener.onIndexesChanged(this, leftIndex, rightIndex);
		}
		
		if (isIndexOutOfRange(leftIndex, rightIndex)) {
			leftIndex = 0;
			rightIndex = this.tickCount - 1;
			if (listener != null)
				listener.onIndexesChanged(this, leftIndex, rightIndex);
		}
		rebuildTicks();
		rebuildThumbs();
	}

	/**
	 * Each appearance setter stores its value and rebuilds only the piece that uses it, which then
	 * asks for a redraw.
	 */
	public void setTickHeight(float tickHeight) {
		this.tickHeight = tickHeight;
		rebuildTicks();
	}

	public void setBarWeight(float barWeight) {
		this.barWeight = barWeight;
		rebuildTicks();
	}

	public void setBarColor(int barColor) {
		this.barColor = barColor;
		rebuildTicks();
	}

	public void setConnectingLineWeight(float connectingLineWeight) {
		this.connectingLineWeight = connectingLineWeight;
		rebuildConnectingLine();
	}

	public void setConnectingLineColor(int connectingLineColor) {
		this.connectingLineColor = connectingLineColor;
		rebuildConnectingLine();
	}

	/**
	 * Thumbs are rebuilt at their stored indices, which drags never update, so a dragged thumb
	 * jumps back to its index position.
	 */
	public void setThumbRadius(float thumbRadius) {
		this.thumbRadius = thumbRadius;
		rebuildThumbs();
	}

	public void setThumbImageNormal(int thumbImageNormal) {
		this.thumbImageNormal = thumbImageNormal;
		rebuildThumbs();
	}

	public void setThumbImagePressed(int thumbImagePressed) {
		this.thumbImagePressed = thumbImagePressed;
		rebuildThumbs();
	}

	public void setThumbColorNormal(int thumbColorNormal) {
		this.thumbColorNormal = thumbColorNormal;
		rebuildThumbs();
	}

	public void setThumbColorPressed(int thumbColorPressed) {
		this.thumbColorPressed = thumbColorPressed;
		rebuildThumbs();
	}

	public int getLeftIndex() {
		return leftIndex;
	}

	public int getRightIndex() {
		return rightIndex;
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		// With null attrs, every value falls back to the defaults given below.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RangeBar, 0, 0);
		try {
			Integer tickCount = a.getInteger(
					R.styleable.RangeBar_mrb_tickCount, 3); 
			// An invalid count from XML is logged, and the current count stays.
			if (isValidTickCount(tickCount)) {
				this.tickCount = tickCount;
				leftIndex = 0; 
				rightIndex = this.tickCount - 1;
				if (listener != null)
					listener.onIndexesChanged(this, leftIndex, rightIndex);
			} else {
				Log.e("RangeBar",
						"tickCount less than 2; invalid tickCount. XML input ignored.");
			}

			tickHeight = a.getDimension(R.styleable.RangeBar_mrb_tickHeight,
					24f);
			barWeight = a.getDimension(R.styleable.RangeBar_mrb_barWeight, 2f);
			barColor = a.getColor(R.styleable.RangeBar_mrb_barColor,
					0xFFCCCCCC);
			connectingLineWeight = a.getDimension(
					R.styleable.RangeBar_mrb_connectingLineWeight, 4f);
			connectingLineColor = a.getColor(
					R.styleable.RangeBar_mrb_connectingLineColor, 0xFF33b5e5);
			thumbRadius = a.getDimension(R.styleable.RangeBar_mrb_thumbRadius,
					-1);
			thumbImageNormal = a.getResourceId(
					R.styleable.RangeBar_mrb_thumbImageNormal, R.drawable.video_handle_left);
			thumbImagePressed = a.getResourceId(
					R.styleable.RangeBar_mrb_thumbImagePressed, R.drawable.video_handle_left);
			thumbColorNormal = a.getColor(
					R.styleable.RangeBar_mrb_thumbColorNormal, 0xFFffffff);
			thumbColorPressed = a.getColor(
					R.styleable.RangeBar_mrb_thumbColorPressed, 0xFFffffff);
		} finally {
			// Recycled in finally so the TypedArray is returned even if reading an attribute
			// throws.
			a.recycle();
		}

		/**初始化画笔，画边框*/
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setStrokeJoin(Paint.Join.MITER);
        // The 20-pixel stroke is centred on the view's bounds, so only its inner half shows as the
        // white frame.
        barPaint.setStrokeWidth(20f);
        barPaint.setARGB(255, 255, 255, 255);
        barPaint.setStrokeCap(Paint.Cap.SQUARE);
        barPaint.setStyle(Paint.Style.STROKE);
        
        maskPaint = new Paint();
        // Black at alpha 100 of 255 dims the unselected areas.
        maskPaint.setARGB(100, 0, 0, 0);
        maskPaint.setStrokeCap(Paint.Cap.SQUARE);
        maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

	

	/**
	 * 选中其中一个滑块
	 */
	private void selectThumbAt(float x, float y) {
		// The left thumb is checked first, so where both hit areas overlap, the left one is
		// picked.
		if(!leftThumb.isSelected() && leftThumb.isHit(x, y)){
			pressThumb(leftThumb);
		} else if(!leftThumb.isSelected() && rightThumb.isHit(x, y)){
			pressThumb(rightThumb);
		}
	}

	private void releaseActiveThumb() {
		// Only one thumb is released, the left first, matching the one-at-a-time selection.
		if(leftThumb.isSelected()){
			releaseThumb(leftThumb);
		} else if(rightThumb.isSelected()){
			releaseThumb(rightThumb);
		}
	}

	/**
	 * 拖动事件的触发函数，处理左侧和右侧拖动
	 */
	private void moveThumb(float x) {
		// Both clamps use the positions saved at DOWN, which stay valid because only one thumb
		// moves during a gesture.
		float moveOffset = x - touchStartX;
		//如果拖动的是左
		if(leftThumb.isSelected()){
			// The left thumb stays at least minGap away from the right thumb, edge to edge. With
			// half width 10, right at 400 and minGap 200, left stops at 180, so the edges are 190
			// and 390.
			if(touchStartLeft + moveOffset < leftThumb.getHalfWidth()){
				//已经到左侧头
				leftThumb.setX(leftThumb.getHalfWidth());
			} else if(touchStartLeft + moveOffset > touchStartRight - minGap - 2 * leftThumb.getHalfWidth()){
				//已经到了右侧头
				leftThumb.setX(touchStartRight - minGap - 2 * leftThumb.getHalfWidth());
			} else {
				//正常拖动
				leftThumb.setX(touchStartLeft + moveOffset);
			}
		} else if(rightThumb.isSelected()){
			// This mirrors the left case: with left at 100, half width 10 and minGap 200, the
			// lowest right position is 320, giving edges 110 and 310.
			if(touchStartRight + moveOffset > measuredWidth - rightThumb.getHalfWidth()){
				//已经到右侧头
				rightThumb.setX(measuredWidth - rightThumb.getHalfWidth());
			} else if(touchStartRight + moveOffset < touchStartLeft + minGap + 2 * leftThumb.getHalfWidth()){
				//已经到了左侧头
				rightThumb.setX(touchStartLeft + minGap + 2 * leftThumb.getHalfWidth());
			} else {
				//正常拖动
				rightThumb.setX(touchStartRight + moveOffset);
			}
		}
		// Positions are reported on every MOVE, even when no thumb is selected and nothing moved.
		if(listener != null){
			float left = leftThumb.getX() - leftThumb.getHalfWidth();
			float right = rightThumb.getX() - leftThumb.getX() + leftThumb.getHalfWidth() + rightThumb.getHalfWidth();
			listener.onPositionsChanged(left, right);
		}
		invalidate();
	}
	
	private void pressThumb(ThumbDrawable baseThumb) {
		if (initialPlacement) {
			// Once this flag is cleared, setTickCount keeps any thumb indices that are still in
			// range.
			initialPlacement = false;
		}
		baseThumb.select();
		invalidate();
	}

	private void releaseThumb(ThumbDrawable baseThumb) {
		baseThumb.deselect();
		invalidate();
	}

	
	
	/**
	 * onIndexesChanged comes from setTickCount and onSizeChanged; onPositionsChanged comes from
	 * the one-time report after layout and from each drag step.
	 */
	public static interface OnRangeBarChangeListener {
		public void onIndexesChanged(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
		/**
		 * @param left 两个滑块中左边滑块的距离左侧的距离
		 * @param right 从左边滑块左侧到右边滑块右侧的宽度
		 */
		public void onPositionsChanged(float left, float right);
	}

}
