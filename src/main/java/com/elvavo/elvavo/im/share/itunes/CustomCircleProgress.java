/*
 * Draws a filled pie wedge that grows clockwise from the top as elapsed seconds are reported. The
 * bounds come from the view's padding and size and are recomputed on attach and on every size
 * change, while the paint is set up once on attach. incrementProgress turns seconds into degrees
 * and posts a message whose handler asks for the redraw, and resetCount empties the wedge.
 */
package com.elvavo.elvavo.im.share.itunes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class CustomCircleProgress extends View {
	private int paddingTop = 5;
	private int paddingBottom = 5;
	private int paddingLeft = 5;
	private int paddingRight = 5;
	private RectF rectBounds = new RectF();
	private Paint paint = new Paint();
	private boolean useCenters;
	private int progress = 0;

	public CustomCircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The bounds read the view's actual width and height, which are known only after layout;
		// onSizeChanged recomputes them whenever the size changes.
		setupBounds();
		setupPaints();

		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setupBounds();
		invalidate();
	}

	private void setupPaints() {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x88339BB9);
		useCenters = true;
	}

	private void setupBounds() {

		// Reads the view's real padding, which replaces the initial 5 px values, so the wedge
		// fills the content area.
		paddingTop = getPaddingTop();
		paddingBottom = getPaddingBottom();
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		// Define circle shape rectangle
		rectBounds = new RectF(paddingLeft, paddingTop, getWidth()
				- paddingRight, getHeight() - paddingBottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// progress is used directly as the sweep in degrees, and useCenters set to true joins the
		// arc to the center, which gives a pie slice rather than a ring.
		canvas.drawArc(rectBounds, -90, progress, useCenters, paint);
	}

	public void resetCount() {
		progress = 0;
		invalidate();
	}

	public void incrementProgress(double sec) {

		// Each second is 12 degrees, so 15 seconds gives 180 and 30 seconds gives a full 360; the
		// new value replaces the previous progress rather than adding to it.
		progress = (int) (sec * 12);
		spinHandler.sendEmptyMessage(0);
	}

	private Handler spinHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
			// A value past 360, which means more than 30 seconds, is capped here.
			if (progress > 360)
				progress = 360;

		}
	};

}
