/*
 * Draws and edits a band running straight across the view, horizontal at rotation 0 or 180 and
 * vertical at 90 or 270, as two edge lines or as a clear stripe in a dimmed layer. The band is
 * bandStart and bandSize along the axis across it; at 90 bandStart counts from the right edge, at
 * 270 from the left. Each change ends in updateShape, which rescales the band after an orientation
 * change, clamps it, rebuilds the four corners that draw uses and reports the new ShapeState to
 * the listener. onOrientationChanged supplies the rotation.
 */
package milero.activity.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class AxisBandMask extends ShapeOverlay {

	private float bandSize;
	private Paint maskPaint;
	private boolean cutOut = false;
	private int rotation = 0;
	/**
	 * bandSize as a share of the current axis length, 0 until updateShape first sees a nonzero
	 * axis; it drives the rescale on rotation.
	 */
	private float sizeRatio = 0.0f;
	/**
	 * Rotation at the end of the last updateShape, so an axis change can be detected.
	 */
	private int lastRotation = 0;
	/**
	 * Four x, y pairs tracing the band's outline; points 0 to 1 and 2 to 3 are its two edges.
	 */
	private float[] corners = new float[8];
	private float bandStart;

	public AxisBandMask(boolean useCutOut) {
		super(useCutOut);
		cutOut = useCutOut;
		updateShape();
	}

	@Override
	void applyState(ShapeState state) {
		bandSize = (state.size * Math.max(height, width) / 100.0F);
		// Percent positions become the band's start by subtracting half its size: y at 0 or 180, x
		// at 270, and x mirrored from the right edge at 90.
		bandStart = (state.y * height / 100.0F - bandSize / 2.0F);
		if (rotation == 270) {
			bandStart = (state.x * width / 100.0F - bandSize / 2.0F);
		} else if (rotation == 90) {
			bandStart = (width - state.x * width / 100.0F - bandSize / 2.0F);
		}

		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		updateShape();
	}

	@Override
	public ShapeState computeState() {
		ShapeState ss;
		// Inverse of applyState: the band's center along its axis becomes a percent, the other
		// coordinate is fixed at 50, and size is truncated to an int.
		if ((rotation == 0) || (rotation == 180)) {
			ss = new ShapeState((byte) ShapeFactory.TYPE_VERTICAL);

			ss.x = ((width / 2.0F) * 100.0F / width);
			ss.y = ((bandStart + bandSize / 2.0F) * 100.0F / height);
			ss.size = (int) (bandSize * 100.0F / Math.max(height, width));
			ss.orientation = ShapeState.ORIENTATION_PORTRAIT;
			ss.rotation = 0;
		} else {
			ss = new ShapeState((byte) ShapeFactory.TYPE_HORIZONTAL);
			float center;
			if (rotation == 270) {
				center = bandStart + bandSize / 2.0F;
			} else {
				center = width - (bandStart + bandSize / 2.0F);
			}

			ss.x = (center * 100.0F / width);
			ss.y = (height / 2.0F * 100.0F / height);
			ss.size = (int) (bandSize * 100.0F / Math.max(height, width));
			ss.orientation = ShapeState.ORIENTATION_PORTRAIT;
			ss.rotation = 90;
		}
		return ss;
	}

	@Override
	void reset() {
		// bandStart is centered on the height whatever the current rotation.
		bandSize = Math.min(height, 80);
		bandStart = ((height - bandSize) / 2.0F);

		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		updateShape();
	}

	// Rescales the band when the rotation changes, then recomputes its corners
	public void updateShape() {
		switch (rotation) {
		case 0:
		case 180:
			// Runs only on an actual rotation change once a ratio is known, and keeps the band's
			// share of the axis. In a 1000x500 view, a 200 band at 90 (ratio 0.2) becomes 100 at
			// 0, and bandStart 400 becomes 200. bandStart is scaled only when the axis changes.
			if ((sizeRatio != 0.0F) && (rotation != lastRotation)) {
				if (bandSize != 80.0F)
					bandSize = (sizeRatio * height);
				if (bandSize < 80.0F) {
					bandSize = 80.0F;
				}
				if ((lastRotation == 90) || (lastRotation == 270)) {
					bandStart = (bandStart * height / width);
				}
			}
			if (bandStart + bandSize > height) {
				bandStart = (height - bandSize);
			}

			corners[0] = 0.0F;
			corners[1] = bandStart;
			corners[2] = width;
			corners[3] = bandStart;
			corners[4] = width;
			corners[5] = (bandStart + bandSize);
			corners[6] = 0.0F;
			corners[7] = (bandStart + bandSize);

			if (height != 0) {
				sizeRatio = (bandSize / height);
			}
			break;
		case 90:
			if ((sizeRatio != 0.0F) && (rotation != lastRotation)) {
				if (bandSize != 80.0F)
					bandSize = (sizeRatio * width);
				if (bandSize < 80.0F) {
					bandSize = 80.0F;
				}
				if ((lastRotation == 0) || (lastRotation == 180)) {
					bandStart = (bandStart * width / height);
				}
			}
			if (bandStart + bandSize > width) {
				bandStart = (width - bandSize);
			}

			// bandStart counts from the right edge here, so the band spans x from width −
			// bandStart − bandSize to width − bandStart.
			corners[0] = (width - bandStart - bandSize);
			corners[1] = 0.0F;
			corners[2] = (width - bandStart - bandSize);
			corners[3] = height;
			corners[4] = (width - bandStart);
			corners[5] = height;
			corners[6] = (width - bandStart);
			corners[7] = 0.0F;

			if (width != 0) {
				sizeRatio = (bandSize / width);
			}
			break;
		case 270:
			if ((sizeRatio != 0.0F) && (rotation != lastRotation)) {
				if (bandSize != 80.0F)
					bandSize = (sizeRatio * width);
				if (bandSize < 80.0F) {
					bandSize = 80.0F;
				}
				if ((lastRotation == 0) || (lastRotation == 180)) {
					bandStart = (bandStart * width / height);
				}
			}
			if (bandStart + bandSize > width) {
				bandStart = (width - bandSize);
			}

			corners[0] = bandStart;
			corners[1] = height;
			corners[2] = bandStart;
			corners[3] = 0.0F;
			corners[4] = (bandStart + bandSize);
			corners[5] = 0.0F;
			corners[6] = (bandStart + bandSize);
			corners[7] = height;
			if (width != 0) {
				sizeRatio = (bandSize / width);
			}
			break;
		}

		// The listener hears of every call; lastRotation is set last because the rescale checks
		// above compare against it.
		ShapeState ss = computeState();
		if ((listener != null) && (ss != null)) {
			listener.onStateChanged(ss);
		}

		lastRotation = rotation;
	}

	@Override
	public void draw(Canvas canvas) {
		if (cutOut) {
			// Dim the whole view and punch the band out of the dimmed layer
			Bitmap backgroundHole = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas maskCanvas = new Canvas(backgroundHole);

			// maskPaint is created only by applyState and reset, so one of them must run before a
			// cut-out draw.
			maskPaint.setColor(1694498815);
			maskCanvas.drawRect(new RectF(0, 0, width, height), maskPaint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			paint.setStyle(Paint.Style.FILL);

			Path hole = new Path();
			hole.moveTo(corners[0], corners[1]);
			hole.lineTo(corners[2], corners[3]);
			hole.lineTo(corners[4], corners[5]);
			hole.lineTo(corners[6], corners[7]);
			hole.close();
			maskCanvas.drawPath(hole, paint);

			canvas.drawBitmap(backgroundHole, new Matrix(), new Paint());
		} else {
			canvas.drawLine(corners[0], corners[1], corners[2], corners[3], paint);

			canvas.drawLine(corners[4], corners[5], corners[6], corners[7], paint);
		}
	}

	@Override
	public void onOrientationChanged(int orientation, int newOrientation, int oldOrientation) {
		// Only the new orientation is kept; updateShape rescales the band for it.
		rotation = newOrientation;
		updateShape();
	}

	@Override
	protected boolean dragBy(float x1, float y1, float x2, float y2) {
		float delta = y2 - y1;

		if (rotation == 270) {
			delta = x2 - x1;
		}
		if (rotation == 90) {
			// At 90 bandStart grows leftward from the right edge, so the x motion is reversed.
			delta = x1 - x2;
		}

		if (Math.abs(delta) > 1.0f) {
			float oldStart = bandStart;
			bandStart += delta;

			if (bandStart < 0.0F) {
				bandStart = 0.0F;
			}
			if ((rotation == 0) || (rotation == 180)) {
				if (bandStart + bandSize > height) {
					bandStart = (height - bandSize);
				}
			} else if (bandStart + bandSize > width) {
				bandStart = (width - bandSize);
			}

			if (oldStart != bandStart) {
				updateShape();
				invalidateView();
			}
			return true;
		}
		return false;
	}

	@Override
	boolean scaleBy(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		float delta = 0.0F;
		// Positive when the fingers spread along the band's axis: fingers at y 100 and 300 moving
		// to 90 and 320 give (320 − 300) + (100 − 90) = 30. At 90 or 270 the same is done on x.
		if (y1 < y3) {
			delta = y4 - y3 + y1 - y2;
		} else
			delta = y2 - y1 + y3 - y4;

		if ((rotation == 90) || (rotation == 270)) {
			if (x1 < x3) {
				delta = x1 - x2 + x4 - x3;
			} else {
				delta = x3 - x4 + x2 - x1;
			}
		}

		if (Math.abs(delta) > 1.0f) {
			float oldStart = bandStart;
			float oldSize = bandSize;
			bandSize += delta;

			int sizeLimit = height;

			if ((rotation == 90) || (rotation == 270)) {
				sizeLimit = width;
			}
			// Lower bound min(axis, 80); the axis − 160 cap is checked only when the lower bound
			// did not apply.
			if (bandSize < Math.min(sizeLimit, 80))
				bandSize = (float) Math.min(sizeLimit, 80);
			else if (bandSize > sizeLimit - 160) {
				bandSize = (sizeLimit - 160);
			}

			// Grow or shrink around the band's center
			bandStart -= (bandSize - oldSize) / 2.0F;
			// With 30 pixels of growth the start moves back 15; the clamps then push the band
			// inside [0, axis].
			if (bandStart < 0.0F)
				bandStart = 0.0F;
			if (bandStart + bandSize > sizeLimit) {
				bandStart = (sizeLimit - bandSize);
			}
			if ((oldSize != bandSize) || (oldStart != bandStart)) {
				updateShape();
				invalidateView();
			}
			return true;
		}
		return false;
	}
}
