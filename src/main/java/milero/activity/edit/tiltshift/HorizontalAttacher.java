/*
 * Holds a straight blur band, height pixels thick, whose edge sits y0 pixels along the axis that
 * crosses it: down the view at angles 0 and 180, across it at 90 and 270. Touch moves shift y0 or
 * grow height, clamp both to the view, then call updateRotate. updateRotate rebuilds the four
 * corners in point and sends the listener a TsParam. The band's length as a fraction of the
 * crossing axis is kept in ratio, so a change of angle can rescale the band to the new axis.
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

class HorizontalAttacher extends TiltshiftAttacher {

	/**
	 * Smallest band thickness in pixels, used when a band is first created and after a rotation
	 * rescale.
	 */
	private static final int DEFAULT_HEIGHT = 80;
	private Paint overlayPaint;
	private boolean isCapture=false;
	private int angle=0;
	/**
	 * Corners of the band as x,y pairs in drawing order; only the capture drawing reads them.
	 */
	private float[] point = new float[8];
	/**
	 * Band thickness divided by the crossing axis length, saved after each update; 0 until the
	 * view has a size.
	 */
	private float ratio = 0F;
	/**
	 * Angle of the previous updateRotate call; a rescale happens only when it differs from angle.
	 */
	private int oldAngle=0;
	/**
	 * Thickness of the band and its offset from the start of the crossing axis; at angle 90 that
	 * offset is measured from the right edge.
	 */
	private float height, y0;


	/**
	 * Runs updateRotate before any size is set; with both sizes at zero, ratio stays 0 and every
	 * corner stays at the origin.
	 */
	public HorizontalAttacher(boolean isCapture) {
		super(isCapture);
		this.isCapture=isCapture;
		updateRotate();
	}
	
	@Override
	void init() {
		// Centres a band of at most DEFAULT_HEIGHT pixels vertically; on a view shorter than that,
		// the band fills the whole height.
		height = Math.min(this.viewHeight, DEFAULT_HEIGHT);
		y0 = (this.viewHeight - height) / 2F;
		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(true);
		updateRotate();
	}

	@Override
	void init(TsParam initParam) {
		// radius is a percentage of the longer side and y a percentage of the height marking the
		// centre; e.g. on 1080x1920, radius 10 gives height 192 and y 50 gives y0 960-96=864.
		height = initParam.radius * Math.max(this.viewHeight, this.viewWidth) / 100F;
		y0=initParam.y * this.viewHeight / 100F - height / 2F;
		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(true);
		updateRotate();
	}

	@Override
	public void draw(Canvas canvas) {

		// Builds a new full-size bitmap on every draw, covers it with translucent white, then
		// clears the band so it shows through.
		if (isCapture) {
			Bitmap bd = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bd);
			overlayPaint.setColor(0x64FFFFFF);
			cv.drawRect(new RectF(0, 0, this.viewWidth, this.viewHeight), overlayPaint);
			// Switches the shared stroke paint to a DST_OUT fill, which erases the overlay
			// wherever the path covers it.
			paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT));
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
			// Outside capture mode, draws the two edge lines horizontally from y0 and height,
			// whatever the angle.
			canvas.drawLine(0, y0, viewWidth, y0, paint);
			canvas.drawLine(0, y0 + height, viewWidth, y0 + height, paint);
		}

	}

	@Override
	public void updateRotate() {
		switch (angle) {
		case 0:
		case 180:
			// On an angle change, keeps the band's share of the axis, e.g. 200/1080 at 90 becomes
			// about 355.6 on a 1920 height at 0. A band exactly DEFAULT_HEIGHT thick stays at that
			// size.
			if (ratio!=0F && angle!=oldAngle) {
				if (height!=DEFAULT_HEIGHT) {
					height=ratio*viewHeight;
				}
				if (height<DEFAULT_HEIGHT) {
					height=DEFAULT_HEIGHT;
				}
				// Scales the offset by the ratio of the new axis to the old so that the band keeps
				// a similar position.
				y0=(y0*viewHeight)/viewWidth;
			}
			
			// Keeps the far edge inside the height; this clamp also runs when the angle has not
			// changed.
			if (y0 + height > viewHeight) {
				y0 = viewHeight - height;
			}
			
			point[0] = 0;
			point[1] = y0;
			point[2] = viewWidth;
			point[3] = y0;
			point[4] = viewWidth;
			point[5] = y0 + height;
			point[6] = 0;
			point[7] = y0 + height;
			if (viewHeight!=0) {
				ratio=height/viewHeight;
			}
			
			break;
		case 90:
			if (ratio!=0F && angle!=oldAngle) {
				if (height!=DEFAULT_HEIGHT) {
					height=ratio*viewWidth;
				}
				if (height<DEFAULT_HEIGHT) {
					height=DEFAULT_HEIGHT;
				}
				y0=(y0*viewWidth)/viewHeight;
			}
			
			if (y0 + height > viewWidth) {
				y0 = viewWidth - height;
			}

			// At 90 the offset counts from the right edge, so the band spans from
			// viewWidth-y0-height to viewWidth-y0.
			point[0] = viewWidth - y0 - height;
			point[1] = 0;
			point[2] = viewWidth - y0 - height;
			point[3] = viewHeight;
			point[4] = viewWidth - y0;
			point[5] = viewHeight;
			point[6] = viewWidth - y0;
			point[7] = 0;
			if (viewWidth!=0) {
				ratio=height/viewWidth;
			}
			break;
		case 270:
			if (ratio!=0F && angle!=oldAngle) {
				if (height!=DEFAULT_HEIGHT) {
					height=ratio*viewWidth;
				}
				if (height<DEFAULT_HEIGHT) {
					height=DEFAULT_HEIGHT;
				}
				y0=(y0*viewWidth)/viewHeight;
			}
			
			if (y0 + height > viewWidth) {
				y0 = viewWidth - height;
			}

			point[0] = y0;
			point[1] = viewHeight;
			point[2] = y0;
			point[3] = 0;
			point[4] = y0 + height;
			point[5] = 0;
			point[6] = y0 + height;
			point[7] = viewHeight;
			if (viewWidth!=0) {
				ratio=height/viewWidth;
			}
			break;
		}

		// Sends the listener new parameters on every update, including each drag step, not only
		// when a touch ends.
		TsParam param = getTiltshiftParam();

		if (listener != null && param != null) {
			listener.onTsAreaChange(param);
		}
		
		oldAngle=angle;
	}
	
	@Override
	public void rotate(int srcAngle, final int dstAngle, int time) {
		// Applies the target angle at once; srcAngle and time are not used.
		angle = dstAngle;
		updateRotate();
	}

	@Override
	protected boolean move(float fromX, float fromY, float toX, float toY) {
		float offset = toY - fromY;

		// At 270 the offset runs left to right with x; at 90 it runs right to left, so the x delta
		// is negated.
		if (angle == 270) {
			offset=toX-fromX;
		}

		if (angle == 90) {
			offset=fromX-toX;
		}

		boolean move = false;
		// Returns true past 1 pixel even if the clamp leaves y0 unchanged, so the caller still
		// moves its reference point.
		if (Math.abs(offset) > 1) {
			move = true;

			float newY0 = y0 + offset;
			if (newY0 < 0) {
				newY0 = 0;
			}
			if (angle==0 || angle==180){
				if (newY0+height>viewHeight) {
					newY0=viewHeight-height;
				}
			}else {
				if (newY0+height>viewWidth) {
					newY0=viewWidth-height;
				}
			}
			

			if (y0 != newY0) {
				y0 = newY0;
				updateRotate();
				refreshUI();
			}
		}

		return move;

	}

	@Override
	boolean move(float fromX0, float fromY0, float toX0, float toY0, float fromX1, float fromY1, float toX1, float toY1) {

		// Positive when the fingers spread along the axis; fingers at y 100 and 300 moving to 90
		// and 320 give 10+20=30.
		float offset = fromY0 < fromY1 ? (toY1 - fromY1) + (fromY0 - toY0) : toY0 - fromY0 + fromY1 - toY1;
		if (angle == 90 || angle ==270) {
			offset = fromX0 < fromX1 ? (fromX0 - toX0) + (toX1 - fromX1) : (fromX1 - toX1) + (toX0 - fromX0);
		}
		boolean edited = false;
		if (Math.abs(offset) > 1) {
			edited = true;

			float oldY0 = y0;
			float oldHeight = height;
			height += offset;
			
			int tempViewHeight=viewHeight;
			if (angle==90 || angle==270) {
				tempViewHeight=viewWidth;
			}
			
			// Keeps the thickness between min(axis, 80) and the axis minus twice DEFAULT_HEIGHT.
			if (height < Math.min(tempViewHeight, DEFAULT_HEIGHT)) {
				height = Math.min(tempViewHeight, DEFAULT_HEIGHT);
			} else if (height > tempViewHeight - 2 * DEFAULT_HEIGHT){
				height = tempViewHeight - 2 * DEFAULT_HEIGHT;
			}
			
			// Shifts the edge back by half the growth so the band's centre stays put before
			// clamping.
			y0 -= (height - oldHeight) / 2f;

			if (y0 < 0) {
				y0 = 0;
			}

			if (y0 + height > tempViewHeight) {
				y0 = tempViewHeight - height;
			}

			if (oldHeight != height || oldY0 != y0) {

				updateRotate();
				refreshUI();

			}
		}
		return edited;
	}

	@Override
	public TsParam getTiltshiftParam() {
		TsParam tsParam ;
		if (angle==0 || angle==180){
			tsParam = new TsParam(TiltshiftAttacherFactory.TS_MODE_H);
			float centerX = viewWidth / 2F;
			float centerY = y0 + height / 2F;

			tsParam.x = 100 * centerX / viewWidth;
			tsParam.y = 100 * centerY / viewHeight;
			// Truncated integer percentage of the longer side, e.g. 192 on 1920 gives 10, so any
			// fraction is lost when it is read back.
			tsParam.radius = (int) (height * 100 / Math.max(viewHeight, viewWidth));
			tsParam.tsType = TsParam.TS_TYPE_LINE;
			tsParam.angle = 0;
		}else {
			tsParam = new TsParam(TiltshiftAttacherFactory.TS_MODE_V);
			float centerX;
			float centerY;
			if (angle==270) {
				centerX=y0 + height / 2F;
				centerY=viewHeight / 2F;
			}else {
				// Mirrors the offset because at angle 90 y0 counts from the right edge.
				centerX = viewWidth-(y0 + height / 2F);
				centerY=viewHeight / 2F;
			}

			tsParam.x = 100 * centerX / viewWidth;
			tsParam.y = 100 * centerY / viewHeight;
			tsParam.radius = (int) (height * 100 / Math.max(viewHeight, viewWidth));
			tsParam.tsType = TsParam.TS_TYPE_LINE;
			tsParam.angle = 90;
		}
		
		return tsParam;
	}
	
	
}
