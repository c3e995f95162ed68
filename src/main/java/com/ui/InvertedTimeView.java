/*
 * Draws a countdown ring: a stroked circle with a filled wedge that sweeps clockwise from twelve
 * o'clock at one full turn per second. Time is measured from the last setCenterPosition call,
 * which places the circle and starts the timer. onDraw recomputes the sweep from elapsed
 * wall-clock time and invalidates itself each frame until the sweep passes 360 degrees. At that
 * point it stops redrawing and notifies the finish listener.
 */
package com.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import milero.activity.R;

public class InvertedTimeView extends View {

	private float px, py;

	/**
	 * Circle radius in pixels, also the half-size of the arc's bounding square.
	 */
	private int raduis = 185;

	private int currentPosition;

	/**
	 * -90 puts the arc start at twelve o'clock, since canvas angles start at three o'clock and
	 * grow clockwise.
	 */
	private int mStart = -90, mSweep = 0;

	private Paint circlePaint;

	private final static int SWEEP_INC = 25;

	private OnfinishListener finishListener;

	private Paint overlayPaint;

	private RectF rf;

	private PaintFlagsDrawFilter filter;

	public interface OnfinishListener {
		public void finishInverted();
	}

	public InvertedTimeView(Context context) {		
		super(context, null);
		initView();
	}

	public InvertedTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public OnfinishListener getFinishListener() {
		return finishListener;
	}

	public void setFinishListener(OnfinishListener finishListener) {
		this.finishListener = finishListener;
	}

	private void initView() {
		px = 125;
		py = 125;
		rf = new RectF();
		filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Resources r = getContext().getResources();
		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setStrokeWidth(5);
		circlePaint.setColor(r.getColor(R.color.color_back)); 
		circlePaint.setAlpha(180);
		circlePaint.setStyle(Paint.Style.STROKE);
		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// SRC mode writes the wedge's pixels, alpha included, instead of blending them over what
		// is already drawn.
		overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		overlayPaint.setColor(r.getColor(R.color.color_back));
		overlayPaint.setAlpha(160);
	}

	/**
	 * Start time in milliseconds, set by setCenterPosition; onDraw measures the sweep from it.
	 */
	long currentTime;

	public void setCenterPosition(float centerX, float centerY) {
		currentPosition = 1;
		this.px = centerX;
		// The centre is raised by half the radius using integer division, which is 92 pixels for
		// 185.
		this.py = centerY - raduis / 2;
		mStart = -90;
		mSweep = 0;
		rf.set(px - raduis, py - raduis, px + raduis, py + raduis);
		postInvalidate();
		currentTime = System.currentTimeMillis();
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// One full turn per second since setCenterPosition
		mSweep = (int) (360L * (System.currentTimeMillis() - currentTime) / 1000L);
		canvas.setDrawFilter(filter);
		canvas.drawCircle(px, py, raduis, circlePaint);
		canvas.save();
		canvas.drawArc(rf, mStart, mSweep, true, overlayPaint);
		canvas.restore();
		// Once the sweep passes 360, no further invalidate is posted, so the animation halts. The
		// listener fires on that draw, and again on any later redraw, because the sweep is
		// recomputed from the clock each time.
		if (mSweep > 360) {
			mSweep = 360;
			if (finishListener != null)
				finishListener.finishInverted();
		} else
			invalidate();
	}
}
