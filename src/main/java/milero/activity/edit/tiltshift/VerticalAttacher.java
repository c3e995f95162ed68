/*
 * Lets the user place a straight tilt-shift band bounded by two parallel lines: vertical at angle
 * 0 or 180, horizontal at 90 or 270. x0 and width are pixels along the axis across the band.
 * updateRotate turns them into the four corners in point, keeps the width-to-axis ratio and
 * reports the derived TsParam to the listener. The one- and two-finger move methods shift or
 * resize the band and then call it. draw either outlines the band or, when capturing, dims
 * everything outside it.
 */
package milero.activity.edit.tiltshift;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class VerticalAttacher extends TiltshiftAttacher {

	/**
	 * Minimum band width in pixels; it is also the margin kept on each side when widening.
	 */
	private static final int DEFAULT_WIDTH = 80;

	private float x0;
	private float width;
	private float[] point = new float[8];
	private Paint p;
	/**
	 * oldAngle and ratio let updateRotate rescale the band just once when the angle actually
	 * changes.
	 */
	private int angle = 0;
	private float ratio = 0f;
	private int oldAngle = 0;

	public VerticalAttacher(boolean isCapture) {
		super(isCapture);
		this.isCapture = isCapture;
		updateRotate();
	}

	@Override
	void init() {
		width = Math.min(viewWidth, DEFAULT_WIDTH);
		x0 = (viewWidth - width) / 2;
		p = new Paint();
		p.setAntiAlias(true);
		updateRotate();
	}

	@Override
	void init(TsParam initParam) {
		// Inverse of getTiltshiftParam: radius is a percentage of the longer side, so radius 10 on
		// a 1080 by 1920 view gives width 192, and x is the band centre as a percentage of the
		// width.
		width = initParam.radius * Math.max(viewHeight, viewWidth) / 100f;
		x0 = initParam.x * viewWidth / 100 - width / 2;
		p = new Paint();
		p.setAntiAlias(true);
		updateRotate();
	}

	private boolean isCapture;

	@Override
	public void draw(Canvas canvas) {
		if (isCapture) {
			Bitmap bd = Bitmap.createBitmap(viewWidth, viewHeight,
					Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bd);
			// White at alpha 0x64 covers the whole layer; the DST_OUT fill of the band's quad then
			// erases it, leaving the band clear and the rest dimmed.
			p.setColor(0x64ffffff);
			cv.drawRect(new RectF(0, 0, viewWidth, viewHeight), p);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			paint.setStyle(Paint.Style.FILL);
			Path path = new Path();
			path.moveTo(point[0], point[1]);
			path.lineTo(point[2], point[3]);
			path.lineTo(point[4], point[5]);
			path.lineTo(point[6], point[7]);
			path.close();
			cv.drawPath(path, paint);
			canvas.drawBitmap(bd, new Matrix(), new Paint());
		} else {
			// Without capture, only the two boundary lines are drawn, each at full view height.
			canvas.drawLine(x0, 0, x0, viewHeight, paint);
			canvas.drawLine(x0 + width, 0, x0 + width, viewHeight, paint);
		}
	}

	@Override
	public void rotate(int srcAngle, int dstAngle, int time) {
		angle = dstAngle;
		updateRotate();
	}

	@Override
	public void updateRotate() {
		switch (angle) {
		case 0:
		case 180:
			// On an angle change the band keeps its share of the axis. On a 1080 by 1920 view,
			// width 216 at 90 has ratio 0.1125 and becomes 121.5 here, and x0 scales by 1080/1920.
			// A width of exactly DEFAULT_WIDTH stays as it is, and any smaller result is raised to
			// it.
			if (ratio != 0 && angle != oldAngle) {
				if (width != DEFAULT_WIDTH) {
					width = ratio * viewWidth;
				}
				if (width < DEFAULT_WIDTH) {
					width = DEFAULT_WIDTH;
				}
				x0 = x0 * viewWidth / viewHeight;
			}
			// Keeps the band's far edge inside the axis after rescaling.
			if (x0 + width > viewWidth) {
				x0 = viewWidth - width;
			}
			point[0] = x0;
			point[1] = 0;
			point[2] = x0 + width;
			point[3] = 0;
			point[4] = x0 + width;
			point[5] = viewHeight;
			point[6] = x0;
			point[7] = viewHeight;
			// The ratio is refreshed only for a non-zero axis length, which avoids dividing by
			// zero before the view is sized.
			if (viewWidth != 0) {
				ratio = width / viewWidth;
			}
			break;
		case 90:
			if (ratio != 0 && angle != oldAngle) {
				if (width != DEFAULT_WIDTH) {
					width = ratio * viewHeight;
				}
				if (width < DEFAULT_WIDTH) {
					width = DEFAULT_WIDTH;
				}
				x0 = x0 * viewHeight / viewWidth;
			}
			if (x0 + width > viewHeight) {
				x0 = viewHeight - width;
			}
			// Here x0 runs down the view height and the band spans the full width.
			point[0] = viewWidth;
			point[1] = x0;
			point[2] = viewWidth;
			point[3] = x0 + width;
			point[4] = 0;
			point[5] = x0 + width;
			point[6] = 0;
			point[7] = x0;
			if (viewHeight != 0) {
				ratio = width / viewHeight;
			}
			break;
		case 270:
			if (ratio != 0 && angle != oldAngle) {
				if (width != DEFAULT_WIDTH) {
					width = ratio * viewHeight;
				}
				if (width < DEFAULT_WIDTH) {
					width = DEFAULT_WIDTH;
				}
				x0 = x0 * viewHeight / viewWidth;
			}
			if (x0 + width > viewHeight) {
				x0 = viewHeight - width;
			}
			point[0] = 0;
			point[1] = x0 + width;
			point[2] = 0;
			point[3] = x0;
			point[4] = viewWidth;
			point[5] = x0;
			point[6] = viewWidth;
			point[7] = x0 + width;
			if (viewHeight != 0) {
				ratio = width / viewHeight;
			}
			break;
		}

		TsParam param = getTiltshiftParam();
		if (listener != null && param != null) {
			listener.onTsAreaChange(param);
		}

		// Recorded last, so later calls at the same angle skip the rescale.
		oldAngle = angle;

	}

	/**
	 * Swaps the stored view dimensions; the band itself is not recomputed here.
	 */
	public void update() {
		int temp = viewWidth;
		viewWidth = viewHeight;
		viewHeight = temp;
	}

	@Override
	protected boolean move(float fromX, float fromY, float toX, float toY) {
		// Only motion along the axis across the band counts. A move of one pixel or less returns
		// false, and the band is clamped between 0 and the axis length.
		float delta = toX - fromX;
		if (angle == 90 || angle == 270) {
			delta = toY - fromY;
		}
		if (Math.abs(delta) > 1) {
			float oldX0 = x0;
			x0 += delta;
			if (x0 < 0) {
				x0 = 0;
			}
			if (angle == 0 || angle == 180) {
				if (x0 + width > viewWidth) {
					x0 = viewWidth - width;
				}
			} else {
				if (x0 + width > viewHeight) {
					x0 = viewHeight - width;
				}
			}
			// Recomputes and redraws only if clamping left a real change; the move is still
			// reported as handled.
			if (oldX0 != x0) {
				updateRotate();
				refreshUI();
			}
			return true;
		}
		return false;
	}

	@Override
	boolean move(float fromX0, float fromY0, float toX0, float toY0,
			float fromX1, float fromY1, float toX1, float toY1) {
		float deltaW;
		// deltaW is how far the fingers spread along the axis: fingers at 100 and 300 moving to 90
		// and 320 give 20 + 10 = 30.
		if (fromX0 < fromX1) {
			deltaW = toX1 - fromX1 + fromX0 - toX0;
		} else {
			deltaW = toX0 - fromX0 + fromX1 - toX1;
		}

		if (angle == 90 || angle == 270) {
			if (fromY0 < fromY1) {
				deltaW = toY1 - fromY1 + fromY0 - toY0;
			} else {
				deltaW = toY0 - fromY0 + fromY1 - toY1;
			}
		}
		if (Math.abs(deltaW) > 1) {
			float oldX0 = x0;
			float oldWidth = width;
			width += deltaW;
			int tempViewWidth = viewWidth;
			if (angle == 90 || angle == 270) {
				tempViewWidth = viewHeight;
			}
			// Width is held between the smaller of the axis length and 80, and the axis length
			// minus 160.
			if (width < Math.min(tempViewWidth, DEFAULT_WIDTH)) {
				width = Math.min(tempViewWidth, DEFAULT_WIDTH);
			} else if (width > tempViewWidth - 2 * DEFAULT_WIDTH) {
				width = tempViewWidth - 2 * DEFAULT_WIDTH;
			}
			// Moving x0 back by half the growth widens the band around its centre before it is
			// clamped to the view.
			x0 -= (width - oldWidth) / 2;
			if (x0 < 0) {
				x0 = 0;
			}
			if (x0 + width > tempViewWidth) {
				x0 = tempViewWidth - width;
			}
			if (oldWidth != width || oldX0 != x0) {
				updateRotate();
				refreshUI();
			}
			return true;
		}
		return false;
	}

	@Override
	public TsParam getTiltshiftParam() {
		TsParam param;
		// The centre is stored as percentages and radius as a truncated percentage of the longer
		// side. A 216 pixel band centred at 540 on a 1080 by 1920 view gives x 50, y 50 and radius
		// 11. Vertical bands report angle 90, and horizontal ones angle 0 with the other mode.
		if (angle == 0 || angle == 180) {
			param = new TsParam(TiltshiftAttacherFactory.TS_MODE_V);
			float x0 = this.x0 + width / 2;
			float y0 = viewHeight / 2f;
			param.x = 100 * x0 / viewWidth;
			param.y = 100 * y0 / viewHeight;
			param.radius = (int) (100 * width / Math.max(viewHeight, viewWidth));
			param.tsType = TsParam.TS_TYPE_LINE;
			param.angle = 90;
		} else {
			param = new TsParam(TiltshiftAttacherFactory.TS_MODE_H);
			float x0 = viewWidth / 2f;
			float y0 = this.x0 + width / 2;
			param.x = 100 * x0 / viewWidth;
			param.y = 100 * y0 / viewHeight;
			param.radius = (int) (100 * width / Math.max(viewHeight, viewWidth));
			param.tsType = TsParam.TS_TYPE_LINE;
			param.angle = 0;
		}
		return param;
	}

}
