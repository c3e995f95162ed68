/*
 * Draws an ellipse inside a pixel rectangle: one finger moves it, and two fingers stretch it on
 * each axis separately. applyState and computeState convert between that rectangle and a
 * ShapeState that holds the center as percents and the width and height as fractions of the view.
 * In masked mode the view is dimmed except for the ellipse; otherwise only its outline is drawn.
 */
package milero.activity.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class OvalOverlay extends ShapeOverlay {
	private boolean masked = false;
	private RectF rect;
	private Paint maskPaint;

	public OvalOverlay(boolean masked) {
		super(masked);
		
		this.masked = masked;
	}

	@Override
	void applyState(ShapeState state) {	
		// state.width and state.height are fractions of the view, so a width of 0.5 on a 1000 px
		// view gives a 250 px half width around the percent-based center.
		float halfWidth = state.width * width / 2, halfHeight = state.height
				* height / 2;
		float cx = (state.x * width) / 100, cy = (state.y * height) / 100;
		rect = new RectF(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy
				+ halfHeight);
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
	}

	public ShapeState computeState() {
		float cx = rect.centerX(), cy = rect.centerY();
		ShapeState state = new ShapeState((byte) ShapeFactory.TYPE_OVAL);

		state.width = rect.width() / width;
		state.height = rect.height() / height;

		state.x = 100 * cx / width;
		state.y = 100 * cy / height;

		// size is the ellipse width as a truncated percent of the longer view side. aspect is
		// width over height when masked and height over width otherwise.
		state.size = (int) (100 * rect.width() / Math.max(width, height));
		
		if (masked) {
			state.aspect = rect.width()/rect.height();
		} else {
			state.aspect = rect.height()/rect.width();
		}

		state.orientation = ShapeState.ORIENTATION_LANDSCAPE;

		return state;
	}

	void reset() {
		// The default ellipse covers 60% of each view dimension and is centered; on 1000x500 that
		// is 600x300 starting at (200,100).
		float shortSize = 0.6f * width, tallSize = 0.6f * height;
		float left = (width - shortSize) / 2, top = (height - tallSize) / 2;
		rect = new RectF(left, top, left + shortSize, top + tallSize);

		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas canvas) {
		if (masked) {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas bmpCan = new Canvas(bitmap);
			maskPaint = new Paint();
			maskPaint.setColor(0x64FFFFFF);
			bmpCan.drawRect(new RectF(0, 0, width, height),
					 maskPaint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			paint.setStyle(Paint.Style.FILL);
			bmpCan.drawOval(rect, paint);
			canvas.drawBitmap(bitmap, new Matrix(), new Paint());
		} else {
			canvas.drawOval(rect, paint);
		}
	}

	@Override
	protected boolean dragBy(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1, dy = y2 - y1;

		if (Math.abs(dx) > 1 || Math.abs(dy) > 1) {
			float top = rect.top, left = rect.left;
			// The size is saved first so the rectangle can be clamped by its top-left corner and
			// then rebuilt, keeping it inside the view without resizing it.
			float width = rect.width(), height = rect.height();
			rect.top += dy;
			rect.left += dx;

			if (rect.top < 0)
				rect.top = 0;
			if (rect.top + height > this.height)
				rect.top = this.height - height;
			if (rect.left < 0)
				rect.left = 0;
			if (rect.left + width > this.width)
				rect.left = this.width - width;

			if (top != rect.top || left != rect.left) {
				rect.bottom = rect.top + height;
				rect.right = rect.left + width;

				invalidateView();
			}

			return true;
		}

		return false;
	}

	boolean scaleBy(float x1, float y1, float x2, float y2, float x3, float y3,
			float x4, float y4) {
		float dx = 0, dy = 0;

		// change of the distance between the two pointers
		if (x1 < x3) {
			// Same separation change as in the band's pinch, but taken on each axis separately.
			// Half is applied to each side, so the ellipse grows about its center.
			dx = x4 - x3 + x1 - x2;
		} else {
			dx = x2 - x1 + x3 - x4;
		}

		if (y1 < y3) {
			dy = y4 - y3 + y1 - y2;
		} else {
			dy = y2 - y1 + y3 - y4;
		}

		if (Math.abs(dx) > 1 || Math.abs(dy) > 1) {
			RectF prev = new RectF(rect);

			rect.left -= dx / 2;
			rect.right += dx / 2;

			rect.top -= dy / 2;
			rect.bottom += dy / 2;

			// An axis that would shrink below 5% of its view dimension undoes only its own change.
			if (rect.right - rect.left < width * 0.05f) {
				rect.left += dx / 2;
				rect.right -= dx / 2;
			}

			if (rect.bottom - rect.top < height * 0.05f) {
				rect.top += dy / 2;
				rect.bottom -= dy / 2;
			}

			// Edges past the view are cut off, which can shrink the ellipse and shift its center.
			// An empty result falls back to the previous rectangle.
			if (rect.top < 0)
				rect.top = 0;
			if (rect.left < 0)
				rect.left = 0;
			if (rect.bottom > height)
				rect.bottom = height;
			if (rect.right > width)
				rect.right = width;

			if (rect.isEmpty()) {
				rect.set(prev);
			}

			if (!rect.equals(prev))
				invalidateView();

			return true;
		}

		return false;
	}
}
