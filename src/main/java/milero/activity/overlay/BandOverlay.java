/*
 * Draws a band that spans the whole view and can be moved and resized: a vertical strip at
 * rotation 0 or 180, and a horizontal strip at 90 or 270. Its geometry is held in two pixel
 * values. stripLeft is the band's offset across the view and stripWidth is its thickness, both
 * measured along width or height depending on rotation. Drags, pinches, resets and orientation
 * changes adjust these values and then call updateCorners. That method clamps them, rebuilds the
 * four corner points used by draw, and passes the percent-based ShapeState from computeState to
 * the listener if one is set. In masked mode the view is dimmed except for the band; otherwise
 * only the band's two edges are drawn.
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

class BandOverlay extends ShapeOverlay {
	private float stripWidth, stripLeft;
	private Paint maskPaint;
	/**
	 * Four x,y pairs of the band's outline, in path order, rewritten by updateCorners for the
	 * current rotation.
	 */
	private float[] corners = new float[8];
	private int rotation = 0;
	/**
	 * stripWidth as a fraction of the axis it is measured on. It stays zero until updateCorners
	 * runs with a nonzero size, and it is used to rebuild the thickness when rotation switches
	 * axis.
	 */
	private float ratio = 0;
	private boolean masked = false;
	/**
	 * Rotation seen by the previous updateCorners; when it differs from rotation, the band is
	 * rescaled.
	 */
	private int lastRotation = 0;

	public BandOverlay(boolean masked) {
		super(masked);
		this.masked = masked;
		updateCorners();
	}

	@Override
	void applyState(ShapeState state) {
		// size is a percent of the longer side and x is a percent of width, with the band centered
		// on x. For example, size 10 and x 50 on a 1000x500 view give a 100 px strip starting at
		// 450.
		stripWidth = (state.size * Math.max(height, width)) / 100f;
		stripLeft = (state.x * width / 100) - stripWidth / 2;
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		updateCorners();
	}

	/**
	 * Converts the pixel values back to percents. The band's center becomes x for a vertical strip
	 * or y for a horizontal one, the other coordinate is the view's middle, and size is the
	 * thickness as a truncated percent of the longer side. A vertical strip reports
	 * TYPE_HORIZONTAL with rotation 90; a horizontal one reports TYPE_VERTICAL with rotation 0.
	 */
	public ShapeState computeState() {
		ShapeState state;

		if (rotation == 0 || rotation == 180) {
			state = new ShapeState((byte) ShapeFactory.TYPE_HORIZONTAL);
			float cx = stripLeft + stripWidth / 2, cy = height / 2f;
			state.x = 100 * cx / width;
			state.y = 100 * cy / height;
			state.size = (int) (100 * stripWidth / Math.max(height, width));
			state.orientation = ShapeState.ORIENTATION_PORTRAIT;
			state.rotation = 90;
		} else {
			state = new ShapeState((byte) ShapeFactory.TYPE_VERTICAL);

			float cx = width / 2f, cy = stripLeft + stripWidth / 2;
			state.x = 100 * cx / width;
			state.y = 100 * cy / height;

			state.size = (int) (100 * stripWidth / Math.max(height, width));
			state.orientation = ShapeState.ORIENTATION_PORTRAIT;
			state.rotation = 0;
		}

		return state;
	}

	void reset() {
		// The default band is 80 px thick, or the full width if the view is narrower, and is
		// centered horizontally.
		stripWidth = Math.min(width, 80);
		stripLeft = (width - stripWidth) / 2;
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		updateCorners();
	}

	public void updateCorners() {
		switch (rotation) {
		case 0:
		case 180:
			// Only on a rotation change: width is rescaled by ratio unless it is exactly 80, then
			// floored at 80. stripLeft is scaled by the aspect when the axis changes. 200 of 1000
			// wide becomes 100 of 500 tall.
			if (ratio != 0 && rotation != lastRotation) {
				if (stripWidth != 80) {
					stripWidth = ratio * width;
				}
				if (stripWidth < 80) {
					stripWidth = 80;
				}
				if (lastRotation == 90 || lastRotation == 270) {
					stripLeft = stripLeft * width / height;
				}
			}
			// Pulls the strip back so its far edge does not pass the view width.
			if (stripLeft + stripWidth > width) {
				stripLeft = width - stripWidth;
			}
			float left = stripLeft;

			// Corners run top-left, top-right, bottom-right, bottom-left of a strip that spans the
			// full height.
			corners[0] = left;
			corners[1] = 0;

			corners[2] = left + stripWidth;
			corners[3] = 0;

			corners[4] = left + stripWidth;
			corners[5] = height;

			corners[6] = left;
			corners[7] = height;

			// Stores the thickness as a share of width so a later quarter turn can rebuild it
			// against height. A zero width keeps the previous ratio.
			if (width != 0) {
				ratio = stripWidth / width;
			}
			break;

		case 90:
			// Same rescale as the vertical case, but against height. With ratio 0.2 and height 500
			// the strip becomes 100 px, and coming from a 1000-wide view a stripLeft of 400
			// becomes 200.
			if (ratio != 0 && rotation != lastRotation) {
				if (stripWidth != 80) {
					stripWidth = ratio * height;
				}
				if (stripWidth < 80) {
					stripWidth = 80;
				}
				if (lastRotation == 0 || lastRotation == 180) {
					stripLeft = stripLeft * height / width;
				}
			}
			if (stripLeft + stripWidth > height) {
				stripLeft = height - stripWidth;
			}
			left = stripLeft;

			// A strip spanning the full width, with corners starting at its right end and running
			// back to the left.
			corners[0] = width;
			corners[1] = left;

			corners[2] = width;
			corners[3] = left + stripWidth;

			corners[4] = 0;
			corners[5] = left + stripWidth;

			corners[6] = 0;
			corners[7] = left;

			if (height != 0) {
				ratio = stripWidth / height;
			}
			break;

		case 270:
			if (ratio != 0 && rotation != lastRotation) {
				if (stripWidth != 80) {
					stripWidth = ratio * height;
				}
				if (stripWidth < 80) {
					stripWidth = 80;
				}
				if (lastRotation == 0 || lastRotation == 180) {
					stripLeft = stripLeft * height / width;
				}
			}
			if (stripLeft + stripWidth > height) {
				stripLeft = height - stripWidth;
			}
			left = stripLeft;

			// Same rectangle as rotation 90, with the corner order starting from the opposite end.
			corners[0] = 0;
			corners[1] = left + stripWidth;

			corners[2] = 0;
			corners[3] = left;

			corners[4] = width;
			corners[5] = left;

			corners[6] = width;
			corners[7] = left + stripWidth;

			if (height != 0) {
				ratio = stripWidth / height;
			}
			break;
		}

		// Every call, including each drag step, reports the new state. A rotation other than the
		// four handled values skips the geometry but still notifies the listener.
		ShapeState state = computeState();

		if (listener != null && state != null) {
			listener.onStateChanged(state);
		}
		
		// Set only after the switch so that this call could compare against the previous rotation.
		lastRotation = rotation;
	}

	public void draw(Canvas canvas) {
		if (masked) {
			// A translucent white layer is drawn on a new bitmap and the band path is erased from
			// it with DST_OUT. When that bitmap is drawn over the canvas, the band area stays
			// clear.
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas bmpCan = new Canvas(bitmap);
			maskPaint.setColor(0x64FFFFFF);
			bmpCan.drawRect(new RectF(0, 0, width, height), maskPaint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			paint.setStyle(Paint.Style.FILL);
			Path path = new Path();
			path.moveTo(corners[0], corners[1]);
			path.lineTo(corners[2], corners[3]);
			path.lineTo(corners[4], corners[5]);
			path.lineTo(corners[6], corners[7]);
			path.close();
			bmpCan.drawPath(path, paint);
			canvas.drawBitmap(bitmap, new Matrix(), new Paint());
		} else {
			// Unmasked mode draws only the two long edges of the band.
			if (rotation == 90 || rotation == 270) {
				canvas.drawLine(0, stripLeft, width, stripLeft, paint);
				canvas.drawLine(0, stripLeft + stripWidth, width,
						stripLeft + stripWidth, paint);
			} else {
				canvas.drawLine(stripLeft, 0, stripLeft, height, paint);
				canvas.drawLine(stripLeft + stripWidth, 0, stripLeft + stripWidth,
						height, paint);
			}
		}
	}

	@Override
	public void onOrientationChanged(int orientation,
			int rotation, int lastOrientation) {
		// The new rotation has to be stored before updateCorners runs, because that method
		// compares it with lastRotation.
		this.rotation = rotation;
		updateCorners();
	}

	@Override
	protected boolean dragBy(float x1, float y1, float x2, float y2) {
		// Only motion across the band counts: x at rotation 0 or 180, y at 90 or 270.
		float dx = x2 - x1;

		if (rotation == 90 || rotation == 270) {
			dx = y2 - y1;
		}

		// Moves of 1 px or less return false, so the caller keeps its old anchor and small moves
		// add up until they pass the threshold.
		if (Math.abs(dx) > 1) {
			float prevLeft = stripLeft;

			stripLeft += dx;

			// Keeps stripLeft between 0 and the axis length minus the thickness.
			if (stripLeft < 0) {
				stripLeft = 0;
			}

			if (rotation == 0 || rotation == 180) {
				if (stripLeft + stripWidth > width) {
					stripLeft = width - stripWidth;
				}
			} else {
				if (stripLeft + stripWidth > height) {
					stripLeft = height - stripWidth;
				}
			}

			if (prevLeft != stripLeft) {
				updateCorners();
				invalidateView();
			}

			// Returns true even when clamping left the band in place, so the caller's anchor still
			// follows the finger.
			return true;
		}

		return false;
	}

	boolean scaleBy(float x1, float y1, float x2, float y2, float x3, float y3,
			float x4, float y4) {
		float dx;

		// change of the distance between the two pointers
		if (x1 < x3) {
			// The pointers move from (x1,y1) to (x2,y2) and from (x3,y3) to (x4,y4). If the first
			// goes from 100 to 90 and the second from 300 to 320, dx is 30.
			dx = x4 - x3 + x1 - x2;
		} else {
			dx = x2 - x1 + x3 - x4;
		}

		if (rotation == 90 || rotation == 270) {
			if (y1 < y3) {
				dx = y4 - y3 + y1 - y2;
			} else {
				dx = y2 - y1 + y3 - y4;
			}
		}

		if (Math.abs(dx) > 1) {
			float prevLeft = stripLeft, prevWidth = stripWidth;

			stripWidth += dx;

			// limit min and max distance
			float maxWidth;
			float w = width;
			if (rotation == 90 || rotation == 270) {
				w = height;
			}

			// A width below min(w, 80) is raised to that value; otherwise the width is capped at w
			// minus 160.
			if (stripWidth < Math.min(w, 80)) {
				stripWidth = Math.min(w, 80);
			} else {
				maxWidth = w - 160;
				if (stripWidth > maxWidth) {
					stripWidth = maxWidth;
				}
			}

			// move to middle
			stripLeft -= (stripWidth - prevWidth) / 2;

			// A width gain of 30 moves the left edge back 15 so the center stays put. These clamps
			// then keep the band inside 0 to w.
			if (stripLeft < 0) {
				stripLeft = 0;
			}

			if (stripLeft + stripWidth > w) {
				stripLeft = w - stripWidth;
			}

			if (prevWidth != stripWidth || prevLeft != stripLeft) {
				updateCorners();
				invalidateView();
			}

			return true;
		}

		return false;
	}
}
