/*
 * Clips its children to rounded corners, each corner with its own radius read once from XML
 * attributes. dispatchDraw renders the children into an offscreen layer, erases the region outside
 * each corner's arc with an erasing paint, and then restores the layer so the result is drawn onto
 * the window. A corner whose radius is zero or below stays square.
 */
package com.lorrelio.sniper.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lorrelio.sniper.R;

public class RoundAngleFrameLayout extends FrameLayout {

	public RoundAngleFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundAngleFrameLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// With no attributes every radius stays 0, so nothing is cut, but both paints are still
		// created.
		if (null != attrs) {
			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.RoundAngleFrameLayout);
			// The single radius is the fallback for any corner whose own radius is not
			// set; with neither set a corner stays square.
			float radius = ta.getDimension(R.styleable.RoundAngleFrameLayout_radius, 0);
			topLeftRadius = ta.getDimension(R.styleable.RoundAngleFrameLayout_topLeftRadius, radius);
			topRightRadius = ta.getDimension(R.styleable.RoundAngleFrameLayout_topRightRadius, radius);
			bottomLeftRadius = ta.getDimension(R.styleable.RoundAngleFrameLayout_bottomLeftRadius, radius);
			bottomRightRadius = ta.getDimension(R.styleable.RoundAngleFrameLayout_bottomRightRadius, radius);
			ta.recycle();
		}
		cornerPaint = new Paint();
		// Under DST_OUT only the source alpha counts, so any opaque colour erases fully;
		// anti-aliasing gives the arc a partly erased soft edge.
		cornerPaint.setColor(Color.WHITE);
		cornerPaint.setAntiAlias(true);
		cornerPaint.setStyle(Paint.Style.FILL);
		// DST_OUT removes the drawn corner shapes from the layer
		cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		layerPaint = new Paint();
		// With no transfer mode, the layer is blended normally when restore draws it back.
		layerPaint.setXfermode(null);
	}

	private float topLeftRadius;
	private float topRightRadius;
	private float bottomLeftRadius;
	private float bottomRightRadius;

	private Paint layerPaint;
	private Paint cornerPaint;

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The layer limits the erase to pixels drawn by the children; without it DST_OUT would
		// also clear what the parent drew underneath.
		canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()),
				layerPaint, Canvas.ALL_SAVE_FLAG);
		super.dispatchDraw(canvas);
		// Corners are erased after the children are drawn, since erasing first would leave nothing
		// to remove.
		drawTopLeftCorner(canvas);
		drawTopRightCorner(canvas);
		drawBottomLeftCorner(canvas);
		drawBottomRightCorner(canvas);
		canvas.restore();
	}

	private void drawTopLeftCorner(Canvas canvas) {
		if (topLeftRadius <= 0) {
			return;
		}
		// For radius 20 the path runs from (0,20) to (0,0) to (20,0), then arcs in oval
		// (0,0,40,40) from its top point back to its left point. This encloses the sliver between
		// the square corner and the curve.
		Path path = new Path();
		path.moveTo(0, topLeftRadius);
		path.lineTo(0, 0);
		path.lineTo(topLeftRadius, 0);
		path.arcTo(new RectF(0, 0, topLeftRadius * 2, topLeftRadius * 2), -90,
				-90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}

	private void drawTopRightCorner(Canvas canvas) {
		if (topRightRadius <= 0) {
			return;
		}
		int width = getWidth();
		Path path = new Path();
		// This is the same shape mirrored: from (width-r,0) to the corner and down to (width,r),
		// then the arc runs from angle 0 counter-clockwise back to the top point.
		path.moveTo(width - topRightRadius, 0);
		path.lineTo(width, 0);
		path.lineTo(width, topRightRadius);
		path.arcTo(new RectF(width - topRightRadius * 2, 0, width,
				topRightRadius * 2), 0, -90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}

	private void drawBottomLeftCorner(Canvas canvas) {
		if (bottomLeftRadius <= 0) {
			return;
		}
		int height = getHeight();
		Path path = new Path();
		// The arc here runs clockwise from the bottom point (r, height) at 90 degrees to the left
		// point (0, height-r) at 180 degrees.
		path.moveTo(0, height - bottomLeftRadius);
		path.lineTo(0, height);
		path.lineTo(bottomLeftRadius, height);
		path.arcTo(new RectF(0, height - bottomLeftRadius * 2, bottomLeftRadius
				* 2, height), 90, 90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}

	private void drawBottomRightCorner(Canvas canvas) {
		if (bottomRightRadius <= 0) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		Path path = new Path();
		// The arc runs clockwise from the right point (width, height-r) at angle 0 to the bottom
		// point (width-r, height).
		path.moveTo(width - bottomRightRadius, height);
		path.lineTo(width, height);
		path.lineTo(width, height - bottomRightRadius);
		path.arcTo(new RectF(width - bottomRightRadius * 2, height
				- bottomRightRadius * 2, width, height), 0, 90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}
}
