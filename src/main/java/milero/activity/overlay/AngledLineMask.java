/*
 * Draws and edits a straight band crossing the view at any angle, as two parallel edge lines or as
 * a clear stripe in a dimmed layer. The center line is y = x / slope + offset, with slope =
 * tan(angle) and offset its y at x = 0; edgePoint and pointOnLine solve it for x or y. applyState
 * and computeState convert to and from a ShapeState of percentages and degrees, saving the anchor,
 * the midpoint of the line's visible part, as the position. Dragging shifts the line along its
 * normal; two fingers widen it or turn it about the anchor.
 */
package milero.activity.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import milero.activity.crop.FilterUtils;

class AngledLineMask extends ShapeOverlay {

	private Paint maskPaint;
	/**
	 * Perpendicular distance in pixels between the band's two edges; draw turns it into a vertical
	 * gap of halfWidth / sin.
	 */
	private float halfWidth;
	private float angle;
	private float sinValue;
	private float cosValue;
	private float slope;
	private float offset;
	private boolean cutOut = false;
	private PointF anchorPoint;

	public AngledLineMask(boolean useCutOut) {
		super(useCutOut);
		cutOut = useCutOut;
	}

	/**
	 * Angles outside [0, π] are ignored, leaving angle, sin, cos and slope unchanged.
	 */
	private void setAngle(float angle) {
		if ((angle >= 0.0F) && (angle <= Math.PI)) {
			this.angle = angle;
			sinValue = (float) Math.sin(angle);
			cosValue = (float) Math.cos(angle);
			if (cosValue != 0.0F)
				slope = (sinValue / cosValue);
			else
				slope = Float.MAX_VALUE;
		}
	}

	@Override
	void applyState(ShapeState state) {
		// Maps saved degrees to the line's angle: 30 degrees gives π/2 − π/6 = π/3, while 120
		// degrees is past π/2 and gives 3π/2 − 2π/3 = 5π/6, so the result stays in [0, π].
		double rotate = state.rotation * Math.PI / 180;
		double base;
		if (rotate > 1.5707963267948966D) {
			base = 4.71238898038469D;
		} else {
			base = 1.5707963267948966D;
		}
		setAngle((float) (base - rotate));
		halfWidth = (state.size * Math.max(this.height, this.width) / 100.0F);
		offset = (state.y * this.height / 100.0F - state.x * this.width / 100.0F / slope);
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
	}

	@Override
	void reset() {
		// 135 degrees gives a slope of about −1, so offset = (height + width) / 2 puts the line
		// through the view's center.
		setAngle(0.75F * (float) Math.PI);
		halfWidth = Math.min(Math.min(width, height), 80);
		offset = ((height - width / slope) / 2.0F);
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
	}

	@Override
	protected void onSecondPointerDown() {
		super.onSecondPointerDown();
		computeAnchor(offset);
	}

	@Override
	public ShapeState computeState() {
		if (anchorPoint == null) {
			computeAnchor(offset);
		}

		ShapeState ss = new ShapeState((byte) ShapeFactory.TYPE_ANGLED);
		ss.x = (this.anchorPoint.x * 100.0F / this.width);
		ss.y = (this.anchorPoint.y * 100.0F / this.height);

		ss.size = (int) (halfWidth * 100.0F / Math.max(this.height, this.width));

		ss.orientation = ShapeState.ORIENTATION_PORTRAIT;

		// Inverse of the mapping in applyState: an angle of 5π/6 gives 3π/2 − 5π/6 = 2π/3, saved
		// as 120 degrees, with the int cast dropping any fraction.
		double rotate = this.angle;
		if (rotate > 1.5707963267948966D) {
			rotate = 4.71238898038469D - rotate;
		} else {
			rotate = 1.5707963267948966D - rotate;
		}
		ss.rotation = (int) (rotate / Math.PI * 180);

		return ss;
	}

	private PointF edgePoint(float y, float yOffset) {
		return new PointF((y - yOffset) * slope, y);
	}

	@Override
	public void draw(Canvas canvas) {
		// Dividing by sin turns the perpendicular thickness into a vertical gap at each x, half
		// above and half below the line; otherOffset is the line's y at x = width.
		float halfWidthAlongAxis = halfWidth / sinValue / 2.0F;
		float otherOffset = width / slope + offset;

		if (cutOut) {
			// Dim the whole view and punch the band out of the dimmed layer
			Bitmap backgroundHole = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas maskCanvas = new Canvas(backgroundHole);

			maskPaint = new Paint();
			this.maskPaint.setColor(1694498815);
			maskCanvas.drawRect(new RectF(0, 0, width, height), maskPaint);

			this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			this.paint.setStyle(Paint.Style.FILL);
			
			Path hole = new Path();
			hole.moveTo(0.0f, offset - halfWidthAlongAxis);
			hole.lineTo(width, otherOffset - halfWidthAlongAxis);
			hole.lineTo(width, otherOffset + halfWidthAlongAxis);
			hole.lineTo(0.0f, offset + halfWidthAlongAxis);
			hole.close();
			maskCanvas.drawPath(hole, paint);

			canvas.drawBitmap(backgroundHole, new Matrix(), new Paint());
		} else {
			canvas.drawLine(0.0F, offset - halfWidthAlongAxis, width, otherOffset - halfWidthAlongAxis, paint);

			canvas.drawLine(0.0F, offset + halfWidthAlongAxis, width, otherOffset + halfWidthAlongAxis, paint);
		}
	}

	private PointF pointOnLine(float x, float yOffset) {
		return new PointF(x, x / slope + yOffset);
	}

	@Override
	protected boolean dragBy(float x1, float y1, float x2, float y2) {
		// In the rotated frame x is the component across the line, so only finger motion
		// perpendicular to the band moves it, and dividing by sin converts that motion into a
		// change of the y intercept.
		PointF v1 = rotate(x1, y1);
		PointF v2 = rotate(x2, y2);

		float dx = v2.x - v1.x;
		if (Math.abs(dx) > 1.0f) {
			if (sinValue != 0.0F) {
				float oldOffset = offset;

				offset -= dx / sinValue;
				computeAnchor(offset);
				// Undo the move when the anchor leaves the view
				if ((anchorPoint.x < 0.0F) || (anchorPoint.y < 0.0F) || (anchorPoint.x > width)
						|| (anchorPoint.y > height)) {
					offset = oldOffset;
					computeAnchor(offset);
				}
				if (oldOffset != offset) {
					invalidateView();
				}
			}
			return true;
		}
		return false;
	}

	@Override
	boolean scaleBy(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		computeAnchor(offset);
		PointF v1 = rotate(x1, y1);
		PointF v2 = rotate(x2, y2);
		PointF v3 = rotate(x3, y3);
		PointF v4 = rotate(x4, y4);
		PointF v1_fixed = rotate(anchorPoint.x, anchorPoint.y);

		float dy1 = v2.y - v1.y;
		float dx2 = v4.x - v3.x;
		float dy2 = v4.y - v3.y;

		if ((Math.abs(v2.x - v1.x) + Math.abs(dx2) > 1.0f) || (Math.abs(dy1) + Math.abs(dy2) > 1.0f)) {
			// Each finger adds its across-line motion when it moves away from the anchor's side
			// and subtracts it otherwise, so spreading the fingers across the band gives a
			// positive value.
			float delta_length = 0.0f;
			if (v1.x > v1_fixed.x)
				delta_length += (v2.x - v1.x);
			else
				delta_length -= (v2.x - v1.x);
			if (v3.x > v1_fixed.x)
				delta_length += (v4.x - v3.x);
			else {
				delta_length -= (v4.x - v3.x);
			}
			float d_angle = FilterUtils.angleBetween(v1_fixed.x, v1_fixed.y, v1.x, v1.y, v2.x, v2.y);
			float d_angle2 = FilterUtils.angleBetween(v1_fixed.x, v1_fixed.y, v3.x, v3.y, v4.x, v4.y);
			if (((v1.x > v1_fixed.x) && (dy1 > 0.0f)) || ((v1.x < v1_fixed.x) && (dy1 < 0.0f)))
				d_angle = -d_angle;
			if (((v3.x > v1_fixed.x) && (dy2 > 0.0f)) || ((v3.x < v1_fixed.x) && (dy2 < 0.0f)))
				d_angle2 = -d_angle2;
			d_angle += d_angle2;

			// Half the distance between the two starting points times the angle change gives an
			// arc length in pixels, comparable with delta_length.
			float delta_rotation = (float) Math
					.sqrt((v1.x - v3.x) * (v1.x - v3.x) + (v1.y - v3.y) * (v1.y - v3.y)) * 0.5F
					* d_angle;
			// The larger of the two gestures wins: widen the band or rotate it
			if (Math.abs(delta_length) > Math.abs(delta_rotation)) {
				float oldHalfWidth = halfWidth;
				halfWidth += delta_length;
				if (halfWidth < Math.min(Math.min(width, height), 80))
					halfWidth = Math.min(Math.min(width, height), 80);
				if (halfWidth > width - 160)
					halfWidth = (width - 160);
				if (halfWidth != oldHalfWidth)
					invalidateView();
			} else {
				float newAngle = angle + d_angle;
				if (newAngle < 0.0F)
					newAngle = (float) (newAngle + Math.PI);
				else if (newAngle > Math.PI)
					newAngle = (float) (newAngle - Math.PI);
				if (newAngle != angle) {
					setAngle(newAngle);
					// Recomputing the intercept from the anchor turns the line about the anchor
					// instead of about x = 0.
					offset = (anchorPoint.y - anchorPoint.x / slope);
					invalidateView();
				}
			}
			return true;
		}
		return false;
	}

	// Anchor is the midpoint of the line's visible part inside the view
	private void computeAnchor(float offset) {
		// point1 is where the line meets the left edge, or the bottom or top edge when the x = 0
		// intercept lies below or above the view; point2 does the same at the right edge. With
		// width 400, height 800, slope −1 and offset 600 they are (0, 600) and (400, 200), giving
		// anchor (200, 400).
		PointF point1;
		if (offset > height)
			point1 = edgePoint(height, offset);
		else if (offset >= 0.0F)
			point1 = new PointF(0.0F, offset);
		else {
			point1 = edgePoint(0.0F, offset);
		}

		PointF point2 = pointOnLine(width, offset);
		if (point2.y > height)
			point2 = edgePoint(height, offset);
		else if (!(point2.y >= 0.0F)) {
			point2 = edgePoint(0.0F, offset);
		}
		anchorPoint = FilterUtils.midpoint(point1, point2);
	}

	private PointF rotate(float x, float y) {
		return new PointF(cosValue * x - sinValue * y, sinValue * x + cosValue * y);
	}
}
