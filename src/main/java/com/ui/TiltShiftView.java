/*
 * Draws a tilt-shift focus overlay and lets the user move and resize it by touch. The overlay is a
 * horizontal band when the angle is 0, a vertical band at 90 and a circle when the angle is
 * negative; other angles draw nothing. Position, radius and angle are shared state. initMaxRadius
 * recomputes the radius bounds whenever the size or angle changes, and onDraw first calls
 * revisePoint so the focus area stays inside the view. One finger drags the centre, two fingers
 * scale the radius, and a short, still tap is reported to the OnClickListener.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.melrolin.MotionEventHelper;
import com.utils.Log;

public class TiltShiftView extends View {

	private static final String TAG = "TiltShiftView";
	/**
	 * Finger spacing in pixels at or below which a second finger does not start a pinch and a move
	 * sample does not rescale the radius.
	 */
	private static final int MIN_ZOOM_DISTANCE = 15;
	/**
	 * Minimum gap in pixels that revisePoint keeps between the focus area and each view edge.
	 */
	private static final int MIN_EDGE_DISTANCE = 10;
	private static final int NONE = -1;
	private static final int ZOOM = 1;
	private static final int MOVE = 0;

	private ViewConfiguration viewConfiguration = null;
	private OnClickListener onClickListener;
	private int mRadius;
	private int mPosX;
	private int mPosY;
	private int mAngle;
	private int mMinRadius = 50;
	private int mMaxRadius = 200;
	/**
	 * Holds NONE, MOVE or ZOOM; the down events set it and ACTION_MOVE reads it.
	 */
	private int mAction;
	private float preDistance = 0;
	/**
	 * mPoint holds where the finger went down. mLastPoint follows the finger minus the fractional
	 * part not yet applied, and the distance between the two decides whether the gesture is still
	 * a tap.
	 */
	private PointF mLastPoint = null;
	private PointF mPoint = null;
	private Paint mPaint = null;
	private boolean mIsClick = false;
	private long mDownTime = 0L;
	private int mWidth, mHeight;

	public TiltShiftView(Context context, int width, int height) {
		super(context);
		init(context, width, height);
		Log.v(TAG, "TiltShiftView");
	}

	private void init(Context context, int width, int height) {
		mLastPoint = new PointF();
		mPoint = new PointF();
		mPaint = new Paint();
		mWidth = width;
		mHeight = height;
		// This is the lower bound for the bands, one tenth of the shorter side; initMaxRadius
		// replaces it with a sixth for the circle.
		mMinRadius = Math.min(width, height) / 10;
		mAction = NONE;
		viewConfiguration = ViewConfiguration.get(context);
		initMaxRadius();
	}

	public int getPosX() {
		return mPosX;
	}

	public int getPosY() {
		return mPosY;
	}

	public int getRadius() {
		return mRadius;
	}

	public int getAngle() {
		return mAngle;
	}

	public int getMinRadius() {
		return mMinRadius;
	}

	public int getSizeWidth() {
		return this.mWidth;
	}

	public int getSizeHeight() {
		return this.mHeight;
	}

	public void setUp(int posX, int posY, int radius, int angle) {
		this.mPosX = posX;
		this.mPosY = posY;
		this.mRadius = radius;
		this.mAngle = angle;
		initMaxRadius();
		invalidate();
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		initMaxRadius();
	}

	public void setAngle(int angle) {
		this.mAngle = angle;
		initMaxRadius();
		invalidate();
	}

	/**
	 * Sets the radius bounds for the current angle and clamps mRadius into them, min first, so the
	 * max wins if min exceeds it. For a 600 x 900 view, angle 0 gives a max of 900/3 = 300 and
	 * angle 90 gives 600/3 = 200. A negative angle gives a max of 2*600/5 = 240 and a min of 600/6
	 * = 100.
	 */
	private void initMaxRadius() {
		if (mAngle < 0) {
			mMaxRadius = 2 * Math.min(mWidth, mHeight) / 5;
			mMinRadius = Math.min(mWidth, mHeight) / 6;
		} else if ((mAngle >= 45 && mAngle <= 135)
				|| (mAngle >= 225 && mAngle <= 315)) {
			mMaxRadius = mWidth / 3;
		} else {
			mMaxRadius = mHeight / 3;
		}
		if (mRadius < mMinRadius) {
			mRadius = mMinRadius;
		}
		if (mRadius > mMaxRadius) {
			mRadius = mMaxRadius;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Clamping happens here, so a position pushed out of range by setUp or a drag is corrected
		// on the next frame.
		revisePoint();
		if (mAngle == 0) {
			canvas.save();
			setRectPaint();
			canvas.drawRect(0, 0, mWidth, mPosY - mRadius, mPaint);
			setLinePaint();
			canvas.drawLine(0, mPosY - mRadius, mWidth, mPosY - mRadius, mPaint);
			canvas.drawLine(0, mPosY + mRadius, mWidth, mPosY + mRadius, mPaint);
			setRectPaint();
			canvas.drawRect(0, mPosY + mRadius, mWidth, mHeight, mPaint);
			canvas.restore();
		} else if (mAngle == 90) {
			canvas.save();
			setRectPaint();
			canvas.drawRect(0, 0, mPosX - mRadius, mHeight, mPaint);
			setLinePaint();
			canvas.drawLine(mPosX - mRadius, 0, mPosX - mRadius, mHeight, mPaint);
			canvas.drawLine(mPosX + mRadius, 0, mPosX + mRadius, mHeight, mPaint);
			setRectPaint();
			canvas.drawRect(mPosX + mRadius, 0, mWidth, mHeight, mPaint);
			canvas.restore();
		} else if (mAngle < 0) {
			canvas.save();
			setCirclePaint();
			int cx = mPosX;
			int cy = mPosY;
			int radius = mRadius;
			canvas.drawRect(0, 0, mWidth, cy - radius, mPaint);
			canvas.drawRect(0, cy + radius, mWidth, mHeight, mPaint);
			// The four rectangles cover everything except the circle's bounding square; drawLines
			// then fills the corners of that square outside the circle.
			canvas.drawRect(0, cy - radius, cx - radius, cy + radius, mPaint);
			canvas.drawRect(cx + radius, cy - radius, mWidth, cy + radius,
					mPaint);
			drawLines(cx, cy, radius, canvas, mPaint);
			setLinePaint();
			mPaint.setStyle(Style.STROKE);
			canvas.drawCircle(cx, cy, radius, mPaint);
			canvas.restore();
		}
	}

	/**
	 * For each of the 2*radius rows of the bounding square, adds two horizontal segments: one from
	 * the square's left edge to the circle and one from the circle to the right edge. Each row
	 * takes 8 floats, hence 16 * radius. With radius 50 the top row has x = 0, so its segments
	 * span the whole row; the centre row has x = 50, so both segments have zero length.
	 */
	private void drawLines(int cx, int cy, int radius, Canvas canvas,
			Paint paint) {
		float[] points = new float[16 * radius];
		int len = 0;
		int rr = radius * radius;
		for (int y = cy - radius; y < (cy + radius); y++) {
			int yy = (y - cy) * (y - cy);
			int x = (int) Math.sqrt(rr - yy);
			points[len + 0] = cx - radius;
			points[len + 1] = y;
			points[len + 2] = cx - x;
			points[len + 3] = y;
			points[len + 4] = cx + x;
			points[len + 5] = y;
			points[len + 6] = cx + radius;
			points[len + 7] = y;
			len += 8;
		}
		canvas.drawLines(points, paint);
	}

	/**
	 * Each paint setter resets the shared mPaint first, so no style or colour from the previous
	 * shape carries over.
	 */
	private void setLinePaint() {
		mPaint.reset();
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Style.FILL);
		mPaint.setAntiAlias(true);
	}

	private void setRectPaint() {
		mPaint.reset();
		mPaint.setStyle(Style.FILL);
		mPaint.setColor(0x64FFFFFF);
		mPaint.setAntiAlias(true);
	}

	private void setCirclePaint() {
		mPaint.reset();
		mPaint.setStyle(Style.FILL);
		mPaint.setColor(0x64FFFFFF);
		mPaint.setAntiAlias(false);
		mPaint.setStrokeWidth(1f);
	}

	public interface OnClickListener {
		abstract public void onClick(View v, MotionEvent event);
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled()) {
			// Masking drops the pointer index, so multi-touch down and up events match their
			// constants.
			int actionType = event.getAction() & MotionEvent.ACTION_MASK;
			long offset_time = 0L;
			switch (actionType) {
			case MotionEvent.ACTION_DOWN:
				mIsClick = true;
				mDownTime = System.currentTimeMillis();
				mPoint.x = event.getX();
				mPoint.y = event.getY();
				mAction = MOVE;
				mLastPoint.x = event.getX();
				mLastPoint.y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				mAction = NONE;
				if (mIsClick) {
					mIsClick = false;
					offset_time = System.currentTimeMillis() - mDownTime;
					// A tap needs both little movement, checked in ACTION_MOVE, and a press
					// shorter than the system tap timeout.
					if (offset_time < ViewConfiguration.getTapTimeout()) {
						if (onClickListener != null) {
							onClickListener.onClick(this, event);
						}
					}
				}

				break;

			case MotionEvent.ACTION_OUTSIDE:
				mAction = NONE;
				break;
			// A second finger always ends tap detection, but it switches to ZOOM only when the
			// fingers are more than 15 pixels apart. ACTION_POINTER_UP is not handled, so ZOOM
			// lasts until the final ACTION_UP.
			case MotionEvent.ACTION_POINTER_DOWN:
				preDistance = MotionEventHelper.getDistance(event);
				if (preDistance > MIN_ZOOM_DISTANCE) {
					mAction = ZOOM;
				}
				mIsClick = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mAction == MOVE) {
					// The whole-pixel part of the delta is added on each move and the rest is kept
					// in mLastPoint; the position is clamped later in onDraw.
					int dx = (int) (event.getX() - mLastPoint.x);
					int dy = (int) (event.getY() - mLastPoint.y);
					mPosX = mPosX + dx;
					mPosY = mPosY + dy;
					mLastPoint.x = mLastPoint.x + dx;
					mLastPoint.y = mLastPoint.y + dy;
					invalidate();
					if (mIsClick) {
						float dis = distance(mLastPoint, mPoint);
						// Once the tracked point drifts further than the system touch slop from
						// the down point, the gesture stops counting as a tap.
						if (dis > viewConfiguration.getScaledTouchSlop()) {
							mIsClick = false;
						}
					}
				} else if (mAction == ZOOM) {
					float curDistance = MotionEventHelper.getDistance(event);
					if (curDistance > MIN_ZOOM_DISTANCE) {
						// The new radius is the old one times the ratio of finger distances,
						// truncated and then clamped to the current bounds.
						double zoomFactor = curDistance / preDistance;
						double scaled = mRadius * zoomFactor;
						mRadius = (int) scaled;
						if (mRadius < mMinRadius) {
							mRadius = mMinRadius;
						}
						if (mRadius > mMaxRadius) {
							mRadius = mMaxRadius;
						}
						// When no clamp applied, curDistance is scaled back to the distance at
						// which the truncated radius would be exact, so the lost fraction carries
						// into the next ratio. With radius 100, preDistance 200 and curDistance
						// 231, scaled is 115.5, mRadius becomes 115 and curDistance becomes 231 *
						// 115 / 115.5 = 230.
						if (mRadius > 0 && mRadius == (int) scaled) {
							curDistance = (float) (curDistance * mRadius / scaled);
						}
					}
					// preDistance takes the new distance even when that distance is at or below
					// the threshold.
					preDistance = curDistance;
					invalidate();
				}
				break;
			default:
				break;
			}
		}
		// Events are consumed even while the view is disabled.
		return true;
	}

	private static float distance(PointF point1, PointF point2) {
		float x = point1.x - point2.x;
		float y = point1.y - point2.y;
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Runs only once both dimensions are non-zero. It clamps the radius, then moves the centre so
	 * the focus area keeps MIN_EDGE_DISTANCE from every edge. The right and bottom checks run
	 * last, so they win when the area cannot fit. For width 600 and radius 100, posX 50 becomes
	 * 110 and posX 560 becomes 490.
	 */
	private void revisePoint() {
		if (mWidth * mHeight != 0) {
			if (mRadius < mMinRadius) {
				mRadius = mMinRadius;
			}
			if (mRadius > mMaxRadius) {
				mRadius = mMaxRadius;
			}
			if (mPosX - mRadius < MIN_EDGE_DISTANCE) {
				mPosX = mRadius + MIN_EDGE_DISTANCE;
			}
			if (mWidth - mPosX - mRadius < MIN_EDGE_DISTANCE) {
				mPosX = mWidth - mRadius - MIN_EDGE_DISTANCE;
			}
			if (mPosY - mRadius < MIN_EDGE_DISTANCE) {
				mPosY = mRadius + MIN_EDGE_DISTANCE;
			}
			if (mHeight - mPosY - mRadius < MIN_EDGE_DISTANCE) {
				mPosY = mHeight - mRadius - MIN_EDGE_DISTANCE;
			}
		}
	}
}
