/*
 * Draws and edits a circle, as an outline or as a clear disc in a dimmed layer. Center and radius
 * are kept in pixels, while ShapeState stores the center as percents of width and height and the
 * size as the diameter's percent of the longer side. Dragging moves the circle and pinching
 * resizes it, both clamped to the view's edges.
 */
package milero.activity.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class CircleMask extends ShapeOverlay {

	private float centerX;
	private float centerY;
	private float radius;
	private Paint maskPaint;
	private boolean cutOut = false;

	public CircleMask(boolean useCutOut) {
		super(useCutOut);
		cutOut = useCutOut;
	}

	@Override
	void applyState(ShapeState state) {
		centerX = state.x * width / 100;
		centerY = state.y * height / 100;
		// Dividing by 200 halves the diameter percent: size 50 in a 1000-wide view gives radius
		// 250.
		radius = state.size * Math.max(width, height) / 200f;

		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
	}

	@Override
	public ShapeState computeState() {
		ShapeState ss = new ShapeState((byte) ShapeFactory.TYPE_CIRCLE);
		ss.x = centerX * 100 / width;
		ss.y = centerY * 100 / height;
		ss.size = (int) (radius * 200f / (float) (Math.max(width, height)));
		ss.orientation = 3;
		return ss;
	}

	@Override
	void reset() {
		// Integer halves of the view; the radius is 40% of the shorter side, so 1000 by 600 gives
		// 240.
		centerX = width / 2;
		centerY = height / 2;
		float minSide = Math.min(width, height);
		radius = 0.4f * minSide;
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
	}

	private static float distance(float x1, float y1, float x2, float y2) {
		float dx = x1 - x2;
		float dy = y1 - y2;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public void draw(Canvas canvas) {
		if (cutOut) {
			// Dim the whole view and punch the circle out of the dimmed layer
			Bitmap backgroundHole = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas maskCanvas = new Canvas(backgroundHole);

			maskPaint = new Paint();
			this.maskPaint.setColor(1694498815);
			maskCanvas.drawRect(new RectF(0, 0, width, height), maskPaint);

			this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			this.paint.setStyle(Paint.Style.FILL);
			
			maskCanvas.drawCircle(centerX, centerY, radius, this.paint);

			canvas.drawBitmap(backgroundHole, new Matrix(), new Paint());
		} else {
			canvas.drawCircle(this.centerX, this.centerY, this.radius, this.paint);
		}
	}

	@Override
	protected boolean dragBy(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;

		if ((Math.abs(dx) > 1.0f) || (Math.abs(dy) > 1.0f)) {
			float oldCenterY = this.centerY;
			float oldCenterX = this.centerX;
			centerY += dy;
			centerX += dx;

			// Keep the whole circle inside the view
			if (this.centerY < this.radius)
				this.centerY = this.radius;
			if (this.centerY + this.radius > this.height)
				this.centerY = (this.height - this.radius);
			if (this.centerX < this.radius)
				this.centerX = this.radius;
			if (this.centerX + this.radius > this.width) {
				this.centerX = (this.width - this.radius);
			}

			// Returns true for motion over a pixel even if the clamps left the center unchanged,
			// and redraws only on change.
			if ((oldCenterY != this.centerY) || (oldCenterX != this.centerX)) {
				invalidateView();
			}
			return true;
		}
		return false;
	}

	@Override
	boolean scaleBy(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		// Growth equals the change in distance between the two fingers, so spreading them 40
		// pixels further apart adds 40 to the radius.
		float delta = distance(x2, y2, x4, y4) - distance(x1, y1, x3, y3);
		if (Math.abs(delta) > 1.0f) {
			float oldRadius = radius;
			radius += delta;
			// The 10% minimum is applied before the edge checks, which can still shrink the radius
			// below it: a center at x 100 caps the radius at 100.
			if (radius < Math.min(width, height) * 0.1f)
				radius = (Math.min(width, height) * 0.1f);
			if (centerY < radius)
				radius = centerY;
			if (centerX + radius > width)
				radius = (width - centerX);
			if (centerX < radius)
				radius = centerX;
			if (centerY + radius > height)
				radius = (height - centerY);
			if (oldRadius != radius)
				invalidateView();
			return true;
		}
		return false;
	}
}
