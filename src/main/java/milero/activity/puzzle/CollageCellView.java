/*
 * Shows one collage cell's photo and lets the user pan it, pinch or double-tap to zoom it, and
 * drag it out, reporting each change to cellListener. loadImage fits the bitmap so it covers the
 * view and stores that placement in initMatrix and savedMatrix. Gestures rebuild curMatrix from
 * savedMatrix on every move, and a zoom below the fitted scale is undone when the finger lifts.
 * Rotation and horizontal flip are kept both as a running total and as an ordered list of steps,
 * which getRotateRecords exports and restoreRotateRecords replays.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import app.exif.ExifHelper;
import app.util.BitmapHelper;

import java.util.ArrayList;

public class CollageCellView extends CropImageView implements View.OnTouchListener {
	/**
	 * Set when a pinch would shrink the image below fitScale; onPointerUp or a double tap then
	 * snaps back to initMatrix.
	 */
	private boolean pendingReset;
	private float lastScale;
	/**
	 * Rotation steps in degrees plus the markers -1, which toggles flipHorizontal on replay, and
	 * -2, which is stored but has no effect in restoreRotateRecords.
	 */
	private ArrayList<Float> rotateRecords = new ArrayList<Float>();
	private Bitmap cacheBitmap;
	private Canvas cacheCanvas;

	public CollageCellView(Context context) {
		super(context);
		offsetRect = new Rect();
	}
	
	/**
	 * Java's % keeps the sign, so rotation stays within -359..359: 270 + 180 gives 90, while 0 -
	 * 90 stays -90.
	 */
	private void setRotate(int rotate) {
		this.rotation += rotate;
		rotation = rotation % 360;
	}
	
	/**
	 * Replays on top of the current rotation and flip without clearing them, so the records add to
	 * whatever state the view already holds.
	 */
	public void restoreRotateRecords(ArrayList<Float> records) {
		this.rotateRecords = new ArrayList<Float>(records);
		for (float degree : records) {
			if (degree != -1 && degree != -2)
				setRotate((int)degree);
			else if (degree == -1) {
				flipHorizontal = !flipHorizontal;
			}
		}
	}
	
	@Override
	protected void onScaleChanged(float scale) {
		// The factor is relative to savedMatrix, the matrix at gesture start, so each call starts
		// from it instead of compounding on the previous move.
		lastScale = scale;
		curMatrix.set(savedMatrix);
		updateMatrixValues();
		
		// Caps zoom at eight times the fitted scale: with fitScale 0.5 and a saved scale of 3, a
		// factor of 1.5 gives 4.5, above 4, so the step is dropped and the listener is not told.
		if (Math.abs(matrixValues.scaleX * scale) > fitScale * 8
				|| Math.abs(matrixValues.scaleY * scale) > fitScale * 8)
			return;
		
		// Shrinking below fitScale is still applied so the user sees it, but it is marked for
		// snap-back.
		if (Math.abs(matrixValues.scaleX * scale) < fitScale ||
				Math.abs(matrixValues.scaleY * scale) < fitScale)
			pendingReset = true;
		
		curMatrix.postScale(scale, scale, center.x, center.y);
		
		if (doubleTapping && pendingReset) {
			pendingReset = false;
			curMatrix.set(initMatrix);
			adjustTranslation(2);
		}
		
		if (cellListener != null)
			cellListener.onCellScaled(this, scale);
	}
	
	public void recordRotation(float degree) {
		float last = 0;
		int index = 0;
		if (!rotateRecords.isEmpty()) {
			index = rotateRecords.size() - 1;
			last = rotateRecords.get(index);
		}
		
		if (degree == -1 || degree == -2) {
			if (degree == last)
				rotateRecords.remove(index);
			else
				rotateRecords.add(degree);
		}
		else {
			if ((last + degree) == 0)
				rotateRecords.remove(index);
			else
				rotateRecords.add(degree);
		}
	}
	
	@Override
	public void onPointerUp(MotionEvent event) {
		super.onPointerUp(event);
		
		// A pinch ended below the fitted scale: restore initMatrix and animate from the last
		// factor back to full size.
		if (pendingReset) {
			pendingReset = false;
			animateScale(lastScale);
		}
		
		adjustTranslation(1);
	}
	
	@Override
	protected void cancelDrag() {
		super.cancelDrag();
		// Mode 3 is drag, so later onMove calls forward the finger to onDragMove instead of
		// panning the image.
		touchMode = 3;
		if (cellListener != null)
			cellListener.onCellPicked(this);
	}
	
	public int getRotate() {
		return rotation;
	}
	
	public ArrayList<Float> getRotateRecords() {
		return new ArrayList<Float>(rotateRecords);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (cornerRadius == 0)
			super.onDraw(canvas);
		else {
			if (paint == null) {
				paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				borderPaint = new Paint();
				borderPaint.setXfermode(null);
			}
			
			final int width = getWidth();
			final int height = getHeight();
			// Bitmap.createBitmap rejects zero sizes, so nothing is drawn before layout.
			if (width > 0 && height > 0) {
				createCache(width, height);
				super.onDraw(cacheCanvas);
				drawTopLeftCorner(cacheCanvas);
				drawTopRightCorner(cacheCanvas);
				drawBottomLeftCorner(cacheCanvas);
				drawBottomRightCorner(cacheCanvas);
				canvas.drawBitmap(cacheBitmap, 0, 0, borderPaint);
				// A hardware canvas only records the bitmap, so it is recycled on software canvases
				// alone. cacheCanvas is unusable after this until createCache runs again.
				if (!canvas.isHardwareAccelerated())
					cacheBitmap.recycle();
			}
		}
	}
	
	/**
	 * Clears all three together so the running total, the flip and the record list stay
	 * consistent.
	 */
	public void resetRotation() {
		flipHorizontal = false;
		rotation = 0;
		rotateRecords.clear();
	}

	@Override
	public void loadImage(String path, Bitmap bmp) {
		if (path != null)
			imagePath = path;
		this.bitmap = bmp;
		// Before layout the bitmap is only stored, because fitting needs the view size.
		if (viewWidth * viewHeight == 0) 
			return;
		setImageBitmap(bmp);
		if (bmp == null) {
			savedMatrix.set(curMatrix);
			return;
		}
			
		
		if (thumbFlag) {
			setScaleType(ImageView.ScaleType.CENTER_CROP);
			return;
		}
		
		setScaleType(ImageView.ScaleType.MATRIX);
		imageWidth = bmp.getWidth();
		imageHeight = bmp.getHeight();
		// A fresh image drops earlier rotation and is fitted anew; with keepState the saved
		// placement is reapplied, refitted and re-clamped, and initMatrix is rebuilt from it.
		if (!keepState) {
			resetRotation();
			fitImage(bmp);
		}
		else {
			curMatrix.set(savedMatrix);
			fitToView();
			adjustTranslation(2);
			adjustTranslation(1);
			setImageMatrix(curMatrix);
			updateInitMatrix();
		}
	}
	
	private void animateScale(float scale) {
		curMatrix.set(initMatrix);
		adjustTranslation(2);
		this.clearAnimation();
		// Runs from the pinched size back to full over 200 ms around center, e.g. lastScale 0.8
		// starts at 80% and grows to 100%.
		Animation scaleAnim = new ScaleAnimation(scale, 1, scale, 1, center.x, center.y);
		scaleAnim.setDuration(200);
		this.startAnimation(scaleAnim);
	}
	
	private void createCache(int width, int height) {
		// ARGB_8888 uses four bytes per pixel, so a 500 by 500 cell allocates about 1 MB on every
		// rounded draw.
		cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas(cacheBitmap);
	}
	
	private void fitImage(Bitmap bmp) {
		if (bmp == null)
			return;
		if (imageWidth * imageHeight == 0)
			return;
		BitmapHelper.ImageSize imageSize = BitmapHelper.getImageSize(imagePath);
		if (ExifHelper.getRotationDegrees(imagePath) % 180 != 0)
			imageSize = new BitmapHelper.ImageSize(imageSize.height, imageSize.width);
		
		BitmapHelper.ImageSize screenSize = SizeUtils.limitAspectRatio(rotation % 180 != 0 ? 
				new BitmapHelper.ImageSize(imageSize.height, imageSize.width) : imageSize);
		// Cover fit: a 1000x2000 bitmap in a 500x500 view passes this test, so fitScale is 0.5 and
		// the image becomes 500x1000, filling the width and overflowing the height.
		if (imageWidth * viewHeight < imageHeight * viewWidth) {
			fitScale = viewWidth / (float)imageWidth;
			ratio = imageWidth / (float)screenSize.width;
			if (rotation % 180 != 0)
				ratio = imageWidth / (float)screenSize.height;
		}
		else {
			fitScale = viewHeight / (float)imageHeight;
			ratio = imageHeight / (float)screenSize.height;
			if (rotation % 180 != 0)
				ratio = imageHeight / (float)screenSize.width;
		}
		// Halving these before scaling centres the overflow: transY is -2000 + 1000 = -1000, and
		// -500 becomes -250 after scaling, splitting the 500 extra pixels evenly.
		transX = -imageWidth + viewWidth / fitScale;
		transY = -imageHeight + viewHeight / fitScale;
		curMatrix.reset();
		curMatrix.setTranslate(transX / 2f, transY / 2f);
		curMatrix.postScale(fitScale, fitScale);
		adjustTranslation(2);
		setImageMatrix(curMatrix);
		initMatrix.set(curMatrix);
		savedMatrix.set(curMatrix);
		updateDrawRect();
		matrixValues.scaleX = matrixValues.scaleY = fitScale;
		zoomIn = true;
	}
	
	// touch modes: 1 translate, 2 zoom, 3 drag
	@Override
	public void onMove(MotionEvent event) {
		super.onMove(event);
		
		// Offsets are measured from the down point and applied to savedMatrix, so they are totals
		// rather than per-event deltas.
		float dx = event.getRawX() - downPoint.x;
		float dy = event.getRawY() - downPoint.y;
		
		if (touchMode == 5 || touchMode == 1) {
			touchMode = 1;
			curMatrix.set(savedMatrix);
			curMatrix.postTranslate(dx, dy);
			adjustTranslation(touchMode);
		}
		else if (touchMode == 2) {
			float scale = spacing(event);
			// Spacing of 10 or less is ignored; larger values are divided by the superclass scale
			// field to give the relative factor onScaleChanged expects.
			if (scale > 10) {
				onScaleChanged(scale / super.scale);
				if (!zoomIn)
					zoomIn = true;
			}
			adjustTranslation(touchMode);
		}
		else if (touchMode == 3) {
			if (cellListener != null)
				cellListener.onDragMove(event.getX(), event.getY(), dx, dy);
		}
		
		if (cellListener != null)
			cellListener.onCellMoved(this);
	}
	
	@Override
	public void onDoubleTap2() {
		doubleTapping = true;
		handler.sendEmptyMessageDelayed(1, 400);
		moved = true;
		float scale;
		// Alternates: the first double tap after fitting doubles the scale, the next halves it.
		if (!zoomIn)
			scale = 0.5f;
		else
			scale = 2f;
		zoomIn = !zoomIn;
		onScaleChanged(scale);
		adjustTranslation(2);
		adjustTranslation(1);
	}
}
