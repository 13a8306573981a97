/*
 * Accumulates every touch stroke into one Path, redrawn whole on each invalidate, at a fixed pixel
 * size set by the constructor.
 */
package com.me.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature canvas: strokes drawn by touch, in a view of the given width and height. The
 * signature screens save it by drawing the view into a bitmap.
 */
public class DrawingView extends View {
	private int width;
	private int height;
	private Path path = new Path();
	private Paint paint = new Paint();

	public DrawingView(Context context, AttributeSet attrs, int width, int height) {
		super(context, attrs);
		this.width = width;
		this.height = height;
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(4);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, so the view is always exactly width by height
		// pixels, whatever the layout asks.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A stroke starts where the finger goes down and follows it until it lifts.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// moveTo begins a new sub-path, so earlier strokes stay in the path and are not joined
			// to the new one.
			path.moveTo(event.getX(), event.getY());
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			path.lineTo(event.getX(), event.getY());
		} else {
			// Up and cancel add nothing; returning true for the down event is what brings the move
			// events here.
			return false;
		}
		invalidate();
		return true;
	}
}
